// Stand-in for Minecraft's EntityDataSerializer (not the real game): only the members the project calls.
package net.minecraft.network.syncher;

/** How a kind of entity value is sent to clients; here only a name for the kind. */
public interface EntityDataSerializer<T> {
}
