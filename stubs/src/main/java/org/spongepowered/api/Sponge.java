// Stand-in for Sponge's Sponge entry class (not the real API): only the members the project calls.
package org.spongepowered.api;

import org.spongepowered.api.plugin.PluginManager;

/** The running Sponge platform: its plugins and, once {@link #setClient} gave one, its client. */
public final class Sponge {
    private static final PluginManager PLUGINS = new PluginManager();
    private static volatile Client client;

    private Sponge() {
    }

    /** Starts (or, with null, stops) the client. */
    public static void setClient(final Client client) {
        Sponge.client = client;
    }

    public static boolean isClientAvailable() {
        return client != null;
    }

    /** @throws IllegalStateException when no client runs */
    public static Client client() {
        final Client running = client;
        if (running == null) {
            throw new IllegalStateException("No Sponge client is running");
        }
        return running;
    }

    public static PluginManager pluginManager() {
        return PLUGINS;
    }
}
