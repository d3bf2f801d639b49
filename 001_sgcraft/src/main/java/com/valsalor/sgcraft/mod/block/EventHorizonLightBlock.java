package com.valsalor.sgcraft.mod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/// The light an open wormhole casts behind its gate while a shut iris darkens the horizon: an empty block, giving
/// the light its level says.
public class EventHorizonLightBlock extends Block {

    public static final MapCodec<EventHorizonLightBlock> CODEC = simpleCodec(EventHorizonLightBlock::new);

    /**
     * Levels run from 1 to 15 with no 0, so this block always gives some light while it stands.
     */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 15);

    public EventHorizonLightBlock(final Properties properties) {
        // Entities pass through it, it drops nothing, and placing a block there replaces it. Its
        // light is read from LEVEL alone.
        super(properties.noCollision().noLootTable().replaceable().lightLevel(state -> state.getValue(LEVEL)));
        // Full light unless it is set to a lower level.
        this.registerDefaultState(this.stateDefinition.any().setValue(LEVEL, 15));
    }

    @Override
    public MapCodec<EventHorizonLightBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }
}
