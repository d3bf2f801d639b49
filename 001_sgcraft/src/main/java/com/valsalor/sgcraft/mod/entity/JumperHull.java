package com.valsalor.sgcraft.mod.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// The shape of a puddle jumper's hull in its own frame (x to its left, y up, z forward, from the middle of its
/// base), and its turning into the world. The hull is a floor, a roof, two walls, the nose, the bulkhead between
/// cabin and cockpit with its doorway, and the cargo hatch at the tail, shut upright or lowered flat behind. In the
/// world it is a set of boxes along the axes: at right-angled headings one box a piece, at others each piece cut
/// into cells so the boxes keep close to the turned piece.
public final class JumperHull {

    /// Half the hull's width and length, its height.
    public static final double HALF_WIDTH = 1.4;
    public static final double HALF_LENGTH = 3.5;
    public static final double HEIGHT = 2.1;
    /// The top of the floor and the underside of the roof.
    static final double FLOOR = 0.25;
    static final double CEILING = 2.05;
    /// Half the cabin's width inside the walls, and how far inside the nose and the shut hatch it reaches.
    static final double INNER_HALF_WIDTH = 1.2;
    static final double INNER_HALF_LENGTH = 3.3;
    /// Half the width of the bulkhead's doorway.
    static final double DOORWAY = 0.8;
    /// How far behind the tail the lowered hatch reaches.
    static final double HATCH_LENGTH = 2.0;
    /// The most pieces at any heading: the most boxes [#boxes] gives.
    static final int MOST_BOXES;

    /**
     * Each piece is its min x, y, z, then its max x, y, z, then the cell size used when turned.
     * The bulkhead pieces stand from z 0.2 to 0.75 and leave a doorway from x -0.8 to 0.8.
     */
    private static final List<Piece> COMMON = List.of(
            new Piece(-HALF_WIDTH, 0.0, -HALF_LENGTH, HALF_WIDTH, FLOOR, HALF_LENGTH, 1.4),
            new Piece(-HALF_WIDTH, CEILING, -HALF_LENGTH, HALF_WIDTH, HEIGHT, HALF_LENGTH, 1.4),
            new Piece(INNER_HALF_WIDTH, FLOOR, -HALF_LENGTH, HALF_WIDTH, CEILING, HALF_LENGTH, 0.5),
            new Piece(-HALF_WIDTH, FLOOR, -HALF_LENGTH, -INNER_HALF_WIDTH, CEILING, HALF_LENGTH, 0.5),
            new Piece(-INNER_HALF_WIDTH, FLOOR, INNER_HALF_LENGTH, INNER_HALF_WIDTH, CEILING, HALF_LENGTH, 0.5),
            new Piece(DOORWAY, FLOOR, 0.2, INNER_HALF_WIDTH, CEILING, 0.75, 0.2),
            new Piece(-INNER_HALF_WIDTH, FLOOR, 0.2, -DOORWAY, CEILING, 0.75, 0.2));
    /**
     * Closes the tail between the walls, from z -3.5 to -3.3.
     */
    private static final Piece HATCH_SHUT = new Piece(-INNER_HALF_WIDTH, FLOOR, -HALF_LENGTH, INNER_HALF_WIDTH, CEILING,
                                                      -INNER_HALF_LENGTH, 0.5);
    /**
     * Lies flat behind the tail, 0.2 high, from z -5.5 to -3.5.
     */
    private static final Piece HATCH_LOWERED = new Piece(-INNER_HALF_WIDTH, 0.0, -HALF_LENGTH - HATCH_LENGTH,
                                                         INNER_HALF_WIDTH, 0.2, -HALF_LENGTH, 1.0);

    static {
        // Only one hatch is added at a time, so only the larger count is needed. These pieces give
        // 65 common cells plus the lowered hatch's 6, making 71.
        int most = Math.max(HATCH_SHUT.cells(), HATCH_LOWERED.cells());
        for (final Piece piece : COMMON) {
            most += piece.cells();
        }
        MOST_BOXES = most;
    }

    private JumperHull() {
    }

    /// A point or offset in the jumper's frame turned into the world's, for a jumper turned by `angle` radians.
    public static Vec3 toWorld(final Vec3 local, final double angle) {
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        // A turn about y. At 90 degrees, a point 1 forward lands at world x -1.
        return new Vec3(local.x * cos - local.z * sin, local.y, local.z * cos + local.x * sin);
    }

    /// An offset from the jumper in the world turned into the jumper's frame, for a jumper at `yaw` degrees.
    public static Vec3 toLocal(final Vec3 world, final float yaw) {
        final double angle = Math.toRadians(yaw);
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        // The inverse of toWorld: the same turn by the opposite angle.
        return new Vec3(world.x * cos + world.z * sin, world.y, world.z * cos - world.x * sin);
    }

    /// Whether a point of the jumper's frame is in its cabin or cockpit: between the walls, the nose and the shut
    /// hatch, above the floor and below the roof.
    static boolean inside(final Vec3 local) {
        // The floor test allows 0.1 below FLOOR, so a point just under the floor's top still
        // counts as inside.
        return Math.abs(local.x) < INNER_HALF_WIDTH && local.y >= FLOOR - 0.1 && local.y < CEILING
                && Math.abs(local.z) < INNER_HALF_LENGTH;
    }

    /// Whether a point of the jumper's frame is within the hull's outline, or no further than `margin` outside it.
    static boolean within(final Vec3 local, final double margin) {
        return Math.abs(local.x) <= HALF_WIDTH + margin && local.y >= -margin && local.y <= HEIGHT + margin
                && Math.abs(local.z) <= HALF_LENGTH + margin;
    }

    /// The hull's boxes in the world for a jumper standing at `at` and turned to `yaw` degrees.
    static List<AABB> boxes(final Vec3 at, final float yaw, final boolean hatchOpen) {
        final double angle = Math.toRadians(yaw);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // At right angles the turned pieces are boxes themselves; snapping keeps their faces exactly where they are.
        final boolean square = Math.abs(sin) < 1e-6 || Math.abs(cos) < 1e-6;
        if (square) {
            cos = Math.round(cos);
            sin = Math.round(sin);
        }
        // Sized for the most boxes, so the list never has to grow.
        final List<AABB> boxes = new ArrayList<>(MOST_BOXES);
        for (final Piece piece : COMMON) {
            piece.addTo(boxes, at, cos, sin, square);
        }
        (hatchOpen ? HATCH_LOWERED : HATCH_SHUT).addTo(boxes, at, cos, sin, square);
        return boxes;
    }

    /// A box of the hull in the jumper's frame, cut into cells no longer than `cell` across and along when turned
    /// off the axes.
    private record Piece(double x0, double y0, double z0, double x1, double y1, double z1, double cell) {

        int cells() {
            return cuts(this.x1 - this.x0) * cuts(this.z1 - this.z0);
        }

        /// How many cells a side of this length is cut into.
        private int cuts(final double length) {
            // The 1e-9 stops a whole number of cells, such as 2.8 / 1.4 = 2, from getting a third
            // cell through rounding.
            return (int) Math.ceil(length / this.cell - 1e-9);
        }

        void addTo(final List<AABB> boxes, final Vec3 at, final double cos, final double sin, final boolean square) {
            // At square headings the turned piece is already a box, so it is not cut.
            final int across = square ? 1 : cuts(this.x1 - this.x0);
            final int along = square ? 1 : cuts(this.z1 - this.z0);
            final double width = (this.x1 - this.x0) / across;
            final double length = (this.z1 - this.z0) / along;
            for (int i = 0; i < across; i++) {
                for (int j = 0; j < along; j++) {
                    final double x = this.x0 + i * width;
                    final double z = this.z0 + j * length;
                    boxes.add(turned(at, x, z, x + width, z + length, cos, sin));
                }
            }
        }

        /// The box around the cell's four corners turned into the world.
        private AABB turned(final Vec3 at, final double xa, final double za, final double xb, final double zb,
                            final double cos, final double sin) {
            double minX = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            for (final double x : new double[]{xa, xb}) {
                for (final double z : new double[]{za, zb}) {
                    // The same turn as toWorld. The box spans the four turned corners, so it
                    // covers the turned cell and a little more.
                    final double wx = x * cos - z * sin;
                    final double wz = z * cos + x * sin;
                    minX = Math.min(minX, wx);
                    maxX = Math.max(maxX, wx);
                    minZ = Math.min(minZ, wz);
                    maxZ = Math.max(maxZ, wz);
                }
            }
            // Height needs no turning, since y is the same in both frames.
            return new AABB(at.x + minX, at.y + this.y0, at.z + minZ, at.x + maxX, at.y + this.y1, at.z + maxZ);
        }
    }
}
