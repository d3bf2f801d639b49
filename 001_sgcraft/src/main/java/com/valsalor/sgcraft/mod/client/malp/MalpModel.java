package com.valsalor.sgcraft.mod.client.malp;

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

/// The MALP's model, in sixteenths of a block from the middle of its base, y up and z forward: a low body on six
/// wheels, and a mast carrying the camera, which pans and tilts; and its lamp, beside the camera, drawn glowing. It is
/// posed from each MALP's state as the frame draws it.
public final class MalpModel extends Model<MalpRenderer.State> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(SGCraft.id("malp"), "main");
    public static final ModelLayerLocation GLOW_LAYER = new ModelLayerLocation(SGCraft.id("malp"), "glow");

    private static final String[] WHEELS = {"wheel_0", "wheel_1", "wheel_2", "wheel_3", "wheel_4", "wheel_5"};
    private static final float WHEEL_RADIUS = 3.0F;

    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart[] wheels = new ModelPart[WHEELS.length];

    public MalpModel(final ModelPart root) {
        super(root, RenderType::entityCutout);
        this.root = root;
        this.head = root.getChild("mast").getChild("head");
        for (int i = 0; i < WHEELS.length; i++) {
            this.wheels[i] = root.getChild(WHEELS[i]);
        }
    }

    public static LayerDefinition createLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-8.0F, 4.0F, -12.0F, 16.0F, 6.0F, 24.0F),
                               PartPose.ZERO);
        for (int i = 0; i < WHEELS.length; i++) {
            final float side = i % 2 == 0 ? 1.0F : -1.0F;
            root.addOrReplaceChild(WHEELS[i], CubeListBuilder.create().texOffs(0, 32)
                    .addBox(side > 0 ? 0.0F : -3.0F, -WHEEL_RADIUS, -WHEEL_RADIUS, 3.0F, 2 * WHEEL_RADIUS, 2 * WHEEL_RADIUS),
                    PartPose.offset(side * 8.0F, WHEEL_RADIUS, -9.0F + (i / 2) * 9.0F));
        }
        final PartDefinition mast = root.addOrReplaceChild("mast", CubeListBuilder.create().texOffs(40, 32)
                .addBox(-1.0F, 0.0F, -1.0F, 2.0F, 10.0F, 2.0F), PartPose.offset(0.0F, 10.0F, 6.0F));
        mast.addOrReplaceChild("head", CubeListBuilder.create().texOffs(48, 32).addBox(-3.0F, -2.0F, -2.0F, 6.0F, 4.0F, 5.0F),
                               PartPose.offset(0.0F, 11.0F, 0.0F));
        return LayerDefinition.create(mesh, 128, 64);
    }

    public static LayerDefinition createGlowLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("lamp", CubeListBuilder.create().texOffs(0, 0).addBox(3.0F, -1.0F, 1.0F, 2.0F, 2.0F, 2.0F),
                                         PartPose.offset(0.0F, 21.0F, 6.0F));
        return LayerDefinition.create(mesh, 16, 16);
    }

    public ModelPart root() {
        return this.root;
    }

    @Override
    public void setupAnim(final MalpRenderer.State state) {
        this.pose(state.pan, state.tilt, state.rolled);
    }

    /// Poses the parts: the camera panned by `pan` and tilted by `tilt` (degrees, as the MALP's view turns), the
    /// wheels rolled `rolled` blocks.
    public void pose(final float pan, final float tilt, final float rolled) {
        this.head.resetPose();
        this.head.yRot = (float) -Math.toRadians(pan);
        this.head.xRot = (float) Math.toRadians(tilt);
        final float turned = rolled * 16.0F / WHEEL_RADIUS;
        for (final ModelPart wheel : this.wheels) {
            wheel.xRot = turned;
        }
    }
}
