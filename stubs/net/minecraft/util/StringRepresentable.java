// Stand-in for Minecraft's StringRepresentable: a value with a stable lowercase name, as block state values have.
package net.minecraft.util;

/** A value (usually an enum constant) with the name it is saved under. */
public interface StringRepresentable {
    String getSerializedName();
}
