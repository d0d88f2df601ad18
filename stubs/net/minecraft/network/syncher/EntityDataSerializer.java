// Stand-in for Minecraft's EntityDataSerializer: names the kind of value an entity data slot holds.
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(String name) {
}
