// Stand-in for NeoForge's RegisterEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.registries;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus once for each registry, for mods to fill it; each {@link #register} acts for its own registry only. */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(final ResourceKey<? extends Registry<?>> registryKey, final Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return this.registryKey;
    }

    public Registry<?> getRegistry() {
        return this.registry;
    }

    /** Hands {@code consumer} a helper that registers into the registry, when this event is for {@code registryKey}. */
    @SuppressWarnings("unchecked")
    public <T> void register(final ResourceKey<? extends Registry<T>> registryKey, final Consumer<RegisterHelper<T>> consumer) {
        if (this.registryKey.equals(registryKey)) {
            final Registry<T> registry = (Registry<T>) this.registry;
            consumer.accept((id, value) -> Registry.register(registry, id, value));
        }
    }

    /** Registers values into the registry the event is for. */
    @FunctionalInterface
    public interface RegisterHelper<T> {

        void register(Identifier id, T value);

        default void register(final ResourceKey<T> key, final T value) {
            this.register(key.identifier(), value);
        }
    }
}
