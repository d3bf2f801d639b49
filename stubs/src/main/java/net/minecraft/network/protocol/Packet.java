// Stand-in for Minecraft's Packet (not the real game): only the members the project calls.
package net.minecraft.network.protocol;

/** A message between the server and a client, handled by a listener of type {@code T}. */
public interface Packet<T> {
}
