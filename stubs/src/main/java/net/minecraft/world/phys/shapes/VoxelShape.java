// Stand-in for Minecraft's VoxelShape (not the real game): only the members the project calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** A solid shape, here a set of boxes. */
public final class VoxelShape {

    private final List<AABB> boxes;

    VoxelShape(final List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<AABB> toAabbs() {
        return this.boxes;
    }

    public boolean isEmpty() {
        return this.boxes.isEmpty();
    }

    /** The smallest box holding the whole shape.
     * @throws UnsupportedOperationException for the empty shape, as the game does */
    public AABB bounds() {
        if (this.boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for an empty shape");
        }
        AABB bounds = this.boxes.getFirst();
        for (final AABB box : this.boxes) {
            bounds = bounds.minmax(box);
        }
        return bounds;
    }
}
