// Stand-in for Minecraft's CustomPacketPayload (not the real game): only the members the project calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod's packet; its type names it on the wire. */
public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    /** The name of a kind of payload. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
