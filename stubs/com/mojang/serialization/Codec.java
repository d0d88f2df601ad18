// Stand-in for Mojang's Codec: turns values into NBT tags and back (the only tree used here is net.minecraft.nbt.Tag).
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Works on NBT tags only, with no DynamicOps argument, unlike the library's Codec, which takes the
 * ops on each encode and decode.
 */
public interface Codec<A> {
    /** Encodes a value into a tag. */
    DataResult<Tag> encodeStart(A value);

    /** Decodes a value from a tag. */
    DataResult<A> parse(Tag tag);

    Codec<Integer> INT = number("int", IntTag::valueOf, Number::intValue);
    Codec<Long> LONG = number("long", LongTag::valueOf, Number::longValue);
    Codec<Float> FLOAT = number("float", FloatTag::valueOf, Number::floatValue);
    Codec<Double> DOUBLE = number("double", DoubleTag::valueOf, Number::doubleValue);
    Codec<Byte> BYTE = number("byte", ByteTag::valueOf, Number::byteValue);
    Codec<Boolean> BOOL = of(b -> DataResult.success(ByteTag.valueOf(b)),
            tag -> tag.asBoolean().map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Not a boolean: " + tag)));
    Codec<String> STRING = of(s -> DataResult.success(StringTag.valueOf(s)),
            tag -> tag.asString().map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Not a string: " + tag)));

    /** A codec from an encoding and a decoding function. */
    static <A> Codec<A> of(Function<? super A, DataResult<Tag>> encoder, Function<Tag, DataResult<A>> decoder) {
        return new Codec<>() {
            @Override
            public DataResult<Tag> encodeStart(A value) {
                return encoder.apply(value);
            }

            @Override
            public DataResult<A> parse(Tag tag) {
                return decoder.apply(tag);
            }
        };
    }

    private static <N extends Number> Codec<N> number(String name, Function<N, Tag> wrap, Function<Number, N> unwrap) {
        return of(n -> DataResult.success(wrap.apply(n)),
                tag -> tag.asNumber().map(n -> DataResult.success(unwrap.apply(n)))
                        .orElseGet(() -> DataResult.error(() -> "Not a " + name + ": " + tag)));
    }

    /** Integers in [min, max]. */
    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(i -> i >= min && i <= max ? DataResult.success(i)
                : DataResult.error(() -> "Value " + i + " outside of range [" + min + ":" + max + "]"));
    }

    /** A list codec: a ListTag of elements (int, long and byte arrays are read as lists too). */
    static <E> Codec<List<E>> list(Codec<E> element) {
        return of(list -> {
            ListTag out = new ListTag();
            for (E e : list) {
                DataResult<Tag> r = element.encodeStart(e);
                if (r.isError()) {
                    return r;
                }
                out.add(r.getOrThrow());
            }
            return DataResult.success(out);
        }, tag -> {
            List<Tag> items;
            if (tag instanceof ListTag l) {
                items = l;
            } else if (tag instanceof IntArrayTag a) {
                items = a.elements();
            } else if (tag instanceof LongArrayTag a) {
                items = a.elements();
            } else if (tag instanceof ByteArrayTag a) {
                items = a.elements();
            } else {
                return DataResult.error(() -> "Not a list: " + tag);
            }
            List<E> out = new ArrayList<>(items.size());
            for (Tag item : items) {
                DataResult<E> r = element.parse(item);
                if (r.isError()) {
                    return DataResult.error(() -> r.error().orElseThrow());
                }
                out.add(r.getOrThrow());
            }
            return DataResult.success(List.copyOf(out));
        });
    }

    /** A map codec over a CompoundTag; each key must encode to a string tag. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return of(map -> {
            CompoundTag out = new CompoundTag();
            for (Map.Entry<K, V> e : map.entrySet()) {
                Optional<String> key = keyCodec.encodeStart(e.getKey()).result().flatMap(Tag::asString);
                if (key.isEmpty()) {
                    return DataResult.error(() -> "Map key is not a string: " + e.getKey());
                }
                DataResult<Tag> value = valueCodec.encodeStart(e.getValue());
                if (value.isError()) {
                    return value;
                }
                out.put(key.get(), value.getOrThrow());
            }
            return DataResult.success(out);
        }, tag -> {
            if (!(tag instanceof CompoundTag compound)) {
                return DataResult.error(() -> "Not a map: " + tag);
            }
            Map<K, V> out = new LinkedHashMap<>();
            for (String k : compound.keySet()) {
                DataResult<K> key = keyCodec.parse(StringTag.valueOf(k));
                DataResult<V> value = valueCodec.parse(compound.get(k));
                if (key.isError() || value.isError()) {
                    String why = key.error().orElseGet(() -> value.error().orElseThrow());
                    return DataResult.error(() -> why);
                }
                out.put(key.getOrThrow(), value.getOrThrow());
            }
            return DataResult.success(out);
        });
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of(b -> encodeStart(from.apply(b)), tag -> parse(tag).map(to));
    }

    default <B> Codec<B> comapFlatMap(Function<? super A, DataResult<B>> to, Function<? super B, ? extends A> from) {
        return of(b -> encodeStart(from.apply(b)), tag -> parse(tag).flatMap(to));
    }

    default <B> Codec<B> flatXmap(Function<? super A, DataResult<B>> to, Function<? super B, DataResult<A>> from) {
        return of(b -> from.apply(b).flatMap(this::encodeStart), tag -> parse(tag).flatMap(to));
    }

    /** Keeps the codec but checks each value both ways. */
    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    /** Falls back to {@code fallback} when a tag cannot be read. */
    default Codec<A> orElse(A fallback) {
        return of(this::encodeStart, tag -> {
            DataResult<A> r = parse(tag);
            return r.isSuccess() ? r : DataResult.success(fallback);
        });
    }

    /** This codec as one named field of a record. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of((value, map) -> encodeStart(value).map(tag -> {
            map.put(name, tag);
            return map;
        }), map -> {
            Tag tag = map.get(name);
            if (tag == null) {
                return DataResult.error(() -> "No key " + name + " in " + map);
            }
            return parse(tag);
        });
    }

    /** An optional field: absent or unreadable gives Optional.empty(); empty is not written. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.of((value, map) -> {
            if (value.isEmpty()) {
                return DataResult.success(map);
            }
            return encodeStart(value.get()).map(tag -> {
                map.put(name, tag);
                return map;
            });
        }, map -> {
            Tag tag = map.get(name);
            // An unreadable tag gives Optional.empty() in this stub; the library's optionalFieldOf
            // reports the error, and only lenientOptionalFieldOf falls back to empty.
            return DataResult.success(tag == null ? Optional.empty() : parse(tag).result());
        });
    }

    /** An optional field with a default: the default is not written and is read back when absent. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }
}
