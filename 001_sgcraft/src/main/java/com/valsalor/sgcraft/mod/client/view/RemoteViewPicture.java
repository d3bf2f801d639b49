package com.valsalor.sgcraft.mod.client.view;

import com.valsalor.sgcraft.mod.client.ClientPlatform;
import com.valsalor.sgcraft.mod.client.Shapes;
import com.valsalor.sgcraft.mod.view.RemoteViewPackets;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/// Draws a remote view into the GUI: the faces of the blocks its world was sent with, seen from the source's eye, lit
/// by the light sent with them and the source's lamp, with rain falling to the rain heights while it rains here. The
/// faces of a view are worked out once and again only when its sections change.
public final class RemoteViewPicture extends PictureInPictureRenderer<RemoteViewPicture.State> {

    /// Each face's corners on a unit block, and the step to the neighbour it faces: up, down, north, south, west, east.
    private static final float[][] CORNERS = {
            {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0}, {0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
            {0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0}, {1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1},
            {0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0}, {1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1}};
    /**
     * STEPS, CORNERS and SHADES share the side order, so one side index from 0 to 5 reads all
     * three.
     */
    private static final int[][] STEPS = {{0, 1, 0}, {0, -1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /// How bright each side is drawn, as the game shades flat faces.
    private static final int[] SHADES = {0xFFFFFFFF, 0xFF808080, 0xFFCCCCCC, 0xFFCCCCCC, 0xFF999999, 0xFF999999};
    /// How far the source's lamp lights, in blocks.
    private static final double LAMP_REACH = 12.0;
    private static final int RAIN = 0x604060C0;
    /// How far around the eye rain is drawn, in blocks.
    private static final int RAIN_REACH = 8;

    /**
     * Meshes are kept by view number and dropped once a view has no frame, so a view begun again
     * is built afresh.
     */
    private final Int2ObjectMap<Mesh> meshes = new Int2ObjectOpenHashMap<>();

    public RemoteViewPicture(final MultiBufferSource.BufferSource bufferSource) {
        super(bufferSource);
    }

    /// Shows the view between (x0, y0) and (x1, y1) of the GUI.
    public static void show(final GuiGraphicsExtractor graphics, final int view, final int x0, final int y0, final int x1,
                            final int y1) {
        ClientPlatform.get().submitPictureInPicture(graphics, scissor -> new State(view, x0, y0, x1, y1, 1.0F, scissor));
    }

    @Override
    public Class<State> getRenderStateClass() {
        return State.class;
    }

    @Override
    protected String getTextureLabel() {
        return "sgcraft remote view";
    }

    @Override
    protected void renderToTexture(final State state, final PoseStack poseStack) {
        final RemoteViewWorlds.Scene scene = RemoteViewWorlds.scene(state.view()).orElse(null);
        final RemoteViewPackets.Frame frame = scene == null ? null : scene.frame().orElse(null);
        if (frame == null) {
            this.meshes.remove(state.view());
            return;
        }
        Mesh mesh = this.meshes.get(state.view());
        // A mesh is rebuilt only when its scene's sections changed. New frames alone reuse it.
        if (mesh == null || mesh.version != scene.version()) {
            mesh = Mesh.build(scene);
            this.meshes.put(state.view(), mesh);
        }
        poseStack.pushPose();
        poseStack.mulPose(new Quaternionf().rotateX((float) Math.toRadians(frame.pitch()))
                                  .rotateY((float) Math.toRadians(frame.yaw() + 180.0F)));
        final PoseStack.Pose pose = poseStack.last();
        final Vec3 eye = frame.eye();
        final VertexConsumer solid = this.bufferSource.getBuffer(RenderType.solid());
        final VertexConsumer translucent = this.bufferSource.getBuffer(RenderType.translucent());
        final IntArrayList faces = mesh.faces;
        final float[] corners = new float[12];
        // Each face takes Mesh.STRIDE ints: x, y, z, side with the TRANSLUCENT flag, and packed
        // light.
        for (int i = 0; i < faces.size(); i += Mesh.STRIDE) {
            final int x = faces.getInt(i);
            final int y = faces.getInt(i + 1);
            final int z = faces.getInt(i + 2);
            // The low three bits hold the side and bit 8 is TRANSLUCENT.
            final int side = faces.getInt(i + 3) & 7;
            final boolean clear = (faces.getInt(i + 3) & Mesh.TRANSLUCENT) != 0;
            for (int c = 0; c < 12; c += 3) {
                // Corners are made relative to the eye, so numbers stay small where floats are
                // finest, even far from the world's origin.
                corners[c] = (float) (x - eye.x) + CORNERS[side][c];
                corners[c + 1] = (float) (y - eye.y) + CORNERS[side][c + 1];
                corners[c + 2] = (float) (z - eye.z) + CORNERS[side][c + 2];
            }
            // The lamp is added per frame because the eye moves. The mesh keeps only the light
            // that was sent.
            final int light = frame.lamp() ? lit(faces.getInt(i + 4), eye, x, y, z) : faces.getInt(i + 4);
            Shapes.quad(pose, clear ? translucent : solid, corners, STEPS[side][0], STEPS[side][1], STEPS[side][2],
                        clear ? SHADES[side] & 0x00FFFFFF | 0xA0000000 : SHADES[side], light);
        }
        this.rain(scene, eye, pose);
        poseStack.popPose();
    }

    /// The light of a face with the lamp's added: full next to the eye, none at [#LAMP_REACH].
    private static int lit(final int light, final Vec3 eye, final int x, final int y, final int z) {
        final double distance = Math.sqrt(eye.distanceToSqr(new Vec3(x + 0.5, y + 0.5, z + 0.5)));
        // At 6 blocks away, 15 * (1 - 6/12) = 7.5 rounds to 8. Past 12 blocks the value is
        // negative and clamps to 0.
        final int lamp = (int) Math.max(0, Math.round(15 * (1.0 - distance / LAMP_REACH)));
        // The lamp can only raise block light. Sky light passes through unchanged.
        return LightTexture.pack(Math.max(LightTexture.block(light), lamp), LightTexture.sky(light));
    }

    /// Streaks from above the eye down to the rain height of each column near it, while it rains in the player's world.
    private void rain(final RemoteViewWorlds.Scene scene, final Vec3 eye, final PoseStack.Pose pose) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.level.getRainLevel(1.0F) <= 0.0F) {
            return;
        }
        final VertexConsumer out = this.bufferSource.getBuffer(RenderType.translucent());
        // Streaks start no higher than the world's top and RAIN_REACH above the eye.
        final int top = (int) Math.min(scene.maxY(), eye.y + RAIN_REACH);
        for (int x = (int) Math.floor(eye.x) - RAIN_REACH; x <= eye.x + RAIN_REACH; x++) {
            for (int z = (int) Math.floor(eye.z) - RAIN_REACH; z <= eye.z + RAIN_REACH; z++) {
                // A column without sent heights gets bottom equal to top, so no streak is drawn.
                final int bottom = scene.rainHeight(x, z).orElse(top);
                if (bottom < top) {
                    final float dx = (float) (x + 0.5 - eye.x);
                    final float dz = (float) (z + 0.5 - eye.z);
                    Shapes.panel(pose, out, dx - 0.05F, (float) (bottom - eye.y), dx + 0.05F, (float) (top - eye.y),
                                 dz, RAIN, LightTexture.FULL_BRIGHT);
                }
            }
        }
    }

    /// A remote view shown in the GUI: which view, where, and the clip it is shown within.
    public record State(int view, int x0, int y0, int x1, int y1, float scale, @Nullable ScreenRectangle scissorArea)
            implements PictureInPictureRenderState {

        @Override
        public @Nullable ScreenRectangle bounds() {
            return PictureInPictureRenderState.getBounds(this.x0, this.y0, this.x1, this.y1, this.scissorArea);
        }
    }

    /// The faces of a view's blocks that look onto air, each as its block, side (with [#TRANSLUCENT] for liquids)
    /// and the light in front of it; and the version of the sections it was built from.
    private record Mesh(IntArrayList faces, int version) {

        static final int STRIDE = 5;
        static final int TRANSLUCENT = 8;

        static Mesh build(final RemoteViewWorlds.Scene scene) {
            final IntArrayList faces = new IntArrayList();
            for (final long section : scene.sections()) {
                final int x0 = SectionPos.sectionToBlockCoord(SectionPos.x(section));
                final int y0 = SectionPos.sectionToBlockCoord(SectionPos.y(section));
                final int z0 = SectionPos.sectionToBlockCoord(SectionPos.z(section));
                for (int i = 0; i < 4096; i++) {
                    // i packs x into bits 0-3, z into bits 4-7 and y into bits 8-11. For example,
                    // 0x123 gives x 3, z 2, y 1 within the section.
                    final int x = x0 + (i & 15);
                    final int y = y0 + (i >> 8);
                    final int z = z0 + (i >> 4 & 15);
                    final BlockState block = scene.block(x, y, z);
                    if (block.isAir()) {
                        continue;
                    }
                    final boolean liquid = !block.getFluidState().isEmpty();
                    for (int side = 0; side < 6; side++) {
                        final int nx = x + STEPS[side][0];
                        final int ny = y + STEPS[side][1];
                        final int nz = z + STEPS[side][2];
                        final BlockState next = scene.block(nx, ny, nz);
                        // A face is kept when it looks onto air, or when a block that isn't liquid
                        // meets a liquid, which is drawn see-through. Faces between two liquids
                        // are left out. Unsent neighbours read as air, so faces at the edge of
                        // what was sent are kept.
                        if (next.isAir() || !liquid && !next.getFluidState().isEmpty()) {
                            // The light comes from the cell in front of the face, not the block's
                            // own cell.
                            faces.addAll(IntArrayList.of(x, y, z, side | (liquid ? TRANSLUCENT : 0), scene.light(nx, ny, nz)));
                        }
                    }
                }
            }
            // The version read here is the one later compared in renderToTexture.
            return new Mesh(faces, scene.version());
        }
    }
}
