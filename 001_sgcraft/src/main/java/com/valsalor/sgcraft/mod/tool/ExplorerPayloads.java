package com.valsalor.sgcraft.mod.tool;

import com.valsalor.sgcraft.mod.network.SGPacket;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// The explorer's packets: the gates it lists, to the player; a press on its screen, to the server.
public final class ExplorerPayloads {

    /// The longest place key: a world's id and three coordinates.
    public static final int MAX_PLACE = ToolPayloads.MAX_ID + 40;

    private ExplorerPayloads() {
    }

    /// A listed gate: its place (`<world> <x> <y> <z>` of its base), the name the player gave it (blank for none),
    /// its address as seen from the player's world (blank when hidden), its world, whether the player has been
    /// there, and the state it is in (see [ToolActions#status]).
    public record Listed(String place, String name, String address, String world, boolean visited, String status) {

        static Listed read(final FriendlyByteBuf buf) {
            // Fields are read in the order `write` writes them; an overlong string fails the read.
            return new Listed(buf.readUtf(MAX_PLACE), buf.readUtf(ToolPayloads.MAX_NAME), buf.readUtf(ToolPayloads.MAX_ADDRESS),
                              buf.readUtf(ToolPayloads.MAX_ID), buf.readBoolean(), buf.readUtf(ToolPayloads.MAX_ID));
        }

        void write(final FriendlyByteBuf buf) {
            ToolPayloads.writeText(buf, this.place);
            ToolPayloads.writeText(buf, this.name);
            ToolPayloads.writeText(buf, this.address);
            ToolPayloads.writeText(buf, this.world);
            buf.writeBoolean(this.visited);
            ToolPayloads.writeText(buf, this.status);
        }
    }

    /// The explorer's screen: the gates it lists, at most [ExplorerDialer#MAX_LISTED].
    public record Listing(List<Listed> gates) implements ToolPayloads.Screen {

        public static final Type<Listing> TYPE = SGPacket.type("explorer_listing");
        public static final StreamCodec<FriendlyByteBuf, Listing> CODEC = StreamCodec.ofMember(Listing::write, Listing::new);

        public Listing {
            // Copied so that later changes to the caller's list don't change the packet.
            gates = List.copyOf(gates);
        }

        public Listing(final FriendlyByteBuf buf) {
            this(SGPacket.readList(buf, Listed::read));
        }

        public void write(final FriendlyByteBuf buf) {
            // The count goes first, then each gate in list order.
            buf.writeVarInt(this.gates.size());
            this.gates.forEach(gate -> gate.write(buf));
        }

        @Override
        public Type<Listing> type() {
            return TYPE;
        }
    }

    /// A press on the explorer's screen, for the gate at `place`: name it `text` (blank forgets the name), dial it
    /// from the nearest gate, or refresh the list.
    public record Action(Kind kind, String place, String text) implements CustomPacketPayload {

        public static final Type<Action> TYPE = SGPacket.type("explorer_action");
        public static final StreamCodec<FriendlyByteBuf, Action> CODEC = StreamCodec.ofMember(Action::write, Action::new);

        /// @throws io.netty.handler.codec.DecoderException for an overlong place or name, or an action there isn't
        public Action(final FriendlyByteBuf buf) {
            // Field order matches `write`: kind, then place, then text.
            this(ToolPayloads.readEnum(buf, Kind.values()), buf.readUtf(MAX_PLACE), buf.readUtf(ToolPayloads.MAX_NAME));
        }

        public void write(final FriendlyByteBuf buf) {
            // The kind travels as its ordinal, so reordering Kind changes what both sides read.
            buf.writeVarInt(this.kind.ordinal());
            ToolPayloads.writeText(buf, this.place);
            ToolPayloads.writeText(buf, this.text);
        }

        @Override
        public Type<Action> type() {
            return TYPE;
        }

        /**
         * The ordinals are the wire values; append new kinds at the end.
         */
        public enum Kind {
            RENAME,
            DIAL,
            REFRESH
        }
    }
}
