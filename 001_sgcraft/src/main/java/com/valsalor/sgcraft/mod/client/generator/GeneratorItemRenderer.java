/*
 * Draws a naquadah generator as an item by reusing the block drawing in GeneratorRenderer with its
 * core idle. An item model names this renderer through Unbaked, whose codec reads the mark flag,
 * and baking turns that into a renderer that holds the flag. Each submit passes the flag on with a
 * glow of zero, so every stack of one model looks the same.
 */
package com.valsalor.sgcraft.mod.client.generator;

import com.valsalor.sgcraft.mod.SGCraft;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// Draws a generator item as the block stands, its core unlit.
public final class GeneratorItemRenderer implements SpecialModelRenderer<Void> {

    public static final Identifier TYPE = SGCraft.id("naquadah_generator");

    private final boolean markTwo;

    GeneratorItemRenderer(final boolean markTwo) {
        this.markTwo = markTwo;
    }

    @Override
    public @Nullable Void extractArgument(final ItemStack stack) {
        // Nothing is read from the stack, because the look depends only on markTwo, which is fixed
        // at bake time.
        return null;
    }

    @Override
    public void submit(final @Nullable Void argument, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final int light, final int overlay, final boolean foil) {
        // A glow of 0 draws the core at its faintest alpha factor, 0.25, and in the given light
        // rather than full bright. Overlay and foil are not used.
        GeneratorRenderer.generator(poseStack, collector, this.markTwo, 0.0F, light);
    }

    /// The renderer as item model files name it: of a mark one, or with `"mark_two": true`.
    public record Unbaked(boolean markTwo) implements SpecialModelRenderer.Unbaked {

        /**
         * mark_two may be left out and defaults to false, so a model file without it bakes a mark
         * one. xmap converts between the bare boolean and the record.
         */
        public static final MapCodec<Unbaked> CODEC = Codec.BOOL.optionalFieldOf("mark_two", false)
                .xmap(Unbaked::new, Unbaked::markTwo);

        @Override
        public MapCodec<Unbaked> type() {
            return CODEC;
        }

        @Override
        public SpecialModelRenderer<?> bake(final SpecialModelRenderer.BakingContext context) {
            // Each bake builds a fresh renderer holding the record's flag.
            return new GeneratorItemRenderer(this.markTwo);
        }
    }
}
