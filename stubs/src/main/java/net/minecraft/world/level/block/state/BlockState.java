// Stand-in for Minecraft's BlockState (not the real game): only the members the project calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.core.BlockPos;

/** One state of a block, as placed in a world: the block and its properties' values. */
public class BlockState {
    /** Written as {"Name": its block's id}; read back as that block's default state (property values aren't kept). */
    public static final Codec<BlockState> CODEC = Identifier.CODEC.fieldOf("Name").codec().comapFlatMap(id -> {
        final Block block = ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).getValue(id);
        return block == null ? DataResult.error(() -> "No block " + id) : DataResult.success(block.defaultBlockState());
    }, state -> BuiltInRegistries.BLOCK.getKey(state.getBlock()));

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(final Block block, final Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    /** The fluid standing in it: a liquid block's own, else none. */
    public FluidState getFluidState() {
        // Skips the block's getFluidState, so an override of it has no effect here, unlike in the
        // game.
        return (this.block instanceof LiquidBlock liquid ? liquid.fluid() : Fluids.EMPTY).defaultFluidState();
    }

    public Block getBlock() {
        return this.block;
    }

    public boolean is(final Block block) {
        return this.block == block;
    }

    public boolean hasProperty(final Property<?> property) {
        return this.values.containsKey(property);
    }

    /** @throws IllegalArgumentException when the block has no such property */
    public <T extends Comparable<T>> T getValue(final Property<T> property) {
        if (!this.values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this.block);
        }
        return property.getValueClass().cast(this.values.get(property));
    }

    /** The state with {@code property} at {@code value}. @throws IllegalArgumentException when the block has no such property */
    public <T extends Comparable<T>, V extends T> BlockState setValue(final Property<T> property, final V value) {
        if (!this.values.containsKey(property) || !property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this.block);
        }
        final Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(this.values);
        changed.put(property, value);
        // A new object each call in this stub, where the game returns one shared state; compare
        // with equals, not ==.
        return new BlockState(this.block, changed);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof BlockState state && state.block == this.block && state.values.equals(this.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(this.block), this.values);
    }

    @Override
    public String toString() {
        return "Block{" + this.block + "}" + this.values;
    }

    public boolean isAir() {
        // Only plain air counts here; the game also counts cave and void air.
        return this.block == Blocks.AIR;
    }

    /** Runs the block's hook after this state was set where {@code old} stood. */
    public void onPlace(final Level level, final BlockPos pos, final BlockState old, final boolean movedByPiston) {
        this.block.onPlace(this, level, pos, old, movedByPiston);
    }

    /** Runs the block's hook after this state was replaced by another block's. */
    public void affectNeighborsAfterRemoval(final ServerLevel level, final BlockPos pos, final boolean movedByPiston) {
        this.block.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    /** The player uses the block with an empty hand: what the block does with it. */
    public InteractionResult useWithoutItem(final Level level, final Player player, final BlockHitResult hit) {
        return this.block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    /** The entity is in the block, applying its effects: what the block does to it. */
    public void entityInside(final Level level, final BlockPos pos, final net.minecraft.world.entity.Entity entity) {
        this.block.entityInside(this, level, pos, entity);
    }

    /** Whether a block placed here may take its place: a replaceable one, unless it is the block placed. */
    public boolean canBeReplaced(final BlockPlaceContext context) {
        return this.canBeReplaced() && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(this.block.asItem()));
    }

    /** Whether placing a block may take its place: air, or a block that says so. */
    public boolean canBeReplaced() {
        return this.isAir() || this.block.properties.isReplaceable();
    }

    /** How long the block takes to break; below 0 for one that can't be broken. */
    public float getDestroySpeed(final BlockGetter level, final BlockPos pos) {
        return this.block.properties.destroyTime();
    }

    /** The light the state gives. */
    public int getLightEmission() {
        return this.block.properties.lightEmission(this);
    }

    public int getLightEmission(final BlockGetter level, final BlockPos pos) {
        return this.getLightEmission();
    }

    /** The player uses the block with the item in hand: what the block does with it. */
    public InteractionResult useItemOn(final net.minecraft.world.item.ItemStack stack, final Level level, final Player player,
                                       final net.minecraft.world.InteractionHand hand, final BlockHitResult hit) {
        return this.block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    /** Whether it stops entities moving through it: anything but air, liquids and blocks placing replaces. */
    public boolean blocksMotion() {
        return !this.isAir() && !this.block.properties.isReplaceable() && this.getFluidState().isEmpty();
    }

    /** The stack a player in creative mode picks from the block: its item. */
    public net.minecraft.world.item.ItemStack getCloneItemStack(final BlockGetter level, final BlockPos pos,
                                                                final boolean includeData) {
        // Skips the block's getCloneItemStack, which the game calls, so overrides have no effect
        // here.
        return new net.minecraft.world.item.ItemStack(this.block.asItem());
    }
}
