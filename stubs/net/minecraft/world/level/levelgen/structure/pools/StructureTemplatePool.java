// Stand-in for Minecraft's StructureTemplatePool: a jigsaw pool's weighted pieces; addTemplate stands for the accessor mixin a mod uses on the pool's private lists (the game has no API for it).
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.StringRepresentable;

/**
 * The pieces of a jigsaw pool with their weights ({@link #getRawTemplates()}), and the weighted list a
 * structure draws from (each piece as many times as its weight).
 */
public class StructureTemplatePool {
    private final List<Pair<StructurePoolElement, Integer>> rawTemplates;
    private final List<StructurePoolElement> templates = new ArrayList<>();

    public StructureTemplatePool(List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.rawTemplates = new ArrayList<>();
        for (Pair<StructurePoolElement, Integer> entry : rawTemplates) {
            addTemplate(entry.getFirst(), entry.getSecond());
        }
    }

    /**
     * Adds a piece with its weight to both lists. In the game a mod does this through an accessor mixin on
     * {@code rawTemplates}/{@code templates} when the server starts; the stand-in offers it as a method.
     */
    public void addTemplate(StructurePoolElement element, int weight) {
        if (weight <= 0) {
            throw new IllegalArgumentException("weight must be positive, was " + weight);
        }
        rawTemplates.add(Pair.of(element, weight));
        for (int i = 0; i < weight; i++) {
            templates.add(element);
        }
    }

    /** The pieces with their weights, in the order they were added. */
    public List<Pair<StructurePoolElement, Integer>> getRawTemplates() {
        return Collections.unmodifiableList(rawTemplates);
    }

    /** The weighted list's size (the sum of the weights). */
    public int size() {
        return templates.size();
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
