// Stand-in for Minecraft's Shapes (not the real game): only the members the project calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Makes shapes, and moves boxes against them. */
public final class Shapes {

    private Shapes() {
    }

    /**
     * A box thinner than 1.0E-7 along any axis still makes a non-empty shape here, whereas the
     * game's Shapes.create gives the empty shape for it.
     */
    public static VoxelShape create(final AABB box) {
        return new VoxelShape(List.of(box));
    }

    /** How far the box goes along the axis, up to {@code desired}, before it meets one of the shapes. */
    public static double collide(final Direction.Axis axis, final AABB box, final Iterable<VoxelShape> shapes, final double desired) {
        // The game returns 0.0 once the remaining move is under 1.0E-7; this stub keeps such tiny
        // moves unchanged.
        double allowed = desired;
        for (final VoxelShape shape : shapes) {
            for (final AABB solid : shape.toAabbs()) {
                allowed = clip(axis, box, solid, allowed);
            }
        }
        return allowed;
    }

    private static double clip(final Direction.Axis axis, final AABB box, final AABB solid, final double allowed) {
        final double epsilon = 1.0E-7;
        final boolean overX = solid.maxX - epsilon > box.minX && solid.minX + epsilon < box.maxX;
        final boolean overY = solid.maxY - epsilon > box.minY && solid.minY + epsilon < box.maxY;
        final boolean overZ = solid.maxZ - epsilon > box.minZ && solid.minZ + epsilon < box.maxZ;
        final double lowBox = axis == Direction.Axis.X ? box.minX : axis == Direction.Axis.Y ? box.minY : box.minZ;
        final double highBox = axis == Direction.Axis.X ? box.maxX : axis == Direction.Axis.Y ? box.maxY : box.maxZ;
        final double lowSolid = axis == Direction.Axis.X ? solid.minX : axis == Direction.Axis.Y ? solid.minY : solid.minZ;
        final double highSolid = axis == Direction.Axis.X ? solid.maxX : axis == Direction.Axis.Y ? solid.maxY : solid.maxZ;
        final boolean across = axis == Direction.Axis.X ? overY && overZ : axis == Direction.Axis.Y ? overX && overZ : overX && overY;
        if (!across) {
            return allowed;
        }
        if (allowed > 0.0 && highBox <= lowSolid + epsilon) {
            return Math.min(allowed, lowSolid - highBox);
        }
        if (allowed < 0.0 && lowBox >= highSolid - epsilon) {
            return Math.max(allowed, highSolid - lowBox);
        }
        return allowed;
    }
}
