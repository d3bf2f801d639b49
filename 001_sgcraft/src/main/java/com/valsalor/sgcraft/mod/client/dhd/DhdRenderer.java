/*
 * Each frame, extractRenderState copies three things from the block entity into a State: its
 * facing, which symbols its linked gate has locked, and whether that gate's wormhole is opening or
 * connected. submit turns the pose to that facing and passes the State to dhd, which the item
 * renderer also calls. dhd submits three layers in order: the stone pedestal and slab with the
 * texture, the unlit buttons as solid geometry on the tilted top, and the lit buttons and dome in
 * a glowing layer.
 */
package com.valsalor.sgcraft.mod.client.dhd;

import com.valsalor.sgcraft.api.address.Symbol;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.block.entity.DhdBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.client.Shapes;
import com.valsalor.sgcraft.mod.gate.DialPhase;
import com.valsalor.sgcraft.mod.gate.DialView;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.BitSet;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/// Draws a DHD: its pedestal, its slanted top with a button for each symbol in two rings, and the dome in the middle.
/// While its gate dials, the buttons of the symbols locked light up; while the wormhole is open, the dome glows.
public final class DhdRenderer implements BlockEntityRenderer<DhdBlockEntity, DhdRenderer.State> {

    /**
     * Used only for the stone pedestal and slab; the buttons and dome are plain coloured geometry.
     */
    private static final Identifier TEXTURE = SGCraft.id("textures/block/dhd.png");
    private static final int STONE = 0xFF6E6A64;
    private static final int BUTTON = 0xFF8C7A5A;
    private static final int BUTTON_LIT = 0xFFFFA030;
    private static final int DOME = 0xFF802018;
    private static final int DOME_LIT = 0xFFFF4020;
    /// Buttons on the outer ring; the rest go on the inner one.
    private static final int OUTER = 20;

    /**
     * Nothing is taken from the context, and the renderer keeps no state of its own.
     */
    public DhdRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(final DhdBlockEntity dhd, final State state, final float partialTick,
                                   final Vec3 cameraPos) {
        // Fills the base state, including lightCoords, which submit passes to dhd.
        BlockEntityRenderer.super.extractRenderState(dhd, state, partialTick, cameraPos);
        state.facing = dhd.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // The State is reused from frame to frame, so lit and open are reset first; otherwise
        // buttons from an earlier dial would stay lit after the link or dial ends.
        state.lit.clear();
        state.open = false;
        final Level level = dhd.getLevel();
        // With no linked gate, the position is null and the DHD stays dark.
        final BlockPos gate = dhd.linked().orElse(null);
        // The linked position may no longer hold a gate base, or the level may be missing; both
        // leave the DHD dark.
        if (level != null && gate != null && level.getBlockEntity(gate) instanceof final StargateBaseBlockEntity base) {
            final DialView view = base.dialView();
            // Only the first engaged symbols of the address are locked, and the min keeps the loop
            // inside the symbols list if engaged runs past it. For example, engaged 3 of 7 symbols
            // lights the buttons of the address's first three symbols.
            for (int i = 0; i < Math.min(view.engaged(), view.symbols().size()); i++) {
                // Bits are keyed by symbol index, which dhd turns into a place on one of the two
                // rings.
                state.lit.set(view.symbols().get(i).index());
            }
            // The dome glows from the moment the wormhole starts opening until the connection
            // ends.
            state.open = view.phase() == DialPhase.OPENING || view.phase() == DialPhase.CONNECTED;
        }
    }

    @Override
    public void submit(final State state, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        poseStack.pushPose();
        // Turns the DHD from facing +z to the block's facing.
        Shapes.face(poseStack, state.facing);
        dhd(poseStack, collector, state.lit, state.open, state.lightCoords);
        poseStack.popPose();
    }

    /// A DHD standing on the pose's floor, facing +z, with the buttons `lit` lit and the dome lit when `open`.
    static void dhd(final PoseStack poseStack, final SubmitNodeCollector collector, final BitSet lit, final boolean open,
                    final int light) {
        // The pedestal, then a wider slab on top of it, both in the textured cutout layer.
        collector.submitCustomGeometry(poseStack, RenderType.entityCutout(TEXTURE), (pose, out) -> {
            Shapes.box(pose, out, -0.3F, 0.0F, -0.3F, 0.3F, 0.7F, 0.3F, STONE, light);
            Shapes.box(pose, out, -0.5F, 0.7F, -0.5F, 0.5F, 0.85F, 0.5F, STONE, light);
        });
        poseStack.pushPose();
        // The top leans towards whoever stands before it.
        poseStack.translate(0.0, 0.87, 0.0);
        // Tilts the top 60 degrees about x, so its buttons lean up towards the front.
        poseStack.mulPose(new Quaternionf().rotateX((float) Math.toRadians(-60.0)));
        collector.submitCustomGeometry(poseStack, RenderType.solid(), (pose, out) -> {
            // Symbols below OUTER go round the outer ring, 20 to a ring; the rest share the inner
            // ring. Angles start at the top (pi/2) and go clockwise. For example, outer symbol 5
            // sits at pi/2 − 2·pi·5/20 = 0, on +x. Each button spans 0.24 radians.
            for (int symbol = 0; symbol < Symbol.COUNT; symbol++) {
                final boolean outer = symbol < OUTER;
                final int count = outer ? OUTER : Symbol.COUNT - OUTER;
                final int place = outer ? symbol : symbol - OUTER;
                final double at = Math.PI / 2.0 - 2.0 * Math.PI * place / count;
                // Lit buttons are skipped here and drawn in the glowing pass instead, so none is
                // drawn twice.
                if (!lit.get(symbol)) {
                    Shapes.ring(pose, out, outer ? 0.32F : 0.18F, outer ? 0.46F : 0.3F, 0.0F, at - 0.12, at + 0.12, 1, BUTTON,
                                light);
                }
            }
        });
        // A glowing layer for the lit buttons and the dome.
        collector.submitCustomGeometry(poseStack, RenderType.lightning(), (pose, out) -> {
            // Walks only the set bits; the bound ignores any bit past the last symbol.
            for (int symbol = lit.nextSetBit(0); symbol >= 0 && symbol < Symbol.COUNT; symbol = lit.nextSetBit(symbol + 1)) {
                final boolean outer = symbol < OUTER;
                final int count = outer ? OUTER : Symbol.COUNT - OUTER;
                final double at = Math.PI / 2.0 - 2.0 * Math.PI * (outer ? symbol : symbol - OUTER) / count;
                // Raised 0.005 above the top's surface and drawn at full brightness, whatever the
                // world light.
                Shapes.ring(pose, out, outer ? 0.32F : 0.18F, outer ? 0.46F : 0.3F, 0.005F, at - 0.12, at + 0.12, 1,
                            BUTTON_LIT, LightTexture.FULL_BRIGHT);
            }
            // The dome is a full disc of 16 segments, raised 0.03. It is full bright while open
            // and takes the world light otherwise.
            Shapes.ring(pose, out, 0.0F, 0.14F, 0.03F, 0.0, 2.0 * Math.PI, 16, open ? DOME_LIT : DOME,
                        open ? LightTexture.FULL_BRIGHT : light);
        });
        poseStack.popPose();
    }

    /// What a DHD is drawn from.
    public static final class State extends BlockEntityRenderState {
        /**
         * The facing shown until the first extract sets it.
         */
        Direction facing = Direction.NORTH;
        /// The symbols whose buttons are lit, by index.
        final BitSet lit = new BitSet(Symbol.COUNT);
        /**
         * True while the linked gate's wormhole is opening or connected.
         */
        boolean open;
    }
}
