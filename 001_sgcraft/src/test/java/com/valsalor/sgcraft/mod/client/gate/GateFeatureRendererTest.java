/*
 * Draws a Milky Way gate through GateFeatureRenderer into a VertexConsumer that keeps only the
 * vertices lying at the glyph depth. It then checks that the ring angle from
 * StargateBaseRenderer.ringAngle, passed into the render node, brings the locked symbol's glyph to
 * the top of the ring.
 */
package com.valsalor.sgcraft.mod.client.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.address.Symbol;
import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.mod.gate.DialPhase;
import com.valsalor.sgcraft.mod.gate.DialStyle;
import com.valsalor.sgcraft.mod.gate.DialView;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/// A dialing gate drawn as the frame draws it.
class GateFeatureRendererTest {

    /// How far the glyphs stand out of the ring's face, in blocks.
    private static final float GLYPHS = 0.52F;

    /**
     * A single symbol is locked, so it is also the one locked last, and its glyph is the one that
     * should be turned to the top.
     */
    @Test
    void theRingTurnsTheGlyphOfTheSymbolLockedLastToTheTop() {
        final Symbol locked = new Symbol(5);
        final DialView view = new DialView(DialPhase.DIALING, true, List.of(locked), 7, 1, false);
        // The angle is computed from the same view that describes the dial, so the renderer draws
        // the ring exactly where the dial logic places it.
        final float angle = StargateBaseRenderer.ringAngle(DialStyle.MILKY_WAY, view, 0.0);
        final List<Vector3f> glyphs = new ArrayList<>();
        new GateFeatureRenderer().render(new GateFeatureRenderer.Node(new PoseStack().last(), DialStyle.MILKY_WAY, 2, 7, 1,
                DialPhase.DIALING, angle, null, IrisState.OPEN, 0), type -> new VertexConsumer() {
                    @Override
                    public VertexConsumer addVertex(final float x, final float y, final float z) {
                        // Vertices are kept only when they lie within 1.0E-4 of the glyph depth.
                        // This relies on no other part of the frame being drawn at that z.
                        if (Math.abs(z - GLYPHS) < 1.0E-4F) {
                            glyphs.add(new Vector3f(x, y, z));
                        }
                        return this;
                    }

                    // Colour, UV, light and normal are not needed for the check, so each of these
                    // setters only returns this to keep the builder chain going.
                    @Override
                    public VertexConsumer setColor(final int argb) {
                        return this;
                    }

                    @Override
                    public VertexConsumer setUv(final float u, final float v) {
                        return this;
                    }

                    @Override
                    public VertexConsumer setLight(final int packedLight) {
                        return this;
                    }

                    @Override
                    public VertexConsumer setNormal(final float x, final float y, final float z) {
                        return this;
                    }
                });
        // Each glyph is a quad of four vertices and there is one glyph per symbol, so the kept
        // vertices form blocks of four in the order the glyphs were drawn.
        assertEquals(4 * Symbol.COUNT, glyphs.size());
        final int glyph = DialStyle.milkyWayGlyph(locked);
        final Vector3f middle = new Vector3f();
        // Glyph g owns vertices 4g to 4g + 3; for example, glyph 3 owns vertices 12 to 15. Adding
        // those four and dividing by 4 gives the centre of the quad.
        glyphs.subList(4 * glyph, 4 * glyph + 4).forEach(middle::add);
        // At the top means the centre's x is within 0.01 of zero and its y is above the ring's
        // centre.
        assertTrue(Math.abs(middle.x / 4.0F) < 0.01F && middle.y > 0.0F, "the locked glyph stands at " + middle.div(4.0F));
    }
}
