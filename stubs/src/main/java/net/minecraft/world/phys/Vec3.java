// Stand-in for Minecraft's Vec3 (not the real game): only the members the project calls.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

/** A point or a motion: three coordinates, compared by value. */
public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The centre of the block. */
    public static Vec3 atCenterOf(final Vec3i pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public Vec3 add(final double x, final double y, final double z) {
        return new Vec3(this.x + x, this.y + y, this.z + z);
    }

    public Vec3 add(final Vec3 other) {
        return this.add(other.x, other.y, other.z);
    }

    public Vec3 subtract(final Vec3 other) {
        return this.add(-other.x, -other.y, -other.z);
    }

    public Vec3 scale(final double factor) {
        return new Vec3(this.x * factor, this.y * factor, this.z * factor);
    }

    public double dot(final Vec3 other) {
        return this.x * other.x + this.y * other.y + this.z * other.z;
    }

    public double length() {
        return Math.sqrt(this.dot(this));
    }

    public double distanceTo(final Vec3 other) {
        return this.subtract(other).length();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Vec3 vec && Double.compare(vec.x, this.x) == 0 && Double.compare(vec.y, this.y) == 0
                && Double.compare(vec.z, this.z) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.x) * 961 + Double.hashCode(this.y) * 31 + Double.hashCode(this.z);
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }

    /** The middle of the block's floor. */
    public static Vec3 atBottomCenterOf(final Vec3i pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    public double distanceToSqr(final Vec3 other) {
        final Vec3 between = this.subtract(other);
        return between.dot(between);
    }

    /** The length across, leaving out the height. */
    public double horizontalDistance() {
        return Math.sqrt(this.x * this.x + this.z * this.z);
    }

    public double lengthSqr() {
        return this.dot(this);
    }

    /** The same way, a length of 1; the zero vector stays zero. */
    public Vec3 normalize() {
        final double length = this.length();
        return length < 1.0E-5 ? ZERO : this.scale(1.0 / length);
    }

    /** Turned about the vertical axis by {@code angle} radians. */
    public Vec3 yRot(final float angle) {
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        return new Vec3(this.x * cos + this.z * sin, this.y, this.z * cos - this.x * sin);
    }

    /** The unit vector an entity looks along with the pitch and yaw, in degrees (yaw 0 looks south, +z). */
    public static Vec3 directionFromRotation(final float xRot, final float yRot) {
        final double pitch = Math.toRadians(xRot);
        final double yaw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
}
