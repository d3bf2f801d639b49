// Stand-in for NeoForge's ServerAboutToStartEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted before the server loads its worlds. */
public class ServerAboutToStartEvent extends ServerLifecycleEvent {

    public ServerAboutToStartEvent(final MinecraftServer server) {
        super(server);
    }
}
