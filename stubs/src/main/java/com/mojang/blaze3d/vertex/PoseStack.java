// Stand-in for Mojang's PoseStack (blaze3d, not the real library): only the members the project calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/** A stack of poses: each a position matrix and the matrix its normals turn by. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        this.poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        this.poses.push(this.last().copy());
    }

    /** @throws IllegalStateException when only the first pose is left */
    public void popPose() {
        if (this.poses.size() == 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        this.poses.pop();
    }

    public Pose last() {
        return this.poses.peek();
    }

    public void translate(final double x, final double y, final double z) {
        this.last().pose.translate((float) x, (float) y, (float) z);
    }

    public void scale(final float x, final float y, final float z) {
        // Only the signs reach the normal matrix here. Minecraft scales normals by 1/x, 1/y, 1/z
        // when the scale isn't uniform, so shading under a stretch differs from the game.
        this.last().pose.scale(x, y, z);
        this.last().normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
    }

    public void mulPose(final Quaternionfc rotation) {
        this.last().pose.rotate(rotation);
        this.last().normal.rotate(rotation);
    }

    /** One pose of the stack. */
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(final Matrix4f pose, final Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return this.pose;
        }

        public Matrix3f normal() {
            return this.normal;
        }

        public Pose copy() {
            return new Pose(new Matrix4f(this.pose), new Matrix3f(this.normal));
        }
    }
}
