package com.valsalor.sgcraft.mod.tool;

import com.valsalor.sgcraft.api.event.EventBus;
import com.valsalor.sgcraft.api.event.gate.TravelEvent;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.SGServer;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/// What the explorer knows of each player, kept by the server with the world: the generated gates they have been
/// to, passing through them either way, and the names they gave gates.
public final class ExplorerData extends SavedData {

    /**
     * Gate positions can't be map keys in the save, so names are kept as a list of gate and name
     * pairs. A LinkedHashMap keeps their saved order, and an empty or overlong name fails to load.
     */
    private static final Codec<Map<GlobalPos, String>> NAMES = RecordCodecBuilder.<Map.Entry<GlobalPos, String>>create(instance -> instance.group(
            GlobalPos.CODEC.fieldOf("gate").forGetter(Map.Entry::getKey),
            Codec.string(1, ToolPayloads.MAX_NAME).fieldOf("name").forGetter(Map.Entry::getValue)
    ).apply(instance, Map::entry)).listOf().xmap(entries -> {
        final Map<GlobalPos, String> names = new LinkedHashMap<>();
        entries.forEach(entry -> names.put(entry.getKey(), entry.getValue()));
        return names;
    }, names -> List.copyOf(names.entrySet()));
    /**
     * Visited gates are saved as a list; a repeated entry collapses when the set is rebuilt.
     */
    private static final Codec<Known> KNOWN = RecordCodecBuilder.create(instance -> instance.group(
            GlobalPos.CODEC.listOf().fieldOf("visited").forGetter(known -> List.copyOf(known.visited)),
            NAMES.fieldOf("names").forGetter(known -> known.names)
    ).apply(instance, (visited, names) -> new Known(new LinkedHashSet<>(visited), new LinkedHashMap<>(names))));
    /**
     * Players are keyed by their UUID as a string.
     */
    private static final Codec<ExplorerData> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, KNOWN)
            .xmap(ExplorerData::new, data -> data.players);

    static final SavedDataType<ExplorerData> TYPE = new SavedDataType<>(SGCraft.id("explorer"), ExplorerData::new, CODEC);

    private final Map<UUID, Known> players = new HashMap<>();

    private ExplorerData() {
    }

    private ExplorerData(final Map<UUID, Known> players) {
        this.players.putAll(players);
    }

    /// Counts the gates players pass through, at both ends, as visited.
    public static void listen(final EventBus events) {
        events.register(TravelEvent.Post.class, event -> {
            if (event.traveler() instanceof ServerPlayer player) {
                // The player counts as having been to both ends of the connection; `visit` drops
                // either end unless a structure generated it.
                visit(player, event.gate().position());
                // The far end is whichever end of the connection is not this gate.
                event.gate().connection().map(connection -> connection.dialer().equals(event.gate()) ? connection.target()
                        : connection.dialer()).ifPresent(far -> visit(player, far.position()));
            }
        });
    }

    /// The player has been to the gate at `gate`: counted if a structure built it.
    public static void visit(final ServerPlayer player, final GlobalPos gate) {
        // The visit is recorded under the found gate's own position, the position the explorer
        // checks.
        SGServer.require().stargates().at(gate).filter(found -> found.get(GateProperties.GENERATED).orElse(false))
                .map(Stargate::position)
                .ifPresent(position -> {
                    final ExplorerData data = of(player.level().getServer());
                    // Only a new visit marks the data dirty, so passing through a known gate again
                    // does not make the world save it.
                    if (data.known(player.getUUID()).visited.add(position)) {
                        data.setDirty();
                    }
                });
    }

    /// The generated gates the player has been to.
    public static Set<GlobalPos> visited(final MinecraftServer server, final UUID player) {
        // NONE answers for unknown players without adding an entry; the copy keeps callers from
        // changing saved data.
        return Set.copyOf(of(server).players.getOrDefault(player, Known.NONE).visited);
    }

    /// Names the gate at `gate` for the player, trimmed and cut to [ToolPayloads#MAX_NAME]; a blank name forgets it.
    public static void rename(final MinecraftServer server, final UUID player, final GlobalPos gate, final String name) {
        // Names are stripped first, so a name of only spaces forgets the gate's name.
        final String stripped = name.strip();
        final ExplorerData data = of(server);
        if (stripped.isEmpty()) {
            data.known(player).names.remove(gate);
        } else {
            // Names are cut to the length the NAMES codec accepts, so a saved name always loads
            // again.
            data.known(player).names.put(gate, stripped.substring(0, Math.min(stripped.length(), ToolPayloads.MAX_NAME)));
        }
        data.setDirty();
    }

    /// The name the player gave the gate at `gate`.
    public static Optional<String> name(final MinecraftServer server, final UUID player, final GlobalPos gate) {
        return Optional.ofNullable(of(server).players.getOrDefault(player, Known.NONE).names.get(gate));
    }

    /// Forgets all the explorer knew of the player.
    public static void forget(final MinecraftServer server, final UUID player) {
        final ExplorerData data = of(server);
        // Only removing an existing player marks the data dirty.
        if (data.players.remove(player) != null) {
            data.setDirty();
        }
    }

    private static ExplorerData of(final MinecraftServer server) {
        // The first call on a world creates empty data through the no-argument constructor.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    private Known known(final UUID player) {
        // New entries are mutable and keep insertion order, unlike NONE.
        return this.players.computeIfAbsent(player, key -> new Known(new LinkedHashSet<>(), new LinkedHashMap<>()));
    }

    /// One player's visits and names.
    private record Known(Set<GlobalPos> visited, Map<GlobalPos, String> names) {

        /**
         * NONE is immutable and only read; `known` never hands it out.
         */
        private static final Known NONE = new Known(Set.of(), Map.of());
    }
}
