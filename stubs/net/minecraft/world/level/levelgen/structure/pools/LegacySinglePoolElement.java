// Stand-in for Minecraft's LegacySinglePoolElement: a single-template pool piece with the older placement rules (the difference is not modelled).
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.resources.Identifier;

/** A single-template piece placed by the older rules (villages use these). */
public class LegacySinglePoolElement extends SinglePoolElement {
    protected LegacySinglePoolElement(Identifier template, StructureTemplatePool.Projection projection) {
        super(template, projection);
    }

    @Override
    public String toString() {
        return "LegacySingle[" + getTemplateLocation() + "]";
    }
}
