// Stand-in for NeoForge's ClientTickEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus around each client tick. */
public abstract class ClientTickEvent extends Event {

    /** Posted after the client's tick. */
    public static class Post extends ClientTickEvent {
    }
}
