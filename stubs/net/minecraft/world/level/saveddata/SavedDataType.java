// Stand-in for Minecraft's SavedDataType: the id, factory and codec of one kind of saved data (the data fixer type is kept, never run).
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.util.datafix.DataFixTypes;

import org.jspecify.annotations.Nullable;

/**
 * One kind of {@link SavedData}: {@code computeIfAbsent} on a level's data storage makes it with
 * {@code constructor} the first time and hands back the same object afterwards.
 */
public record SavedDataType<T extends SavedData>(String id, Supplier<T> constructor, Codec<T> codec,
        @Nullable DataFixTypes dataFixType) {

    public SavedDataType(String id, Supplier<T> constructor, Codec<T> codec) {
        this(id, constructor, codec, null);
    }
}
