// Stand-in for Minecraft's Registry: ids to values and back, iterated in registration order.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry of values of one kind; see {@link MappedRegistry}. */
public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {

    /** Registers {@code value} under {@code id} and gives it back. */
    static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        registry.registerEntry(id, value);
        return value;
    }

    /** Registers {@code value} under the key's id and gives it back; the key must belong to this registry. */
    static <V, T extends V> T register(Registry<? super T> registry, ResourceKey<V> key, T value) {
        if (!key.registry().equals(registry.key().identifier())) {
            throw new IllegalArgumentException(key + " does not belong to " + registry.key().identifier());
        }
        registry.registerEntry(key.identifier(), value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.registerEntry(id, value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.registerEntry(key.identifier(), value);
    }

    /** Adds an entry; an id that is already taken is an error. */
    Holder.Reference<T> registerEntry(Identifier id, T value);

    @Override
    ResourceKey<? extends Registry<T>> key();

    /** The id of a registered value, or null. */
    Identifier getKey(T value);

    /** The value registered under {@code id}, or null. */
    T getValue(Identifier id);

    default T getValue(ResourceKey<T> key) {
        return getValue(key.identifier());
    }

    Optional<Holder.Reference<T>> get(Identifier id);

    @Override
    default Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    default boolean containsKey(Identifier id) {
        return getValue(id) != null;
    }

    /** The holder of a registered value; a direct holder for a value that is not registered. */
    Holder<T> wrapAsHolder(T value);

    Set<Identifier> keySet();

    /** The registration index of a value, or -1. */
    int getId(T value);

    /** The value at a registration index, or null. */
    T byId(int id);

    int size();

    default Stream<T> stream() {
        return listElements().map(Holder.Reference::value);
    }
}
