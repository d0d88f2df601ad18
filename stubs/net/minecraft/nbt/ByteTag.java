// Stand-in for Minecraft's ByteTag: an immutable byte leaf of the NBT tree.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record ByteTag(byte value) implements Tag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    /**
     * This makes a new tag on every call, while the game hands out cached ones, so only identity
     * (==) differs.
     */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public static ByteTag valueOf(boolean value) {
        return value ? ONE : ZERO;
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(Byte.valueOf(value));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
