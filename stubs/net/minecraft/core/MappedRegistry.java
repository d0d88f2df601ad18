// Stand-in for Minecraft's MappedRegistry: the one registry implementation, kept in maps in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry kept in maps: by id, by value, and by registration index. */
public class MappedRegistry<T> implements Registry<T> {
    /**
     * The game's registries refuse new entries once frozen, and this one has no frozen state, so
     * registration never fails for lateness.
     */
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new HashMap<>();
    private final List<Holder.Reference<T>> byIndex = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public synchronized Holder.Reference<T> registerEntry(Identifier id, T value) {
        if (value == null) {
            throw new IllegalArgumentException("Null value for " + id + " in " + key.identifier());
        }
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate id " + id + " in registry " + key.identifier());
        }
        @SuppressWarnings("unchecked")
        ResourceKey<Registry<T>> registryKey = (ResourceKey<Registry<T>>) key;
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(registryKey, id), value);
        byId.put(id, ref);
        byValue.putIfAbsent(value, ref);
        byIndex.add(ref);
        return ref;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? null : ref.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public int getId(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        // The index comes from a linear search of the entries, where the game keeps an id map; the
        // result is the same.
        return ref == null ? -1 : byIndex.indexOf(ref);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byIndex.size() ? byIndex.get(id).value() : null;
    }

    @Override
    public int size() {
        return byIndex.size();
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return List.copyOf(byIndex).stream();
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + ", " + byIndex.size() + " entries]";
    }
}
