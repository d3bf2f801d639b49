// Stand-in for Minecraft's SpecialModelRenderer (not the real game): only the members the project calls.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Draws an item its own way, from what it takes of the stack. */
public interface SpecialModelRenderer<T> {

    /** What it draws from, taken from the stack; null for nothing. */
    @Nullable T extractArgument(ItemStack stack);

    void submit(@Nullable T argument, PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay,
            boolean foil);

    /** The renderer as an item model file names it, before the models are loaded. */
    interface Unbaked {

        MapCodec<? extends Unbaked> type();

        @Nullable SpecialModelRenderer<?> bake(BakingContext context);
    }

    /** What renderers are baked with: the models. */
    record BakingContext(EntityModelSet entityModelSet) {
    }
}
