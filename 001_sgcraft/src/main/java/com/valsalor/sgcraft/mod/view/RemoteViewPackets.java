package com.valsalor.sgcraft.mod.view;

import com.valsalor.sgcraft.mod.network.SGNetwork;
import com.valsalor.sgcraft.mod.network.SGPacket;

import io.netty.handler.codec.DecoderException;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// What a remote view sends its viewer. Every packet names its view by the number the server gave it, so a player
/// can watch on their own screen and on monitors at once. A view begins, then sends the sections, block entities and
/// rain heights around its source and the source's pose each tick, and ends.
public final class RemoteViewPackets {

    /// The most bytes of section data one packet of sections carries.
    public static final int MAX_SECTION_BYTES = 49152;
    /// Columns in a chunk, each with its rain height.
    public static final int COLUMNS = 256;

    private RemoteViewPackets() {
    }

    /// Every packet here, as the network registers them.
    public static List<SGNetwork.Clientbound<?>> clientbound() {
        return List.of(new SGNetwork.Clientbound<>(Begin.TYPE, Begin.CODEC),
                       new SGNetwork.Clientbound<>(Own.TYPE, Own.CODEC),
                       new SGNetwork.Clientbound<>(Frame.TYPE, Frame.CODEC),
                       new SGNetwork.Clientbound<>(Sections.TYPE, Sections.CODEC),
                       new SGNetwork.Clientbound<>(BlockEntities.TYPE, BlockEntities.CODEC),
                       new SGNetwork.Clientbound<>(Heights.TYPE, Heights.CODEC),
                       new SGNetwork.Clientbound<>(End.TYPE, End.CODEC));
    }

    /// A view begins, or its source moved to another world: the viewer forgets what it had of the view and builds
    /// `world` afresh, `height` blocks up from `minY`. `display` is the monitor it shows on; null on the viewer's own
    /// screen.
    public record Begin(int view, Identifier world, @Nullable BlockPos display, int minY, int height, boolean sky)
            implements CustomPacketPayload {

        public static final Type<Begin> TYPE = SGPacket.type("remote_view_begin");
        public static final StreamCodec<FriendlyByteBuf, Begin> CODEC = StreamCodec.ofMember(Begin::write, Begin::new);

        public Begin(final FriendlyByteBuf buf) {
            // Reads run left to right in write's order. The display is a flag, then a packed
            // position when the flag is set.
            this(buf.readVarInt(), identifier(buf), readDisplay(buf), buf.readVarInt(), buf.readVarInt(), buf.readBoolean());
        }

        public boolean own() {
            return this.display == null;
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeVarInt(this.view);
            // Written under the same MAX_JSON bound that identifier() reads back with.
            buf.writeUtf(this.world.toString(), SGPacket.MAX_JSON);
            writeDisplay(buf, this.display);
            buf.writeVarInt(this.minY);
            buf.writeVarInt(this.height);
            buf.writeBoolean(this.sky);
        }

        @Override
        public Type<Begin> type() {
            return TYPE;
        }
    }

    /// The view moves between the viewer's own screen (`display` null) and the monitor at `display`, going on as it
    /// was.
    public record Own(int view, @Nullable BlockPos display) implements CustomPacketPayload {

        public static final Type<Own> TYPE = SGPacket.type("remote_view_own");
        public static final StreamCodec<FriendlyByteBuf, Own> CODEC = StreamCodec.ofMember(Own::write, Own::new);

        public Own(final FriendlyByteBuf buf) {
            this(buf.readVarInt(), readDisplay(buf));
        }

        /// Whether the view is now on the viewer's own screen.
        public boolean own() {
            return this.display == null;
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeVarInt(this.view);
            writeDisplay(buf, this.display);
        }

        @Override
        public Type<Own> type() {
            return TYPE;
        }
    }

    /// Where the source's eye is this tick, which way it looks and whether its lamp is lit.
    public record Frame(int view, Vec3 eye, float yaw, float pitch, boolean lamp) implements CustomPacketPayload {

        public static final Type<Frame> TYPE = SGPacket.type("remote_view_frame");
        public static final StreamCodec<FriendlyByteBuf, Frame> CODEC = StreamCodec.ofMember(Frame::write, Frame::new);

        public Frame(final FriendlyByteBuf buf) {
            this(buf.readVarInt(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readFloat(),
                 buf.readFloat(), buf.readBoolean());
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeVarInt(this.view);
            buf.writeDouble(this.eye.x);
            buf.writeDouble(this.eye.y);
            buf.writeDouble(this.eye.z);
            buf.writeFloat(this.yaw);
            buf.writeFloat(this.pitch);
            buf.writeBoolean(this.lamp);
        }

        @Override
        public Type<Frame> type() {
            return TYPE;
        }
    }

    /// Sections sent, new or changed, at most [#MAX_SECTION_BYTES] of them; and the sections, by packed position,
    /// the viewer should drop.
    public record Sections(int view, List<Section> sections, LongSet forgotten) implements CustomPacketPayload {

        public static final Type<Sections> TYPE = SGPacket.type("remote_view_sections");
        public static final StreamCodec<FriendlyByteBuf, Sections> CODEC = StreamCodec.ofMember(Sections::write, Sections::new);

        /**
         * The set is copied before it is wrapped, so later changes to the caller's set don't reach
         * the packet.
         */
        public Sections {
            sections = List.copyOf(sections);
            forgotten = LongSets.unmodifiable(new LongOpenHashSet(forgotten));
        }

        /// @throws DecoderException when the sections hold more than [#MAX_SECTION_BYTES]
        public Sections(final FriendlyByteBuf buf) {
            // Each Section is bounded by MAX_SECTION_BYTES alone, so the total can only be checked
            // after all are read. For example, two sections of 30000 bytes each pass one by one,
            // but their 60000 bytes together are refused.
            this(buf.readVarInt(), SGPacket.readList(buf, Section::new), longs(buf));
            if (this.bytes() > MAX_SECTION_BYTES) {
                throw new DecoderException("Sections of " + this.bytes() + " bytes");
            }
        }

        /// How many bytes of section data it carries.
        public int bytes() {
            int bytes = 0;
            for (final Section section : this.sections) {
                bytes += section.data().length;
            }
            return bytes;
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeVarInt(this.view);
            buf.writeVarInt(this.sections.size());
            this.sections.forEach(section -> section.write(buf));
            // The count goes first, then each packed position, as longs() reads them.
            buf.writeVarInt(this.forgotten.size());
            this.forgotten.forEach(buf::writeLong);
        }

        @Override
        public Type<Sections> type() {
            return TYPE;
        }
    }

    /// One section at its packed position, as [RemoteViewSections] encodes it.
    public record Section(long pos, byte[] data) {

        public Section(final FriendlyByteBuf buf) {
            // One section's data can't exceed the packet total, so the same bound applies to each.
            this(buf.readLong(), buf.readByteArray(MAX_SECTION_BYTES));
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeLong(this.pos);
            buf.writeByteArray(this.data);
        }
    }

    /// Block entities of sent sections, as their blocks show them to players, sent with their sections and again
    /// when they change.
    public record BlockEntities(int view, List<BlockEntityState> changed) implements CustomPacketPayload {

        public static final Type<BlockEntities> TYPE = SGPacket.type("remote_view_block_entities");
        public static final StreamCodec<FriendlyByteBuf, BlockEntities> CODEC = StreamCodec.ofMember(BlockEntities::write,
                                                                                                  BlockEntities::new);

        public BlockEntities {
            changed = List.copyOf(changed);
        }

        public BlockEntities(final FriendlyByteBuf buf) {
            this(buf.readVarInt(), SGPacket.readList(buf, BlockEntityState::new));
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeVarInt(this.view);
            buf.writeVarInt(this.changed.size());
            this.changed.forEach(state -> state.write(buf));
        }

        @Override
        public Type<BlockEntities> type() {
            return TYPE;
        }
    }

    /// A block entity at its packed block position, with the tag its block sends players.
    public record BlockEntityState(long pos, CompoundTag tag) {

        /// @throws DecoderException when the tag is missing
        public BlockEntityState(final FriendlyByteBuf buf) {
            this(buf.readLong(), tag(buf));
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeLong(this.pos);
            buf.writeNbt(this.tag);
        }

        private static CompoundTag tag(final FriendlyByteBuf buf) {
            final CompoundTag tag = buf.readNbt();
            // readNbt can give null, and a state always needs its tag.
            if (tag == null) {
                throw new DecoderException("A block entity without its tag");
            }
            return tag;
        }
    }

    /// The rain heights of chunks of sent sections, sent with them and again when they change.
    public record Heights(int view, List<RainHeights> chunks) implements CustomPacketPayload {

        public static final Type<Heights> TYPE = SGPacket.type("remote_view_heights");
        public static final StreamCodec<FriendlyByteBuf, Heights> CODEC = StreamCodec.ofMember(Heights::write, Heights::new);

        public Heights {
            chunks = List.copyOf(chunks);
        }

        public Heights(final FriendlyByteBuf buf) {
            this(buf.readVarInt(), SGPacket.readList(buf, RainHeights::new));
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeVarInt(this.view);
            buf.writeVarInt(this.chunks.size());
            this.chunks.forEach(chunk -> chunk.write(buf));
        }

        @Override
        public Type<Heights> type() {
            return TYPE;
        }
    }

    /// A chunk, packed, and the height rain falls to in each of its columns, at `x + z * 16`.
    public record RainHeights(long chunk, int[] heights) {

        /// @throws IllegalArgumentException when there isn't a height for each column
        public RainHeights {
            // Checked for built packets as well as read ones. A sender must give exactly 256
            // heights.
            if (heights.length != COLUMNS) {
                throw new IllegalArgumentException(heights.length + " rain heights, not " + COLUMNS);
            }
        }

        public RainHeights(final FriendlyByteBuf buf) {
            // A column's height sits at x + z * 16. For example, x 3 and z 2 is index 35.
            this(buf.readLong(), columns(buf));
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeLong(this.chunk);
            for (final int height : this.heights) {
                // No count is written, since there are always COLUMNS heights.
                buf.writeVarInt(height);
            }
        }

        private static int[] columns(final FriendlyByteBuf buf) {
            final int[] heights = new int[COLUMNS];
            // Reads exactly COLUMNS varints with no length prefix, matching write.
            for (int i = 0; i < COLUMNS; i++) {
                heights[i] = buf.readVarInt();
            }
            return heights;
        }
    }

    /// The view has ended; the viewer drops it.
    public record End(int view) implements CustomPacketPayload {

        public static final Type<End> TYPE = SGPacket.type("remote_view_end");
        public static final StreamCodec<FriendlyByteBuf, End> CODEC = StreamCodec.ofMember(End::write, End::new);

        public End(final FriendlyByteBuf buf) {
            this(buf.readVarInt());
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeVarInt(this.view);
        }

        @Override
        public Type<End> type() {
            return TYPE;
        }
    }

    private static Identifier identifier(final FriendlyByteBuf buf) {
        final String text = buf.readUtf(SGPacket.MAX_JSON);
        // tryParse gives null for text that isn't a valid identifier.
        final Identifier id = Identifier.tryParse(text);
        if (id == null) {
            throw new DecoderException("Not a world: " + text);
        }
        return id;
    }

    private static @Nullable BlockPos readDisplay(final FriendlyByteBuf buf) {
        // A flag, then a packed position only when the flag is true.
        return buf.readBoolean() ? BlockPos.of(buf.readLong()) : null;
    }

    private static void writeDisplay(final FriendlyByteBuf buf, final @Nullable BlockPos display) {
        buf.writeBoolean(display != null);
        if (display != null) {
            buf.writeLong(display.asLong());
        }
    }

    /// @throws DecoderException when the count is negative, above [SGPacket#MAX_LIST] or more than the bytes left
    private static LongSet longs(final FriendlyByteBuf buf) {
        final int size = buf.readVarInt();
        // Each position takes 8 bytes, so a count the remaining bytes can't hold is refused before
        // the set is sized. For example, with 80 bytes left at most 10 positions pass.
        if (size < 0 || size > SGPacket.MAX_LIST || size > buf.readableBytes() / Long.BYTES) {
            throw new DecoderException(size + " positions, with " + buf.readableBytes() + " bytes left");
        }
        // Duplicate positions collapse, so the set may end up smaller than the count.
        final LongSet longs = new LongOpenHashSet(size);
        for (int i = 0; i < size; i++) {
            longs.add(buf.readLong());
        }
        return longs;
    }
}
