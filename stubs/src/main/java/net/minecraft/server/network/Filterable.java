// Stand-in for Minecraft's Filterable (not the real game): only the members the project calls.
package net.minecraft.server.network;

import java.util.Optional;

/** Text a player wrote, with the chat filter's version of it when that differs. */
public record Filterable<T>(T raw, Optional<T> filtered) {

    /** Text that needs no filtering. */
    public static <T> Filterable<T> passThrough(final T value) {
        return new Filterable<>(value, Optional.empty());
    }
}
