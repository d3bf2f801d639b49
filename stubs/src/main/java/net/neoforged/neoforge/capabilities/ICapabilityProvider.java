// Stand-in for NeoForge's ICapabilityProvider (not the real loader): only the members the project calls.
package net.neoforged.neoforge.capabilities;

import org.jspecify.annotations.Nullable;

/** What an object of type {@code O} offers of a capability through a context; null for nothing. */
@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {

    @Nullable T getCapability(O object, C context);
}
