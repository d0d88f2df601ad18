// Stand-in for Minecraft's Holder: a value, or a registered entry (Reference) that knows its key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Holds a value; registered entries are {@link Reference}s, one per entry. */
public interface Holder<T> {
    T value();

    /** The registry key of the entry, empty for a direct holder. */
    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(key::equals).orElse(false);
    }

    default boolean is(Holder<T> other) {
        return this == other || value() == other.value();
    }

    default boolean is(TagKey<T> tag) {
        // Tag membership is asked of the TagKey here. In the game, a Reference answers from the
        // tags bound to it.
        return unwrapKey().map(k -> tag.contains(k.identifier())).orElse(false);
    }

    /** A holder for a value that is not registered. */
    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A holder of an unregistered value. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }
    }

    /** A registered entry: its key and its value. Registries make exactly one per entry. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key.identifier() + "=" + value + "}";
        }
    }
}
