// Stand-in for NeoForge's ServerTickEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Posted around each server tick. */
public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    protected ServerTickEvent(final MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    /** Posted once the server's worlds have ticked. */
    public static class Post extends ServerTickEvent {

        public Post(final MinecraftServer server) {
            super(server);
        }
    }
}
