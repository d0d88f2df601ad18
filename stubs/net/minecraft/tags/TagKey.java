// Stand-in for Minecraft's TagKey: a named set of entries of one registry, its members kept as a plain set of ids.
package net.minecraft.tags;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A tag: registry, id, and the ids of its members (no datapack: members are listed where the tag is made). */
public final class TagKey<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    private final Set<Identifier> members = new LinkedHashSet<>();

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** Makes a vanilla tag with members given by their paths in the "minecraft" namespace. */
    static <T> TagKey<T> vanilla(ResourceKey<? extends Registry<T>> registry, String name, String... paths) {
        TagKey<T> tag = create(registry, Identifier.withDefaultNamespace(name));
        for (String path : paths) {
            tag.add(Identifier.withDefaultNamespace(path));
        }
        return tag;
    }

    public ResourceKey<? extends Registry<T>> registry() {
        return registry;
    }

    public Identifier location() {
        return location;
    }

    /** Adds an entry (by id) to the tag. */
    public TagKey<T> add(Identifier member) {
        members.add(member);
        return this;
    }

    public boolean contains(Identifier member) {
        return members.contains(member);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}
