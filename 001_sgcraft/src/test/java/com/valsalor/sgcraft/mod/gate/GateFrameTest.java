/*
 * Checks how GateFrame turns a gate's local cells and points into world positions for standing and
 * flat gates, how GateOrientation converts to and from FrontAndTop, and which cells GateShape
 * gives to the ring, the opening and the chevrons. In block(x, y, z), y counts rows up the gate, z
 * runs out along its facing, and for a north-facing gate a positive x runs west. toWorld and
 * toLocal are checked to undo each other. The shape checks cover the standard gate and a supergate
 * of radius 6.
 */
package com.valsalor.sgcraft.mod.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.phys.Vec3;

class GateFrameTest {

    /**
     * The base is away from the origin and has a negative z, so both the offsets and the
     * half-block centring are tested against nonzero coordinates.
     */
    private static final BlockPos BASE = new BlockPos(10, 64, -20);

    @Test
    void aStandingGateRisesFromItsBaseAndFacesOut() {
        final GateFrame frame = new GateFrame(BASE, Direction.NORTH);
        // Four rows up the gate from a standing base is four blocks straight above it.
        assertEquals(BASE.above().above().above().above(), frame.block(0, 4, 0));
        assertEquals(BASE.relative(Direction.NORTH, 4), frame.block(0, 0, 4));
        assertEquals(BASE.relative(Direction.WEST, 2), frame.block(2, 0, 0));
        // Points count from the middle of the base's bottom face; the horizon's plane is z = 0.
        assertEquals(new Vec3(10.5, 66.5, -19.5), frame.toWorld(new Vec3(0.0, 2.5, 0.0)));
        // The check above adds half a block in x and z and 2.5 in y to the base's 10, 64, -20,
        // giving 10.5, 66.5, -19.5. This point is off the grid and behind the horizon (negative
        // z), and it must come back through toLocal to within 1e-9.
        final Vec3 point = new Vec3(1.25, 3.0, -0.4);
        final Vec3 back = frame.toLocal(frame.toWorld(point));
        assertEquals(point.x, back.x, 1.0E-9);
        assertEquals(point.y, back.y, 1.0E-9);
        assertEquals(point.z, back.z, 1.0E-9);
    }

    @Test
    void aFlatGateLiesTippedBackFromItsBaseAndTurnsOverInPlace() {
        // Facing north and lying face up, the front points up and the gate's top points south, so
        // the gate lies tipped back from its base.
        assertEquals(FrontAndTop.UP_SOUTH, GateOrientation.FACE_UP.frontAndTop(Direction.NORTH));
        assertEquals(FrontAndTop.DOWN_SOUTH, GateOrientation.FACE_DOWN.frontAndTop(Direction.NORTH));
        assertEquals(Optional.of(GateOrientation.FACE_DOWN), GateOrientation.of(FrontAndTop.DOWN_SOUTH));
        // Any front that is horizontal, with the top up, reads back as STANDING.
        assertEquals(Optional.of(GateOrientation.STANDING), GateOrientation.of(FrontAndTop.EAST_UP));
        // Lying the other way round is a base facing the other way.
        assertEquals(Direction.NORTH, GateOrientation.facing(FrontAndTop.DOWN_SOUTH));
        // A gate lying face down with its top to the north reads as facing south.
        assertEquals(Direction.SOUTH, GateOrientation.facing(FrontAndTop.DOWN_NORTH));
        final GateFrame up = new GateFrame(BASE, Direction.NORTH, GateOrientation.FACE_UP, GateShape.STANDARD);
        final GateFrame down = new GateFrame(BASE, Direction.NORTH, GateOrientation.FACE_DOWN, GateShape.STANDARD);
        // Face up, row 4 lies four blocks south of the base and local z 1 is the block above it.
        // Face down, local z 1 is the block below.
        assertEquals(BASE.relative(Direction.SOUTH, 4), up.block(0, 4, 0));
        assertEquals(BASE.above(), up.block(0, 0, 1));
        assertEquals(BASE.below(), down.block(0, 0, 1));
        // Turned over, the ring keeps its blocks.
        assertEquals(new HashSet<>(up.ring()), new HashSet<>(down.ring()));
    }

    @Test
    void ringsSurroundTheirOpenings() {
        // The standard shape is a 16-cell ring around a 9-cell opening, and 7 of the ring cells,
        // the top among them, are chevrons.
        assertEquals(16, GateShape.STANDARD.ring().size());
        assertEquals(9, GateShape.STANDARD.opening().size());
        assertEquals(7, GateShape.STANDARD.ring().stream().filter(GateShape.STANDARD::isChevron).count());
        assertTrue(GateShape.STANDARD.isChevron(GateShape.STANDARD.top()));
        // A radius-6 supergate's ring takes in the base cell, the top, and the cells at x -6 and 6
        // on row 6. The opening holds the centre cell (0, 6), shares no cell with the ring, and
        // the ring has no chevrons.
        final GateShape supergate = GateShape.supergate(6);
        for (final GateShape.Cell cell : new GateShape.Cell[] {new GateShape.Cell(0, 0), supergate.top(),
                                                               new GateShape.Cell(-6, 6), new GateShape.Cell(6, 6)}) {
            assertTrue(supergate.ring().contains(cell), cell + " isn't on the ring");
        }
        assertTrue(supergate.opening().contains(new GateShape.Cell(0, 6)));
        assertFalse(supergate.opening().stream().anyMatch(supergate.ring()::contains));
        assertFalse(supergate.ring().stream().anyMatch(supergate::isChevron));
    }
}
