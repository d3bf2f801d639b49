/*
 * Checks JumperHull's geometry: turning vectors by yaw between the jumper's own frame and the
 * world, which points its collision boxes cover, and where the cabin counts as inside. Local
 * points are turned to world with toWorld, offset from a fixed spot, and tested against the boxes
 * built for the same spot, yaw and hatch state. A sweep moves a player-sized box along the doorway
 * at several headings to show that no box blocks it.
 */
package com.valsalor.sgcraft.mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// The jumper's hull: turning between its frame and the world, where it is solid, and its doorway.
class JumperHullTest {

    /**
     * Half-block x and z, so world points sit off the block grid.
     */
    private static final Vec3 AT = new Vec3(0.5, 70.0, 0.5);

    @Test
    void theFramesTurnWithTheYawAndBackAgain() {
        // At yaw 0 a local +z vector comes out unchanged.
        assertVec(new Vec3(0.0, 0.0, 1.0), JumperHull.toWorld(new Vec3(0.0, 0.0, 1.0), 0.0));
        // At 90 degrees a jumper faces west, its left to the south.
        assertVec(new Vec3(-1.0, 0.0, 0.0), JumperHull.toWorld(new Vec3(0.0, 0.0, 1.0), Math.toRadians(90.0)));
        assertVec(new Vec3(0.0, 0.0, 1.0), JumperHull.toWorld(new Vec3(1.0, 0.0, 0.0), Math.toRadians(90.0)));
        final Vec3 local = new Vec3(0.7, 1.1, -2.3);
        // toWorld takes radians as a double while toLocal takes degrees as a float, so the same
        // 128 is given in both units. The round trip must return the local vector within 1e-9.
        assertVec(local, JumperHull.toLocal(JumperHull.toWorld(local, Math.toRadians(128.0)), 128.0F));
    }

    @Test
    void theHullIsSolidWhereBuiltAtAnOddHeading() {
        // 37 degrees is off both axes, so these checks cover a hull turned away from the block
        // grid.
        final float yaw = 37.0F;
        assertTrue(solid(yaw, false, new Vec3(0.0, 0.1, -1.0)), "No floor under the cabin");
        assertTrue(solid(yaw, false, new Vec3(1.3, 1.2, -1.0)), "No wall beside the cabin");
        assertTrue(solid(yaw, false, new Vec3(0.0, 1.2, -3.4)), "The shut hatch is open");
        assertFalse(solid(yaw, false, new Vec3(0.0, 1.2, -1.0)), "The aisle is solid");
        assertFalse(solid(yaw, false, new Vec3(0.0, 1.2, 0.25)), "The doorway is solid");
        assertFalse(solid(yaw, false, new Vec3(0.3, 1.0, 0.69)) || solid(yaw, false, new Vec3(-0.3, 1.0, 0.69)),
                    "The doorway is narrowed");
        assertFalse(solid(yaw, false, new Vec3(0.75, 1.0, 1.75)), "The way to the helm is blocked");
        assertFalse(solid(yaw, false, new Vec3(0.0, 0.1, -4.0)), "The shut hatch is solid where it lies lowered");
        // Lowering the hatch swaps the two points: the floor beyond the tail becomes solid and the
        // tail opening becomes clear.
        assertTrue(solid(yaw, true, new Vec3(0.0, 0.1, -4.5)), "The lowered hatch isn't there to stand on");
        assertFalse(solid(yaw, true, new Vec3(0.0, 1.2, -3.4)), "The lowered hatch still shuts the tail");
    }

    @Test
    void aPlayerWalksThroughTheDoorwayAtAnyHeading() {
        // Two right-angle headings and two off-axis ones.
        for (final float yaw : new float[]{0.0F, 37.0F, 90.0F, 128.0F}) {
            final List<AABB> hull = JumperHull.boxes(AT, yaw, false);
            for (final double off : new double[]{-0.25, 0.0, 0.25}) {
                // Feet are placed at FLOOR height, 0.25 either side of the centre line and on it,
                // stepping 0.1 along z.
                for (double z = -1.5; z <= 1.5; z += 0.1) {
                    final Vec3 feet = AT.add(JumperHull.toWorld(new Vec3(off, JumperHull.FLOOR, z), Math.toRadians(yaw)));
                    // 0.6 wide and 1.8 tall around the feet, the size of a standing player's box.
                    final AABB player = new AABB(feet.x - 0.3, feet.y, feet.z - 0.3, feet.x + 0.3, feet.y + 1.8, feet.z + 0.3);
                    // An effectively final copy of z, because the message lambda cannot capture
                    // the changing loop variable.
                    final double along = z;
                    assertTrue(hull.stream().noneMatch(player::intersects),
                               () -> "A player walking at " + yaw + ", " + off + " across, stopped at " + along);
                }
            }
        }
    }

    @Test
    void onlyTheCabinIsInside() {
        // inside takes local coordinates with no yaw or position.
        assertTrue(JumperHull.inside(new Vec3(0.0, 0.25, -1.0)));
        assertFalse(JumperHull.inside(new Vec3(0.0, 2.1, -1.0)), "The roof is inside");
        assertFalse(JumperHull.inside(new Vec3(0.0, 0.25, -4.0)), "Behind the tail is inside");
        assertFalse(JumperHull.inside(new Vec3(1.5, 0.25, 0.0)), "Beside the hull is inside");
    }

    /**
     * Turns a local point to world at the given yaw and reports whether any box built for that yaw
     * and hatch state contains it.
     */
    private static boolean solid(final float yaw, final boolean hatchOpen, final Vec3 local) {
        final Vec3 world = AT.add(JumperHull.toWorld(local, Math.toRadians(yaw)));
        return JumperHull.boxes(AT, yaw, hatchOpen).stream().anyMatch(box -> box.contains(world));
    }

    /**
     * Compares each axis within 1e-9, since rotation through sine and cosine is not exact.
     */
    private static void assertVec(final Vec3 expected, final Vec3 actual) {
        assertEquals(expected.x, actual.x, 1e-9, () -> expected + " is " + actual);
        assertEquals(expected.y, actual.y, 1e-9, () -> expected + " is " + actual);
        assertEquals(expected.z, actual.z, 1e-9, () -> expected + " is " + actual);
    }
}
