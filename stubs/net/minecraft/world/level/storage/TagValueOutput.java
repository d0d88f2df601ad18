// Stand-in for Minecraft's TagValueOutput: a ValueOutput that writes into a CompoundTag (buildResult() hands it over).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import org.jspecify.annotations.Nullable;

public final class TagValueOutput implements ValueOutput {
    private final CompoundTag tag;

    private TagValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    public static TagValueOutput create() {
        return new TagValueOutput(new CompoundTag());
    }

    public CompoundTag buildResult() {
        return tag;
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<Tag> result = codec.encodeStart(value);
        if (result.isError()) {
            // An encoding error throws here, so nothing is stored. The real TagValueOutput reports
            // the error to its problem reporter rather than throwing.
            throw new IllegalStateException("Could not save " + key + ": " + result.error().orElseThrow());
        }
        tag.put(key, result.getOrThrow());
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, @Nullable T value) {
        if (value != null) {
            store(key, codec, value);
        }
    }

    @Override
    public ValueOutput child(String key) {
        CompoundTag sub = new CompoundTag();
        tag.put(key, sub);
        return new TagValueOutput(sub);
    }

    @Override
    public void discard(String key) {
        tag.remove(key);
    }

    @Override
    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        tag.putLong(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        tag.putFloat(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        tag.putDouble(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        tag.putBoolean(key, value);
    }

    @Override
    public void putString(String key, String value) {
        tag.putString(key, value);
    }

    @Override
    public boolean isEmpty() {
        return tag.isEmpty();
    }
}
