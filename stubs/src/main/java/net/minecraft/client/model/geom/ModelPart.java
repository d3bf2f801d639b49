// Stand-in for Minecraft's ModelPart (not the real game): only the members the project calls.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/** A baked part of a model: its boxes, its children by name, and its pose, which renderers move. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;

    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private final PartPose initial;

    public ModelPart(final List<Cube> cubes, final Map<String, ModelPart> children, final PartPose initial) {
        this.cubes = List.copyOf(cubes);
        this.children = Map.copyOf(children);
        this.initial = initial;
        this.resetPose();
    }

    /** @throws NoSuchElementException when it has no child of that name */
    public ModelPart getChild(final String name) {
        final ModelPart child = this.children.get(name);
        if (child == null) {
            throw new NoSuchElementException("No model part " + name);
        }
        return child;
    }

    public List<Cube> cubes() {
        return this.cubes;
    }

    /** Back to the pose it was baked with. */
    public void resetPose() {
        this.x = this.initial.x();
        this.y = this.initial.y();
        this.z = this.initial.z();
        this.xRot = this.initial.xRot();
        this.yRot = this.initial.yRot();
        this.zRot = this.initial.zRot();
    }

    /** A box: its corner and size in sixteenths of a block, and where its texture starts. */
    public record Cube(int u, int v, float x, float y, float z, float width, float height, float depth) {
    }
}
