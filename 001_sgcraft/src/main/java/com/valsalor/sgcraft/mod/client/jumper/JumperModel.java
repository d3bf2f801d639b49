package com.valsalor.sgcraft.mod.client.jumper;

import com.valsalor.sgcraft.mod.SGCraft;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;

/// The puddle jumper's model, in sixteenths of a block from the middle of its base, y up and z forward as its hull
/// ([com.valsalor.sgcraft.mod.entity.JumperHull]) is laid out: the hull with its cargo hatch, drive pods and drone
/// bays; the windshield, drawn see-through; and the lights, drawn glowing. Its pose follows the jumper: the hatch
/// lowers, the pods swing out and the bays open, posed from each jumper's state as the frame draws it.
public final class JumperModel extends Model<JumperRenderer.State> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(SGCraft.id("puddle_jumper"), "main");
    public static final ModelLayerLocation GLASS_LAYER = new ModelLayerLocation(SGCraft.id("puddle_jumper"), "glass");
    public static final ModelLayerLocation GLOW_LAYER = new ModelLayerLocation(SGCraft.id("puddle_jumper"), "glow");

    /// How far the pods swing out, in sixteenths, and the bays open, in radians.
    private static final float POD_SWING = 8.0F;
    private static final float BAY_OPEN = (float) Math.toRadians(70.0);

    private final ModelPart root;
    private final ModelPart hatch;
    private final ModelPart podLeft;
    private final ModelPart podRight;
    private final ModelPart bayLeft;
    private final ModelPart bayRight;

    public JumperModel(final ModelPart root) {
        super(root, RenderType::entityCutout);
        this.root = root;
        this.hatch = root.getChild("hatch");
        this.podLeft = root.getChild("pod_left");
        this.podRight = root.getChild("pod_right");
        this.bayLeft = this.podLeft.getChild("bay");
        this.bayRight = this.podRight.getChild("bay");
    }

    public static LayerDefinition createLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("hull", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-22.0F, 0.0F, -56.0F, 44.0F, 4.0F, 112.0F)
                .texOffs(0, 0).addBox(-22.0F, 30.0F, -56.0F, 44.0F, 4.0F, 112.0F)
                .texOffs(0, 116).addBox(19.0F, 4.0F, -56.0F, 3.0F, 26.0F, 112.0F)
                .texOffs(0, 116).addBox(-22.0F, 4.0F, -56.0F, 3.0F, 26.0F, 112.0F)
                .texOffs(160, 0).addBox(-19.0F, 4.0F, 52.0F, 38.0F, 10.0F, 4.0F)
                .texOffs(160, 14).addBox(13.0F, 4.0F, 3.0F, 6.0F, 26.0F, 9.0F)
                .texOffs(160, 14).addBox(-19.0F, 4.0F, 3.0F, 6.0F, 26.0F, 9.0F), PartPose.ZERO);
        root.addOrReplaceChild("hatch", CubeListBuilder.create().texOffs(160, 50).addBox(-19.0F, 0.0F, 0.0F, 38.0F, 30.0F, 3.0F),
                               PartPose.offset(0.0F, 0.0F, -56.0F));
        pod(root, "pod_left", 1.0F);
        pod(root, "pod_right", -1.0F);
        return LayerDefinition.create(mesh, 512, 256);
    }

    /// A drive pod on the side `side` (1 left, -1 right), with its drone bay at the front.
    private static void pod(final PartDefinition root, final String name, final float side) {
        final PartDefinition pod = root.addOrReplaceChild(name, CubeListBuilder.create()
                .texOffs(200, 80).addBox(side > 0 ? 0.0F : -6.0F, 0.0F, -24.0F, 6.0F, 8.0F, 48.0F),
                PartPose.offset(side * 22.0F, 12.0F, -4.0F));
        pod.addOrReplaceChild("bay", CubeListBuilder.create()
                .texOffs(200, 140).addBox(side > 0 ? 0.0F : -6.0F, 0.0F, 0.0F, 6.0F, 1.0F, 12.0F),
                PartPose.offset(0.0F, 8.0F, 12.0F));
    }

    public static LayerDefinition createGlassLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("windshield", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-19.0F, 14.0F, 53.0F, 38.0F, 16.0F, 2.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 32);
    }

    public static LayerDefinition createGlowLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("headlights", CubeListBuilder.create()
                .texOffs(0, 0).addBox(12.0F, 6.0F, 56.0F, 5.0F, 3.0F, 1.0F)
                .texOffs(0, 0).addBox(-17.0F, 6.0F, 56.0F, 5.0F, 3.0F, 1.0F), PartPose.ZERO);
        root.addOrReplaceChild("cabin", CubeListBuilder.create()
                .texOffs(0, 8).addBox(-2.0F, 29.0F, -50.0F, 4.0F, 1.0F, 100.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 256, 128);
    }

    public ModelPart root() {
        return this.root;
    }

    @Override
    public void setupAnim(final JumperRenderer.State state) {
        this.pose(state.hatchOpen, state.podsOut, state.bays);
    }

    /// Poses the parts: the hatch lowered flat behind or shut upright, the pods out or in, the bays as far open as
    /// `bays` (0 to 1) says.
    public void pose(final boolean hatchOpen, final boolean podsOut, final float bays) {
        this.root.resetPose();
        this.hatch.resetPose();
        this.podLeft.resetPose();
        this.podRight.resetPose();
        this.hatch.xRot = hatchOpen ? (float) (-Math.PI / 2.0) : 0.0F;
        if (podsOut) {
            this.podLeft.x += POD_SWING;
            this.podRight.x -= POD_SWING;
        }
        this.bayLeft.zRot = bays * BAY_OPEN;
        this.bayRight.zRot = -bays * BAY_OPEN;
    }
}
