// Stand-in for Minecraft's StructureTemplatePool: a jigsaw pool's weighted pieces in its private lists rawTemplates and templates (a mod reaches them through an accessor mixin; the game has no API for it).
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.util.StringRepresentable;

/**
 * The pieces of a jigsaw pool with their weights ({@code rawTemplates}, the list it was made with), and the
 * weighted list a structure draws from ({@code templates}: each piece as many times as its weight).
 */
public class StructureTemplatePool {
    private final List<Pair<StructurePoolElement, Integer>> rawTemplates;
    private final ObjectArrayList<StructurePoolElement> templates = new ObjectArrayList<>();

    /**
     * Unlike Minecraft's constructor, this one takes no fallback pool.
     */
    public StructureTemplatePool(List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.rawTemplates = rawTemplates;
        for (Pair<StructurePoolElement, Integer> entry : rawTemplates) {
            for (int i = 0; i < entry.getSecond(); i++) {
                templates.add(entry.getFirst());
            }
        }
    }

    /** How a piece meets the ground. */
    public enum Projection implements StringRepresentable {
        TERRAIN_MATCHING("terrain_matching"),
        RIGID("rigid");

        private final String name;

        Projection(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
