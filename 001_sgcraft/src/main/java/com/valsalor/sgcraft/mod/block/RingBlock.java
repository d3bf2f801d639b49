/*
 * Every ring part hands gate bookkeeping to GateFormation at three moments: onPlace reports a new
 * ring block, setPlacedBy claims the gate for the placing player, and affectNeighborsAfterRemoval
 * reports the removal. The block state carries MERGED, LIT and WATERLOGGED, and its light is
 * derived from LIT. Fitting upgrades and explosion resistance both go through StargateBaseBlock's
 * static helpers, so ring and base answer these alike. Picking a supergate ring asks the running
 * server which gate the block belongs to.
 */
package com.valsalor.sgcraft.mod.block;

import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.gate.GateFormation;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/// A block of a gate's ring: a plain ring block or a chevron of a standard gate, or a block of a supergate's ring.
/// It is merged while part of a formed gate; a chevron lights while its gate dials or is open. Placing the block that
/// completes a ring forms its gate, breaking one breaks it, and an upgrade used on it is fitted to its gate.
public class RingBlock extends Block {

    /**
     * Besides the properties, the supergate flag is the only field, read back through isSupergate.
     */
    public static final MapCodec<RingBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(), Codec.BOOL.fieldOf("supergate").forGetter(RingBlock::isSupergate)
    ).apply(instance, RingBlock::new));

    public static final BooleanProperty MERGED = BooleanProperty.create("merged");
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    /// The light a lit chevron gives.
    public static final int CHEVRON_LIGHT = 12;

    private final boolean supergate;

    public RingBlock(final Properties properties, final boolean supergate) {
        // Light follows LIT alone: 12 when lit, 0 otherwise, whatever block the ring is.
        super(properties.lightLevel(state -> state.getValue(LIT) ? CHEVRON_LIGHT : 0));
        this.supergate = supergate;
        // Unmerged, unlit and dry, as a ring block stands before any gate forms around it.
        this.registerDefaultState(this.stateDefinition.any().setValue(MERGED, false).setValue(LIT, false)
                                          .setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    public MapCodec<RingBlock> codec() {
        return CODEC;
    }

    /// Whether it belongs to a supergate's ring.
    public boolean isSupergate() {
        return this.supergate;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be declared here for the constructor's setValue calls to
        // succeed.
        builder.add(MERGED, LIT, BlockStateProperties.WATERLOGGED);
    }

    @Override
    protected FluidState getFluidState(final BlockState state) {
        // Reports a water source while WATERLOGGED is set; otherwise there is no fluid.
        return state.getValue(BlockStateProperties.WATERLOGGED) ? Fluids.WATER.defaultFluidState() : super.getFluidState(state);
    }

    @Override
    protected void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState old,
                           final boolean movedByPiston) {
        // Skipped when the old state was already this block, so changing only MERGED, LIT or
        // WATERLOGGED doesn't count as a new ring part. onPlace runs inside setBlock, before
        // setPlacedBy, so formation runs without a placer (Optional.empty()) and the claim comes
        // afterward.
        if (level instanceof ServerLevel serverLevel && !old.is(this)) {
            GateFormation.ringPlaced(serverLevel, pos, Optional.empty());
        }
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, final @Nullable LivingEntity placer,
                            final ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only server-side, player-placed ring blocks claim; blocks set by commands or structures
        // don't.
        if (level instanceof ServerLevel serverLevel && placer instanceof Player player) {
            GateFormation.claim(serverLevel, pos, player);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level, final BlockPos pos,
                                               final boolean movedByPiston) {
        // The removal is reported for GateFormation to decide what breaks. This override doesn't
        // call the parent method.
        GateFormation.partRemoved(level, pos);
    }

    @Override
    protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level, final BlockPos pos,
                                          final Player player, final InteractionHand hand, final BlockHitResult hit) {
        // Every item use goes to fitUpgrade, and its result is returned unchanged.
        return StargateBaseBlock.fitUpgrade(stack, level, pos, player);
    }

    @Override
    public float getExplosionResistance(final BlockState state, final BlockGetter level, final BlockPos pos,
                                        final Explosion explosion) {
        // Uses the same test and the same resistance value as the gate's base, so a protected gate
        // resists blasts on its ring too.
        return StargateBaseBlock.invulnerable(level, pos) ? StargateBaseBlock.INVULNERABLE_RESISTANCE
                : super.getExplosionResistance(state, level, pos, explosion);
    }

    /// Picking a supergate's ring gives the spawner that builds such a gate.
    @Override
    protected ItemStack getCloneItemStack(final LevelReader level, final BlockPos pos, final BlockState state,
                                          final boolean includeData) {
        // Applies only to supergate rings, and only when the level is a ServerLevel. If any step
        // comes up empty (no running server, no gate part at pos, a type without a registry key,
        // no spawner for that type) the pick falls back to the parent's item. For example, a ring
        // of an Ori supergate gives ORI_SUPERGATE_SPAWNER.
        if (this.supergate && level instanceof ServerLevel serverLevel) {
            final Optional<GateSpawnerBlock> spawner = SGServer.current()
                    .flatMap(running -> running.stargates().partAt(GlobalPos.of(serverLevel.dimension(), pos)))
                    .flatMap(gate -> gate.type().unwrapKey()).flatMap(type -> GateSpawnerBlock.forGate(type, true));
            if (spawner.isPresent()) {
                return new ItemStack(spawner.get());
            }
        }
        return super.getCloneItemStack(level, pos, state, includeData);
    }
}
