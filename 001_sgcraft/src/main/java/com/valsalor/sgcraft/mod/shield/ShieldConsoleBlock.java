/*
 * A plain block with no block entity or state. A server player using it with an empty hand makes
 * ShieldConsoles.toggle raise or lower the shield of the nearest shielded gate in reach, and tell
 * the player how it went.
 */
package com.valsalor.sgcraft.mod.shield;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/// The shield console: pressing it raises or lowers the shield of the nearest shielded gate (see [ShieldConsoles]).
public final class ShieldConsoleBlock extends Block {

    public static final MapCodec<ShieldConsoleBlock> CODEC = simpleCodec(ShieldConsoleBlock::new);

    public ShieldConsoleBlock(final Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<ShieldConsoleBlock> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        // The client does nothing here, so the toggle and its message happen once, on the server.
        // SUCCESS is still returned on both sides.
        if (player instanceof final ServerPlayer serverPlayer) {
            ShieldConsoles.toggle(serverPlayer, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
