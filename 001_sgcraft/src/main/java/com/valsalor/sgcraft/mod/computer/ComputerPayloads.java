package com.valsalor.sgcraft.mod.computer;

import com.valsalor.sgcraft.mod.block.entity.DialingComputerBlockEntity;
import com.valsalor.sgcraft.mod.network.SGNetwork;
import com.valsalor.sgcraft.mod.network.SGPacket;

import io.netty.handler.codec.DecoderException;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// The dialing computer's packets: a player's actions at a computer and its owner's settings, to the server; what
/// the computer's screen shows, to the player at it.
public final class ComputerPayloads {

    /// The longest text an action carries: an address, or a mode's name.
    public static final int MAX_TEXT = 64;

    private ComputerPayloads() {
    }

    public static List<SGNetwork.Serverbound<?>> serverbound() {
        return List.of(new SGNetwork.Serverbound<>(Action.TYPE, Action.CODEC, DialingComputers::action),
                       new SGNetwork.Serverbound<>(ConfigApply.TYPE, ConfigApply.CODEC, ComputerConfigurator::apply));
    }

    public static List<SGNetwork.Clientbound<?>> clientbound() {
        return List.of(new SGNetwork.Clientbound<>(Status.TYPE, Status.CODEC));
    }

    /// A button pressed at a computer: dial the address `text`, switch to the mode named `text`, or turn the alarm
    /// off or on.
    public record Action(DialerRef dialer, Kind kind, String text) implements CustomPacketPayload {

        public static final Type<Action> TYPE = SGPacket.type("computer_action");
        public static final StreamCodec<FriendlyByteBuf, Action> CODEC = StreamCodec.ofMember(Action::write, Action::new);

        public Action(final FriendlyByteBuf buf) {
            // The kind is sent as its ordinal, so the order of the Kind constants is part of the
            // packet format on both sides.
            this(DialerRef.read(buf), kind(buf.readVarInt()), buf.readUtf(MAX_TEXT));
        }

        public void write(final FriendlyByteBuf buf) {
            this.dialer.write(buf);
            buf.writeVarInt(this.kind.ordinal());
            buf.writeUtf(this.text, MAX_TEXT);
        }

        @Override
        public Type<Action> type() {
            return TYPE;
        }

        /**
         * Sent by ordinal: reordering or inserting constants changes which action a number means.
         */
        public enum Kind {
            DIAL,
            MODE,
            ALARM
        }

        private static Kind kind(final int ordinal) {
            // An out-of-range number from the wire fails decoding here instead of indexing past
            // the array.
            if (ordinal < 0 || ordinal >= Kind.values().length) {
                throw new DecoderException("Not a computer action: " + ordinal);
            }
            return Kind.values()[ordinal];
        }
    }

    /// The owner's settings for the computer with a part at `pos`: whether it needs power, and whether only its
    /// owner may use it.
    public record ConfigApply(BlockPos pos, boolean requiresPower, boolean ownerOnly) implements CustomPacketPayload {

        public static final Type<ConfigApply> TYPE = SGPacket.type("computer_config");
        public static final StreamCodec<FriendlyByteBuf, ConfigApply> CODEC = StreamCodec.ofMember(ConfigApply::write,
                                                                                                ConfigApply::new);

        public ConfigApply(final FriendlyByteBuf buf) {
            // The reads follow the order of write: position as a packed long, then requiresPower,
            // then ownerOnly.
            this(BlockPos.of(buf.readLong()), buf.readBoolean(), buf.readBoolean());
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeLong(this.pos.asLong());
            buf.writeBoolean(this.requiresPower);
            buf.writeBoolean(this.ownerOnly);
        }

        @Override
        public Type<ConfigApply> type() {
            return TYPE;
        }
    }

    /// What the screen of the computer `dialer` shows its player: whether it is open, how it dials, whether it has
    /// a gate, whether its alarm is off or sounding, and the addresses it dialed, newest first. Sent when the screen
    /// opens, when any of it changes, and with `open` false when the turn ends.
    public record Status(DialerRef dialer, boolean open, ComputerDialMode mode, boolean linked, boolean alarmOff,
                         boolean alarming, List<DialingComputerBlockEntity.Dialed> history) implements CustomPacketPayload {

        public static final Type<Status> TYPE = SGPacket.type("computer_status");
        public static final StreamCodec<FriendlyByteBuf, Status> CODEC = StreamCodec.ofMember(Status::write, Status::new);

        public Status {
            // A copy, so later changes to the computer's history list don't alter a status already
            // built.
            history = List.copyOf(history);
        }

        /// @throws DecoderException for a mode there isn't, or a history longer than a computer keeps
        public Status(final FriendlyByteBuf buf) {
            // The fields are read in exactly the order write puts them; the mode comes as a name,
            // at most MAX_TEXT long.
            this(DialerRef.read(buf), buf.readBoolean(), mode(buf.readUtf(MAX_TEXT)), buf.readBoolean(), buf.readBoolean(),
                 buf.readBoolean(), history(buf));
        }

        public void write(final FriendlyByteBuf buf) {
            this.dialer.write(buf);
            buf.writeBoolean(this.open);
            buf.writeUtf(this.mode.getSerializedName(), MAX_TEXT);
            buf.writeBoolean(this.linked);
            buf.writeBoolean(this.alarmOff);
            buf.writeBoolean(this.alarming);
            // The count goes first, then each address with its connected flag, in the order
            // history reads them back.
            buf.writeVarInt(this.history.size());
            for (final DialingComputerBlockEntity.Dialed dialed : this.history) {
                buf.writeUtf(dialed.address(), MAX_TEXT);
                buf.writeBoolean(dialed.connected());
            }
        }

        @Override
        public Type<Status> type() {
            return TYPE;
        }

        private static ComputerDialMode mode(final String name) {
            return ComputerDialMode.byName(name).orElseThrow(() -> new DecoderException("Not a dial mode: " + name));
        }

        private static List<DialingComputerBlockEntity.Dialed> history(final FriendlyByteBuf buf) {
            final List<DialingComputerBlockEntity.Dialed> history = SGPacket.readList(buf,
                    in -> new DialingComputerBlockEntity.Dialed(in.readUtf(MAX_TEXT), in.readBoolean()));
            // The whole list is read first, so a history with more entries than a computer keeps
            // (HISTORY) is rejected only after decoding.
            if (history.size() > DialingComputerBlockEntity.HISTORY) {
                throw new DecoderException("A history of " + history.size());
            }
            return history;
        }
    }
}
