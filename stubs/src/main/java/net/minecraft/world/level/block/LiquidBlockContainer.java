// Stand-in for Minecraft's LiquidBlockContainer (not the real game): only the members the project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/** A block a fluid can be put into, as from a bucket, without taking the block's place. */
public interface LiquidBlockContainer {

    /** Whether the fluid may go in; {@code owner} is who empties a bucket into it, null for fluid flowing in. */
    boolean canPlaceLiquid(@Nullable LivingEntity owner, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid);

    /** Puts the fluid in; whether it went. */
    boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluidState);
}
