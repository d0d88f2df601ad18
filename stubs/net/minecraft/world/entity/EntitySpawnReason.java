// Stand-in for Minecraft's EntitySpawnReason: why an entity is created (only passed along).
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, COMMAND, SPAWN_ITEM_USE, BREEDING, EVENT, LOAD, TRIGGERED
}
