// Stand-in for NeoForge's ClientPacketDistributor (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads to the server; with no server connected here, it keeps them (see {@link #sent()}). */
public final class ClientPacketDistributor {
    private static final List<CustomPacketPayload> SENT = new ArrayList<>();

    private ClientPacketDistributor() {
    }

    public static synchronized void sendToServer(final CustomPacketPayload payload, final CustomPacketPayload... payloads) {
        SENT.add(payload);
        SENT.addAll(List.of(payloads));
    }

    /** What was sent, in order. */
    public static synchronized List<CustomPacketPayload> sent() {
        return List.copyOf(SENT);
    }
}
