// Stand-in for Sponge's plugin-spi PluginContainer (not the real API): only the members the project calls.
package org.spongepowered.plugin;

/** A loaded plugin, known by id. */
@FunctionalInterface
public interface PluginContainer {
    String id();
}
