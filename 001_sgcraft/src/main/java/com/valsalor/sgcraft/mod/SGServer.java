package com.valsalor.sgcraft.mod;

import com.valsalor.sgcraft.mod.address.AddressLayout;
import com.valsalor.sgcraft.mod.address.AddressPlan;
import com.valsalor.sgcraft.mod.address.SGAddressing;
import com.valsalor.sgcraft.mod.address.WorldAddress;
import com.valsalor.sgcraft.mod.addressbook.DefaultAddresses;
import com.valsalor.sgcraft.mod.computer.DialingComputers;
import com.valsalor.sgcraft.mod.gate.GateStore;
import com.valsalor.sgcraft.mod.gate.SGStargates;
import com.valsalor.sgcraft.mod.settings.SharedSettings;
import com.valsalor.sgcraft.mod.tool.ActionThrottle;
import com.valsalor.sgcraft.mod.view.RemoteViews;
import com.valsalor.sgcraft.mod.worldgen.NaquadahOre;
import com.valsalor.sgcraft.mod.worldgen.StructureGates;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/// The mod's state for one running server: its live settings, its addressing, and the players it has told the
/// shared settings. Made when the server starts and dropped when it stops.
public final class SGServer {

    /**
     * Each method reads this once into a local, so a stop in between cannot swap it mid-call.
     */
    private static volatile @Nullable SGServer current;

    private final MinecraftServer server;
    private final SGAddressing addressing;
    private final SGStargates stargates;
    /**
     * Keyed by UUID, so a player who joins again replaces the old entry. Packets go out in join
     * order.
     */
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();
    private SGConfig config;
    private boolean sharedChanged;
    private List<DefaultAddresses.Entry> defaultAddresses = DefaultAddresses.load();

    private SGServer(final MinecraftServer server, final SGConfig config, final SGAddressing addressing,
                     final GateStore store) {
        this.server = server;
        this.config = config;
        this.addressing = addressing;
        this.stargates = new SGStargates(this, store);
    }

    /// Reads the settings and deals the address symbols, keeping those dealt before; warns of each world with gates
    /// whose addresses changed since the last start.
    public static void starting(final MinecraftServer server) {
        final SGConfig config = SGConfig.load();
        // A first start gets an empty store.
        final GateStore store = server.getDataStorage().computeIfAbsent(GateStore.TYPE);
        // The recorded symbols go in so that symbols dealt before are kept.
        final SGAddressing addressing = SGAddressing.of(config.addresses(), store.recorded(), server.levelKeys(),
                                                        store.addressKey());
        for (final AddressPlan.Problem problem : addressing.plan().problems()) {
            SGCraft.LOGGER.warn("Address settings: {}", problem);
        }
        final Map<ResourceKey<Level>, AddressLayout> layouts = new LinkedHashMap<>();
        for (final ResourceKey<Level> world : server.levelKeys()) {
            final WorldAddress now = addressing.worldAddress(world);
            // This world's gates are counted for the warning.
            final long gates = store.gates().stream().filter(gate -> gate.world().equals(world)).count();
            SGAddressing.describeChange(world.identifier(), store.recordedAddress(world), now, gates)
                    .ifPresent(change -> SGCraft.LOGGER.warn(change.getString()));
            layouts.put(world, now.layout());
        }
        // Recorded only after every world is compared. Recording first would compare each world
        // with itself.
        store.record(addressing.plan().recorded(), layouts);
        // Published last: until here, tick and joined see no server, or the previous one.
        current = new SGServer(server, config, addressing, store);
    }

    /// Once a tick: runs the gates, moves remote views on, ends turns at dialing computers that are gone, and sends changed shared
    /// settings to the players, once however many changes the tick saw.
    public static void tick(final MinecraftServer server) {
        final SGServer running = current;
        // Ticks of any server other than the one this state was made for are ignored.
        if (running != null && running.server == server) {
            running.stargates.tick();
            DialingComputers.sweep(server);
            RemoteViews.tick(server);
        }
        if (running != null && running.server == server && running.sharedChanged) {
            // Cleared before sending. One packet, built from the config in force at this tick,
            // goes to every player, so several changes in one tick send only the last values.
            running.sharedChanged = false;
            final SharedSettings.Packet packet = new SharedSettings.Packet(SharedSettings.Values.of(running.config));
            running.players.values().forEach(player -> Platform.get().sendToPlayer(player, packet));
        }
    }

    public static void stopped(final MinecraftServer server) {
        final SGServer running = current;
        // A late stop of an earlier server leaves a newer server's state in place.
        if (running != null && running.server == server) {
            current = null;
        }
    }

    /// Sends the joining player the shared settings.
    public static void joined(final ServerPlayer player) {
        final SGServer running = current;
        // With no server running, the player is neither recorded nor sent anything.
        if (running != null) {
            running.players.put(player.getUUID(), player);
            Platform.get().sendToPlayer(player, new SharedSettings.Packet(SharedSettings.Values.of(running.config)));
        }
    }

    /// Ends the leaving player's turn at a dialing computer at once.
    public static void left(final ServerPlayer player) {
        // These two run even when no server is current.
        DialingComputers.leave(player);
        ActionThrottle.forget(player.getUUID());
        final SGServer running = current;
        if (running != null) {
            running.players.remove(player.getUUID());
        }
    }

    /// @throws IllegalStateException when no server is running
    public static SGServer require() {
        final SGServer running = current;
        if (running == null) {
            throw new IllegalStateException("No SGCraft server is running");
        }
        return running;
    }

    public static Optional<SGServer> current() {
        return Optional.ofNullable(current);
    }

    public MinecraftServer server() {
        return this.server;
    }

    /// The settings in force.
    public SGConfig config() {
        return this.config;
    }

    /// Puts settings in force; players hear of changed shared settings on the next tick, and world generation
    /// takes changed world generation settings at once.
    public void useConfig(final SGConfig config) {
        // The flag is only ever set here, so within one tick a change and a change back (A to B to
        // A) still sends a packet, with A.
        this.sharedChanged |= !SharedSettings.Values.of(config).equals(SharedSettings.Values.of(this.config));
        // World generation is only re-applied when its settings differ.
        if (!config.worldgen().equals(this.config.worldgen())) {
            NaquadahOre.use(config.worldgen().naquadahOre());
            StructureGates.use(config.worldgen());
        }
        // Assigned after the comparisons above, which read the old config.
        this.config = config;
    }

    public SGAddressing addressing() {
        return this.addressing;
    }

    /// The addresses new PDDs come with.
    public List<DefaultAddresses.Entry> defaultAddresses() {
        return this.defaultAddresses;
    }

    public void setDefaultAddresses(final List<DefaultAddresses.Entry> addresses) {
        // The list is copied, so later changes to the caller's list do not show here. List.copyOf
        // throws on null elements.
        this.defaultAddresses = List.copyOf(addresses);
    }

    /// The server's gates.
    public SGStargates stargates() {
        return this.stargates;
    }
}
