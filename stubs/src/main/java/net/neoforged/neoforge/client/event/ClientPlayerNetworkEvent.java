// Stand-in for NeoForge's ClientPlayerNetworkEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Events of the client's connection to a server. */
public abstract class ClientPlayerNetworkEvent extends Event {

    /** Posted when the client leaves the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
