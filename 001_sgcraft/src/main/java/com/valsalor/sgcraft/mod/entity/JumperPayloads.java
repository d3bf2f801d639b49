package com.valsalor.sgcraft.mod.entity;

import com.valsalor.sgcraft.mod.network.SGNetwork;
import com.valsalor.sgcraft.mod.network.SGPacket;

import io.netty.handler.codec.DecoderException;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/// The jumper's packets: its riders' keys, to the server, acted on by the jumper they ride.
public final class JumperPayloads {

    private JumperPayloads() {
    }

    public static List<SGNetwork.Serverbound<?>> serverbound() {
        return List.of(new SGNetwork.Serverbound<>(Press.TYPE, Press.CODEC, JumperPayloads::press),
                       new SGNetwork.Serverbound<>(Launch.TYPE, Launch.CODEC, JumperPayloads::launch));
    }

    /// A rider pressed one of the jumper's buttons.
    public static void press(final ServerPlayer player, final Press press) {
        // A press from a player who isn't riding a jumper is dropped. The jumper gets the sender,
        // so it can act on who pressed.
        if (player.getVehicle() instanceof final PuddleJumperEntity jumper) {
            jumper.press(player, press.button());
        }
    }

    /// A rider fired a drone.
    public static void launch(final ServerPlayer player, final Launch launch) {
        // The target is an entity id from the client, or -1; the jumper resolves it.
        if (player.getVehicle() instanceof final PuddleJumperEntity jumper) {
            jumper.launchDrone(player, launch.target());
        }
    }

    /// A button of the jumper's controls, pressed.
    public record Press(PuddleJumperEntity.Button button) implements CustomPacketPayload {

        public static final Type<Press> TYPE = SGPacket.type("jumper_press");
        public static final StreamCodec<FriendlyByteBuf, Press> CODEC = StreamCodec.ofMember(Press::write, Press::new);

        /// @throws DecoderException for a button there isn't
        public Press(final FriendlyByteBuf buf) {
            this(button(buf.readVarInt()));
        }

        public void write(final FriendlyByteBuf buf) {
            // The ordinal goes on the wire, so the order of Button's constants is part of the
            // packet format. Reordering or inserting one changes what a number means between
            // client and server.
            buf.writeVarInt(this.button.ordinal());
        }

        @Override
        public Type<Press> type() {
            return TYPE;
        }

        private static PuddleJumperEntity.Button button(final int ordinal) {
            final PuddleJumperEntity.Button[] buttons = PuddleJumperEntity.Button.values();
            // A number outside the constants fails decoding instead of throwing an index error.
            if (ordinal < 0 || ordinal >= buttons.length) {
                throw new DecoderException("No jumper button " + ordinal);
            }
            return buttons[ordinal];
        }
    }

    /// A drone fired at the entity with the id `target`, or at none when it is -1.
    public record Launch(int target) implements CustomPacketPayload {

        public static final Type<Launch> TYPE = SGPacket.type("jumper_launch");
        public static final StreamCodec<FriendlyByteBuf, Launch> CODEC = StreamCodec.ofMember(Launch::write, Launch::new);

        public Launch(final FriendlyByteBuf buf) {
            // -1 stands for no target. A negative VarInt still round-trips, though it takes five
            // bytes.
            this(buf.readVarInt());
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeVarInt(this.target);
        }

        @Override
        public Type<Launch> type() {
            return TYPE;
        }
    }
}
