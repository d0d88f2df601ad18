// Stand-in for Minecraft's LongTag: an immutable long leaf of the NBT tree.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record LongTag(long value) implements Tag {
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(Long.valueOf(value));
    }

    @Override
    public String toString() {
        // Prints the bare number, unlike Minecraft, whose text form ends a long with L.
        return String.valueOf(value);
    }
}
