// Stand-in for Minecraft's AABB (not the real game): only the members the project calls.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/** A box along the axes, from its lowest corner to its highest. */
public class AABB {
    /** The box holding everything. */
    public static final AABB INFINITE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    /** The box between two corners, given in any order. */
    public AABB(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /** The box the block fills. */
    public AABB(final BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(final Vec3 from, final Vec3 to) {
        this(from.x, from.y, from.z, to.x, to.y, to.z);
    }

    public AABB inflate(final double amount) {
        return new AABB(this.minX - amount, this.minY - amount, this.minZ - amount, this.maxX + amount,
                        this.maxY + amount, this.maxZ + amount);
    }

    /** The smallest box holding both. */
    public AABB minmax(final AABB other) {
        return new AABB(Math.min(this.minX, other.minX), Math.min(this.minY, other.minY), Math.min(this.minZ, other.minZ),
                        Math.max(this.maxX, other.maxX), Math.max(this.maxY, other.maxY), Math.max(this.maxZ, other.maxZ));
    }

    /** Whether the boxes overlap with room between them; boxes that only touch don't. */
    public boolean intersects(final AABB other) {
        return this.minX < other.maxX && this.maxX > other.minX && this.minY < other.maxY && this.maxY > other.minY
                && this.minZ < other.maxZ && this.maxZ > other.minZ;
    }

    public boolean contains(final Vec3 point) {
        return point.x >= this.minX && point.x < this.maxX && point.y >= this.minY && point.y < this.maxY
                && point.z >= this.minZ && point.z < this.maxZ;
    }

    public Vec3 getCenter() {
        return new Vec3((this.minX + this.maxX) / 2.0, (this.minY + this.maxY) / 2.0, (this.minZ + this.maxZ) / 2.0);
    }

    @Override
    public String toString() {
        return "AABB[" + this.minX + ", " + this.minY + ", " + this.minZ + " -> " + this.maxX + ", " + this.maxY + ", "
                + this.maxZ + "]";
    }

    /** The box shrunk by {@code amount} on every side. */
    public AABB deflate(final double amount) {
        return this.inflate(-amount);
    }

    public AABB inflate(final double x, final double y, final double z) {
        return new AABB(this.minX - x, this.minY - y, this.minZ - z, this.maxX + x, this.maxY + y, this.maxZ + z);
    }

    public AABB move(final double x, final double y, final double z) {
        return new AABB(this.minX + x, this.minY + y, this.minZ + z, this.maxX + x, this.maxY + y, this.maxZ + z);
    }

    public AABB move(final Vec3 by) {
        return this.move(by.x, by.y, by.z);
    }

    /** Where the line from {@code from} to {@code to} first meets the box; empty when it misses. */
    public Optional<Vec3> clip(final Vec3 from, final Vec3 to) {
        final double[] start = {from.x, from.y, from.z};
        final double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        final double[] min = {this.minX, this.minY, this.minZ};
        final double[] max = {this.maxX, this.maxY, this.maxZ};
        double enter = 0.0;
        double leave = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            if (delta[axis] == 0.0) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) {
                    return Optional.empty();
                }
            } else {
                final double first = (min[axis] - start[axis]) / delta[axis];
                final double second = (max[axis] - start[axis]) / delta[axis];
                enter = Math.max(enter, Math.min(first, second));
                leave = Math.min(leave, Math.max(first, second));
            }
        }
        // A start inside the box gives the start itself here, since enter stays 0, but the game
        // gives empty there.
        return enter <= leave ? Optional.of(from.add(to.subtract(from).scale(enter))) : Optional.empty();
    }

    /** The box stretched toward the offset, as far as it reaches. */
    public AABB expandTowards(final double x, final double y, final double z) {
        return new AABB(this.minX + Math.min(x, 0.0), this.minY + Math.min(y, 0.0), this.minZ + Math.min(z, 0.0),
                        this.maxX + Math.max(x, 0.0), this.maxY + Math.max(y, 0.0), this.maxZ + Math.max(z, 0.0));
    }
}
