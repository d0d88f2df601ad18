// Stand-in for Minecraft's ValueOutput: what a block entity or entity saves into (here always a CompoundTag).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import org.jspecify.annotations.Nullable;

public interface ValueOutput {
    /** Encodes {@code value} with {@code codec} under {@code key}. */
    <T> void store(String key, Codec<T> codec, T value);

    /** As store, and nothing when {@code value} is null. */
    <T> void storeNullable(String key, Codec<T> codec, @Nullable T value);

    ValueOutput child(String key);

    void discard(String key);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    boolean isEmpty();
}
