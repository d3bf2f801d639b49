package com.valsalor.sgcraft.mod.tool;

import com.valsalor.sgcraft.mod.network.SGNetwork;
import com.valsalor.sgcraft.mod.network.SGPacket;

import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jspecify.annotations.Nullable;

/// The tools' packets: what a player does on the screens of the PDD, the GDO, the gate control tablet and the
/// configurator, to the server; what those screens show, to the player, who keeps the last screen sent. Text is
/// written as the protocol allows and read back within the limits below, so an overlong field refuses the packet.
public final class ToolPayloads {

    /// The longest address a packet carries: nine symbols and their dashes.
    public static final int MAX_ADDRESS = 11;
    /// The longest name of an address or a gate.
    public static final int MAX_NAME = 32;
    /// The longest id (of a world, gate type or property), player name or status.
    public static final int MAX_ID = 128;
    /**
     * Writers check text only against the protocol's upper bound. The tight limits are checked by
     * readers, so an overlong field makes the receiver refuse the packet. For example, a
     * 12-character address writes fine, but reading it against MAX_ADDRESS (11) fails.
     */
    private static final int WRITTEN = Short.MAX_VALUE;

    /**
     * volatile, so a screen stored by receive is seen by whichever thread later calls shown.
     */
    private static volatile @Nullable Screen shown;

    private ToolPayloads() {
    }

    /**
     * Each entry pairs a packet type and its codec with the server method that handles it.
     */
    public static List<SGNetwork.Serverbound<?>> serverbound() {
        return List.of(new SGNetwork.Serverbound<>(PddAction.TYPE, PddAction.CODEC, ToolActions::pdd),
                       new SGNetwork.Serverbound<>(GdoAction.TYPE, GdoAction.CODEC, ToolActions::gdo),
                       new SGNetwork.Serverbound<>(TabletAction.TYPE, TabletAction.CODEC, ToolActions::tablet),
                       new SGNetwork.Serverbound<>(ConfiguratorApply.TYPE, ConfiguratorApply.CODEC, ToolActions::configurator),
                       new SGNetwork.Serverbound<>(ExplorerPayloads.Action.TYPE, ExplorerPayloads.Action.CODEC,
                                                   ExplorerDialer::action));
    }

    public static List<SGNetwork.Clientbound<?>> clientbound() {
        return List.of(new SGNetwork.Clientbound<>(PddScreen.TYPE, PddScreen.CODEC),
                       new SGNetwork.Clientbound<>(GdoScreen.TYPE, GdoScreen.CODEC),
                       new SGNetwork.Clientbound<>(TabletScreen.TYPE, TabletScreen.CODEC),
                       new SGNetwork.Clientbound<>(ConfiguratorScreen.TYPE, ConfiguratorScreen.CODEC),
                       new SGNetwork.Clientbound<>(ExplorerPayloads.Listing.TYPE, ExplorerPayloads.Listing.CODEC));
    }

    /// On the client: a tool's screen came.
    public static void receive(final Screen screen) {
        // Only the last screen is kept. A newer one replaces the older, even from another tool.
        shown = screen;
    }

    /// On the client: the tool screen last sent, to show.
    public static Optional<Screen> shown() {
        // Empty until the first screen has come.
        return Optional.ofNullable(shown);
    }

    static void writeText(final FriendlyByteBuf buf, final String text) {
        buf.writeUtf(text, WRITTEN);
    }

    /**
     * Enums travel as their ordinals, so both sides must declare the constants in the same order.
     * For example, ordinal 6 of PddAction.Kind (six constants) is refused. `values` must not be
     * empty, since the error message names the enum through its first constant.
     */
    static <E extends Enum<E>> E readEnum(final FriendlyByteBuf buf, final E[] values) {
        final int ordinal = buf.readVarInt();
        if (ordinal < 0 || ordinal >= values.length) {
            throw new DecoderException("No " + values[0].getDeclaringClass().getSimpleName() + " " + ordinal);
        }
        return values[ordinal];
    }

    /// What a tool's screen shows, sent to the player.
    public sealed interface Screen extends CustomPacketPayload permits PddScreen, GdoScreen, TabletScreen, ConfiguratorScreen,
            ExplorerPayloads.Listing {
    }

    /// A line of a PDD's or tablet's list: an address (blank when unknown), its name, the state of the gate it
    /// reaches (see [ToolActions#status]) and whether it is locked.
    public record Line(String address, String name, String status, boolean locked) {

        /**
         * Fields are read in the order write puts them: address, name, status, locked.
         */
        static Line read(final FriendlyByteBuf buf) {
            return new Line(buf.readUtf(MAX_ADDRESS), buf.readUtf(MAX_NAME), buf.readUtf(MAX_ID), buf.readBoolean());
        }

        void write(final FriendlyByteBuf buf) {
            writeText(buf, this.address);
            writeText(buf, this.name);
            writeText(buf, this.status);
            buf.writeBoolean(this.locked);
        }
    }

    /// A press on the PDD's screen: add, remove, rename (a blank name names it by its address) or move (to `index`)
    /// an address of the PDD held, dial one from the nearest gate, or refresh the list.
    public record PddAction(Kind kind, String address, String name, int index) implements CustomPacketPayload {

        public static final Type<PddAction> TYPE = SGPacket.type("pdd_action");
        public static final StreamCodec<FriendlyByteBuf, PddAction> CODEC = StreamCodec.ofMember(PddAction::write, PddAction::new);

        /// @throws DecoderException for an overlong address or name, or an action there isn't
        public PddAction(final FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so the reads run in wire order. Reordering
            // them would misread the packet.
            this(readEnum(buf, Kind.values()), buf.readUtf(MAX_ADDRESS), buf.readUtf(MAX_NAME), buf.readVarInt());
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeVarInt(this.kind.ordinal());
            writeText(buf, this.address);
            writeText(buf, this.name);
            buf.writeVarInt(this.index);
        }

        @Override
        public Type<PddAction> type() {
            return TYPE;
        }

        /**
         * Sent by ordinal: the order here is part of the wire format.
         */
        public enum Kind {
            ADD,
            REMOVE,
            RENAME,
            MOVE,
            DIAL,
            REFRESH
        }
    }

    /// A press on the GDO's screen, for the gate whose base is at `gate`: open or close its iris, or the iris at
    /// the far end of its wormhole, or refresh.
    public record GdoAction(BlockPos gate, Kind kind) implements CustomPacketPayload {

        public static final Type<GdoAction> TYPE = SGPacket.type("gdo_action");
        public static final StreamCodec<FriendlyByteBuf, GdoAction> CODEC = StreamCodec.ofMember(GdoAction::write, GdoAction::new);

        public GdoAction(final FriendlyByteBuf buf) {
            // The position travels packed into one long by BlockPos.asLong, then the kind's
            // ordinal.
            this(BlockPos.of(buf.readLong()), readEnum(buf, Kind.values()));
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeLong(this.gate.asLong());
            buf.writeVarInt(this.kind.ordinal());
        }

        @Override
        public Type<GdoAction> type() {
            return TYPE;
        }

        public enum Kind {
            OPEN_LOCAL,
            CLOSE_LOCAL,
            OPEN_REMOTE,
            CLOSE_REMOTE,
            REFRESH
        }
    }

    /// A press on the tablet's screen, for its gate number `gate`: dial `address` from it, close its wormhole,
    /// rename it, take it off the tablet, move it to number `to`, or refresh the list.
    public record TabletAction(Kind kind, int gate, String address, String name, int to) implements CustomPacketPayload {

        public static final Type<TabletAction> TYPE = SGPacket.type("tablet_action");
        public static final StreamCodec<FriendlyByteBuf, TabletAction> CODEC = StreamCodec.ofMember(TabletAction::write,
                                                                                                  TabletAction::new);

        public TabletAction(final FriendlyByteBuf buf) {
            // Reads run left to right in write's order: kind, gate, address, name, to.
            this(readEnum(buf, Kind.values()), buf.readVarInt(), buf.readUtf(MAX_ADDRESS), buf.readUtf(MAX_NAME), buf.readVarInt());
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeVarInt(this.kind.ordinal());
            buf.writeVarInt(this.gate);
            writeText(buf, this.address);
            writeText(buf, this.name);
            buf.writeVarInt(this.to);
        }

        @Override
        public Type<TabletAction> type() {
            return TYPE;
        }

        public enum Kind {
            DIAL,
            DISCONNECT,
            RENAME,
            REMOVE,
            MOVE,
            REFRESH
        }
    }

    /// A property's value as JSON text; empty for none, which gives a gate back the default.
    public record Change(String property, Optional<String> value) {

        static Change read(final FriendlyByteBuf buf) {
            // A flag tells whether a value follows. The value may be as long as SGPacket.MAX_JSON,
            // far beyond the other text limits.
            return new Change(buf.readUtf(MAX_ID), buf.readBoolean() ? Optional.of(buf.readUtf(SGPacket.MAX_JSON)) : Optional.empty());
        }

        void write(final FriendlyByteBuf buf) {
            writeText(buf, this.property);
            buf.writeBoolean(this.value.isPresent());
            // Nothing follows a false flag, matching read.
            this.value.ifPresent(json -> writeText(buf, json));
        }
    }

    /// The configurator's changes to the gate with a block at `pos` in `world`: its type (blank keeps it), chevrons
    /// (0 keeps them), property values, a new owner by name or id (blank keeps it), giving up its owner, and how it
    /// lies (`standing`, `face_up`, `face_down`; blank keeps it).
    public record ConfiguratorApply(String world, BlockPos pos, String gateType, int chevrons, List<Change> changes, String owner,
                                    boolean disown, String orientation) implements CustomPacketPayload {

        public static final Type<ConfiguratorApply> TYPE = SGPacket.type("configurator_apply");
        public static final StreamCodec<FriendlyByteBuf, ConfiguratorApply> CODEC = StreamCodec.ofMember(ConfiguratorApply::write,
                                                                                                       ConfiguratorApply::new);

        public ConfiguratorApply {
            // The list is copied unmodifiable, so the caller's list can't change the packet later.
            // Null elements are refused.
            changes = List.copyOf(changes);
        }

        public ConfiguratorApply(final FriendlyByteBuf buf) {
            // Same order as write, with the change count read before the changes.
            this(buf.readUtf(MAX_ID), BlockPos.of(buf.readLong()), buf.readUtf(MAX_ID), buf.readVarInt(),
                 SGPacket.readList(buf, Change::read), buf.readUtf(MAX_ID), buf.readBoolean(), buf.readUtf(MAX_ID));
        }

        public void write(final FriendlyByteBuf buf) {
            writeText(buf, this.world);
            buf.writeLong(this.pos.asLong());
            writeText(buf, this.gateType);
            buf.writeVarInt(this.chevrons);
            // The count goes first, then each change, mirrored by the reading constructor.
            buf.writeVarInt(this.changes.size());
            this.changes.forEach(change -> change.write(buf));
            writeText(buf, this.owner);
            buf.writeBoolean(this.disown);
            writeText(buf, this.orientation);
        }

        @Override
        public Type<ConfiguratorApply> type() {
            return TYPE;
        }
    }

    /// The PDD's screen: its addresses, in order.
    public record PddScreen(List<Line> lines) implements Screen {

        public static final Type<PddScreen> TYPE = SGPacket.type("pdd_screen");
        public static final StreamCodec<FriendlyByteBuf, PddScreen> CODEC = StreamCodec.ofMember(PddScreen::write, PddScreen::new);

        public PddScreen {
            lines = List.copyOf(lines);
        }

        public PddScreen(final FriendlyByteBuf buf) {
            this(SGPacket.readList(buf, Line::read));
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeVarInt(this.lines.size());
            this.lines.forEach(line -> line.write(buf));
        }

        @Override
        public Type<PddScreen> type() {
            return TYPE;
        }
    }

    /// The GDO's screen, for the gate whose base is at `gate`: the state of its iris and of the iris at the far end
    /// of its wormhole (`none` for no iris, or no wormhole).
    public record GdoScreen(BlockPos gate, String local, String remote) implements Screen {

        public static final Type<GdoScreen> TYPE = SGPacket.type("gdo_screen");
        public static final StreamCodec<FriendlyByteBuf, GdoScreen> CODEC = StreamCodec.ofMember(GdoScreen::write, GdoScreen::new);

        public GdoScreen(final FriendlyByteBuf buf) {
            // Local iris state, then remote. Both are read within MAX_ID.
            this(BlockPos.of(buf.readLong()), buf.readUtf(MAX_ID), buf.readUtf(MAX_ID));
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeLong(this.gate.asLong());
            writeText(buf, this.local);
            writeText(buf, this.remote);
        }

        @Override
        public Type<GdoScreen> type() {
            return TYPE;
        }
    }

    /// The tablet's screen: its gates, each with its address as seen from the player's world.
    public record TabletScreen(List<Line> gates) implements Screen {

        public static final Type<TabletScreen> TYPE = SGPacket.type("tablet_screen");
        public static final StreamCodec<FriendlyByteBuf, TabletScreen> CODEC = StreamCodec.ofMember(TabletScreen::write,
                                                                                                  TabletScreen::new);

        public TabletScreen {
            gates = List.copyOf(gates);
        }

        public TabletScreen(final FriendlyByteBuf buf) {
            this(SGPacket.readList(buf, Line::read));
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeVarInt(this.gates.size());
            this.gates.forEach(line -> line.write(buf));
        }

        @Override
        public Type<TabletScreen> type() {
            return TYPE;
        }
    }

    /// The configurator's screen for a gate: what [ConfiguratorApply] changes, as it is now, each property's value
    /// in force, and whether the player may change anything.
    public record ConfiguratorScreen(String world, BlockPos pos, String gateType, int chevrons, List<Change> values, String owner,
                                     String orientation, boolean editable) implements Screen {

        public static final Type<ConfiguratorScreen> TYPE = SGPacket.type("configurator_screen");
        public static final StreamCodec<FriendlyByteBuf, ConfiguratorScreen> CODEC = StreamCodec.ofMember(ConfiguratorScreen::write,
                                                                                                        ConfiguratorScreen::new);

        public ConfiguratorScreen {
            values = List.copyOf(values);
        }

        public ConfiguratorScreen(final FriendlyByteBuf buf) {
            // Unlike ConfiguratorApply, there is no disown flag here, and the editable flag comes
            // last after orientation. The two layouts must not be confused.
            this(buf.readUtf(MAX_ID), BlockPos.of(buf.readLong()), buf.readUtf(MAX_ID), buf.readVarInt(),
                 SGPacket.readList(buf, Change::read), buf.readUtf(MAX_ID), buf.readUtf(MAX_ID), buf.readBoolean());
        }

        public void write(final FriendlyByteBuf buf) {
            writeText(buf, this.world);
            buf.writeLong(this.pos.asLong());
            writeText(buf, this.gateType);
            buf.writeVarInt(this.chevrons);
            buf.writeVarInt(this.values.size());
            this.values.forEach(value -> value.write(buf));
            writeText(buf, this.owner);
            writeText(buf, this.orientation);
            buf.writeBoolean(this.editable);
        }

        @Override
        public Type<ConfiguratorScreen> type() {
            return TYPE;
        }
    }
}
