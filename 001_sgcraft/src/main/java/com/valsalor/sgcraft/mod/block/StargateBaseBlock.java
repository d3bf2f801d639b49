/*
 * Connects a gate's base block to the gate logic on the server. Placing the block, a player
 * placing it, its removal and breaking it in creative mode each pass the position to
 * GateFormation. The private gateAt looks up which gate owns a position in the current server's
 * stargate registry, and upgrade fitting, the access check and explosion resistance all use it.
 * Using the block with an item first tries fitUpgrade; if that passes, the game falls back to
 * useWithoutItem, which checks the configure right before it opens the camouflage menu.
 */
package com.valsalor.sgcraft.mod.block;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.access.GateRight;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.entity.SGBlockEntityTypes;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.gate.GateBaseMenu;
import com.valsalor.sgcraft.mod.gate.GateFormation;
import com.valsalor.sgcraft.mod.gate.GateUpgrade;
import com.valsalor.sgcraft.mod.gate.SGStargate;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/// The base of a gate, at the bottom of its ring, facing where the gate faces: placing it inside a whole ring forms
/// the gate, and breaking it breaks the gate, an open one explosively. It keeps what the gate is made of, so a
/// broken ring mended forms the same gate again. Using it opens its camouflage; an upgrade used on it is fitted.
/// A player in creative mode breaking it takes the whole ring with it.
public class StargateBaseBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * The constructor is the decoder, so the block can only be rebuilt from both its properties
     * and the supergate flag read back through isSupergate.
     */
    public static final MapCodec<StargateBaseBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(), Codec.BOOL.fieldOf("supergate").forGetter(StargateBaseBlock::isSupergate)
    ).apply(instance, StargateBaseBlock::new));

    /// What an invulnerable gate's blocks withstand.
    public static final float INVULNERABLE_RESISTANCE = 3_600_000.0F;

    /**
     * Set once at construction; the codec reads it back when the block is encoded.
     */
    private final boolean supergate;

    public StargateBaseBlock(final Properties properties, final boolean supergate) {
        super(properties);
        this.supergate = supergate;
        // Starts facing north and dry. Both properties must also be registered in
        // createBlockStateDefinition, or setValue here throws.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, net.minecraft.core.Direction.NORTH)
                                          .setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    public MapCodec<StargateBaseBlock> codec() {
        return CODEC;
    }

    /// Whether it is a supergate's base.
    public boolean isSupergate() {
        return this.supergate;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // Registers exactly the two properties that the default state and getStateForPlacement
        // set.
        builder.add(FACING, BlockStateProperties.WATERLOGGED);
    }

    /// Facing the player who places it, holding any water where it goes.
    @Override
    public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
        // Takes the opposite of the player's horizontal look, so a player looking north places a
        // base facing south, toward them. It is waterlogged only where a water source stands, not
        // flowing water.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(BlockStateProperties.WATERLOGGED,
                          context.getLevel().getFluidState(context.getClickedPos()).isSourceOfType(Fluids.WATER));
    }

    @Override
    protected FluidState getFluidState(final BlockState state) {
        // A waterlogged base reports a water source; any other state reports what the parent block
        // reports.
        return state.getValue(BlockStateProperties.WATERLOGGED) ? Fluids.WATER.defaultFluidState() : super.getFluidState(state);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // Each base gets its own block entity, which holds the camouflage that useWithoutItem
        // opens.
        return new StargateBaseBlockEntity(pos, state);
    }

    /// On the client the base moves its horizon's ripples on; gates themselves run from the server's tick.
    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                           final BlockEntityType<T> type) {
        // Returns null on the server and for any other block entity type, so nothing ticks there.
        // The cast holds because the type comparison runs before it.
        return level.isClientSide() && type == SGBlockEntityTypes.STARGATE_BASE
                ? (tickLevel, pos, tickState, base) -> StargateBaseBlockEntity.tickHorizon((StargateBaseBlockEntity) base,
                                                                                            tickLevel.getRandom())
                : null;
    }

    @Override
    protected void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState old,
                           final boolean movedByPiston) {
        // Only the server forms gates. A state change where the old state is already this block,
        // such as turning or becoming waterlogged, is not treated as a new placement.
        if (level instanceof ServerLevel serverLevel && !old.is(this)) {
            GateFormation.basePlaced(serverLevel, pos, Optional.empty());
        }
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, final @Nullable LivingEntity placer,
                            final ItemStack stack) {
        // The parent runs first; the claim is only an addition on top of its handling.
        super.setPlacedBy(level, pos, state, placer, stack);
        // Claiming needs a player. A null placer or a non-player entity leaves the base unclaimed
        // here.
        if (level instanceof ServerLevel serverLevel && placer instanceof Player player) {
            GateFormation.claim(serverLevel, pos, player);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level, final BlockPos pos,
                                               final boolean movedByPiston) {
        // Runs after every removal, piston moves included; GateFormation decides what losing this
        // part means for the ring.
        GateFormation.partRemoved(level, pos);
    }

    @Override
    public BlockState playerWillDestroy(final Level level, final BlockPos pos, final BlockState state, final Player player) {
        // Only creative players take the whole ring. A survival break reaches the gate only
        // through affectNeighborsAfterRemoval.
        if (level instanceof ServerLevel serverLevel && player.isCreative()) {
            GateFormation.breakRing(serverLevel, pos);
        }
        // The parent is still called after the ring is broken, so its usual break handling runs as
        // well.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level, final BlockPos pos,
                                          final Player player, final InteractionHand hand, final BlockHitResult hit) {
        // PASS means the stack holds no upgrade or no gate owns this position.
        final InteractionResult fitted = fitUpgrade(stack, level, pos, player);
        // TRY_WITH_EMPTY_HAND lets useWithoutItem open the camouflage instead, while SUCCESS or
        // FAIL ends the use here.
        return fitted == InteractionResult.PASS ? InteractionResult.TRY_WITH_EMPTY_HAND : fitted;
    }

    /// Opens the base's camouflage to those who may configure its gate.
    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player,
                                               final BlockHitResult hit) {
        // On the client, or with no base block entity, it reports success without acting, and the
        // server does the actual work.
        if (!(level instanceof ServerLevel serverLevel) || !(level.getBlockEntity(pos) instanceof StargateBaseBlockEntity base)) {
            return InteractionResult.SUCCESS;
        }
        // A base that no formed gate owns has no access rules to check, so anyone may open it.
        final boolean allowed = gateAt(serverLevel, pos).map(gate -> gate.access().allows(Cause.of(player), GateRight.CONFIGURE))
                .orElse(true);
        if (!allowed) {
            player.displayClientMessage(Component.translatable("sgcraft.gate.not_yours"), true);
            // Shows the refusal in the action bar and fails, so the menu never opens.
            return InteractionResult.FAIL;
        }
        // The menu works on the base's own camouflage container.
        player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new GateBaseMenu(id, inventory, base.camouflage()),
                                               Component.translatable("container.sgcraft.stargate_base")));
        return InteractionResult.SUCCESS;
    }

    @Override
    public float getExplosionResistance(final BlockState state, final BlockGetter level, final BlockPos pos,
                                        final Explosion explosion) {
        // Because invulnerable answers false outside a server level, reads on the client side get
        // the normal resistance.
        return invulnerable(level, pos) ? INVULNERABLE_RESISTANCE : super.getExplosionResistance(state, level, pos, explosion);
    }

    /// Fits the upgrade the stack holds to the gate whose block stands at `pos`; the upgrade is used up unless the
    /// player has infinite materials. Stacks that hold no upgrade pass.
    static InteractionResult fitUpgrade(final ItemStack stack, final Level level, final BlockPos pos, final Player player) {
        // The upgrade check comes before the side check, so a non-upgrade stack passes on the
        // client and the server alike.
        final Optional<GateUpgrade> upgrade = GateUpgrade.of(stack);
        if (upgrade.isEmpty()) {
            return InteractionResult.PASS;
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            // The client answers SUCCESS for any upgrade item and leaves the fitting to the
            // server.
            return InteractionResult.SUCCESS;
        }
        final Optional<SGStargate> gate = gateAt(serverLevel, pos);
        if (gate.isEmpty()) {
            // With no gate at the position the stack passes, and useItemOn falls back to the
            // empty-hand use.
            return InteractionResult.PASS;
        }
        final ActionResult result = gate.get().fit(upgrade.get(), stack, Cause.of(player));
        if (result == ActionResult.DONE) {
            // Takes one item from the stack; consume leaves the stack alone for players with
            // infinite materials.
            stack.consume(1, player);
            return InteractionResult.SUCCESS;
        }
        // The message key is built from the result's name in lower case, so a result named X gives
        // sgcraft.gate.upgrade.x. Locale.ROOT keeps that lowercasing the same in every locale.
        player.displayClientMessage(Component.translatable("sgcraft.gate.upgrade." + result.name().toLowerCase(java.util.Locale.ROOT)), true);
        return InteractionResult.FAIL;
    }

    /// Whether the block at `pos` belongs to an invulnerable gate.
    static boolean invulnerable(final BlockGetter level, final BlockPos pos) {
        // False when the level is not a server level, no server is current, no gate owns the
        // position, or the gate has no INVULNERABLE value set.
        return level instanceof ServerLevel serverLevel && gateAt(serverLevel, pos)
                .map(gate -> gate.get(GateProperties.INVULNERABLE).orElse(false)).orElse(false);
    }

    private static Optional<SGStargate> gateAt(final ServerLevel level, final BlockPos pos) {
        // Empty while no server is current. Otherwise it asks the registry for the gate with a
        // part at this dimension and position.
        return SGServer.current().flatMap(server -> server.stargates().partAt(GlobalPos.of(level.dimension(), pos)));
    }
}
