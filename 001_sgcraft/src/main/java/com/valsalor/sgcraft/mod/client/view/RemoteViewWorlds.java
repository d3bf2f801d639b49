package com.valsalor.sgcraft.mod.client.view;

import com.valsalor.sgcraft.mod.view.RemoteViewPackets;
import com.valsalor.sgcraft.mod.view.RemoteViewSections;

import io.netty.handler.codec.DecoderException;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// The worlds of the remote views this client is shown, each built from its view's packets: the sections, block
/// entities and rain heights sent around the source, and where the source's eye is. A view shows on the player's own
/// screen or on a monitor at a block; it is dropped when it ends, and all are when the client leaves the server.
public final class RemoteViewWorlds {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteViewWorlds.class);
    /**
     * Every read and write of VIEWS goes through this class's synchronized methods.
     */
    private static final Int2ObjectMap<Scene> VIEWS = new Int2ObjectOpenHashMap<>();

    private RemoteViewWorlds() {
    }

    /// Acts on a remote view's packet; packets of a view not begun are dropped.
    /// @throws IllegalArgumentException for a payload that isn't one of [RemoteViewPackets#clientbound()]
    public static synchronized void receive(final CustomPacketPayload payload) {
        switch (payload) {
            // A second Begin for the same view throws the old scene away.
            case final RemoteViewPackets.Begin begin -> VIEWS.put(begin.view(), new Scene(begin));
            // A null display moves the view onto the player's own screen.
            case final RemoteViewPackets.Own own -> scene(own.view()).ifPresent(scene -> scene.display = own.display());
            case final RemoteViewPackets.Frame frame -> scene(frame.view()).ifPresent(scene -> scene.frame = frame);
            case final RemoteViewPackets.Sections sections -> scene(sections.view()).ifPresent(scene -> scene.take(sections));
            case final RemoteViewPackets.BlockEntities entities -> scene(entities.view()).ifPresent(scene ->
                    entities.changed().forEach(state -> scene.blockEntities.put(state.pos(), state.tag())));
            case final RemoteViewPackets.Heights heights -> scene(heights.view()).ifPresent(scene ->
                    heights.chunks().forEach(chunk -> scene.heights.put(chunk.chunk(), chunk.heights().clone())));
            case final RemoteViewPackets.End end -> VIEWS.remove(end.view());
            default -> throw new IllegalArgumentException("Not a remote view packet: " + payload.type().id());
        }
    }

    /// The view on the player's own screen; the one begun last when there are several.
    public static synchronized Optional<Scene> own() {
        // A null display marks the player's own screen. The largest view number is taken as the
        // one begun last.
        return VIEWS.int2ObjectEntrySet().stream().filter(entry -> entry.getValue().display == null)
                .max((a, b) -> Integer.compare(a.getIntKey(), b.getIntKey())).map(Int2ObjectMap.Entry::getValue);
    }

    /// The view on the monitor at `display`.
    public static synchronized Optional<Scene> at(final BlockPos display) {
        // If several views share a display, whichever the map meets first is returned.
        return VIEWS.values().stream().filter(scene -> display.equals(scene.display)).findFirst();
    }

    public static synchronized Optional<Scene> scene(final int view) {
        return Optional.ofNullable(VIEWS.get(view));
    }

    /// Forgets every view, as when leaving the server.
    public static synchronized void clear() {
        VIEWS.clear();
    }

    /// One view's world as far as it was sent, and its source's eye.
    public static final class Scene {

        private final int view;
        private final int minY;
        private final int height;
        private final boolean sky;
        private final Long2ObjectMap<RemoteViewSections.Decoded> sections = new Long2ObjectOpenHashMap<>();
        /// The block entities sent, with the tags their blocks show players; kept for the block entity renderers,
        /// which the picture doesn't run yet.
        private final Long2ObjectMap<CompoundTag> blockEntities = new Long2ObjectOpenHashMap<>();
        private final Long2ObjectMap<int[]> heights = new Long2ObjectOpenHashMap<>();
        private @Nullable BlockPos display;
        private RemoteViewPackets.@Nullable Frame frame;
        /// Counts changes to the sections, so what was built from them knows when to build again.
        private int version;

        Scene(final RemoteViewPackets.Begin begin) {
            this.view = begin.view();
            this.display = begin.display();
            this.minY = begin.minY();
            this.height = begin.height();
            this.sky = begin.sky();
        }

        public int view() {
            return this.view;
        }

        public int maxY() {
            // For example, minY -64 and height 384 give a top of 319.
            return this.minY + this.height - 1;
        }

        /// Where the source's eye was last; empty before the first frame.
        public Optional<RemoteViewPackets.Frame> frame() {
            return Optional.ofNullable(this.frame);
        }

        public int version() {
            return this.version;
        }

        /// The sections held, by packed position.
        public long[] sections() {
            // This returns a fresh array, so a later take leaves a mesh build's loop untouched.
            return this.sections.keySet().toLongArray();
        }

        /// The block at a position; air where no section was sent.
        public BlockState block(final int x, final int y, final int z) {
            // The shift floors negative coordinates and the mask keeps the low bits, so x = -1
            // falls in section -1 at index 15.
            final RemoteViewSections.Decoded section = this.sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
            return section == null ? Blocks.AIR.defaultBlockState() : section.blocks().getBlockState(x & 15, y & 15, z & 15);
        }

        /// The light at a position, packed as vertices take it; where no section was sent, full sky light in a world
        /// with a sky and darkness without.
        public int light(final int x, final int y, final int z) {
            final RemoteViewSections.Decoded section = this.sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
            if (section == null) {
                // This packs block light 0 with the sky light.
                return LightTexture.pack(0, this.sky ? 15 : 0);
            }
            return LightTexture.pack(section.blockLight().get(x & 15, y & 15, z & 15),
                                     section.skyLight().get(x & 15, y & 15, z & 15));
        }

        /// The height rain falls to in the column; empty where none was sent.
        public Optional<Integer> rainHeight(final int x, final int z) {
            final int[] columns = this.heights.get(new ChunkPos(x >> 4, z >> 4).pack());
            // Columns are stored x first: (x & 15) + (z & 15) * 16, so x = -1, z = 2 reads index
            // 47.
            return columns == null ? Optional.empty() : Optional.of(columns[(x & 15) + (z & 15) * 16]);
        }

        private void take(final RemoteViewPackets.Sections packet) {
            // Forgotten sections go before new ones are put, so a section both forgotten and sent
            // in one packet keeps its new data.
            packet.forgotten().forEach((long section) -> this.sections.remove(section));
            // Block entities inside forgotten sections are dropped with them.
            this.blockEntities.keySet().removeIf((long pos) -> packet.forgotten().contains(SectionPos.blockToSection(pos)));
            final Minecraft minecraft = Minecraft.getInstance();
            // Decoding needs the client world's registries for the sections' biomes.
            if (minecraft == null || minecraft.level == null) {
                LOGGER.warn("Remote view {} sent sections with no world to read their biomes in", this.view);
                return;
            }
            final RegistryAccess registries = minecraft.level.registryAccess();
            for (final RemoteViewPackets.Section section : packet.sections()) {
                try {
                    this.sections.put(section.pos(), RemoteViewSections.decode(section.data(), registries));
                } catch (final DecoderException e) {
                    // A section that fails to decode is skipped, and the rest of the packet is
                    // still taken.
                    LOGGER.warn("Dropped a section of remote view {}: {}", this.view, e.getMessage());
                }
            }
            // The version rises once per packet that got this far, even when every section was
            // dropped.
            this.version++;
        }
    }
}
