// Stand-in for Minecraft's RegistryAccess: the registries a level or server offers, here all the built-in ones.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Hands out registries by key; {@link #BUILT_IN} covers every registry of {@link BuiltInRegistries}. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(
                ResourceKey<? extends Registry<? extends T>> registryKey) {
            return Optional.ofNullable((HolderLookup.RegistryLookup<T>) BuiltInRegistries.byKey(registryKey));
        }
    };
}
