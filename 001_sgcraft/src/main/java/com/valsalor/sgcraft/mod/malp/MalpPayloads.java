package com.valsalor.sgcraft.mod.malp;

import com.valsalor.sgcraft.mod.network.SGNetwork;
import com.valsalor.sgcraft.mod.network.SGPacket;

import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jspecify.annotations.Nullable;

/// The MALP's packets: steering, console buttons and the configurator's changes from players; the state of their
/// console or tablet, and the configurator's screen, to them. The client keeps the last of each it received.
public final class MalpPayloads {

    /// The most characters a MALP's name has.
    public static final int MAX_NAME = 32;

    /**
     * Volatile, so a packet stored by receive is seen by any thread reading status() or config()
     * without a lock.
     */
    private static volatile @Nullable Status status;
    private static volatile @Nullable ConfigOpen config;

    private MalpPayloads() {
    }

    /// What the camera feed of a console or tablet shows: the MALP's view, or why not.
    public enum Feed {
        LIVE,
        /// No MALP is chosen, it isn't paired, or the signal doesn't reach it.
        NO_SIGNAL,
        /// The MALP needs power and its battery is flat or missing.
        NO_POWER,
        /// The tablet's own battery is flat or missing.
        NO_TABLET_POWER,
        /// The feed is switched off, or the MALP's driver left a watcher.
        OFF
    }

    /// The last state of their console or tablet the client was sent; empty before any.
    public static Optional<Status> status() {
        return Optional.ofNullable(status);
    }

    /// The MALP the client's configurator screen was last opened for.
    public static Optional<ConfigOpen> config() {
        return Optional.ofNullable(config);
    }

    /// The packets players send, each with its handler.
    public static List<SGNetwork.Serverbound<?>> serverbound() {
        return List.of(new SGNetwork.Serverbound<>(Drive.TYPE, Drive.CODEC, MalpLinks::drive),
                       new SGNetwork.Serverbound<>(ConsoleAction.TYPE, ConsoleAction.CODEC, MalpLinks::action),
                       new SGNetwork.Serverbound<>(ConfigApply.TYPE, ConfigApply.CODEC, MalpConfigurator::apply),
                       new SGNetwork.Serverbound<>(ConfigUnpair.TYPE, ConfigUnpair.CODEC, MalpConfigurator::unpair));
    }

    /// The packets players are sent.
    public static List<SGNetwork.Clientbound<?>> clientbound() {
        return List.of(new SGNetwork.Clientbound<>(Status.TYPE, Status.CODEC),
                       new SGNetwork.Clientbound<>(ConfigOpen.TYPE, ConfigOpen.CODEC));
    }

    /// Keeps a packet from the server, on the client.
    public static void receive(final CustomPacketPayload payload) {
        // Other payloads are ignored.
        if (payload instanceof final Status received) {
            status = received;
        } else if (payload instanceof final ConfigOpen received) {
            config = received;
        }
    }

    /// @throws DecoderException for an index that names no constant
    static <E extends Enum<E>> E readEnum(final FriendlyByteBuf buf, final E[] values) {
        // Constants travel as their ordinals, so reordering a shared enum changes what both sides
        // read.
        final int index = buf.readVarInt();
        // An index from the other side outside the enum fails decoding instead of indexing past
        // the array.
        if (index < 0 || index >= values.length) {
            throw new DecoderException("No constant " + index + " among " + values.length);
        }
        return values[index];
    }

    private static UUID readId(final FriendlyByteBuf buf) {
        // Most significant bits first, then least, matching writeId: 16 bytes in all.
        return new UUID(buf.readLong(), buf.readLong());
    }

    private static void writeId(final FriendlyByteBuf buf, final UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
    }

    private static <T> Optional<T> readOptional(final FriendlyByteBuf buf, final Function<FriendlyByteBuf, T> reader) {
        // A flag, then the value only when the flag is true, matching how the writers below lay it
        // out.
        return buf.readBoolean() ? Optional.of(reader.apply(buf)) : Optional.empty();
    }

    private static float readFinite(final FriendlyByteBuf buf) {
        final float value = buf.readFloat();
        // NaN and infinities are refused, so steering always holds real numbers. The range is not
        // checked here.
        if (!Float.isFinite(value)) {
            throw new DecoderException("Not a finite number: " + value);
        }
        return value;
    }

    /// Steering from a console or tablet: `forward` and `turn` from -1 to 1, the camera's `pan` and `tilt` in
    /// degrees.
    public record Drive(float forward, float turn, float pan, float tilt) implements CustomPacketPayload {

        public static final Type<Drive> TYPE = SGPacket.type("malp_drive");
        public static final StreamCodec<FriendlyByteBuf, Drive> CODEC = StreamCodec.ofMember(Drive::write, Drive::new);

        public Drive(final FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so the four floats are read in the order
            // write puts them.
            this(readFinite(buf), readFinite(buf), readFinite(buf), readFinite(buf));
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeFloat(this.forward);
            buf.writeFloat(this.turn);
            buf.writeFloat(this.pan);
            buf.writeFloat(this.tilt);
        }

        @Override
        public Type<Drive> type() {
            return TYPE;
        }
    }

    /// A console or tablet button, with the MALP it is for where it needs one.
    public record ConsoleAction(Kind kind, Optional<UUID> malp) implements CustomPacketPayload {

        public static final Type<ConsoleAction> TYPE = SGPacket.type("malp_console_action");
        public static final StreamCodec<FriendlyByteBuf, ConsoleAction> CODEC =
                StreamCodec.ofMember(ConsoleAction::write, ConsoleAction::new);

        public enum Kind {
            /// Chooses the MALP to drive among those paired.
            SELECT,
            /// Unpairs the MALP from the console or tablet; for its owner.
            REMOVE,
            /// Turns the camera back straight ahead.
            CENTER,
            LAMP,
            /// Switches the camera feed off, or on.
            FEED,
            CLOSE
        }

        public ConsoleAction(final FriendlyByteBuf buf) {
            // The kind comes before the optional MALP, the same order write uses.
            this(readEnum(buf, Kind.values()), readOptional(buf, MalpPayloads::readId));
        }

        /// A button needing no MALP.
        public static ConsoleAction of(final Kind kind) {
            return new ConsoleAction(kind, Optional.empty());
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeVarInt(this.kind.ordinal());
            buf.writeBoolean(this.malp.isPresent());
            this.malp.ifPresent(id -> writeId(buf, id));
        }

        @Override
        public Type<ConsoleAction> type() {
            return TYPE;
        }
    }

    /// The configurator's changes to a MALP: its settings, its name when given (blank for its first name back), and
    /// whether every tablet paired with it is forgotten.
    public record ConfigApply(UUID malp, boolean forgetTablets, MalpOptions options, Optional<String> name)
            implements CustomPacketPayload {

        public static final Type<ConfigApply> TYPE = SGPacket.type("malp_config_apply");
        public static final StreamCodec<FriendlyByteBuf, ConfigApply> CODEC =
                StreamCodec.ofMember(ConfigApply::write, ConfigApply::new);

        public ConfigApply(final UUID malp, final boolean forgetTablets, final MalpOptions options) {
            this(malp, forgetTablets, options, Optional.empty());
        }

        public ConfigApply(final FriendlyByteBuf buf) {
            // Fields are read in write's order. The options travel as JSON through their codec,
            // and a name longer than MAX_NAME fails decoding.
            this(readId(buf), buf.readBoolean(), SGPacket.readJson(buf, MalpOptions.CODEC),
                 readOptional(buf, in -> in.readUtf(MAX_NAME)));
        }

        public void write(final FriendlyByteBuf buf) {
            writeId(buf, this.malp);
            buf.writeBoolean(this.forgetTablets);
            SGPacket.writeJson(buf, MalpOptions.CODEC, this.options);
            buf.writeBoolean(this.name.isPresent());
            // writeUtf fails for a name longer than MAX_NAME, so the name must fit before it is
            // sent.
            this.name.ifPresent(text -> buf.writeUtf(text, MAX_NAME));
        }

        @Override
        public Type<ConfigApply> type() {
            return TYPE;
        }
    }

    /// The configurator unpairs the MALP from its console.
    public record ConfigUnpair(UUID malp) implements CustomPacketPayload {

        public static final Type<ConfigUnpair> TYPE = SGPacket.type("malp_config_unpair");
        public static final StreamCodec<FriendlyByteBuf, ConfigUnpair> CODEC =
                StreamCodec.ofMember(ConfigUnpair::write, ConfigUnpair::new);

        public ConfigUnpair(final FriendlyByteBuf buf) {
            this(readId(buf));
        }

        public void write(final FriendlyByteBuf buf) {
            writeId(buf, this.malp);
        }

        @Override
        public Type<ConfigUnpair> type() {
            return TYPE;
        }
    }

    /// A MALP paired with a console or tablet, by name.
    public record Paired(UUID id, String name) {

        Paired(final FriendlyByteBuf buf) {
            // Names over MAX_NAME characters fail both ways, as in every packet here.
            this(readId(buf), buf.readUtf(MAX_NAME));
        }

        void write(final FriendlyByteBuf buf) {
            writeId(buf, this.id);
            buf.writeUtf(this.name, MAX_NAME);
        }
    }

    /// The state of the player's console or tablet: its feed (empty once it closed), whether they drive, the MALPs
    /// it may choose from and the one chosen, and that MALP's readout.
    public record Status(Optional<Feed> feed, boolean driving, List<Paired> malps, Optional<UUID> selected,
                         Optional<MalpReadout> readout) implements CustomPacketPayload {

        public static final Type<Status> TYPE = SGPacket.type("malp_status");
        public static final StreamCodec<FriendlyByteBuf, Status> CODEC = StreamCodec.ofMember(Status::write, Status::new);
        /// What a closed console or tablet shows.
        public static final Status CLOSED = new Status(Optional.empty(), false, List.of(), Optional.empty(), Optional.empty());

        public Status(final FriendlyByteBuf buf) {
            // Read in the same order write lays the fields down, with feed, selected and readout
            // each flagged as present or not.
            this(readOptional(buf, in -> readEnum(in, Feed.values())), buf.readBoolean(), SGPacket.readList(buf, Paired::new),
                 readOptional(buf, MalpPayloads::readId), readOptional(buf, MalpReadout::new));
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeBoolean(this.feed.isPresent());
            this.feed.ifPresent(shown -> buf.writeVarInt(shown.ordinal()));
            buf.writeBoolean(this.driving);
            buf.writeVarInt(this.malps.size());
            this.malps.forEach(paired -> paired.write(buf));
            buf.writeBoolean(this.selected.isPresent());
            this.selected.ifPresent(id -> writeId(buf, id));
            buf.writeBoolean(this.readout.isPresent());
            this.readout.ifPresent(shown -> shown.write(buf));
        }

        @Override
        public Type<Status> type() {
            return TYPE;
        }
    }

    /// Opens the configurator's screen for a MALP: its name and settings, and whether the player may change them.
    public record ConfigOpen(UUID malp, String name, MalpOptions options, boolean editable) implements CustomPacketPayload {

        public static final Type<ConfigOpen> TYPE = SGPacket.type("malp_config_open");
        public static final StreamCodec<FriendlyByteBuf, ConfigOpen> CODEC =
                StreamCodec.ofMember(ConfigOpen::write, ConfigOpen::new);

        public ConfigOpen(final FriendlyByteBuf buf) {
            this(readId(buf), buf.readUtf(MAX_NAME), SGPacket.readJson(buf, MalpOptions.CODEC), buf.readBoolean());
        }

        public void write(final FriendlyByteBuf buf) {
            writeId(buf, this.malp);
            buf.writeUtf(this.name, MAX_NAME);
            SGPacket.writeJson(buf, MalpOptions.CODEC, this.options);
            buf.writeBoolean(this.editable);
        }

        @Override
        public Type<ConfigOpen> type() {
            return TYPE;
        }
    }
}
