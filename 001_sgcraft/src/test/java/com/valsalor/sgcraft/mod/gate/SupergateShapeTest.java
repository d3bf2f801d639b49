/*
 * For each radius from MIN_SUPERGATE to MAX_SUPERGATE, builds the supergate shape and checks four
 * things. The ring holds the base cell and the top. Every opening cell's four neighbours are on
 * the ring or in the opening. The opening mirrors about x = 0. Its rows run from 1 up to
 * FluidSpill.openingRows.
 */
package com.valsalor.sgcraft.mod.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/// A supergate's ring closes round its opening at every radius; the opening runs from just above the base to just
/// below the top, evenly on both sides.
class SupergateShapeTest {

    @Test
    void everySupergateRingClosesRoundItsOpening() {
        for (int radius = GateShape.MIN_SUPERGATE; radius <= GateShape.MAX_SUPERGATE; radius++) {
            final GateShape shape = GateShape.supergate(radius);
            final Set<GateShape.Cell> ring = new HashSet<>(shape.ring());
            final Set<GateShape.Cell> opening = new HashSet<>(shape.opening());
            assertTrue(ring.contains(shape.top()) && ring.contains(new GateShape.Cell(0, 0)), "Radius " + radius);
            for (final GateShape.Cell cell : opening) {
                // Any neighbour outside both sets would be a gap through which the opening reaches
                // the outside.
                for (final int[] step : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    final GateShape.Cell next = new GateShape.Cell(cell.x() + step[0], cell.y() + step[1]);
                    assertTrue(ring.contains(next) || opening.contains(next), "Radius " + radius + " leaks at " + next);
                }
                assertTrue(opening.contains(new GateShape.Cell(-cell.x(), cell.y())), "Radius " + radius + " is lopsided");
            }
            // The number of rows FluidSpill works with must equal the highest row of the opening.
            assertEquals(FluidSpill.openingRows(shape), opening.stream().mapToInt(GateShape.Cell::y).max().orElseThrow());
            assertEquals(1, opening.stream().mapToInt(GateShape.Cell::y).min().orElseThrow());
        }
    }
}
