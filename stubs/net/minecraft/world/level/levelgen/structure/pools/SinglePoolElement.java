// Stand-in for Minecraft's SinglePoolElement: a pool piece made of one structure template, named by id.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.resources.Identifier;

/** A pool piece made of the structure template {@link #getTemplateLocation()}. */
public class SinglePoolElement extends StructurePoolElement {
    private final Identifier template;

    protected SinglePoolElement(Identifier template, StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
    }

    public Identifier getTemplateLocation() {
        return template;
    }

    @Override
    public String toString() {
        return "Single[" + template + "]";
    }
}
