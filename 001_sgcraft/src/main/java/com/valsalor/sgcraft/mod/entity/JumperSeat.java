package com.valsalor.sgcraft.mod.entity;

import net.minecraft.world.phys.Vec3;

/// The seats of a puddle jumper, in the order boarders fill them: the helm and the dialer seat up front, two more in
/// the cockpit behind them, and four along the cabin's walls, facing the aisle. Offsets are in the jumper's own frame
/// (x to its left, y up, z forward) and give the point a rider sits on.
public enum JumperSeat {
    /**
     * Boarders fill seats in this order. Seats are saved and sent to clients by constant name, so
     * renaming one breaks saved and sent seats.
     */
    HELM(0.55, 2.3, 0.0F),
    DIALER(-0.55, 2.3, 0.0F),
    COCKPIT_LEFT(0.55, 1.2, 0.0F),
    COCKPIT_RIGHT(-0.55, 1.2, 0.0F),
    CABIN_LEFT_FORE(0.85, -0.9, 90.0F),
    CABIN_RIGHT_FORE(-0.85, -0.9, -90.0F),
    CABIN_LEFT_AFT(0.85, -2.3, 90.0F),
    CABIN_RIGHT_AFT(-0.85, -2.3, -90.0F);

    /// How high above the jumper's base riders sit.
    static final double HEIGHT = 0.7;

    private final Vec3 offset;
    private final float facing;

    JumperSeat(final double x, final double z, final float facing) {
        // Every seat sits at the same HEIGHT; only x and z differ.
        this.offset = new Vec3(x, HEIGHT, z);
        this.facing = facing;
    }

    /// Where the seat is, in the jumper's frame.
    public Vec3 offset() {
        return this.offset;
    }

    /// Which way a rider faces, in degrees turned from the jumper's heading.
    float facing() {
        return this.facing;
    }
}
