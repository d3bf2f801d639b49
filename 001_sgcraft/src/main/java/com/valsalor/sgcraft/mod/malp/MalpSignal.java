package com.valsalor.sgcraft.mod.malp;

import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.gate.Connection;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.api.gate.Stargates;

import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/// How a console or tablet reaches a MALP: directly, within range in the same world, or relayed through an open
/// wormhole whose near gate is within range of the sender and whose far gate is within range of the MALP. A
/// wormhole relays once it has steadied, whatever its irises; `near` and `far` name its gates.
public record MalpSignal(Kind kind, Optional<GlobalPos> near, Optional<GlobalPos> far) {

    /**
     * The two gate-less signals are shared; a relayed signal carries gate positions, so it is
     * built per call.
     */
    public static final MalpSignal NONE = new MalpSignal(Kind.NONE, Optional.empty(), Optional.empty());
    public static final MalpSignal DIRECT = new MalpSignal(Kind.DIRECT, Optional.empty(), Optional.empty());

    public enum Kind {
        NONE,
        DIRECT,
        RELAYED
    }

    /**
     * Direct and relayed signals both reach.
     */
    public boolean reaches() {
        return this.kind != Kind.NONE;
    }

    /// The signal from `from` to a MALP at `at` in `world`, reaching `range` blocks, through the running server's
    /// gates.
    public static MalpSignal between(final GlobalPos from, final ResourceKey<Level> world, final Vec3 at, final int range) {
        return between(SGCraftApi.get().stargates(), from, world, at, range);
    }

    /// As [#between(GlobalPos, ResourceKey, Vec3, int)], through `gates`; of several wormholes, the one whose near
    /// gate is nearest the sender relays.
    static MalpSignal between(final Stargates gates, final GlobalPos from, final ResourceKey<Level> world, final Vec3 at,
                              final int range) {
        // Distances are compared squared: a range of 256 gives a reach of 65536. The cast comes
        // before the multiply, so the product is taken in double.
        final Vec3 origin = Vec3.atCenterOf(from.pos());
        final double reach = (double) range * range;
        // A direct signal wins even when a gate lies nearer than the MALP.
        if (from.dimension().equals(world) && origin.distanceToSqr(at) <= reach) {
            return DIRECT;
        }
        MalpSignal best = NONE;
        double nearest = Double.MAX_VALUE;
        // Only gates in the sender's world can relay; the far gate must be in the MALP's world.
        for (final Stargate gate : gates.in(from.dimension())) {
            final double distance = Vec3.atCenterOf(gate.position().pos()).distanceToSqr(origin);
            // Gates no nearer than the best relay so far are skipped, so of two equally near gates
            // the first found keeps it.
            if (distance > reach || distance >= nearest || !gate.exists()) {
                continue;
            }
            // A connection with no ticks open yet relays nothing.
            final Optional<Stargate> far = gate.connection().filter(connection -> connection.ticksOpen() > 0)
                    .map(connection -> otherEnd(connection, gate));
            if (far.isPresent() && far.get().position().dimension().equals(world)
                    && Vec3.atCenterOf(far.get().position().pos()).distanceToSqr(at) <= reach) {
                best = new MalpSignal(Kind.RELAYED, Optional.of(gate.position()), Optional.of(far.get().position()));
                // `nearest` moves only when a gate actually relays; a nearer gate that can't relay
                // doesn't hide a farther one that can.
                nearest = distance;
            }
        }
        return best;
    }

    private static Stargate otherEnd(final Connection connection, final Stargate end) {
        // Ends are matched by position, so whichever end dialed, the other one comes back.
        return connection.dialer().position().equals(end.position()) ? connection.target() : connection.dialer();
    }
}
