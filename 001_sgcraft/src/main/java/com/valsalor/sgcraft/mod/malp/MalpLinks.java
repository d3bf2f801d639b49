package com.valsalor.sgcraft.mod.malp;

import com.valsalor.sgcraft.mod.Platform;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.entity.MalpConsoleBlockEntity;
import com.valsalor.sgcraft.mod.entity.MalpEntity;
import com.valsalor.sgcraft.mod.item.MalpTabletItem;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.view.RemoteViewConfig;
import com.valsalor.sgcraft.mod.view.RemoteViews;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Players' links to MALPs, from consoles and tablets, and the MALPs kept loaded.
///
/// A player opening a console stands up to it, facing its monitor, unless someone is at it already or the spot before
/// it is blocked. The first to open a MALP's feed drives it; whoever opens it later only watches, and goes offline
/// when the driver leaves. A feed is live while the MALP is paired with the console or tablet, the signal reaches it
/// ([MalpSignal]), it has power, and the feed is switched on; watching costs the MALP [MalpSettings#idleDrain()] a
/// tick however many watch, and a tablet [MalpSettings#tabletDrain()] of its own. A console's monitor shows its live
/// feed to the [MalpSettings#consoleSpectators()] players nearest it within [MalpSettings#spectatorRange()]; when its
/// user leaves, their view moves onto the monitor, where it stays while they are in range, and coming back takes it
/// again. Damage takes players off consoles and tablets as the settings say, a tablet closes once out of the hand or
/// world it was opened in, and a console switched off lets everyone go and goes dark.
///
/// A MALP in use, or [#load]ed, keeps the chunks around it loaded and its surroundings running, as far as a remote
/// view reaches, for [MalpSettings#lingerTicks()] after; in the End, it keeps the dragon's arena running too.
public final class MalpLinks {

    /// How far, in blocks, a console's user may stray before the console lets them go.
    static final double CONSOLE_REACH = 8.0;
    /// How far before its block a console puts its user, and how high above it the middle of its monitor is.
    static final double STAND_OFF = 0.95;
    static final double MONITOR_HEIGHT = 1.25;
    /// The most one drive turns the camera, in degrees.
    static final float MAX_MAST_STEP = 30.0F;
    /// Ticks between a readout's updates to the player when nothing else changed.
    static final int STATUS_TICKS = 10;
    /// How far from the world's middle, in blocks, a MALP in the End keeps the dragon's arena running, and the radius
    /// of the arena's ticket, in chunks.
    static final double ARENA_REACH = 192.0;
    static final int ARENA_RADIUS = 9;
    /// Ticks a ticket lasts unless renewed; a MALP's tickets are renewed every tick it stays loaded.
    private static final long TICKET_TIMEOUT = 40L;

    /// Keeps the chunks around a MALP loaded and running.
    public static final TicketType MALP = new TicketType(TICKET_TIMEOUT,
            TicketType.FLAG_LOADING | TicketType.FLAG_SIMULATION | TicketType.FLAG_KEEP_DIMENSION_ACTIVE);
    /// Keeps the End's dragon arena running around a MALP in it.
    public static final TicketType ARENA = new TicketType(TICKET_TIMEOUT,
            TicketType.FLAG_LOADING | TicketType.FLAG_SIMULATION | TicketType.FLAG_KEEP_DIMENSION_ACTIVE);

    /**
     * One link per player, by their id. Kept in opening order, so `driver` and the tick meet
     * sessions in the order they were made.
     */
    private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();
    /// Each monitor's spectators, nearest first.
    private static final Map<GlobalPos, List<UUID>> MONITORS = new HashMap<>();
    /// Each monitor's former users, whose view moved onto it as they left.
    private static final Map<GlobalPos, Set<UUID>> HANDED = new HashMap<>();
    /// The MALPs a monitor paid for in this tick, which the other feeds then don't.
    private static final Set<UUID> PAID = new HashSet<>();
    /// Each loaded MALP, with the tick its loading lasts until.
    private static final Map<UUID, Long> LOADED = new LinkedHashMap<>();
    /**
     * Server ticks counted by `tick`. Loading deadlines and status timing are measured against it.
     */
    private static long ticks;

    private MalpLinks() {
    }

    /// A player's link: what they drive or watch from, the MALP a tablet chose (a console keeps its own), whether they
    /// drive it and, for a console, are its user, and whether a tablet's feed is switched on.
    private static final class Session {

        final ServerPlayer player;
        final MalpController controller;
        @Nullable UUID selected;
        boolean driving;
        boolean user;
        /**
         * Used only by tablets; a console's feed switch is the console's own, shared by all at it.
         */
        boolean feedOn = true;
        /// Whether the player's own view shows the MALP.
        boolean viewing;
        /**
         * The last status sent, for deciding whether the next one differs.
         */
        MalpPayloads.@Nullable Status sent;
        long sentAt;

        Session(final ServerPlayer player, final MalpController controller) {
            this.player = player;
            this.controller = controller;
        }
    }

    public static void registerTickets(final BiConsumer<Identifier, TicketType> registry) {
        registry.accept(SGCraft.id("malp"), MALP);
        registry.accept(SGCraft.id("malp_arena"), ARENA);
    }

    // --- Opening and closing ---------------------------------------------------------------------------------------

    /// The player uses the console at `console`: switched on if off, it opens if it runs, with the player at it if no
    /// one else is.
    public static void open(final ServerPlayer player, final GlobalPos console) {
        final ServerLevel level = player.level();
        // Opens only in the player's dimension, with the console loaded, and the player within
        // `CONSOLE_REACH` of its block's centre.
        if (!level.dimension().equals(console.dimension()) || !level.isLoaded(console.pos())
                || !(level.getBlockEntity(console.pos()) instanceof final MalpConsoleBlockEntity entity)
                || player.position().distanceTo(Vec3.atCenterOf(console.pos())) > CONSOLE_REACH) {
            return;
        }
        if (!entity.power().on()) {
            entity.setOn(true);
        }
        entity.power().pay(level, console.pos());
        // A console that still doesn't run opens nothing, though it stays switched on.
        if (!entity.running()) {
            return;
        }
        Session session = SESSIONS.get(player.getUUID());
        // Using the same console again keeps the link, and with it user and driving; anything else
        // closes the old link first.
        if (session == null || !(session.controller instanceof final MalpController.Console at && at.pos().equals(console))) {
            close(player);
            session = new Session(player, new MalpController.Console(console));
            SESSIONS.put(player.getUUID(), session);
        }
        // One user per console; anyone opening it after only watches from it.
        if (!session.user && userAt(console) == null) {
            session.user = true;
            stepUp(player, level, console.pos());
        }
        final MalpRegistry registry = MalpRegistry.get(level.getServer());
        // The shown MALP is kept only while it is still paired with this console; otherwise the
        // first paired, or none.
        if (entity.shown() == null || registry.get(entity.shown()).flatMap(MalpRegistry.Entry::console)
                .filter(console::equals).isEmpty()) {
            entity.setShown(registry.pairedWith(console).stream().map(MalpRegistry.Entry::id).findFirst().orElse(null));
        }
        // Only the user drives, and only when no other session already drives the shown MALP.
        session.driving = session.user && entity.shown() != null && driver(entity.shown(), session) == null;
        sync(session, true);
        // The monitor leaves out players at the console, so it is refreshed as someone joins.
        refreshMonitor(level, console.pos(), entity);
    }

    /// The player opens the tablet in their `hand`; the MALP it had chosen stays chosen while paired, else the first
    /// paired is.
    public static void openTablet(final ServerPlayer player, final InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(SGItems.MALP_TABLET)) {
            return;
        }
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !(session.controller instanceof final MalpController.Tablet tablet
                && tablet.stack() == stack && tablet.hand() == hand)) {
            close(player);
            session = new Session(player, new MalpController.Tablet(hand, stack, player.level().dimension()));
            SESSIONS.put(player.getUUID(), session);
        }
        final List<UUID> paired = MalpTabletItem.paired(player.level().getServer(), stack);
        // The chosen MALP stays chosen while still paired; otherwise the first paired, or none.
        if (session.selected == null || !paired.contains(session.selected)) {
            session.selected = paired.isEmpty() ? null : paired.getFirst();
        }
        session.driving = session.selected != null && driver(session.selected, session) == null;
        sync(session, true);
    }

    /// Ends the player's link. Leaving a console they were at, a live view moves onto its monitor.
    public static void close(final ServerPlayer player) {
        // Taken out of the map before `end`, so `end` and `driver` no longer see this session.
        // Those who watched the MALP then find no driver, and their feed reads off.
        final Session session = SESSIONS.remove(player.getUUID());
        if (session != null) {
            end(session, true);
        }
    }

    /// Takes the player off their console or tablet for being hurt, if the settings say so.
    public static void hurt(final ServerPlayer player) {
        // Only players with a link, and only when the settings say damage interrupts.
        if (SESSIONS.containsKey(player.getUUID()) && MalpSettings.current().consoleDamageInterrupts()) {
            close(player);
        }
    }

    /// The console at `pos` was switched off or is gone: everyone at it leaves, and its monitor goes dark.
    public static void switchedOff(final ServerLevel level, final BlockPos pos) {
        final GlobalPos console = GlobalPos.of(level.dimension(), pos);
        // Copied, as sessions are removed while looping.
        for (final Session session : List.copyOf(SESSIONS.values())) {
            if (at(session, console)) {
                SESSIONS.remove(session.player.getUUID());
                // No hand-over: the console is off, so there is no monitor to move a view onto.
                end(session, false);
            }
        }
        hideAll(level.getServer(), console);
    }

    private static void end(final Session session, final boolean handOver) {
        final ServerPlayer player = session.player;
        final MinecraftServer server = player.level().getServer();
        final UUID id = selected(session);
        final MalpEntity malp = id == null ? null : find(server, id);
        // Only the console's user hands over; watchers at it don't.
        final MalpConsoleBlockEntity entity = session.controller instanceof final MalpController.Console at && session.user
                ? consoleAt(server, at.pos()) : null;
        // Hands over only a view the player actually had, onto a monitor that would show it live.
        if (handOver && entity != null && malp != null && RemoteViews.watching(player, malp)
                && monitorLive(entity.console(), entity, malp)) {
            RemoteViews.toDisplay(player, entity.getBlockPos());
            // Recorded as a former user, whom `refreshMonitor` keeps showing while they stay in
            // range.
            HANDED.computeIfAbsent(entity.console(), console -> new HashSet<>()).add(player.getUUID());
        } else if (session.viewing) {
            RemoteViews.stop(player);
        }
        // The client is told the link closed in every case.
        Platform.get().sendToPlayer(player, MalpPayloads.Status.CLOSED);
        // Those on the MALP this player drove are brought up to date; without a driver their feed
        // reads off.
        if (session.driving && id != null) {
            for (final Session other : List.copyOf(SESSIONS.values())) {
                if (id.equals(selected(other))) {
                    sync(other, true);
                }
            }
        }
    }

    // --- What players ask of their link ------------------------------------------------------------------------------

    /// Steering from the driver; nothing for a watcher, or without a live feed.
    public static void drive(final ServerPlayer player, final MalpPayloads.Drive drive) {
        final Session session = SESSIONS.get(player.getUUID());
        // Only the driver steers, and only with a live feed.
        final MalpEntity malp = session == null || !session.driving ? null : liveMalp(session);
        if (malp != null) {
            malp.drive(drive.forward(), drive.turn());
            // Each drive turns the camera by at most `MAX_MAST_STEP` each way: a pan of 45 becomes
            // 30, one of −45 becomes −30.
            malp.turnMast(Mth.clamp(drive.pan(), -MAX_MAST_STEP, MAX_MAST_STEP),
                          Mth.clamp(drive.tilt(), -MAX_MAST_STEP, MAX_MAST_STEP));
        }
    }

    /// A console or tablet button. Anyone may close; the rest are the driver's.
    public static void action(final ServerPlayer player, final MalpPayloads.ConsoleAction action) {
        final Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            return;
        }
        // Closing is the one action a watcher may take.
        if (action.kind() == MalpPayloads.ConsoleAction.Kind.CLOSE) {
            close(player);
            return;
        }
        if (!session.driving) {
            return;
        }
        final MinecraftServer server = player.level().getServer();
        switch (action.kind()) {
            // Only a MALP paired with this console or tablet can be chosen; any other id is
            // ignored.
            case SELECT -> action.malp().filter(id -> pairedIds(server, session).contains(id)).ifPresent(id -> select(session, id));
            case REMOVE -> action.malp().ifPresent(id -> remove(session, id));
            // Centring and the lamp need a live feed; choosing and removing don't.
            case CENTER -> Optional.ofNullable(liveMalp(session)).ifPresent(MalpEntity::centerMast);
            case LAMP -> Optional.ofNullable(liveMalp(session)).ifPresent(malp -> malp.setLamp(!malp.lamp()));
            case FEED -> switchFeed(session);
        }
        // The driver is sent the result of any action at once.
        sync(session, true);
    }

    /// The driver chooses another MALP: they drive it unless someone else does, and those watching the one before
    /// see its feed as it now is.
    private static void select(final Session session, final UUID id) {
        final UUID before = selected(session);
        // A console's choice is its shown MALP, shared by everyone at it, so the others and the
        // monitor are brought up to date.
        if (session.controller instanceof final MalpController.Console at) {
            final MalpConsoleBlockEntity entity = consoleAt(session.player.level().getServer(), at.pos());
            if (entity == null) {
                return;
            }
            entity.setShown(id);
            for (final Session other : List.copyOf(SESSIONS.values())) {
                if (other != session && at(other, at.pos())) {
                    sync(other, true);
                }
            }
            refreshMonitor(session.player.level(), at.pos().pos(), entity);
        } else {
            session.selected = id;
        }
        // Checked after the choice, against the MALP now chosen.
        session.driving = driver(id, session) == null;
        // The MALP left behind has lost its driver here, so its watchers see it as it now is.
        if (before != null && !before.equals(id)) {
            syncAll(before);
        }
    }

    /// Unpairs a MALP from the session's console, for its owner, or from its tablet.
    private static void remove(final Session session, final UUID id) {
        final MinecraftServer server = session.player.level().getServer();
        // From a tablet, only the tablet's own pairing changes.
        if (session.controller instanceof final MalpController.Tablet tablet) {
            MalpTabletItem.unpair(server, tablet.stack(), id);
            if (id.equals(session.selected)) {
                session.selected = null;
                session.driving = false;
            }
            return;
        }
        final MalpEntity malp = find(server, id);
        // From a console, only a loaded, paired MALP the player may handle is unpaired.
        if (malp != null && malp.console() != null && malp.mayHandle(session.player)) {
            final GlobalPos console = malp.console();
            malp.setConsole(null);
            unpaired(malp, console);
        }
    }

    /// The MALP no longer answers the console at `console`: the console lets go of it, and its feeds there go.
    public static void unpaired(final MalpEntity malp, final GlobalPos console) {
        final MinecraftServer server = Objects.requireNonNull(malp.level().getServer());
        // Gathered before the shown MALP is cleared: a console session's choice is read from the
        // console, so afterwards these sessions would no longer be found.
        final List<Session> watching = SESSIONS.values().stream().filter(session -> malp.getUUID().equals(selected(session))).toList();
        final MalpConsoleBlockEntity entity = consoleAt(server, console);
        if (entity != null && malp.getUUID().equals(entity.shown())) {
            entity.setShown(null);
        }
        watching.forEach(session -> sync(session, true));
        if (entity != null) {
            refreshMonitor(server.getLevel(console.dimension()), console.pos(), entity);
        }
    }

    /// Something about the MALP changed that its feeds show: they are brought up to date.
    public static void syncAll(final UUID malp) {
        // Copied, as each session is synced while looping.
        for (final Session session : List.copyOf(SESSIONS.values())) {
            if (malp.equals(selected(session))) {
                sync(session, true);
            }
        }
    }

    private static void switchFeed(final Session session) {
        if (session.controller instanceof final MalpController.Console at) {
            final MalpConsoleBlockEntity entity = consoleAt(session.player.level().getServer(), at.pos());
            if (entity != null) {
                // The console's feed is switched for everyone at it, so the others and the monitor
                // follow.
                entity.setFeedOn(!entity.feedOn());
                for (final Session other : List.copyOf(SESSIONS.values())) {
                    if (other != session && at(other, at.pos())) {
                        sync(other, true);
                    }
                }
                refreshMonitor(session.player.level(), at.pos().pos(), entity);
            }
        } else {
            // A tablet's switch is its holder's alone.
            session.feedOn = !session.feedOn;
        }
    }

    // --- What a link is ---------------------------------------------------------------------------------------------

    public static boolean linked(final ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID());
    }

    public static boolean atConsole(final ServerPlayer player) {
        final Session session = SESSIONS.get(player.getUUID());
        return session != null && session.controller instanceof MalpController.Console;
    }

    public static boolean atTablet(final ServerPlayer player) {
        final Session session = SESSIONS.get(player.getUUID());
        return session != null && session.controller instanceof MalpController.Tablet;
    }

    public static boolean driving(final ServerPlayer player) {
        final Session session = SESSIONS.get(player.getUUID());
        return session != null && session.driving;
    }

    public static boolean viewOnly(final ServerPlayer player) {
        final Session session = SESSIONS.get(player.getUUID());
        // True for any linked player who doesn't drive, console user or not.
        return session != null && !session.driving;
    }

    /// The MALP the player's console or tablet has chosen.
    public static Optional<UUID> selected(final ServerPlayer player) {
        final Session session = SESSIONS.get(player.getUUID());
        return session == null ? Optional.empty() : Optional.ofNullable(selected(session));
    }

    /// What the player's console or tablet shows; empty without one.
    public static Optional<MalpPayloads.Feed> feed(final ServerPlayer player) {
        final Session session = SESSIONS.get(player.getUUID());
        return session == null ? Optional.empty() : Optional.of(feed(session));
    }

    /// The players the monitor of the console at `console` shows its feed to while someone is at the console.
    public static List<UUID> spectators(final GlobalPos console) {
        // Empty while no one is at the console, whatever the monitor last showed.
        return userAt(console) == null ? List.of() : MONITORS.getOrDefault(console, List.of());
    }

    /// What a console or tablet reached by `signal` shows of the MALP.
    public static MalpReadout readout(final MalpEntity malp, final MalpSignal signal) {
        return new MalpReadout(malp.displayName(), malp.energy(), malp.powered(), malp.options().powerRequired(), malp.lamp(),
                               signal.kind());
    }

    private static @Nullable UUID selected(final Session session) {
        // A console's choice is the console's shown MALP; a tablet keeps its own.
        if (session.controller instanceof final MalpController.Console at) {
            final MalpConsoleBlockEntity entity = consoleAt(session.player.level().getServer(), at.pos());
            return entity == null ? null : entity.shown();
        }
        return session.selected;
    }

    private static MalpPayloads.Feed feed(final Session session) {
        final MinecraftServer server = session.player.level().getServer();
        if (session.controller instanceof final MalpController.Console at) {
            final MalpConsoleBlockEntity entity = consoleAt(server, at.pos());
            // Checked in this order, and the first that applies wins: a switched-off feed reads
            // off even with a flat tablet battery or no signal.
            if (entity == null || !entity.running() || !entity.feedOn()) {
                return MalpPayloads.Feed.OFF;
            }
        } else if (!session.feedOn) {
            return MalpPayloads.Feed.OFF;
        }
        if (session.controller instanceof final MalpController.Tablet tablet && MalpTabletItem.energy(tablet.stack()) <= 0.0) {
            return MalpPayloads.Feed.NO_TABLET_POWER;
        }
        final UUID id = selected(session);
        // A watcher with no driver to follow reads off.
        if (id != null && !session.driving && driver(id, session) == null) {
            return MalpPayloads.Feed.OFF;
        }
        final MalpEntity malp = id == null ? null : find(server, id);
        // Unloaded, unpaired and out of signal all read as no signal.
        if (malp == null || !paired(server, session, malp) || !signal(session, malp).reaches()) {
            return MalpPayloads.Feed.NO_SIGNAL;
        }
        return malp.powered() ? MalpPayloads.Feed.LIVE : MalpPayloads.Feed.NO_POWER;
    }

    private static MalpSignal signal(final Session session, final MalpEntity malp) {
        // The range is read from the settings at every call, so a change takes effect at once.
        return session.controller.signal(session.player, malp.level().dimension(), malp.position(),
                                         MalpSettings.current().signalRange());
    }

    private static @Nullable MalpEntity liveMalp(final Session session) {
        final UUID id = selected(session);
        return id == null || feed(session) != MalpPayloads.Feed.LIVE ? null : find(session.player.level().getServer(), id);
    }

    private static boolean paired(final MinecraftServer server, final Session session, final MalpEntity malp) {
        // A console's pairing is the MALP's own console; a tablet's is its list as the registry
        // allows it.
        return session.controller instanceof final MalpController.Console at ? at.pos().equals(malp.console())
                : pairedIds(server, session).contains(malp.getUUID());
    }

    private static List<UUID> pairedIds(final MinecraftServer server, final Session session) {
        if (session.controller instanceof final MalpController.Console at) {
            return MalpRegistry.get(server).pairedWith(at.pos()).stream().map(MalpRegistry.Entry::id).toList();
        }
        // The controller is sealed to two kinds, so anything not a console is a tablet.
        return MalpTabletItem.paired(server, ((MalpController.Tablet) session.controller).stack());
    }

    /// The session driving the MALP, other than `besides`.
    private static @Nullable Session driver(final UUID malp, final Session besides) {
        // The earliest opened of any others driving it.
        for (final Session session : SESSIONS.values()) {
            if (session != besides && session.driving && malp.equals(selected(session))) {
                return session;
            }
        }
        return null;
    }

    private static boolean at(final Session session, final GlobalPos console) {
        return session.controller instanceof final MalpController.Console at && at.pos().equals(console);
    }

    private static @Nullable Session userAt(final GlobalPos console) {
        for (final Session session : SESSIONS.values()) {
            if (session.user && at(session, console)) {
                return session;
            }
        }
        return null;
    }

    // --- Keeping views and players up to date ------------------------------------------------------------------------

    /// Starts or stops the player's own view as the feed says, and sends them the state of their link when it
    /// changed (or, for the readout alone, every [#STATUS_TICKS]).
    private static void sync(final Session session, final boolean now) {
        final ServerPlayer player = session.player;
        final MinecraftServer server = player.level().getServer();
        final MalpPayloads.Feed feed = feed(session);
        final UUID id = selected(session);
        final MalpEntity malp = id == null ? null : find(server, id);
        if (feed == MalpPayloads.Feed.LIVE && malp != null) {
            // A view already showing the MALP is left alone.
            if (!RemoteViews.watching(player, malp)) {
                final GlobalPos console = session.controller instanceof final MalpController.Console at ? at.pos() : null;
                // A user whose view went onto the monitor takes it back from there, and comes off
                // its former users and spectators.
                if (console != null && RemoteViews.watchingOnDisplay(player, console.pos(), malp)) {
                    RemoteViews.fromDisplay(player, console.pos());
                    // A missing set stands in as empty, so nothing changes for a console with no
                    // former users.
                    HANDED.getOrDefault(console, new HashSet<>()).remove(player.getUUID());
                    final List<UUID> spectators = new ArrayList<>(MONITORS.getOrDefault(console, List.of()));
                    spectators.remove(player.getUUID());
                    MONITORS.put(console, List.copyOf(spectators));
                } else {
                    // Otherwise a fresh view, reaching as far as the remote view config says.
                    RemoteViews.start(player, malp, reach());
                }
            }
            session.viewing = true;
        } else if (session.viewing) {
            RemoteViews.stop(player);
            session.viewing = false;
        }
        final List<MalpPayloads.Paired> malps = new ArrayList<>();
        for (final UUID paired : pairedIds(server, session)) {
            MalpRegistry.get(server).get(paired).ifPresent(entry -> malps.add(new MalpPayloads.Paired(paired, entry.name())));
        }
        final MalpPayloads.Status status = new MalpPayloads.Status(Optional.of(feed), session.driving, List.copyOf(malps),
                Optional.ofNullable(id), Optional.ofNullable(malp).map(shown -> readout(shown, signal(session, shown))));
        final MalpPayloads.Status last = session.sent;
        // Everything but the readout: a change here is sent at once.
        final boolean changed = last == null || !status.feed().equals(last.feed()) || status.driving() != last.driving()
                || !status.malps().equals(last.malps()) || !status.selected().equals(last.selected());
        // With `now`, any difference goes out; otherwise a readout-only change waits
        // `STATUS_TICKS` since the last send. With 10, an energy figure changing every tick goes
        // out at most every tenth tick. An identical status is never sent again.
        if (changed || now && !status.equals(last) || !status.equals(last) && ticks - session.sentAt >= STATUS_TICKS) {
            session.sent = status;
            session.sentAt = ticks;
            Platform.get().sendToPlayer(player, status);
        }
    }

    /// Turns the player to face the console's monitor, first standing them before it when the spot is free.
    private static void stepUp(final ServerPlayer player, final ServerLevel level, final BlockPos console) {
        final BlockState state = level.getBlockState(console);
        Vec3 stand = player.position();
        if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            final Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
            final BlockPos feet = console.relative(facing);
            // Both the feet and head blocks must let the player through; otherwise they stay where
            // they are and are only turned.
            if (!level.getBlockState(feet).blocksMotion() && !level.getBlockState(feet.above()).blocksMotion()) {
                // `STAND_OFF` out from the block's centre, the way it faces: a console at (10, 64,
                // 10) facing north puts them at (10.5, 64, 9.55).
                stand = Vec3.atBottomCenterOf(console).add(facing.getStepX() * STAND_OFF, 0.0, facing.getStepZ() * STAND_OFF);
            }
        }
        // The eye where they will stand, for aiming at the monitor.
        final Vec3 eye = stand.add(0.0, player.getEyePosition().y - player.getY(), 0.0);
        final Vec3 look = Vec3.atBottomCenterOf(console).add(0.0, MONITOR_HEIGHT, 0.0).subtract(eye);
        // Yaw 0 faces +Z: looking along +Z, atan2 gives 90 and yaw 0; along −X, 180 and yaw 90.
        final float yaw = (float) Math.toDegrees(Math.atan2(look.z, look.x)) - 90.0F;
        // Negative pitch looks up.
        final float pitch = (float) -Math.toDegrees(Math.atan2(look.y, look.horizontalDistance()));
        // An empty set keeps every coordinate and angle absolute.
        player.teleportTo(level, stand.x, stand.y, stand.z, Set.of(), Mth.wrapDegrees(yaw), pitch, false);
    }

    // --- Monitors --------------------------------------------------------------------------------------------------

    /// Shows the console's live feed on its monitor to the nearest players within range, up to the cap, other than
    /// those at the console and its former users, and stops showing it to the rest; a former user's view stays while
    /// they are in range. A console off, or without a live feed, shows no one.
    public static void refreshMonitor(final ServerLevel level, final BlockPos pos, final MalpConsoleBlockEntity entity) {
        final MinecraftServer server = level.getServer();
        final GlobalPos console = GlobalPos.of(level.dimension(), pos);
        final UUID id = entity.shown();
        final MalpEntity malp = id == null ? null : find(server, id);
        // Without a live feed no one sees the monitor, former users included.
        if (malp == null || !monitorLive(console, entity, malp)) {
            hideAll(server, console);
            return;
        }
        final MalpSettings settings = MalpSettings.current();
        final Vec3 screen = Vec3.atBottomCenterOf(pos).add(0.0, MONITOR_HEIGHT, 0.0);
        // Squared, for comparing squared distances: a range of 16 gives 256.
        final double range = (double) settings.spectatorRange() * settings.spectatorRange();
        // A missing set stands in as empty; it has no one to remove.
        final Set<UUID> handed = HANDED.getOrDefault(console, new HashSet<>());
        // Copied, as former users are removed while looping.
        for (final UUID former : List.copyOf(handed)) {
            final ServerPlayer player = server.getPlayerList().getPlayer(former);
            // A former user loses the monitor once they are gone, in another level, out of range,
            // or no longer viewing it on this monitor.
            if (player == null || player.level() != level || player.position().distanceToSqr(screen) > range
                    || !RemoteViews.watchingOnDisplay(player, pos, malp)) {
                handed.remove(former);
                if (player != null) {
                    RemoteViews.hide(player, pos);
                }
            }
        }
        final Set<UUID> atConsole = new HashSet<>();
        for (final Session session : SESSIONS.values()) {
            if (at(session, console)) {
                atConsole.add(session.player.getUUID());
            }
        }
        // Nearest first, up to the cap, leaving out players at the console and former users.
        final List<ServerPlayer> shown = level.players().stream()
                .filter(player -> !atConsole.contains(player.getUUID()) && !handed.contains(player.getUUID())
                        && player.position().distanceToSqr(screen) <= range)
                .sorted(Comparator.comparingDouble(player -> player.position().distanceToSqr(screen)))
                .limit(settings.consoleSpectators())
                .toList();
        final List<UUID> ids = shown.stream().map(ServerPlayer::getUUID).toList();
        // Earlier spectators no longer shown are hidden; former users keep their view.
        for (final UUID before : MONITORS.getOrDefault(console, List.of())) {
            final ServerPlayer player = server.getPlayerList().getPlayer(before);
            if (player != null && !ids.contains(before) && !handed.contains(before)) {
                RemoteViews.hide(player, pos);
            }
        }
        final RemoteViewConfig reach = reach();
        shown.forEach(player -> RemoteViews.show(player, pos, malp, reach));
        // Stored nearest first, replacing the earlier list.
        MONITORS.put(console, ids);
    }

    /// The console's monitor for a tick: with no one at the console, showing the MALP to spectators costs it its idle
    /// drain, and keeps it loaded.
    public static void monitor(final ServerLevel level, final BlockPos pos, final MalpConsoleBlockEntity entity) {
        final GlobalPos console = GlobalPos.of(level.dimension(), pos);
        final UUID id = entity.shown();
        // Only an unattended monitor with spectators is charged here; sessions at the console are
        // charged by `tick`.
        if (id == null || userAt(console) != null || MONITORS.getOrDefault(console, List.of()).isEmpty()) {
            return;
        }
        final MalpEntity malp = find(level.getServer(), id);
        if (malp != null && monitorLive(console, entity, malp)) {
            malp.drain(MalpSettings.current().idleDrain());
            // `tick` leaves MALPs in this set out of its own charge, then clears it, so a MALP is
            // charged once.
            PAID.add(id);
            keep(id);
        }
    }

    /// Whether the console's monitor has a feed to show of the MALP.
    private static boolean monitorLive(final GlobalPos console, final MalpConsoleBlockEntity entity, final MalpEntity malp) {
        return entity.running() && entity.feedOn() && console.equals(malp.console()) && malp.powered()
                && MalpSignal.between(console, malp.level().dimension(), malp.position(), MalpSettings.current().signalRange())
                        .reaches();
    }

    private static void hideAll(final MinecraftServer server, final GlobalPos console) {
        final Set<UUID> viewers = new HashSet<>(MONITORS.getOrDefault(console, List.of()));
        // Both the spectators and the former users lose the view.
        viewers.addAll(HANDED.getOrDefault(console, Set.of()));
        for (final UUID viewer : viewers) {
            final ServerPlayer player = server.getPlayerList().getPlayer(viewer);
            if (player != null) {
                RemoteViews.hide(player, console.pos());
            }
        }
        MONITORS.remove(console);
        HANDED.remove(console);
    }

    // --- Loading ---------------------------------------------------------------------------------------------------

    /// Keeps the MALP, wherever the registry last saw it, and its surroundings loaded and running for
    /// [MalpSettings#lingerTicks()] from now.
    public static void load(final MinecraftServer server, final UUID id) {
        // A MALP the registry doesn't know is not loaded.
        MalpRegistry.get(server).get(id).ifPresent(entry -> {
            keep(id);
            // Tickets go down at once rather than waiting for the next tick.
            ticket(server, id, entry);
        });
    }

    /// Keeps the MALP loaded for [MalpSettings#lingerTicks()] from now; the tick puts its tickets down.
    private static void keep(final UUID id) {
        // At least one tick even when the setting is zero or less; at tick 100 with 200 set, it
        // lasts until 300.
        LOADED.put(id, ticks + Math.max(1, MalpSettings.current().lingerTicks()));
    }

    /// Whether a loaded MALP in the world is within a remote view's reach of `at`, keeping what is there going.
    public static boolean keepsAround(final ServerLevel level, final Vec3 at) {
        final double reach = reach().horizontalRadius();
        for (final UUID id : LOADED.keySet()) {
            final MalpEntity malp = find(level.getServer(), id);
            if (malp != null && malp.level() == level
                    && Math.max(Math.abs(malp.getX() - at.x), Math.abs(malp.getZ() - at.z)) <= reach) {
                return true;
            }
        }
        return false;
    }

    /// How far, squared, `at` is from the nearest player for natural spawning, the nearest player standing at
    /// `player`: a loaded MALP in the world counts as a player.
    public static double spawnDistanceSqr(final ServerLevel level, final Vec3 player, final Vec3 at) {
        // The nearer of the real player and any loaded MALP in the same level.
        double nearest = player.distanceToSqr(at);
        for (final UUID id : LOADED.keySet()) {
            final MalpEntity malp = find(level.getServer(), id);
            if (malp != null && malp.level() == level) {
                nearest = Math.min(nearest, malp.position().distanceToSqr(at));
            }
        }
        return nearest;
    }

    private static void ticket(final MinecraftServer server, final UUID id, final MalpRegistry.Entry entry) {
        final MalpEntity malp = find(server, id);
        // The loaded entity's own position beats the registry's last sighting.
        final GlobalPos at = malp != null ? GlobalPos.of(malp.level().dimension(), malp.blockPosition()) : entry.position();
        final ServerLevel level = server.getLevel(at.dimension());
        if (level == null) {
            return;
        }
        // Chunks across the view's radius, plus two: a radius of 64 gives 4 + 2 = 6.
        final int radius = Mth.ceil(reach().horizontalRadius() / 16.0) + 2;
        // A ticket lasts `TICKET_TIMEOUT` ticks unless put down again, so chunks stay loaded
        // briefly after the MALP stops being kept.
        level.getChunkSource().addTicketWithRadius(MALP, ChunkPos.containing(at.pos()), radius);
        if (level.getDragonFight() != null
                && Math.sqrt((double) at.pos().getX() * at.pos().getX() + (double) at.pos().getZ() * at.pos().getZ()) <= ARENA_REACH) {
            // The arena is around the world's middle, chunk (0, 0), whatever the MALP's own chunk.
            level.getChunkSource().addTicketWithRadius(ARENA, new ChunkPos(0, 0), ARENA_RADIUS);
        }
    }

    // --- The server's tick -----------------------------------------------------------------------------------------

    /// Once a tick: ends the links of players gone, out of reach of their console or without their tablet; keeps each
    /// feed's view and state up to date; charges tablets and the MALPs watched; keeps loaded MALPs loaded.
    public static void tick(final MinecraftServer server) {
        // Advanced first, so everything below sees this tick's count.
        ticks++;
        final Set<UUID> watched = new HashSet<>();
        final double tabletDrain = MalpSettings.current().tabletDrain();
        for (final Session session : List.copyOf(SESSIONS.values())) {
            final ServerPlayer player = session.player;
            // A player who left, or whose player object was replaced, is dropped without `end`.
            // Removing by key and value leaves a newer session under the same id alone.
            if (server.getPlayerList().getPlayer(player.getUUID()) != player || player.isRemoved()) {
                SESSIONS.remove(player.getUUID(), session);
                continue;
            }
            if (session.controller instanceof final MalpController.Tablet tablet) {
                if (!tablet.held(player)) {
                    close(player);
                    continue;
                }
                if (session.feedOn) {
                    // A tablet pays every tick its feed is switched on, live or not.
                    MalpTabletItem.drain(tablet.stack(), tabletDrain);
                }
            } else if (session.controller instanceof final MalpController.Console at) {
                final MalpConsoleBlockEntity entity = consoleAt(server, at.pos());
                if (entity == null || !entity.running()) {
                    // A console gone or not running ends the link without hand-over.
                    SESSIONS.remove(player.getUUID());
                    end(session, false);
                    continue;
                }
                if (!player.level().dimension().equals(at.pos().dimension())
                        || player.position().distanceTo(Vec3.atCenterOf(at.pos().pos())) > CONSOLE_REACH) {
                    close(player);
                    continue;
                }
            }
            sync(session, false);
            final UUID id = selected(session);
            if (id != null) {
                // Any chosen MALP is kept loaded, even without a live feed.
                keep(id);
                if (feed(session) == MalpPayloads.Feed.LIVE) {
                    // A set, so a MALP is charged once however many watch it.
                    watched.add(id);
                }
            }
        }
        // Former users watching on a monitor count as watching too.
        for (final Map.Entry<GlobalPos, Set<UUID>> handed : HANDED.entrySet()) {
            final MalpConsoleBlockEntity entity = handed.getValue().isEmpty() ? null : consoleAt(server, handed.getKey());
            final MalpEntity malp = entity == null || entity.shown() == null ? null : find(server, entity.shown());
            if (malp != null && monitorLive(handed.getKey(), entity, malp)) {
                watched.add(malp.getUUID());
            }
        }
        // MALPs an unattended monitor already paid for this tick aren't charged again.
        watched.removeAll(PAID);
        PAID.clear();
        final double idle = MalpSettings.current().idleDrain();
        for (final UUID id : watched) {
            final MalpEntity malp = find(server, id);
            if (malp != null) {
                malp.drain(idle);
            }
        }
        // Expired entries go before tickets are renewed, so their chunks are let go.
        LOADED.values().removeIf(until -> until < ticks);
        final MalpRegistry registry = MalpRegistry.get(server);
        // Copied, as MALPs the registry no longer knows are removed while looping.
        for (final UUID id : List.copyOf(LOADED.keySet())) {
            final Optional<MalpRegistry.Entry> entry = registry.get(id);
            if (entry.isEmpty()) {
                LOADED.remove(id);
            } else {
                ticket(server, id, entry.get());
            }
        }
    }

    /// Forgets every link, monitor and loaded MALP, as the server stops.
    public static void stopped() {
        // These maps are static and outlive a server; they are cleared so the next one in the same
        // process starts empty.
        SESSIONS.clear();
        MONITORS.clear();
        HANDED.clear();
        PAID.clear();
        LOADED.clear();
    }

    // --- Finding things --------------------------------------------------------------------------------------------

    /// The MALP with the id, where the registry last saw it, if it is loaded there.
    public static @Nullable MalpEntity find(final MinecraftServer server, final UUID id) {
        final Optional<MalpRegistry.Entry> entry = MalpRegistry.get(server).get(id);
        final ServerLevel level = entry.isEmpty() ? null : server.getLevel(entry.get().position().dimension());
        // Found only in the dimension the registry last saw it in.
        return level != null && level.getEntity(id) instanceof final MalpEntity malp && !malp.isRemoved() ? malp : null;
    }

    private static @Nullable MalpConsoleBlockEntity consoleAt(final MinecraftServer server, final GlobalPos pos) {
        final ServerLevel level = server.getLevel(pos.dimension());
        // An unloaded console reads as none.
        return level != null && level.isLoaded(pos.pos()) && level.getBlockEntity(pos.pos()) instanceof final MalpConsoleBlockEntity entity
                ? entity : null;
    }

    private static RemoteViewConfig reach() {
        // The defaults apply while no server runs.
        return SGServer.current().map(running -> running.config().remoteView()).orElse(RemoteViewConfig.DEFAULTS);
    }
}
