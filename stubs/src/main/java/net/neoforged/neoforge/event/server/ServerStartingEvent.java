// Stand-in for NeoForge's ServerStartingEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted once the worlds are loaded, before the server ticks. */
public class ServerStartingEvent extends ServerLifecycleEvent {

    public ServerStartingEvent(final MinecraftServer server) {
        super(server);
    }
}
