// Stand-in for Minecraft's PartDefinition (not the real game): only the members the project calls.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** A part of a model before baking: its boxes, pose and children. */
public final class PartDefinition {
    private final List<ModelPart.Cube> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(final List<ModelPart.Cube> cubes, final PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    public PartDefinition addOrReplaceChild(final String name, final CubeListBuilder cubes, final PartPose pose) {
        final PartDefinition child = new PartDefinition(cubes.cubes(), pose);
        // The game keeps a replaced part's children; this drops them.
        this.children.put(name, child);
        return child;
    }

    ModelPart bake() {
        final Map<String, ModelPart> baked = new LinkedHashMap<>();
        this.children.forEach((name, child) -> baked.put(name, child.bake()));
        return new ModelPart(this.cubes, baked, this.pose);
    }
}
