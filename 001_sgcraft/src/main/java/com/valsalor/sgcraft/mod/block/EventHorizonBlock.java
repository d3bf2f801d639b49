package com.valsalor.sgcraft.mod.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/// The event horizon filling an open gate: nothing collides with it, its light wavers, it faces where its gate
/// faces, and it sends when things that enter it go through to the far end.
public class EventHorizonBlock extends Block {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty SENDING = BooleanProperty.create("sending");
    public static final IntegerProperty LIGHT = IntegerProperty.create("light", 0, 15);

    public EventHorizonBlock(final Properties properties) {
        super(properties.noCollision().noLootTable().lightLevel(state -> state.getValue(LIGHT)));
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SENDING, false)
                                          .setValue(LIGHT, 0));
    }

    /// Whether a horizon in this state sends what enters it.
    public static boolean isSending(final BlockState state) {
        return state.getBlock() instanceof EventHorizonBlock && state.getValue(SENDING);
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SENDING, LIGHT);
    }
}
