// Stand-in for NeoForge's ServerStartedEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted once the server is up and ticking. */
public class ServerStartedEvent extends ServerLifecycleEvent {

    public ServerStartedEvent(final MinecraftServer server) {
        super(server);
    }
}
