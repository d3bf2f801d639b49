// Stand-in for Minecraft's CubeListBuilder (not the real game): only the members the project calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

/** Builds the boxes of a part, each from the texture position set before it. */
public final class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int u;
    private int v;

    private CubeListBuilder() {
    }

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(final int u, final int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder addBox(final float x, final float y, final float z, final float width, final float height,
            final float depth) {
        this.cubes.add(new ModelPart.Cube(this.u, this.v, x, y, z, width, height, depth));
        return this;
    }

    List<ModelPart.Cube> cubes() {
        return List.copyOf(this.cubes);
    }
}
