package com.valsalor.sgcraft.mod.malp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valsalor.sgcraft.api.gate.Connection;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.api.gate.Stargates;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MalpSignalTest {

    private static final int RANGE = 30;
    private static final GlobalPos A = GlobalPos.of(Level.OVERWORLD, new BlockPos(0, 64, 0));
    private static final GlobalPos B = GlobalPos.of(Level.OVERWORLD, new BlockPos(128, 64, 0));
    private static final GlobalPos CONSOLE = GlobalPos.of(Level.OVERWORLD, A.pos().north(5));
    private static final Vec3 BY_B = Vec3.atCenterOf(B.pos().north(5));

    /// An open wormhole, steady for `ticksOpen` ticks.
    private record Wormhole(Stargate dialer, Stargate target, int ticksOpen) implements Connection {
    }

    /// A standing gate at `position`, with the wormhole `open.get(0)` when there is one; nothing else of a gate.
    private static Stargate gate(final GlobalPos position, final List<Connection> open) {
        return (Stargate) Proxy.newProxyInstance(Stargate.class.getClassLoader(), new Class<?>[] {Stargate.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "position" -> position;
                    case "exists" -> true;
                    case "connection" -> open.stream().findFirst();
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    private static Stargates gates(final Stargate... gates) {
        return (Stargates) Proxy.newProxyInstance(Stargates.class.getClassLoader(), new Class<?>[] {Stargates.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "in" -> List.of(gates).stream().filter(gate -> gate.position().dimension().equals(args[0])).toList();
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    /// Gates A and B, with a wormhole between them steady for `ticksOpen` ticks; `dialer` says which end dialed.
    private static Stargates linked(final GlobalPos b, final int ticksOpen, final boolean aDialed) {
        final List<Connection> fromA = new ArrayList<>();
        final List<Connection> fromB = new ArrayList<>();
        final Stargate a = gate(A, fromA);
        final Stargate other = gate(b, fromB);
        final Connection wormhole = aDialed ? new Wormhole(a, other, ticksOpen) : new Wormhole(other, a, ticksOpen);
        fromA.add(wormhole);
        fromB.add(wormhole);
        return gates(a, other);
    }

    @Test
    void reachesDirectlyWithinRangeInItsOwnWorld() {
        final Stargates none = gates();
        final Vec3 near = Vec3.atCenterOf(CONSOLE.pos()).add(10.0, 0.0, 0.0);
        assertEquals(MalpSignal.DIRECT, MalpSignal.between(none, CONSOLE, Level.OVERWORLD, near, RANGE));
        assertFalse(MalpSignal.between(none, CONSOLE, Level.OVERWORLD, near.add(0.0, 0.0, RANGE), RANGE).reaches());
        assertFalse(MalpSignal.between(none, CONSOLE, Level.NETHER, near, RANGE).reaches());
    }

    @Test
    void relaysThroughASteadyWormholeFromTheGateNearTheSender() {
        final MalpSignal relayed = new MalpSignal(MalpSignal.Kind.RELAYED, Optional.of(A), Optional.of(B));
        assertEquals(relayed, MalpSignal.between(linked(B, 5, true), CONSOLE, Level.OVERWORLD, BY_B, RANGE));
        // Whichever end dialed, the signal goes out of the gate near the sender.
        assertEquals(relayed, MalpSignal.between(linked(B, 5, false), CONSOLE, Level.OVERWORLD, BY_B, RANGE));
        // Into another world too.
        final GlobalPos nether = GlobalPos.of(Level.NETHER, B.pos());
        assertEquals(new MalpSignal(MalpSignal.Kind.RELAYED, Optional.of(A), Optional.of(nether)),
                     MalpSignal.between(linked(nether, 5, true), CONSOLE, Level.NETHER, BY_B, RANGE));
    }

    @Test
    void relaysNothingDuringTheKawooshOrBeyondEitherGatesReach() {
        assertFalse(MalpSignal.between(linked(B, 0, true), CONSOLE, Level.OVERWORLD, BY_B, RANGE).reaches());
        final GlobalPos awayFromA = GlobalPos.of(Level.OVERWORLD, A.pos().north(RANGE + 10));
        assertFalse(MalpSignal.between(linked(B, 5, true), awayFromA, Level.OVERWORLD, BY_B, RANGE).reaches());
        assertFalse(MalpSignal.between(linked(B, 5, true), CONSOLE, Level.OVERWORLD, BY_B.add(0.0, 0.0, -RANGE - 10.0), RANGE)
                            .reaches());
    }
}
