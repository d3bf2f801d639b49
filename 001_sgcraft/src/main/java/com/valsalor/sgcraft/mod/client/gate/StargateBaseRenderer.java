/*
 * extractRenderState copies the base's state into a State: whether it is formed, its facing and
 * orientation, the dial style taken from its gate type, its radius, iris, chevrons, dial phase and
 * engaged count, and a snapshot of its horizon's heights. It also works out from game time how far
 * the turning ring stands. submit does nothing for an unformed base. For a formed base it builds
 * the ring's pose from the facing and orientation, then submits a GateFeatureRenderer.Node through
 * ClientPlatform for GateFeatureRenderer to draw.
 */
package com.valsalor.sgcraft.mod.client.gate;

import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.api.address.Symbol;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.client.ClientPlatform;
import com.valsalor.sgcraft.mod.client.Shapes;
import com.valsalor.sgcraft.mod.gate.DialPhase;
import com.valsalor.sgcraft.mod.gate.DialStyle;
import com.valsalor.sgcraft.mod.gate.DialView;
import com.valsalor.sgcraft.mod.gate.GateHorizon;
import com.valsalor.sgcraft.mod.gate.GateOrientation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/// Draws the stargate a formed base stands under: it works out where the ring lies (upright over the base, or flat
/// behind it, face up or down), how the gate shows its dial, and submits the gate for the [GateFeatureRenderer]
/// to draw with the frame's solid geometry.
public final class StargateBaseRenderer implements BlockEntityRenderer<StargateBaseBlockEntity, StargateBaseRenderer.State> {

    /**
     * Nothing is taken from the context.
     */
    public StargateBaseRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(final StargateBaseBlockEntity base, final State state, final float partialTick,
                                   final Vec3 cameraPos) {
        BlockEntityRenderer.super.extractRenderState(base, state, partialTick, cameraPos);
        state.formed = base.isFormed();
        state.facing = base.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        state.orientation = base.orientation();
        // Maps the gate type key to a dial style. Any other key, and a base with no type, fall
        // back to MILKY_WAY.
        state.style = base.type().map(key -> key.equals(GateTypes.PEGASUS) ? DialStyle.PEGASUS
                : key.equals(GateTypes.UNIVERSE) ? DialStyle.UNIVERSE : key.equals(GateTypes.ORI) ? DialStyle.ORI
                : DialStyle.MILKY_WAY).orElse(DialStyle.MILKY_WAY);
        state.radius = base.radius();
        state.iris = base.iris();
        state.chevrons = base.chevrons();
        final DialView view = base.dialView();
        state.phase = view.phase();
        state.engaged = view.engaged();
        // With no level the time is 0. Adding partialTick moves the spin smoothly between ticks.
        final double time = base.getLevel() == null ? 0.0 : base.getLevel().getGameTime() + partialTick;
        state.ringAngle = ringAngle(state.style, view, time);
        final GateHorizon horizon = base.horizon();
        if (horizon == null) {
            state.horizon = null;
        } else {
            // A fresh array is filled each frame, so the node carries the heights as they stood at
            // extraction.
            state.horizon = new float[GateHorizon.RINGS][GateHorizon.SPOKES];
            for (int ring = 0; ring < GateHorizon.RINGS; ring++) {
                for (int spoke = 0; spoke < GateHorizon.SPOKES; spoke++) {
                    // Rings form the first index and spokes the second, which is the order
                    // GateFeatureRenderer reads.
                    state.horizon[ring][spoke] = horizon.height(ring, spoke);
                }
            }
        }
    }

    /// How far the turning ring stands: at the glyph of the symbol locked last, spinning on while a hidden address
    /// is dialed, and at rest otherwise.
    static float ringAngle(final DialStyle style, final DialView view, final double time) {
        // Only Milky Way and Universe rings turn, and an idle gate always rests at 0.
        if (style != DialStyle.MILKY_WAY && style != DialStyle.UNIVERSE || view.phase() == DialPhase.IDLE) {
            return 0.0F;
        }
        // Zero engaged, or a count beyond the symbols list, falls through to the spin below.
        if (view.engaged() > 0 && view.engaged() <= view.symbols().size()) {
            final Symbol locked = view.symbols().get(view.engaged() - 1);
            // Milky Way uses its own glyph order; Universe uses the symbol index directly. The
            // angle is that glyph's share of a full turn, so glyph 0 stands at 0 degrees.
            final int glyph = style == DialStyle.MILKY_WAY ? DialStyle.milkyWayGlyph(locked) : locked.index();
            return 360.0F * glyph / Symbol.COUNT;
        }
        // While dialing with nothing locked, the ring spins at DEGREES_PER_TICK, wrapped to 0–360.
        // In any other phase it rests at 0.
        return view.phase() == DialPhase.DIALING ? (float) (time * DialStyle.DEGREES_PER_TICK % 360.0) : 0.0F;
    }

    @Override
    public void submit(final State state, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        // An unformed base draws nothing.
        if (!state.formed) {
            return;
        }
        poseStack.pushPose();
        Shapes.face(poseStack, state.facing);
        // For a flat gate, the pose shifts half a block up and forward, then rotates −90 degrees
        // about x so the ring lies level. Face down turns it half round about y as well.
        if (state.orientation.isFlat()) {
            poseStack.translate(0.0, 0.5, 0.5);
            poseStack.mulPose(new Quaternionf().rotateX((float) (-Math.PI / 2.0)));
            if (state.orientation == GateOrientation.FACE_DOWN) {
                poseStack.mulPose(new Quaternionf().rotateY((float) Math.PI));
            }
        }
        // Moves to the ring's centre, radius + 0.5 from the base along the ring's up direction.
        poseStack.translate(0.0, state.radius + 0.5, 0.0);
        // The pose is copied because popPose follows at once, while the node is drawn later with
        // the frame's solid geometry.
        ClientPlatform.get().submitSolid(collector, new GateFeatureRenderer.Node(poseStack.last().copy(), state.style,
                state.radius, state.chevrons, state.engaged, state.phase, state.ringAngle, state.horizon, state.iris,
                state.lightCoords));
        poseStack.popPose();
    }

    /// The gate's ring stands away from its block, so it is drawn even when that block is out of view.
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public int getViewDistance() {
        // Gates are drawn up to 256 blocks away.
        return 256;
    }

    /// What a gate is drawn from.
    public static final class State extends BlockEntityRenderState {
        /**
         * False skips drawing altogether.
         */
        boolean formed;
        Direction facing = Direction.NORTH;
        GateOrientation orientation = GateOrientation.STANDING;
        DialStyle style = DialStyle.MILKY_WAY;
        /**
         * The ring's radius in blocks, which also sets how far the centre sits from the base.
         */
        int radius;
        int chevrons;
        int engaged;
        DialPhase phase = DialPhase.IDLE;
        float ringAngle;
        /**
         * Null while there is no horizon; otherwise a snapshot with GateHorizon.RINGS rows and
         * GateHorizon.SPOKES columns.
         */
        float @Nullable [][] horizon;
        IrisState iris = IrisState.OPEN;
    }
}
