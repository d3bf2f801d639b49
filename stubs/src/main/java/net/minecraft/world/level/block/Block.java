// Stand-in for Minecraft's Block (not the real game): only the members the project calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.jspecify.annotations.Nullable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;

/** A kind of block, with the states its properties make and the item that places it. */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_MOVE_BY_PISTON = 64;

    /** Each block's item, kept as block items are made. */
    private static final Map<Block, Item> ITEMS = new IdentityHashMap<>();

    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(final BlockBehaviour.Properties properties) {
        super(properties);
        final StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        this.createBlockStateDefinition(builder);
        this.stateDefinition = builder.create();
        this.defaultState = this.stateDefinition.any();
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(final BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return this.defaultState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return this.stateDefinition;
    }

    /** Records the item that places the block; a block item does this when made. */
    public static void registerItem(final Block block, final Item item) {
        ITEMS.put(block, item);
    }

    /** The block's item; null for a block without one. */
    @Override
    public Item asItem() {
        // Minecraft gives the air item here rather than null.
        return ITEMS.get(this);
    }

    /** The block's name, from the key it is registered under. */
    public Component getName() {
        return Component.translatable("block." + this.properties.id().identifier().getNamespace() + "."
                + this.properties.id().identifier().getPath());
    }

    @Override
    public String toString() {
        return this.properties.id() == null ? super.toString() : this.properties.id().identifier().toString();
    }

    /** Runs after the block was placed by {@code placer} (null when nothing placed it) from {@code stack}. */
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, final @Nullable LivingEntity placer,
                            final ItemStack stack) {
    }

    /** The state a player places; the default state unless the block says otherwise, or null where it can't go. */
    public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
        return this.defaultBlockState();
    }

    /** Every block state by its number; a state is numbered when first asked for. */
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new HashMap<>();

    /** The state's number, the same for the run. */
    public static synchronized int getId(final BlockState state) {
        // Numbers follow the order states are first asked for, unlike Minecraft, which numbers
        // every state at startup.
        return IDS.computeIfAbsent(state, numbered -> {
            STATES_BY_ID.add(numbered);
            return STATES_BY_ID.size() - 1;
        });
    }

    /** The state with the number; air for a number no state has. */
    public static synchronized BlockState stateById(final int id) {
        return id >= 0 && id < STATES_BY_ID.size() ? STATES_BY_ID.get(id) : Blocks.AIR.defaultBlockState();
    }

    /** Drops the stack at the block; drops go nowhere here. */
    public static void popResource(final Level level, final BlockPos pos, final ItemStack stack) {
    }

    /** Runs as a player starts to break the block; returns the state broken. */
    public BlockState playerWillDestroy(final Level level, final BlockPos pos, final BlockState state, final Player player) {
        return state;
    }

    /** How much of an explosion the block withstands. */
    public float getExplosionResistance(final BlockState state, final BlockGetter level, final BlockPos pos,
                                       final Explosion explosion) {
        return this.properties.explosionResistance();
    }
}
