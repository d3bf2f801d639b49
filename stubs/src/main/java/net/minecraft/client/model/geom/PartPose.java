// Stand-in for Minecraft's PartPose (not the real game): only the members the project calls.
package net.minecraft.client.model.geom;

/** Where a part sits in its parent, in sixteenths of a block, and how it is turned, in radians. */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
    public static final PartPose ZERO = new PartPose(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

    public static PartPose offset(final float x, final float y, final float z) {
        return new PartPose(x, y, z, 0.0F, 0.0F, 0.0F);
    }

    public static PartPose offsetAndRotation(final float x, final float y, final float z, final float xRot,
            final float yRot, final float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot);
    }
}
