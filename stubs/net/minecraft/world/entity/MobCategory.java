// Stand-in for Minecraft's MobCategory: the spawn group of an entity type (only kept, no spawning here).
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, WATER_CREATURE, MISC
}
