// Stand-in for NeoForge's PacketDistributor (not the real loader): only the members the project calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends payloads to clients; with no client connected here, what is sent is only logged. */
public final class PacketDistributor {

    private static final Logger LOGGER = LoggerFactory.getLogger(PacketDistributor.class);

    private PacketDistributor() {
    }

    /**
     * Only logs; NeoForge sends the payloads to the player's connection.
     */
    public static void sendToPlayer(final ServerPlayer player, final CustomPacketPayload payload, final CustomPacketPayload... payloads) {
        LOGGER.debug("To {}: {} and {} more", player.getGameProfile().name(), payload.type().id(), payloads.length);
    }
}
