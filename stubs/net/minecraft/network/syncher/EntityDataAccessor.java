// Stand-in for Minecraft's EntityDataAccessor: one entity data slot (its id within the entity and its kind).
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
