// Stand-in for NeoForge's RegisterPayloadHandlersEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.network.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted on the mod bus for mods to register their payloads; keeps what was registered, by payload id. */
public class RegisterPayloadHandlersEvent extends Event {
    private final Map<Identifier, PayloadRegistrar.Registration<?>> payloads = new LinkedHashMap<>();

    /** A registrar for payloads of the protocol version given. */
    public PayloadRegistrar registrar(final String version) {
        return new PayloadRegistrar(version, this.payloads);
    }

    /** The payloads registered, in order. */
    public Map<Identifier, PayloadRegistrar.Registration<?>> payloads() {
        return Collections.unmodifiableMap(this.payloads);
    }
}
