// Stand-in for NeoForge's NewRegistryEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

/**
 * Posted on the mod bus before registration, for mods to make their own registries. The loader says where registries
 * live ({@code registries}); the keys of those made here are kept, for the loader to post a {@link RegisterEvent} for
 * each.
 */
public class NewRegistryEvent extends Event {
    private final RegistryAccess registries;
    private final List<ResourceKey<? extends Registry<?>>> created = new ArrayList<>();

    public NewRegistryEvent(final RegistryAccess registries) {
        this.registries = registries;
    }

    /** Makes the registry the builder describes. */
    public <T> Registry<T> create(final RegistryBuilder<T> builder) {
        // Only looks up a registry that already exists, where NeoForge builds a new one.
        this.created.add(builder.key());
        return this.registries.lookupOrThrow(builder.key());
    }

    /** The keys of the registries made, in order. */
    public List<ResourceKey<? extends Registry<?>>> created() {
        return Collections.unmodifiableList(this.created);
    }
}
