// Stand-in for Minecraft's ClientGamePacketListener (not the real game): only the members the project calls.
package net.minecraft.network.protocol.game;

/** What handles the game's packets on a client. */
public interface ClientGamePacketListener {
}
