// Stand-in for Minecraft's StructurePoolElement: one piece a jigsaw pool may place, with its projection (no placement: structures are not generated here).
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

import net.minecraft.resources.Identifier;

/** A piece of a template pool. */
public abstract class StructurePoolElement {
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    /** A piece made of the structure template {@code location}. */
    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String location) {
        return projection -> new SinglePoolElement(Identifier.parse(location), projection);
    }

    /** Like {@link #single} with the older placement rules the village pieces use. */
    public static Function<StructureTemplatePool.Projection, LegacySinglePoolElement> legacy(String location) {
        return projection -> new LegacySinglePoolElement(Identifier.parse(location), projection);
    }
}
