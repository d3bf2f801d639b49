/*
 * Draws the obelisk item with the same geometry the block renderer uses, at half size and a fixed
 * glow. Item model files pick the plain or knotwork runes through `Unbaked`: its codec reads the
 * optional `kind` field, and `bake` turns it into the flag that each draw passes on.
 */
package com.valsalor.sgcraft.mod.client.obelisk;

import com.valsalor.sgcraft.mod.SGCraft;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// Draws an obelisk item as the obelisk stands, scaled down to a block's height, its runes faintly lit.
public final class ObeliskItemRenderer implements SpecialModelRenderer<Void> {

    public static final Identifier TYPE = SGCraft.id("asgard_obelisk");

    /**
     * Chooses the rune pattern, fixed when the model is baked.
     */
    private final boolean knotwork;

    ObeliskItemRenderer(final boolean knotwork) {
        this.knotwork = knotwork;
    }

    @Override
    public @Nullable Void extractArgument(final ItemStack stack) {
        // Nothing is read from the stack, so every stack of this model draws alike.
        return null;
    }

    @Override
    public void submit(final @Nullable Void argument, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final int light, final int overlay, final boolean foil) {
        poseStack.pushPose();
        // This centres the obelisk in the item's one-block space; scaling by half then shrinks the
        // two-block column to one block tall.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.scale(0.5F, 0.5F, 0.5F);
        // A fixed glow of 0.3 lights the runes faintly, with no pulse, since an item has no link.
        ObeliskRenderer.obelisk(poseStack, collector, this.knotwork, 0.3F, light);
        poseStack.popPose();
    }

    /// The renderer as item model files name it: of the plain obelisk, or with `"kind": "knotwork"`.
    public record Unbaked(String kind) implements SpecialModelRenderer.Unbaked {

        /**
         * A missing `kind` field reads as "plain", and the record writes back whatever string it
         * holds.
         */
        public static final MapCodec<Unbaked> CODEC = Codec.STRING.optionalFieldOf("kind", "plain")
                .xmap(Unbaked::new, Unbaked::kind);

        @Override
        public MapCodec<Unbaked> type() {
            return CODEC;
        }

        @Override
        public SpecialModelRenderer<?> bake(final SpecialModelRenderer.BakingContext context) {
            // Only the exact string "knotwork" gives knotwork runes; any other kind, misspellings
            // included, bakes to plain.
            return new ObeliskItemRenderer("knotwork".equals(this.kind));
        }
    }
}
