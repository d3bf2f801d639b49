/*
 * Declares a generator block that carries its mark and a RUNNING state flag; it creates the
 * generator's block entity, gives it a server-only ticker, and on use opens that entity's screen
 * for a server player. The codec saves the block properties together with the mark, which it
 * stores by its enum constant name.
 */
package com.valsalor.sgcraft.mod.generator;

import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/// A naquadah generator of one mark, showing whether it is running; using it opens its screen.
public final class NaquadahGeneratorBlock extends Block implements EntityBlock {

    /**
     * The mark is written with name() and read back with valueOf, so the stored string must match
     * a constant exactly, such as "TWO".
     */
    public static final MapCodec<NaquadahGeneratorBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(), Codec.STRING.xmap(GeneratorMark::valueOf, GeneratorMark::name).fieldOf("mark")
                    .forGetter(NaquadahGeneratorBlock::mark)
    ).apply(instance, NaquadahGeneratorBlock::new));

    /// Whether it made energy on its last tick.
    public static final BooleanProperty RUNNING = BooleanProperty.create("running");

    private final GeneratorMark mark;

    public NaquadahGeneratorBlock(final Properties properties, final GeneratorMark mark) {
        super(properties);
        this.mark = mark;
        // A generator is placed with RUNNING false; the block entity's server tick sets it
        // whenever the generator's last run made energy and the flag differs.
        this.registerDefaultState(this.defaultBlockState().setValue(RUNNING, false));
    }

    @Override
    public MapCodec<NaquadahGeneratorBlock> codec() {
        return CODEC;
    }

    public GeneratorMark mark() {
        return this.mark;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // RUNNING has to be added here so the constructor can set it on the default state; a state
        // without it would make that setValue fail.
        builder.add(RUNNING);
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new NaquadahGeneratorBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                           final BlockEntityType<T> type) {
        // Clients get no ticker, and any block entity type other than the generator's gets none
        // either, so the unchecked casts only ever see a NaquadahGeneratorBlockEntity on a
        // ServerLevel.
        return level.isClientSide() || type != SGBlockEntityTypes.NAQUADAH_GENERATOR ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<NaquadahGeneratorBlockEntity>) (tickLevel, pos, tickState, generator) ->
                        NaquadahGeneratorBlockEntity.serverTick((ServerLevel) tickLevel, pos, tickState, generator);
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        // Only a server player with a generator entity at this position opens the screen; the
        // client and any other case still return SUCCESS, so the use is handled and goes no
        // further.
        if (player instanceof final ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof final NaquadahGeneratorBlockEntity generator) {
            generator.open(serverPlayer);
        }
        return InteractionResult.SUCCESS;
    }
}
