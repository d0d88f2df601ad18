// Stand-in for Mojang's MapCodec: reads and writes a value as named fields of a CompoundTag.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public interface MapCodec<A> {
    /** Writes the fields of {@code value} into {@code map}. */
    DataResult<CompoundTag> encode(A value, CompoundTag map);

    /** Reads a value from the fields of {@code map}. */
    DataResult<A> decode(CompoundTag map);

    static <A> MapCodec<A> of(BiFunction<A, CompoundTag, DataResult<CompoundTag>> encoder,
                              Function<CompoundTag, DataResult<A>> decoder) {
        return new MapCodec<>() {
            @Override
            public DataResult<CompoundTag> encode(A value, CompoundTag map) {
                return encoder.apply(value, map);
            }

            @Override
            public DataResult<A> decode(CompoundTag map) {
                return decoder.apply(map);
            }
        };
    }

    /** A codec with no fields that always reads back {@code value}. */
    static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    static <A> MapCodec<A> unit(Supplier<A> value) {
        return of((a, map) -> DataResult.success(map), map -> DataResult.success(value.get()));
    }

    /** The fields as a whole CompoundTag. */
    default Codec<A> codec() {
        return Codec.of(value -> encode(value, new CompoundTag()).map(c -> (Tag) c),
                tag -> tag instanceof CompoundTag c ? decode(c) : DataResult.error(() -> "Not a compound: " + tag));
    }

    default <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of((b, map) -> encode(from.apply(b), map), map -> decode(map).map(to));
    }

    /** Makes this field part of a record whose value is read with {@code getter}. */
    default <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
