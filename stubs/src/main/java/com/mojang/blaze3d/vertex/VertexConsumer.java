// Stand-in for Mojang's VertexConsumer (blaze3d, not the real library): only the members the project calls.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

/** Takes vertices, each a position followed by its colour, texture position, light and normal. */
public interface VertexConsumer {

    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setLight(int packedLight);

    VertexConsumer setNormal(float x, float y, float z);

    /** A vertex at a position in the pose. */
    default VertexConsumer addVertex(final PoseStack.Pose pose, final float x, final float y, final float z) {
        final Vector3f at = pose.pose().transformPosition(x, y, z, new Vector3f());
        return this.addVertex(at.x, at.y, at.z);
    }

    /** A normal turned by the pose. */
    default VertexConsumer setNormal(final PoseStack.Pose pose, final float x, final float y, final float z) {
        final Vector3f normal = pose.normal().transform(x, y, z, new Vector3f()).normalize();
        return this.setNormal(normal.x, normal.y, normal.z);
    }
}
