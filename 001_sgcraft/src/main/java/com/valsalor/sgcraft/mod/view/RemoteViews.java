package com.valsalor.sgcraft.mod.view;

import com.valsalor.sgcraft.mod.Platform;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Players watching the world around an entity far away, as through a MALP's camera. A player has at most one view
/// on their own screen and one on each monitor they see; a view can move between the two and go on as it was. Each
/// tick a view sends its source's pose and the loaded sections in reach of its eye, nearest first, forgets those
/// that left reach, and sends again what changed. It loads no chunk, follows its source through gates and into other
/// worlds, and ends when the source is gone.
public final class RemoteViews {

    /// The most section data a view sends in a tick.
    static final int BYTES_PER_TICK = 2 * RemoteViewPackets.MAX_SECTION_BYTES;
    /// Every sent section is checked for changes once in this many ticks.
    static final int RECHECK_TICKS = 20;

    /**
     * Keyed by player id; both maps live for the whole server and are only touched from the server
     * tick and these calls.
     */
    private static final Map<UUID, Viewer> VIEWERS = new HashMap<>();
    private static final Map<UUID, Consumer<? super CustomPacketPayload>> REDIRECTS = new HashMap<>();

    private RemoteViews() {
    }

    /// Shows the viewer the world around `source` on their own screen, in place of any view there; its packets go
    /// to the network, or where [#redirect] sends the viewer's.
    public static void start(final ServerPlayer viewer, final Entity source, final RemoteViewConfig reach) {
        begin(viewer, source, reach, null, null);
    }

    /// As [#start(ServerPlayer, Entity, RemoteViewConfig)], with the view's packets handed to `packets` instead.
    public static void start(final ServerPlayer viewer, final Entity source, final RemoteViewConfig reach,
                             final Consumer<? super CustomPacketPayload> packets) {
        begin(viewer, source, reach, null, packets);
    }

    /// Shows the viewer the world around `source` on the monitor at `display`, unless it shows it already.
    public static void show(final ServerPlayer viewer, final BlockPos display, final Entity source,
                            final RemoteViewConfig reach) {
        final Viewer watcher = VIEWERS.get(viewer.getUUID());
        final View shown = watcher == null ? null : watcher.displays.get(display);
        // The same source already on this monitor keeps its view as it is, and nothing is sent
        // again.
        if (shown == null || !shown.source.equals(source.getUUID())) {
            // The position is made immutable because it becomes a map key.
            begin(viewer, source, reach, display.immutable(), null);
        }
    }

    /// Ends the view on the viewer's own screen.
    public static void stop(final ServerPlayer viewer) {
        final Viewer watcher = VIEWERS.get(viewer.getUUID());
        if (watcher != null && watcher.own != null) {
            end(viewer, watcher.own);
            watcher.own = null;
        }
    }

    /// Ends the view on the monitor at `display`.
    public static void hide(final ServerPlayer viewer, final BlockPos display) {
        final Viewer watcher = VIEWERS.get(viewer.getUUID());
        final View shown = watcher == null ? null : watcher.displays.remove(display);
        if (shown != null) {
            end(viewer, shown);
        }
    }

    /// Ends every view the viewer has.
    public static void stopAll(final ServerPlayer viewer) {
        final Viewer watcher = VIEWERS.remove(viewer.getUUID());
        if (watcher != null) {
            watcher.views().forEach(view -> end(viewer, view));
        }
    }

    /// Moves the view on the viewer's own screen onto the monitor at `display`, where it goes on as it was; a view
    /// on that monitor before ends.
    public static void toDisplay(final ServerPlayer viewer, final BlockPos display) {
        final Viewer watcher = VIEWERS.get(viewer.getUUID());
        if (watcher == null || watcher.own == null) {
            return;
        }
        final View moved = watcher.own;
        watcher.own = null;
        // Moving a view sends no new Begin packet. Its id and sent state go with it, so only the
        // Own packet tells the client where it now shows.
        final View before = watcher.displays.put(display.immutable(), moved);
        if (before != null) {
            end(viewer, before);
        }
        moved.display = display.immutable();
        send(viewer, moved, new RemoteViewPackets.Own(moved.id, moved.display));
    }

    /// Moves the view on the monitor at `display` onto the viewer's own screen, where it goes on as it was; a view
    /// on their screen before ends.
    public static void fromDisplay(final ServerPlayer viewer, final BlockPos display) {
        final Viewer watcher = VIEWERS.get(viewer.getUUID());
        final View moved = watcher == null ? null : watcher.displays.remove(display);
        if (moved == null) {
            return;
        }
        // Only one view can be on the player's own screen; the one there before is ended first.
        if (watcher.own != null) {
            end(viewer, watcher.own);
        }
        watcher.own = moved;
        moved.display = null;
        send(viewer, moved, new RemoteViewPackets.Own(moved.id, null));
    }

    /// Whether the viewer's own screen shows the world around `source`.
    public static boolean watching(final ServerPlayer viewer, final Entity source) {
        final Viewer watcher = VIEWERS.get(viewer.getUUID());
        return watcher != null && watcher.own != null && watcher.own.source.equals(source.getUUID());
    }

    /// Whether the monitor at `display` shows the viewer the world around `source`.
    public static boolean watchingOnDisplay(final ServerPlayer viewer, final BlockPos display, final Entity source) {
        final Viewer watcher = VIEWERS.get(viewer.getUUID());
        final View shown = watcher == null ? null : watcher.displays.get(display);
        return shown != null && shown.source.equals(source.getUUID());
    }

    /// The monitors showing the viewer a view.
    public static Set<BlockPos> displays(final ServerPlayer viewer) {
        final Viewer watcher = VIEWERS.get(viewer.getUUID());
        return watcher == null ? Set.of() : Set.copyOf(watcher.displays.keySet());
    }

    /// The world the view on the viewer's own screen shows.
    public static Optional<ServerLevel> world(final ServerPlayer viewer) {
        final Viewer watcher = VIEWERS.get(viewer.getUUID());
        final MinecraftServer server = viewer.level().getServer();
        return watcher == null || watcher.own == null || server == null ? Optional.empty()
                : Optional.ofNullable(server.getLevel(watcher.own.world));
    }

    /// The sections, packed, the view on the viewer's own screen has sent and not forgotten.
    public static LongSet sentSections(final ServerPlayer viewer) {
        final Viewer watcher = VIEWERS.get(viewer.getUUID());
        return watcher == null || watcher.own == null ? new LongOpenHashSet() : watcher.own.state.sent();
    }

    /// How many times the view on the viewer's own screen has sent a section again because it changed.
    public static int resends(final ServerPlayer viewer) {
        final Viewer watcher = VIEWERS.get(viewer.getUUID());
        return watcher == null || watcher.own == null ? 0 : watcher.own.resends;
    }

    /// Hands the viewer's view packets to `packets` rather than the network, as for a player who isn't connected.
    public static void redirect(final ServerPlayer viewer, final Consumer<? super CustomPacketPayload> packets) {
        REDIRECTS.put(viewer.getUUID(), packets);
    }

    /// Sends the viewer's view packets over the network again.
    public static void unredirect(final ServerPlayer viewer) {
        REDIRECTS.remove(viewer.getUUID());
    }

    /// Once a tick: moves every view on, and drops those of players who left.
    public static void tick(final MinecraftServer server) {
        // Entries are copied because views and viewers are removed during the loop.
        for (final Map.Entry<UUID, Viewer> entry : List.copyOf(VIEWERS.entrySet())) {
            final ServerPlayer viewer = server.getPlayerList().getPlayer(entry.getKey());
            final Viewer watcher = entry.getValue();
            // A player who left gets no End packets; their views are simply dropped.
            if (viewer == null) {
                VIEWERS.remove(entry.getKey());
                continue;
            }
            if (watcher.own != null && !update(server, viewer, watcher.own)) {
                watcher.own = null;
            }
            // An `update` that returns false has already sent End.
            watcher.displays.values().removeIf(view -> !update(server, viewer, view));
            if (watcher.own == null && watcher.displays.isEmpty()) {
                // The two-argument remove only removes the entry if it still maps to this same
                // watcher.
                VIEWERS.remove(entry.getKey(), watcher);
            }
        }
    }

    private static void begin(final ServerPlayer viewer, final Entity source, final RemoteViewConfig reach,
                              final @Nullable BlockPos display, final @Nullable Consumer<? super CustomPacketPayload> packets) {
        // Views only work for entities in a server world.
        if (!(source.level() instanceof final ServerLevel level)) {
            throw new IllegalArgumentException("A view of an entity that isn't on the server: " + source);
        }
        final Viewer watcher = VIEWERS.computeIfAbsent(viewer.getUUID(), id -> new Viewer());
        final View before = display == null ? watcher.own : watcher.displays.get(display);
        if (before != null) {
            end(viewer, before);
        }
        // Ids come from a per-player counter, so no two views of one player ever share an id, on
        // the screen or on a monitor.
        final View view = new View(watcher.nextId++, source.getUUID(), level.dimension(), reach, display, packets);
        if (display == null) {
            watcher.own = view;
        } else {
            watcher.displays.put(display, view);
        }
        // Begin goes before any section so the client knows the world's height and whether it has
        // sky light.
        send(viewer, view, beginning(view, level));
        sync(viewer, view, level, source);
    }

    /// Moves the view on a tick: follows its source, wherever it went, and sends what is new around it; false once
    /// the source is gone and the view has ended.
    private static boolean update(final MinecraftServer server, final ServerPlayer viewer, final View view) {
        ServerLevel level = server.getLevel(view.world);
        Entity source = level == null ? null : level.getEntity(view.source);
        if (source == null || source.isRemoved()) {
            // The source left the view's world or was removed from it; look for it under the same
            // id in the other worlds.
            source = elsewhere(server, view);
            if (source == null) {
                end(viewer, view);
                return false;
            }
            // This is safe to cast because `elsewhere` only searches server worlds.
            level = (ServerLevel) source.level();
            view.world = level.dimension();
            // Sections sent from the old world mean nothing in the new one, so everything is
            // forgotten and Begin is sent again under the same view id.
            view.state.clear();
            send(viewer, view, beginning(view, level));
        }
        sync(viewer, view, level, source);
        return true;
    }

    /// The view's source, gone from the view's world into another: the entity with its id that is there now.
    private static @Nullable Entity elsewhere(final MinecraftServer server, final View view) {
        for (final ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(view.world)) {
                final Entity found = level.getEntity(view.source);
                if (found != null && !found.isRemoved()) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RemoteViewPackets.Begin beginning(final View view, final ServerLevel level) {
        return new RemoteViewPackets.Begin(view.id, level.dimension().identifier(), view.display, level.getMinY(),
                                           level.getHeight(), level.dimensionType().hasSkyLight());
    }

    /// Sends the source's pose, then the sections, block entities and rain heights that are new or changed.
    private static void sync(final ServerPlayer viewer, final View view, final ServerLevel level, final Entity source) {
        final Vec3 eye;
        if (source instanceof final RemoteViewSource camera) {
            eye = camera.viewPosition();
            send(viewer, view, new RemoteViewPackets.Frame(view.id, eye, camera.viewYaw(), camera.viewPitch(),
                                                           camera.viewLamp()));
        } else {
            eye = source.getEyePosition();
            send(viewer, view, new RemoteViewPackets.Frame(view.id, eye, source.getYRot(), source.getXRot(), false));
        }

        final ServerChunkCache chunks = level.getChunkSource();
        final RemoteViewState state = view.state;
        // Sent sections are forgotten once they leave reach or their chunk is no longer loaded;
        // `getChunkNow` never loads a chunk.
        final LongSet forgotten = state.forget(section -> RemoteViewState.inReach(section, eye, view.reach)
                && chunks.getChunkNow(SectionPos.x(section), SectionPos.z(section)) != null);
        final boolean sky = level.dimensionType().hasSkyLight();
        final List<RemoteViewPackets.Section> sections = new ArrayList<>();
        final LongSet checked = new LongOpenHashSet();
        int bytes = 0;
        for (final long section : RemoteViewState.wanted(eye, view.reach, level.getMinSectionY(), level.getMaxSectionY())) {
            // The budget is checked before each section, so a tick can go over it by up to one
            // section's data.
            if (bytes >= BYTES_PER_TICK) {
                break;
            }
            final LevelChunk chunk = chunks.getChunkNow(SectionPos.x(section), SectionPos.z(section));
            // Already-sent sections are left to the recheck below.
            if (chunk != null && !state.has(section)) {
                final byte[] data = RemoteViewSections.encode(chunk, SectionPos.y(section), level.getLightEngine(), sky);
                state.record(section, data);
                sections.add(new RemoteViewPackets.Section(section, data));
                checked.add(section);
                bytes += data.length;
            }
        }
        for (final long section : state.due(RECHECK_TICKS)) {
            final LevelChunk chunk = chunks.getChunkNow(SectionPos.x(section), SectionPos.z(section));
            // A section encoded above for the first time is not encoded again in the same tick.
            if (chunk != null && checked.add(section)) {
                final byte[] data = RemoteViewSections.encode(chunk, SectionPos.y(section), level.getLightEngine(), sky);
                // Only a changed hash is sent, and only such a send counts as a resend.
                if (state.record(section, data)) {
                    sections.add(new RemoteViewPackets.Section(section, data));
                    view.resends++;
                }
            }
        }
        sendSections(viewer, view, sections, forgotten);

        final List<RemoteViewPackets.BlockEntityState> entities = new ArrayList<>();
        final List<RemoteViewPackets.RainHeights> heights = new ArrayList<>();
        final LongSet columns = new LongOpenHashSet();
        // Block entities and heights are refreshed only for sections encoded this tick, whether
        // new or rechecked. Their chunk was loaded when each was added to `checked`.
        for (final long section : checked) {
            final LevelChunk chunk = chunks.getChunkNow(SectionPos.x(section), SectionPos.z(section));
            for (final BlockEntity entity : chunk.getBlockEntities().values()) {
                final BlockPos pos = entity.getBlockPos();
                // A chunk's block entities span its whole column; only those inside this section
                // are taken.
                if (SectionPos.blockToSectionCoord(pos.getY()) == SectionPos.y(section)) {
                    final CompoundTag tag = entity.getUpdateTag(level.registryAccess());
                    // Empty tags are never recorded or sent.
                    if (!tag.isEmpty() && state.recordBlockEntity(pos.asLong(), tag)) {
                        entities.add(new RemoteViewPackets.BlockEntityState(pos.asLong(), tag));
                    }
                }
            }
            final long column = RemoteViewState.column(section);
            // Each column's heights are computed at most once a tick, however many of its sections
            // were checked.
            if (columns.add(column)) {
                final int[] rain = rainHeights(level, chunk.getPos());
                if (state.recordHeights(column, rain)) {
                    heights.add(new RemoteViewPackets.RainHeights(column, rain));
                }
            }
        }
        if (!entities.isEmpty()) {
            send(viewer, view, new RemoteViewPackets.BlockEntities(view.id, entities));
        }
        if (!heights.isEmpty()) {
            send(viewer, view, new RemoteViewPackets.Heights(view.id, heights));
        }
    }

    /// Sends the sections in packets of at most [RemoteViewPackets#MAX_SECTION_BYTES], the first also naming the
    /// sections forgotten.
    private static void sendSections(final ServerPlayer viewer, final View view, final List<RemoteViewPackets.Section> sections,
                                     final LongSet forgotten) {
        List<RemoteViewPackets.Section> batch = new ArrayList<>();
        LongSet dropped = forgotten;
        int bytes = 0;
        for (final RemoteViewPackets.Section section : sections) {
            // A section goes into the next packet if it would push this one past the limit. A
            // single section larger than the limit still goes, alone.
            if (!batch.isEmpty() && bytes + section.data().length > RemoteViewPackets.MAX_SECTION_BYTES) {
                send(viewer, view, new RemoteViewPackets.Sections(view.id, batch, dropped));
                batch = new ArrayList<>();
                // Only the first packet carries the forgotten sections.
                dropped = new LongOpenHashSet();
                bytes = 0;
            }
            batch.add(section);
            bytes += section.data().length;
        }
        // Forgotten sections are sent even in a tick with no section data.
        if (!batch.isEmpty() || !dropped.isEmpty()) {
            send(viewer, view, new RemoteViewPackets.Sections(view.id, batch, dropped));
        }
    }

    /// The height rain falls to in each column of the chunk, at `x + z * 16`.
    private static int[] rainHeights(final ServerLevel level, final ChunkPos chunk) {
        final int[] heights = new int[RemoteViewPackets.COLUMNS];
        for (int i = 0; i < heights.length; i++) {
            // `i & 15` is `x` and `i >> 4` is `z`; for example, 17 is the column at x 1, z 1.
            heights[i] = level.getHeight(Heightmap.Types.MOTION_BLOCKING, chunk.getBlockX(i & 15), chunk.getBlockZ(i >> 4));
        }
        return heights;
    }

    private static void end(final ServerPlayer viewer, final View view) {
        send(viewer, view, new RemoteViewPackets.End(view.id));
    }

    private static void send(final ServerPlayer viewer, final View view, final CustomPacketPayload packet) {
        // A view's own consumer comes first, then the player's redirect, then the network.
        final Consumer<? super CustomPacketPayload> redirected = REDIRECTS.get(viewer.getUUID());
        if (view.packets != null) {
            view.packets.accept(packet);
        } else if (redirected != null) {
            redirected.accept(packet);
        } else {
            Platform.get().sendToPlayer(viewer, packet);
        }
    }

    /// A player's views: on their own screen and on monitors.
    private static final class Viewer {

        private @Nullable View own;
        private final Map<BlockPos, View> displays = new LinkedHashMap<>();
        private int nextId;

        private List<View> views() {
            final List<View> views = new ArrayList<>(this.displays.values());
            if (this.own != null) {
                // The view on the player's own screen comes first, so it is ended before any
                // monitor view.
                views.addFirst(this.own);
            }
            return views;
        }
    }

    /// One view: its number, its source by id and the world it is in, how far it reaches, where its packets go
    /// (null for the viewer's way), the monitor it shows on (null for the viewer's screen) and what it has sent.
    private static final class View {

        private final int id;
        private final UUID source;
        /**
         * Not final: this changes when the source moves into another world.
         */
        private ResourceKey<Level> world;
        private final RemoteViewConfig reach;
        /**
         * This changes when the view moves between the player's screen and a monitor.
         */
        private @Nullable BlockPos display;
        private final @Nullable Consumer<? super CustomPacketPayload> packets;
        private final RemoteViewState state = new RemoteViewState();
        private int resends;

        private View(final int id, final UUID source, final ResourceKey<Level> world, final RemoteViewConfig reach,
                     final @Nullable BlockPos display, final @Nullable Consumer<? super CustomPacketPayload> packets) {
            this.id = id;
            this.source = source;
            this.world = world;
            this.reach = reach;
            this.display = display;
            this.packets = packets;
        }
    }
}
