/*
 * Builds a whole gate at the spawner's position in one call to the server's stargate registry,
 * then adjusts what it built. The block state holds only facing and waterlogging; the placer's
 * UUID and the Tok'ra request live in GateSpawnerBlockEntity, which this block creates and hands
 * each server tick to through getTicker. build turns the facing into a forced placement and sends
 * it to the registry. On failure it logs, tells the player and removes the spawner. On success it
 * marks structure gates generated, applies the upgrades in list order and may add a Tok'ra.
 * forGate maps a gate type and size back to a spawner block.
 */
package com.valsalor.sgcraft.mod.block;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.gate.GatePlacement;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateSize;
import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.PlacementResult;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.entity.GateSpawnerBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.valsalor.sgcraft.mod.gate.GateUpgrade;
import com.valsalor.sgcraft.mod.gate.SGStargate;
import com.valsalor.sgcraft.mod.villager.SGVillagers;
import com.valsalor.sgcraft.mod.worldgen.StructureGates;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jspecify.annotations.Nullable;

/// A gate spawner: a block that builds a whole gate of its type where it stands, on its first tick, and makes way
/// for the gate's base. The gate stands facing the way the spawner was placed; a supergate spawner builds a supergate
/// of radius [#SUPERGATE_RADIUS]. Placed by a player, the gate is theirs and comes with its DHD; built by a
/// structure, it belongs to no one, is marked generated, and brings a Tok'ra if the spawner asks for one and its
/// world has them. A spawner placed in water holds the water, and the gate's base keeps it.
public class GateSpawnerBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Both fields are required: the gate type key under "type" and the flag under "supergate".
     * Decoding rebuilds the block through the three-argument constructor.
     */
    public static final MapCodec<GateSpawnerBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(), ResourceKey.codec(SGCraftRegistries.GATE_TYPE).fieldOf("type").forGetter(block -> block.type),
            Codec.BOOL.fieldOf("supergate").forGetter(block -> block.supergate)
    ).apply(instance, GateSpawnerBlock::new));

    /**
     * Used only when supergate is true. A standard spawner never calls size on the placement
     * builder.
     */
    public static final int SUPERGATE_RADIUS = 7;

    /**
     * Kept as a key and resolved against the level's registry in build, where getOrThrow throws if
     * this level has no such type.
     */
    private final ResourceKey<GateType> type;
    /**
     * Selects the supergate radius in build, and is the second half of the match in forGate.
     */
    private final boolean supergate;

    public GateSpawnerBlock(final Properties properties, final ResourceKey<GateType> type, final boolean supergate) {
        super(properties);
        this.type = type;
        this.supergate = supergate;
        // Placement overwrites both values, so this default applies only to states made without a
        // placement context.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH)
                                          .setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    public MapCodec<GateSpawnerBlock> codec() {
        return CODEC;
    }

    /// The spawner that builds gates of the type, a supergate or a stargate; empty when there is none.
    public static Optional<GateSpawnerBlock> forGate(final ResourceKey<GateType> type, final boolean supergate) {
        // Checks the seven spawner fields in this fixed order and returns the first whose key and
        // flag both equal the arguments. For example, (PEGASUS, true) gives
        // PEGASUS_SUPERGATE_SPAWNER, while (ORI, false) gives empty, because the only Ori spawner
        // is a supergate one. The cast holds because SGBlocks makes each of these fields through
        // spawner(). Reading them loads SGBlocks and creates every block at once.
        return Stream.of(SGBlocks.MILKY_WAY_SPAWNER, SGBlocks.PEGASUS_SPAWNER, SGBlocks.UNIVERSE_SPAWNER,
                         SGBlocks.MILKY_WAY_SUPERGATE_SPAWNER, SGBlocks.PEGASUS_SUPERGATE_SPAWNER,
                         SGBlocks.UNIVERSE_SUPERGATE_SPAWNER, SGBlocks.ORI_SUPERGATE_SPAWNER)
                .map(GateSpawnerBlock.class::cast)
                .filter(spawner -> spawner.type.equals(type) && spawner.supergate == supergate).findFirst();
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, or the setValue calls in the constructor and in
        // getStateForPlacement throw.
        builder.add(FACING, BlockStateProperties.WATERLOGGED);
    }

    /// Facing the player who places it, holding any water where it goes.
    @Override
    public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
        // getOpposite turns the front toward the player: someone looking north places a spawner
        // facing south, and build faces the gate the same way. Only a water source sets
        // WATERLOGGED; flowing water leaves it false.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(BlockStateProperties.WATERLOGGED,
                          context.getLevel().getFluidState(context.getClickedPos()).isSourceOfType(Fluids.WATER));
    }

    @Override
    protected FluidState getFluidState(final BlockState state) {
        // Reports a water source while WATERLOGGED is set, so the water stays in the spawner's
        // cell.
        return state.getValue(BlockStateProperties.WATERLOGGED) ? Fluids.WATER.defaultFluidState() : super.getFluidState(state);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // Each spawner gets its own entity. setPlacedBy writes to it and build reads from it.
        return new GateSpawnerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                           final BlockEntityType<T> type) {
        // Returns null on the client and for any other entity type, so only a server-side spawner
        // entity ticks. The cast follows from the type check.
        return !level.isClientSide() && type == SGBlockEntityTypes.GATE_SPAWNER
                ? (tickLevel, pos, tickState, spawner) -> GateSpawnerBlockEntity.serverTick(tickLevel, pos, tickState,
                                                                                           (GateSpawnerBlockEntity) spawner)
                : null;
    }

    /// The player who placed it will own the gate.
    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, final @Nullable LivingEntity placer,
                            final ItemStack stack) {
        // Only a ServerPlayer placer is recorded. On the client, or with a mob or dispenser as
        // placer, the entity gets no UUID.
        super.setPlacedBy(level, pos, state, placer, stack);
        if (placer instanceof ServerPlayer player && level.getBlockEntity(pos) instanceof GateSpawnerBlockEntity spawner) {
            spawner.placedBy(player.getUUID());
        }
    }

    /// Builds the gate over the spawner at `pos`, for `player`, or for a structure when null, with the chevrons (7
    /// to 9) and then the upgrades. A spawner whose gate can't go up tells the player why, and goes.
    public void build(final ServerLevel level, final BlockPos pos, final @Nullable ServerPlayer player, final int chevrons,
                      final List<GateUpgrade> upgrades) {
        // The state is read from the level, not assumed. If the spawner is already gone, facing
        // falls back to NORTH, and a failed build removes nothing.
        final BlockState state = level.getBlockState(pos);
        final Direction facing = state.is(this) ? state.getValue(FACING) : Direction.NORTH;
        // Read before placing, since the gate's base takes the spawner's cell and the entity may
        // not survive the placement.
        final boolean tokra = level.getBlockEntity(pos) instanceof GateSpawnerBlockEntity spawner && spawner.tokra();
        // This cause is used only for the placement. The property changes further down all use the
        // level's cause.
        final Cause cause = player == null ? Cause.of(level) : Cause.of(player);
        final Registry<GateType> types = level.registryAccess().lookupOrThrow(SGCraftRegistries.GATE_TYPE);
        // Chevrons are clamped into range: a request for 12 becomes 9 and one for 0 becomes 7.
        // FORCE mode builds over whatever stands in the gate's footprint.
        final GatePlacement.Builder placement = GatePlacement.builder()
                .position(GlobalPos.of(level.dimension(), pos))
                .orientation(FrontAndTop.fromFrontAndTop(facing, Direction.UP))
                .type(types.getOrThrow(this.type))
                .chevrons(Math.clamp(chevrons, SGStargate.MIN_CHEVRONS, SGStargate.MAX_CHEVRONS))
                .mode(PlacementMode.FORCE);
        if (this.supergate) {
            placement.size(new GateSize(SUPERGATE_RADIUS));
        }
        // Structure gates are placed without fixtures, so they get no DHD.
        if (player == null) {
            placement.noFixtures();
        }
        // The result carries either the built gate or a status, optionally with a reason.
        final PlacementResult result = SGServer.require().stargates().place(placement.build(), cause);
        if (result.gate().isEmpty()) {
            // Uses the reason's text when there is one; otherwise it uses the status constant's
            // name.
            final String why = result.reason().map(Component::getString).orElse(result.status().name());
            SGCraft.LOGGER.warn("The gate spawner at {} {} couldn't build its gate: {}", level.dimension().identifier(), pos, why);
            if (player != null) {
                player.displayClientMessage(Component.literal("The gate couldn't be built: " + why), true);
            }
            // The block is removed only if it is still this spawner, so a block that replaced it
            // is left alone. UPDATE_ALL lets neighbours and clients see the removal.
            if (state.is(this)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            return;
        }
        // From here on the gate exists, and every change below is attributed to the level, even
        // for a player's gate.
        final Stargate gate = result.gate().get();
        final Cause server = Cause.of(level);
        if (player == null) {
            gate.set(GateProperties.GENERATED, true, server);
        }
        // Upgrades are applied in list order. Each CHEVRON adds one, capped at the maximum: a
        // 7-chevron gate with three CHEVRON upgrades ends at 9, not 10. A later METAL_IRIS or
        // SHIELD overrides an earlier one, and the last PEGASUS or UNIVERSE sets the final type.
        // orElseThrow throws if an upgrade lacks the iris or type its case needs.
        for (final GateUpgrade upgrade : upgrades) {
            switch (upgrade) {
                case CHEVRON -> gate.setChevrons(Math.min(gate.chevrons() + 1, SGStargate.MAX_CHEVRONS), server);
                case METAL_IRIS, SHIELD -> gate.set(GateProperties.IRIS, upgrade.iris().orElseThrow(), server);
                case PEGASUS, UNIVERSE -> gate.setType(types.getOrThrow(upgrade.type().orElseThrow()), server);
            }
        }
        // Both conditions must hold: the entity asked for a Tok'ra, and the dimension has them.
        // The Tok'ra spawns at the spawner's position, facing the gate's direction.
        if (tokra && StructureGates.tokraIn(level.dimension())) {
            SGVillagers.spawnTokra(level, pos, facing);
        }
    }
}
