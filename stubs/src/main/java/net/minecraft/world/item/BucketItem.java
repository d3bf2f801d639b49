// Stand-in for Minecraft's BucketItem (not the real game): only the members the project calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/** A bucket of a liquid, named here by the liquid's block. */
public class BucketItem extends Item {
    private final LiquidBlock content;

    public BucketItem(final LiquidBlock content, final Properties properties) {
        super(properties);
        this.content = content;
    }

    /** Pours the liquid out at the position if a liquid may take its place (air or a replaceable block); whether it did. */
    public boolean emptyContents(final @Nullable LivingEntity user, final Level level, final BlockPos pos, final @Nullable BlockHitResult hit) {
        final BlockState there = level.getBlockState(pos);
        // Unlike the game, no waterlogging, evaporation or sound.
        if (!there.canBeReplaced()) {
            return false;
        }
        level.setBlock(pos, this.content.defaultBlockState(), 11);
        return true;
    }
}
