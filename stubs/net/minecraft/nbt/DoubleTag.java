// Stand-in for Minecraft's DoubleTag: an immutable double leaf of the NBT tree.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record DoubleTag(double value) implements Tag {
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(value);
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(Double.valueOf(value));
    }

    @Override
    public String toString() {
        // Prints the bare number, unlike Minecraft, whose text form adds a d suffix.
        return String.valueOf(value);
    }
}
