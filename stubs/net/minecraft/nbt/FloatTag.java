// Stand-in for Minecraft's FloatTag: an immutable float leaf of the NBT tree.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/**
 * Float NBT leaf; toString omits the f suffix Minecraft's SNBT printing adds.
 */
public record FloatTag(float value) implements Tag {
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(Float.valueOf(value));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
