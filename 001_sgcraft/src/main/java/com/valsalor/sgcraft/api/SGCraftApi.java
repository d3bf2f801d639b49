package com.valsalor.sgcraft.api;

import com.valsalor.sgcraft.api.address.Addressing;
import com.valsalor.sgcraft.api.addressbook.AddressBooks;
import com.valsalor.sgcraft.api.event.EventBus;
import com.valsalor.sgcraft.api.gate.Stargates;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/// The entry to SGCraft for other mods: gates, addresses, address books and events. The mod installs its one
/// implementation when it starts; [#get()] hands it out.
public abstract class SGCraftApi {

    /**
     * Volatile so that a thread calling get() after start-up sees the implementation installed on
     * another thread.
     */
    private static volatile @Nullable SGCraftApi instance;

    protected SGCraftApi() {
    }

    /// @throws IllegalStateException before SGCraft has started
    public static SGCraftApi get() {
        // Read once into a local, so the null check and the return see the same value.
        final SGCraftApi api = instance;
        if (api == null) {
            throw new IllegalStateException("SGCraft hasn't started");
        }
        return api;
    }

    /// Installs the implementation; the mod calls this once, at start-up.
    protected static void install(final SGCraftApi api) {
        // Null is refused; a second call replaces the first implementation.
        instance = Objects.requireNonNull(api, "api");
    }

    /// The gates of the running server.
    public abstract Stargates stargates();

    /// Addresses of the running server's worlds.
    public abstract Addressing addressing();

    /// The players' own address books.
    public abstract AddressBooks addressBooks();

    /// Events fired when gates dial, open, travel and change.
    public abstract EventBus eventBus();
}
