/*
 * On the server, a press searches for rings around the block's centre within the panel reach from
 * the current RingSettings. It passes the player and what it finds to Rings.activate. On the
 * client, it only reports success.
 */
package com.valsalor.sgcraft.mod.rings;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/// A ring panel: pressing it sends the nearest rings within the settings' panel reach on a trip, further than a
/// remote reaches.
public final class RingPanelBlock extends Block {

    public static final MapCodec<RingPanelBlock> CODEC = simpleCodec(RingPanelBlock::new);

    public RingPanelBlock(final Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<RingPanelBlock> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        // Only a server player starts a trip. On the client nothing happens here, yet SUCCESS is
        // still returned, so both sides treat the press as handled.
        if (player instanceof final ServerPlayer serverPlayer) {
            Rings.activate(serverPlayer, Rings.nearest(level, Vec3.atCenterOf(pos), RingSettings.current().panelReach()));
        }
        return InteractionResult.SUCCESS;
    }
}
