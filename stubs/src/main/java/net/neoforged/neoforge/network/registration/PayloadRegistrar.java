// Stand-in for NeoForge's PayloadRegistrar (not the real loader): only the members the project calls.
package net.neoforged.neoforge.network.registration;

import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payload types, with their codec and handler, under one protocol version; each type once. */
public class PayloadRegistrar {
    private final String version;
    private final Map<Identifier, Registration<?>> payloads;

    /** A registrar that puts what it registers into {@code payloads}. */
    public PayloadRegistrar(final String version, final Map<Identifier, Registration<?>> payloads) {
        this.version = version;
        this.payloads = payloads;
    }

    /** A payload clients send the server. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(final CustomPacketPayload.Type<T> type,
            final StreamCodec<? super FriendlyByteBuf, T> codec, final IPayloadHandler<T> handler) {
        return this.add(new Registration<>(type, codec, handler, this.version, true));
    }

    /** A payload the server sends clients. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(final CustomPacketPayload.Type<T> type,
            final StreamCodec<? super FriendlyByteBuf, T> codec, final IPayloadHandler<T> handler) {
        return this.add(new Registration<>(type, codec, handler, this.version, false));
    }

    private PayloadRegistrar add(final Registration<?> registration) {
        if (this.payloads.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Payload registered twice: " + registration.type().id());
        }
        return this;
    }

    /** A registered payload type: how it is written and read, what handles it, and which way it travels. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version, boolean toServer) {
    }
}
