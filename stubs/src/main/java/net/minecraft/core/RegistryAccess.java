// Stand-in for Minecraft's RegistryAccess (not the real game): only the members the project calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

/** The registries of a running game, each keeping what was registered in it. */
public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, MappedRegistry<?>> registries = new LinkedHashMap<>();

    /** The registry under {@code key}; every registry the game has is there, empty until filled. */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> lookupOrThrow(final ResourceKey<? extends Registry<? extends E>> key) {
        // An unknown key gets a new empty registry here; Minecraft throws instead.
        return (Registry<E>) this.registries.computeIfAbsent(key, k -> new MappedRegistry<>());
    }
}
