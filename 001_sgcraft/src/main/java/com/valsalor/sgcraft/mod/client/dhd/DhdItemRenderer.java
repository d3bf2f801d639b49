/*
 * Draws a DHD item by handing the shared DhdRenderer.dhd method an empty set of lit buttons and an
 * unlit dome, so the item looks like an idle DHD. Item model files decode Unbaked through a codec
 * with no fields, and baking it yields a new renderer. The renderer takes nothing from the stack.
 */
package com.valsalor.sgcraft.mod.client.dhd;

import com.valsalor.sgcraft.mod.SGCraft;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.BitSet;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// Draws a DHD item as the DHD stands, none of its buttons lit.
public final class DhdItemRenderer implements SpecialModelRenderer<Void> {

    public static final Identifier TYPE = SGCraft.id("dhd");

    /**
     * Empty and only read by dhd, so no button is ever lit on the item.
     */
    private static final BitSet NONE = new BitSet();

    @Override
    public @Nullable Void extractArgument(final ItemStack stack) {
        // The drawing does not depend on the stack, so the argument is always null.
        return null;
    }

    @Override
    public void submit(final @Nullable Void argument, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final int light, final int overlay, final boolean foil) {
        poseStack.pushPose();
        // dhd draws centred on x and z around the origin, so this moves it to the middle of the
        // item's block space.
        poseStack.translate(0.5, 0.0, 0.5);
        DhdRenderer.dhd(poseStack, collector, NONE, false, light);
        poseStack.popPose();
    }

    /// The renderer as item model files name it; it takes no settings.
    public record Unbaked() implements SpecialModelRenderer.Unbaked {

        /**
         * MapCodec.unit reads no fields and always decodes to this one instance.
         */
        public static final MapCodec<Unbaked> CODEC = MapCodec.unit(new Unbaked());

        @Override
        public MapCodec<Unbaked> type() {
            return CODEC;
        }

        @Override
        public SpecialModelRenderer<?> bake(final SpecialModelRenderer.BakingContext context) {
            return new DhdItemRenderer();
        }
    }
}
