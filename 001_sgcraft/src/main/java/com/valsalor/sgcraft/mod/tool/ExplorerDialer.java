package com.valsalor.sgcraft.mod.tool;

import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.Platform;
import com.valsalor.sgcraft.mod.SGServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/// The explorer: it lists the gates structures built, in every world, with what the player knows of each (whether
/// they have been there, the name they gave it), its address from the player's world where the gate shows it, and
/// its state. From the list the player names gates and dials them from the nearest gate.
public final class ExplorerDialer {

    /// The most gates listed, so the list fits one packet; gates the player visited or named go first.
    public static final int MAX_LISTED = 4000;

    private ExplorerDialer() {
    }

    /// The gates to send, at most [#MAX_LISTED]: past the limit, plain gates make way for those visited or named,
    /// the order kept.
    public static List<ExplorerPayloads.Listed> listed(final List<ExplorerPayloads.Listed> all) {
        // Under the limit, every gate is sent.
        if (all.size() <= MAX_LISTED) {
            return List.copyOf(all);
        }
        final long known = all.stream().filter(ExplorerDialer::known).count();
        // Plain gates get only the slots the known gates leave. For example, 4500 gates with 1000
        // known leave 3000 slots for plain gates. With more than 4000 known gates, no plain gate
        // is listed.
        long plain = Math.max(0L, MAX_LISTED - known);
        final List<ExplorerPayloads.Listed> listed = new ArrayList<>(MAX_LISTED);
        for (final ExplorerPayloads.Listed gate : all) {
            // Stops at the limit even when known gates alone fill it.
            if (listed.size() == MAX_LISTED) {
                break;
            }
            // `known` is checked first, so only plain gates use up the plain budget.
            if (known(gate) || plain-- > 0) {
                listed.add(gate);
            }
        }
        return listed;
    }

    private static boolean known(final ExplorerPayloads.Listed gate) {
        return gate.visited() || !gate.name().isEmpty();
    }

    /// Opens the explorer's list.
    static void open(final ServerPlayer player) {
        // Visits are read once for the whole list.
        final Set<GlobalPos> visited = ExplorerData.visited(player.level().getServer(), player.getUUID());
        final List<ExplorerPayloads.Listed> all = new ArrayList<>();
        for (final ServerLevel level : player.level().getServer().getAllLevels()) {
            for (final Stargate gate : SGServer.require().stargates().in(level.dimension())) {
                // Only gates a structure generated are listed.
                if (gate.get(GateProperties.GENERATED).orElse(false)) {
                    all.add(listing(player, gate, visited.contains(gate.position())));
                }
            }
        }
        Platform.get().sendToPlayer(player, new ExplorerPayloads.Listing(listed(all)));
    }

    private static ExplorerPayloads.Listed listing(final ServerPlayer player, final Stargate gate, final boolean visited) {
        final GlobalPos at = gate.position();
        final String world = at.dimension().identifier().toString();
        // The place key must stay in the `<world> <x> <y> <z>` form that `place` parses back.
        return new ExplorerPayloads.Listed(world + " " + at.pos().getX() + " " + at.pos().getY() + " " + at.pos().getZ(),
                ExplorerData.name(player.level().getServer(), player.getUUID(), at).orElse(""),
                address(player, gate).map(Address::toString).orElse(""), world, visited,
                gate.state().name().toLowerCase(Locale.ROOT));
    }

    private static Optional<Address> address(final ServerPlayer player, final Stargate gate) {
        // A gate that doesn't set ADDRESS_VISIBLE shows its address; a hidden address is sent
        // blank.
        return gate.get(GateProperties.ADDRESS_VISIBLE).orElse(true)
                ? SGServer.require().addressing().addressOf(gate.position(), player.level().dimension()) : Optional.empty();
    }

    /// A press on the explorer's screen; the list is sent again.
    public static void action(final ServerPlayer player, final ExplorerPayloads.Action action) {
        // A throttled press gets no answer at all, not even the list again.
        if (!ToolActions.THROTTLE.allows(player, action.kind() == ExplorerPayloads.Action.Kind.REFRESH)) {
            return;
        }
        // Only generated gates can be named or dialed from here, whatever place the client sends.
        final Optional<Stargate> gate = place(action.place()).flatMap(SGServer.require().stargates()::at)
                .filter(found -> found.get(GateProperties.GENERATED).orElse(false));
        switch (action.kind()) {
            case RENAME -> gate.ifPresent(found -> ExplorerData.rename(player.level().getServer(), player.getUUID(),
                                                                      found.position(), action.text()));
            // A gate whose address is hidden, or has none from the player's world, is not dialed.
            case DIAL -> gate.flatMap(found -> address(player, found))
                    .ifPresent(address -> ToolActions.dialNearest(player, address));
            case REFRESH -> {
            }
        }
        open(player);
    }

    /// The position a place key names: `<world> <x> <y> <z>`.
    private static Optional<GlobalPos> place(final String place) {
        // Splits on single spaces, so any doubled space changes the part count or fails to parse.
        final String[] parts = place.split(" ");
        // tryParse gives null for a malformed world id.
        if (parts.length != 4 || Identifier.tryParse(parts[0]) == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(GlobalPos.of(ResourceKey.create(Registries.DIMENSION, Identifier.tryParse(parts[0])),
                    new BlockPos(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]))));
        } catch (final NumberFormatException e) {
            return Optional.empty();
        }
    }
}
