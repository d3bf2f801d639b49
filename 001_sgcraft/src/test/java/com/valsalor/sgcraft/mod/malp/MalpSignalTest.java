/*
 * Checks how MalpSignal.between decides whether a console reaches a point. It reaches directly
 * when both share a dimension and lie within range. It is relayed when a wormhole has one gate
 * near the console and the other near the point. Gates and the gate registry are dynamic proxies
 * that answer only a few method names, so any other call fails the test. The wormhole record is
 * built after both gates exist, so that each gate can hand it back.
 */
package com.valsalor.sgcraft.mod.malp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valsalor.sgcraft.api.gate.Connection;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.api.gate.Stargates;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MalpSignalTest {

    /**
     * A sits at the origin and B is 128 blocks east, far past RANGE. CONSOLE is 5 blocks north of
     * A, and BY_B is the centre of the block 5 north of B, so each end is within RANGE of its own
     * gate only.
     */
    private static final int RANGE = 30;
    private static final GlobalPos A = GlobalPos.of(Level.OVERWORLD, new BlockPos(0, 64, 0));
    private static final GlobalPos B = GlobalPos.of(Level.OVERWORLD, new BlockPos(128, 64, 0));
    private static final GlobalPos CONSOLE = GlobalPos.of(Level.OVERWORLD, A.pos().north(5));
    private static final Vec3 BY_B = Vec3.atCenterOf(B.pos().north(5));

    /**
     * ticksOpen is how long the wormhole has been steady. The tests use 0 for one that has just
     * opened and 5 for one that is steady.
     */
    private record Wormhole(Stargate dialer, Stargate target, int ticksOpen) implements Connection {
    }

    /// A proxy answering the named methods, as a gate or the gates of a server with nothing else to them.
    @SafeVarargs
    private static <T> T fake(final Class<T> type, final java.util.function.Function<Object[], Object>... answers) {
        // The method name decides the answer. position (on a gate) and in (on the registry) both
        // use the first answer, and connection uses the second. exists is always true, and any
        // other name throws, so an unexpected call shows up as a failure. For calls with no
        // arguments the handler gets null args, which the gate answers ignore.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "position", "in" -> answers[0].apply(args);
                    case "connection" -> answers[1].apply(args);
                    case "exists" -> true;
                    default -> throw new UnsupportedOperationException(method.getName());
                }));
    }

    /// Gates A and `b`, with a wormhole between them steady for `ticksOpen` ticks, dialed from A or from `b`.
    @SuppressWarnings("unchecked")
    private static Stargates linked(final GlobalPos b, final int ticksOpen, final boolean fromA) {
        // The one-element array lets both gate proxies return a wormhole that can only be built
        // once both gates exist.
        final Connection[] wormhole = new Connection[1];
        final Stargate a = fake(Stargate.class, args -> A, args -> Optional.of(wormhole[0]));
        final Stargate other = fake(Stargate.class, args -> b, args -> Optional.of(wormhole[0]));
        // fromA swaps which gate is the dialer, so the tests can show that the relay does not
        // depend on the dialing direction.
        wormhole[0] = fromA ? new Wormhole(a, other, ticksOpen) : new Wormhole(other, a, ticksOpen);
        // The registry lists only gates whose dimension equals the one asked for, so asking for
        // the Nether yields no gates at all.
        return fake(Stargates.class, args -> List.of(a, other).stream().filter(gate -> gate.position().dimension().equals(args[0]))
                .toList());
    }

    @Test
    void reachesDirectlyWithinRangeInItsOwnWorld() {
        final Stargates gates = linked(B, 0, true);
        // near is 10 blocks east of the console's centre, inside RANGE. Adding 30 to z puts it
        // √(10² + 30²) ≈ 31.6 blocks away, just outside RANGE.
        final Vec3 near = Vec3.atCenterOf(CONSOLE.pos()).add(10.0, 0.0, 0.0);
        assertEquals(MalpSignal.DIRECT, MalpSignal.between(gates, CONSOLE, Level.OVERWORLD, near, RANGE));
        assertFalse(MalpSignal.between(gates, CONSOLE, Level.OVERWORLD, near.add(0.0, 0.0, RANGE), RANGE).reaches());
        // The same coordinates in the Nether fail, because the console is in the Overworld and no
        // gates are listed there for a relay.
        assertFalse(MalpSignal.between(gates, CONSOLE, Level.NETHER, near, RANGE).reaches());
    }

    @Test
    void relaysThroughASteadyWormholeOutOfTheGateNearTheSender() {
        // The expected route names A as the gate near the sender and B as the far one, for either
        // dialing direction.
        final MalpSignal relayed = new MalpSignal(MalpSignal.Kind.RELAYED, Optional.of(A), Optional.of(B));
        assertEquals(relayed, MalpSignal.between(linked(B, 5, true), CONSOLE, Level.OVERWORLD, BY_B, RANGE));
        assertEquals(relayed, MalpSignal.between(linked(B, 5, false), CONSOLE, Level.OVERWORLD, BY_B, RANGE));
    }

    @Test
    void relaysNothingDuringTheKawooshOrBeyondEitherGatesReach() {
        // With ticksOpen 0 the wormhole has only just opened, and nothing is relayed through it.
        assertFalse(MalpSignal.between(linked(B, 0, true), CONSOLE, Level.OVERWORLD, BY_B, RANGE).reaches());
        // This console is 40 blocks north of A, beyond RANGE of the gate on its side.
        final GlobalPos awayFromA = GlobalPos.of(Level.OVERWORLD, A.pos().north(RANGE + 10));
        assertFalse(MalpSignal.between(linked(B, 5, true), awayFromA, Level.OVERWORLD, BY_B, RANGE).reaches());
        // Moving BY_B 40 blocks further north puts it at z −44.5, which is 45 blocks from B's
        // centre at z 0.5.
        assertFalse(MalpSignal.between(linked(B, 5, true), CONSOLE, Level.OVERWORLD, BY_B.add(0.0, 0.0, -RANGE - 10.0), RANGE)
                            .reaches());
    }
}
