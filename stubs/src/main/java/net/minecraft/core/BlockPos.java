// Stand-in for Minecraft's BlockPos (not the real game): only the members the project calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.world.phys.Vec3;

/** A block's position. */
public class BlockPos extends Vec3i {

    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    /** A position as the list of its three coordinates. */
    public static final Codec<BlockPos> CODEC = Codec.INT.listOf().comapFlatMap(
            list -> list.size() == 3 ? DataResult.success(new BlockPos(list.get(0), list.get(1), list.get(2)))
                    : DataResult.error(() -> "A position has three coordinates, not " + list.size()),
            pos -> List.of(pos.getX(), pos.getY(), pos.getZ()));

    public BlockPos(final int x, final int y, final int z) {
        super(x, y, z);
    }

    public BlockPos offset(final int x, final int y, final int z) {
        return new BlockPos(this.getX() + x, this.getY() + y, this.getZ() + z);
    }

    /** This position, as one that can't change; a plain BlockPos is that already. */
    public BlockPos immutable() {
        return this;
    }

    /** The block holding the point. */
    public static BlockPos containing(final double x, final double y, final double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public BlockPos relative(final Direction direction, final int steps) {
        return this.offset(direction.getStepX() * steps, direction.getStepY() * steps, direction.getStepZ() * steps);
    }

    public BlockPos relative(final Direction direction) {
        return this.relative(direction, 1);
    }

    public BlockPos above() {
        return this.offset(0, 1, 0);
    }

    public BlockPos below() {
        return this.offset(0, -1, 0);
    }

    /** A position that can be moved, to walk many positions without making each; equal to a BlockPos at the same place. */
    public static class MutableBlockPos extends BlockPos {
        /**
         * The coordinates live in these fields, and the Vec3i fields underneath stay zero. So in
         * this stub a plain BlockPos's equals, which reads those Vec3i fields, calls a
         * MutableBlockPos equal whenever its own coordinates are all zero, wherever the mutable
         * one is. In the game the mutable position moves Vec3i's own fields, so the two compare
         * equal at the same place either way.
         */
        private int x;
        private int y;
        private int z;

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(final int x, final int y, final int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos setWithOffset(final Vec3i pos, final int x, final int y, final int z) {
            return this.set(pos.getX() + x, pos.getY() + y, pos.getZ() + z);
        }

        @Override
        public int getX() {
            return this.x;
        }

        @Override
        public int getY() {
            return this.y;
        }

        @Override
        public int getZ() {
            return this.z;
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(this.x, this.y, this.z);
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof Vec3i vec && this.x == vec.getX() && this.y == vec.getY() && this.z == vec.getZ();
        }

        @Override
        public int hashCode() {
            return this.immutable().hashCode();
        }

        @Override
        public String toString() {
            return this.immutable().toString();
        }
    }

    /** Every position in the box the two corners span, corners included. */
    public static Iterable<BlockPos> betweenClosed(final BlockPos from, final BlockPos to) {
        // This stub builds every position up front as a new BlockPos and keeps it in a list. In
        // the game the iterable is lazy and hands out one MutableBlockPos, moved at each step, so
        // callers there must call immutable() to keep a position; here each element is already
        // distinct.
        final List<BlockPos> positions = new ArrayList<>();
        for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++) {
            for (int y = Math.min(from.getY(), to.getY()); y <= Math.max(from.getY(), to.getY()); y++) {
                for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }

    public BlockPos above(final int steps) {
        return this.offset(0, steps, 0);
    }

    public BlockPos below(final int steps) {
        return this.offset(0, -steps, 0);
    }

    /** 26 bits of x, 26 of z and 12 of y in one long. */
    public long asLong() {
        return ((long) this.getX() & 0x3FFFFFFL) << 38 | ((long) this.getY() & 0xFFFL) | ((long) this.getZ() & 0x3FFFFFFL) << 12;
    }

    /** The position {@link #asLong()} packed. */
    public static BlockPos of(final long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public BlockPos north() {
        return this.relative(Direction.NORTH);
    }

    public BlockPos north(final int steps) {
        return this.relative(Direction.NORTH, steps);
    }

    public BlockPos south() {
        return this.relative(Direction.SOUTH);
    }

    public BlockPos south(final int steps) {
        return this.relative(Direction.SOUTH, steps);
    }

    public BlockPos east() {
        return this.relative(Direction.EAST);
    }

    public BlockPos east(final int steps) {
        return this.relative(Direction.EAST, steps);
    }

    public BlockPos west() {
        return this.relative(Direction.WEST);
    }

    public BlockPos west(final int steps) {
        return this.relative(Direction.WEST, steps);
    }

    /** The coordinates, as "x, y, z". */
    public String toShortString() {
        return this.getX() + ", " + this.getY() + ", " + this.getZ();
    }

    public BlockPos offset(final Vec3i by) {
        return this.offset(by.getX(), by.getY(), by.getZ());
    }

    /** The block holding the point. */
    public static BlockPos containing(final Vec3 point) {
        return containing(point.x, point.y, point.z);
    }

    /** {@link #betweenClosed} as a stream. */
    public static Stream<BlockPos> betweenClosedStream(final BlockPos from, final BlockPos to) {
        return StreamSupport.stream(betweenClosed(from, to).spliterator(), false);
    }

    /** A movable position starting here. */
    public BlockPos.MutableBlockPos mutable() {
        return new MutableBlockPos().set(this.getX(), this.getY(), this.getZ());
    }
}
