// Stand-in for Minecraft's IntTag: an immutable int leaf of the NBT tree.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/**
 * Int NBT leaf; valueOf skips Minecraft's cache of small values.
 */
public record IntTag(int value) implements Tag {
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(Integer.valueOf(value));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
