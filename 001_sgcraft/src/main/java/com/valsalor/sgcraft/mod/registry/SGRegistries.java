package com.valsalor.sgcraft.mod.registry;

import com.valsalor.sgcraft.api.SGCraftRegistries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/// Creates SGCraft's own registries through the loader.
public final class SGRegistries {

    private SGRegistries() {
    }

    /// Asks the creator for each registry of [SGCraftRegistries], in a fixed order.
    public static void createAll(final Creator creator) {
        // Every registry of SGCraftRegistries must be listed here, or no loader ever creates it.
        // Each loader gets them in this same order.
        create(creator, SGCraftRegistries.GATE_TYPE);
        create(creator, SGCraftRegistries.GATE_PROPERTY);
        create(creator, SGCraftRegistries.IRIS_TYPE);
        create(creator, SGCraftRegistries.ADDRESS_REACH);
        create(creator, SGCraftRegistries.ADDRESS_BOOK_PROVIDER);
        create(creator, SGCraftRegistries.ENERGY_SOURCE_PROVIDER);
        create(creator, SGCraftRegistries.ENERGY_BRIDGE);
    }

    /**
     * Only forwards the key, keeping its registry type for the creator.
     */
    private static <T> void create(final Creator creator, final ResourceKey<Registry<T>> key) {
        creator.create(key);
    }

    /// Makes an empty registry under a key; the loader's side of [#createAll].
    public interface Creator {

        <T> void create(ResourceKey<Registry<T>> key);
    }
}
