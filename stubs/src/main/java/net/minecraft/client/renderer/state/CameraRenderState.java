// Stand-in for Minecraft's CameraRenderState (not the real game): only the members the project calls.
package net.minecraft.client.renderer.state;

import net.minecraft.world.phys.Vec3;

/** Where the camera is this frame. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
