// Stand-in for Minecraft's ServerGamePacketListenerImpl (not the real game): only the members the project calls.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** A player's connection to the server; no client is at its other end here. */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(final ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return this.player;
    }

    /** Takes the client as having loaded the world around its player; nothing waits for it here. */
    public void markClientLoaded() {
    }
}
