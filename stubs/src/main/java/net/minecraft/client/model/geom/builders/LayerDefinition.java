// Stand-in for Minecraft's LayerDefinition (not the real game): only the members the project calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** A model layer's mesh with the size of its texture. */
public final class LayerDefinition {
    private final MeshDefinition mesh;
    private final int textureWidth;
    private final int textureHeight;

    private LayerDefinition(final MeshDefinition mesh, final int textureWidth, final int textureHeight) {
        this.mesh = mesh;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    public static LayerDefinition create(final MeshDefinition mesh, final int textureWidth, final int textureHeight) {
        return new LayerDefinition(mesh, textureWidth, textureHeight);
    }

    /**
     * The game bakes with the texture size; this ignores it.
     */
    public ModelPart bakeRoot() {
        return this.mesh.getRoot().bake();
    }
}
