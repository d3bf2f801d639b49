package com.valsalor.sgcraft.mod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// The event horizon filling an open gate: nothing collides with it, its light wavers, it faces where its gate
/// faces, and it sends when things that enter it go through to the far end. Fluids don't flow into it or replace
/// it; a bucket emptied into the front of a sending horizon runs out in front of it, where the horizon draws it in.
public class EventHorizonBlock extends Block implements LiquidBlockContainer {

    public static final MapCodec<EventHorizonBlock> CODEC = simpleCodec(EventHorizonBlock::new);

    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty SENDING = BooleanProperty.create("sending");
    public static final IntegerProperty LIGHT = IntegerProperty.create("light", 0, 15);

    public EventHorizonBlock(final Properties properties) {
        // No collision lets entities pass into it, and no loot table means breaking it drops
        // nothing. Light follows LIGHT, 0 to 15, the game's light range.
        super(properties.noCollision().noLootTable().lightLevel(state -> state.getValue(LIGHT)));
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SENDING, false)
                                          .setValue(LIGHT, 0));
    }

    @Override
    public MapCodec<EventHorizonBlock> codec() {
        return CODEC;
    }

    /// Whether a horizon in this state sends what enters it.
    public static boolean isSending(final BlockState state) {
        // The block is checked first, so a state of any block may be passed; reading SENDING on
        // another block would throw.
        return state.getBlock() instanceof EventHorizonBlock && state.getValue(SENDING);
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SENDING, LIGHT);
    }

    @Override
    protected boolean canBeReplaced(final BlockState state, final Fluid fluid) {
        // Flowing fluids never wash it away.
        return false;
    }

    /// Only from a bucket, emptied by someone in front of a sending horizon.
    @Override
    public boolean canPlaceLiquid(final @Nullable LivingEntity owner, final BlockGetter level, final BlockPos pos,
                                  final BlockState state, final Fluid fluid) {
        final Direction front = state.getValue(FACING);
        // Needs an owner, so fluid placed with no entity behind it is refused. The dot of the
        // centre-to-owner offset with the facing is above 0 only on the front side. Facing north
        // (0, 0, -1) with the owner 2 blocks north: offset z -2, dot 2, allowed; level with the
        // plane gives 0, refused.
        return owner != null && isSending(state) && owner.position().subtract(Vec3.atCenterOf(pos))
                .dot(new Vec3(front.getStepX(), front.getStepY(), front.getStepZ())) > 0.0;
    }

    /// The fluid goes in front of the horizon, if there is room.
    @Override
    public boolean placeLiquid(final LevelAccessor level, final BlockPos pos, final BlockState state, final FluidState fluid) {
        final BlockPos front = pos.relative(state.getValue(FACING));
        // Only a full Level is written to; with a bare LevelAccessor, or no replaceable block in
        // front, this returns false and places nothing.
        return level instanceof Level world && world.getBlockState(front).canBeReplaced()
               && world.setBlock(front, fluid.createLegacyBlock(), Block.UPDATE_ALL);
    }
}
