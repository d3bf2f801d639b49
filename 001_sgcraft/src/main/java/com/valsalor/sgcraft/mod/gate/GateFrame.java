package com.valsalor.sgcraft.mod.gate;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// A gate's own frame: `x` across the ring, `y` along its top, `z` out of its front. Blocks are counted from the
/// base at (0, 0, 0); points from the middle of the base's bottom face, so the plane of the event horizon is
/// `z = 0` and the middle of a standard opening is (0, 2.5, 0).
public record GateFrame(BlockPos base, Direction facing, GateOrientation orientation, GateShape shape) {

    /// An upright standard gate whose base faces `facing`.
    public GateFrame(final BlockPos base, final Direction facing) {
        this(base, facing, GateOrientation.STANDING, GateShape.STANDARD);
    }

    public GateFrame(final BlockPos base, final Direction facing, final GateShape shape) {
        this(base, facing, GateOrientation.STANDING, shape);
    }

    public GateFrame {
        // A mutable position passed in can't move the frame afterwards.
        base = base.immutable();
        // Up and down are refused; only the four sideways facings are allowed.
        if (facing.getStepY() != 0) {
            throw new IllegalArgumentException("A gate's base faces sideways, not " + facing);
        }
    }

    public FrontAndTop frontAndTop() {
        return this.orientation.frontAndTop(this.facing);
    }

    /// Where the horizon faces.
    public Direction front() {
        return this.frontAndTop().front();
    }

    /// Where the top of the ring points.
    public Direction top() {
        return this.frontAndTop().top();
    }

    /// The direction of `x`: the top crossed with the front.
    public Direction side() {
        final Direction top = this.top();
        final Direction front = this.front();
        // Top × front. A top of up (0, 1, 0) and a front of north (0, 0, -1) give (-1, 0, 0),
        // which is west. Top and front must be perpendicular for the result to be a direction.
        return Direction.fromDelta(top.getStepY() * front.getStepZ() - top.getStepZ() * front.getStepY(),
                                   top.getStepZ() * front.getStepX() - top.getStepX() * front.getStepZ(),
                                   top.getStepX() * front.getStepY() - top.getStepY() * front.getStepX());
    }

    /// The block `x` across, `y` up and `z` out from the base.
    public BlockPos block(final int x, final int y, final int z) {
        final Direction side = this.side();
        final Direction top = this.top();
        final Direction front = this.front();
        return this.base.offset(x * side.getStepX() + y * top.getStepX() + z * front.getStepX(),
                                x * side.getStepY() + y * top.getStepY() + z * front.getStepY(),
                                x * side.getStepZ() + y * top.getStepZ() + z * front.getStepZ());
    }

    public BlockPos block(final GateShape.Cell cell) {
        // Ring and opening cells lie in the plane `z = 0`.
        return this.block(cell.x(), cell.y(), 0);
    }

    /// The world's point for a point of the frame.
    public Vec3 toWorld(final Vec3 local) {
        return this.origin().add(this.direction(local));
    }

    /// The frame's point for a point of the world.
    public Vec3 toLocal(final Vec3 world) {
        return this.localDirection(world.subtract(this.origin()));
    }

    /// A motion of the frame as a motion of the world.
    public Vec3 direction(final Vec3 local) {
        // The three axes are perpendicular unit steps, so localDirection undoes this.
        return unit(this.side()).scale(local.x).add(unit(this.top()).scale(local.y)).add(unit(this.front()).scale(local.z));
    }

    /// A motion of the world as a motion of the frame.
    public Vec3 localDirection(final Vec3 world) {
        return new Vec3(world.dot(unit(this.side())), world.dot(unit(this.top())), world.dot(unit(this.front())));
    }

    /// The box between two points of the frame.
    public AABB box(final Vec3 from, final Vec3 to) {
        // The box spans both corners whichever order they come in.
        return new AABB(this.toWorld(from), this.toWorld(to));
    }

    /// The ring's blocks, the base among them.
    public List<BlockPos> ring() {
        return this.shape.ring().stream().map(this::block).toList();
    }

    /// The blocks of the opening.
    public List<BlockPos> opening() {
        return this.shape.opening().stream().map(this::block).toList();
    }

    /// The middle of the opening, on the plane of the horizon.
    public Vec3 center() {
        return this.toWorld(new Vec3(0.0, this.shape.centerHeight(), 0.0));
    }

    /// The middle of the base's bottom face, as the frame sees it.
    private Vec3 origin() {
        // Half a block back along the top from the base's center. A standing base at (0, 64, 0)
        // gives (0.5, 64, 0.5).
        return Vec3.atCenterOf(this.base).subtract(unit(this.top()).scale(0.5));
    }

    private static Vec3 unit(final Direction direction) {
        return new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }
}
