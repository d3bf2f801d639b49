// Stand-in for Minecraft's BlockBehaviour (not the real game): only the members the project calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import java.util.function.ToIntFunction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

/** What a block does; here only its settings. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(final Properties properties) {
        this.properties = properties;
    }

    /** How a block of its kind is written and read; each kind gives its own. */
    protected abstract MapCodec<? extends Block> codec();

    /** A codec of blocks made from their settings alone. */
    protected static <B extends Block> MapCodec<B> simpleCodec(final Function<Properties, B> factory) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(propertiesCodec()).apply(instance, factory));
    }

    /** The block's settings as a field of its codec: none are written, a block read gets new ones. */
    protected static <B extends Block> RecordCodecBuilder<B, Properties> propertiesCodec() {
        return MapCodec.unit(Properties::of).forGetter(block -> block.properties);
    }

    /** A block's settings, with the key it is registered under. */
    public static class Properties {
        private ResourceKey<Block> id;
        private float destroyTime;
        private float explosionResistance;

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(final ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public ResourceKey<Block> id() {
            return this.id;
        }

        public Properties strength(final float destroyTime, final float explosionResistance) {
            this.destroyTime = destroyTime;
            // Stored as given; the game clamps a negative explosion resistance to 0.
            this.explosionResistance = explosionResistance;
            return this;
        }

        private boolean hasCollision = true;
        private boolean replaceable;
        private ToIntFunction<BlockState> lightEmission = state -> 0;

        /** Nothing collides with the block. */
        public Properties noCollision() {
            this.hasCollision = false;
            return this;
        }

        /** Breaking the block drops nothing. */
        public Properties noLootTable() {
            // Ignored in this stub; the game's clears the block's loot table.
            return this;
        }

        /** Placing a block may take its place. */
        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        /** The light each state gives. */
        public Properties lightLevel(final ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        float destroyTime() {
            return this.destroyTime;
        }

        public float explosionResistance() {
            return this.explosionResistance;
        }

        boolean isReplaceable() {
            return this.replaceable;
        }

        int lightEmission(final BlockState state) {
            return this.lightEmission.applyAsInt(state);
        }
    }

    /** A player using the block with an empty hand, or an item with no use on it; passes by default. */
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player,
                                               final BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** What the block does to an entity in it as the entity applies the effects of the blocks it is in (here without
     * the game's effect applier); nothing by default. */
    protected void entityInside(final BlockState state, final Level level, final BlockPos pos,
                                final net.minecraft.world.entity.Entity entity) {
    }

    /** Runs after a block of this kind at {@code pos} was replaced by another; nothing by default. */
    protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level, final BlockPos pos,
                                               final boolean movedByPiston) {
    }

    /**
     * The state the block takes when its neighbour in {@code direction} changed to {@code neighborState}; it stays as
     * it is by default.
     */
    protected BlockState updateShape(final BlockState state, final LevelReader level, final ScheduledTickAccess scheduledTickAccess,
                                     final BlockPos pos, final Direction direction, final BlockPos neighborPos,
                                     final BlockState neighborState, final RandomSource random) {
        return state;
    }

    /** Runs after the block was set where {@code old} stood; nothing by default. */
    protected void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState old,
                           final boolean movedByPiston) {
    }

    /** A player using the block with an item; tries again as with an empty hand by default. */
    protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level, final BlockPos pos,
                                          final Player player, final InteractionHand hand, final BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** The fluid standing in a state of the block; none by default. */
    protected FluidState getFluidState(final BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    /** Whether a fluid, as from a bucket, may take the state's place: when placing a block may. */
    protected boolean canBeReplaced(final BlockState state, final net.minecraft.world.level.material.Fluid fluid) {
        // Only the replaceable test in this stub; the game's also lets a fluid replace any block
        // that isn't solid.
        return state.canBeReplaced();
    }

    /** The stack a player picking the block gets: the block's item. */
    protected ItemStack getCloneItemStack(final net.minecraft.world.level.LevelReader level, final BlockPos pos,
                                          final BlockState state, final boolean includeData) {
        return new ItemStack(state.getBlock());
    }
}
