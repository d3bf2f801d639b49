// Stand-in for Sponge's PluginManager (not the real API): only the members the project calls.
package org.spongepowered.api.plugin;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.plugin.PluginContainer;

/** The loaded plugins by id; holds those given to {@link #register}. */
public final class PluginManager {
    private final Map<String, PluginContainer> plugins = new ConcurrentHashMap<>();

    public void register(final PluginContainer plugin) {
        this.plugins.put(plugin.id(), plugin);
    }

    public Optional<PluginContainer> plugin(final String id) {
        return Optional.ofNullable(this.plugins.get(id));
    }
}
