package com.valsalor.sgcraft.mod.rings;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/// The ring remote: used on a platform, it chooses the platform for linking (see [Rings#link]); used anywhere else,
/// it sends the nearest rings within the settings' remote reach on a trip.
public final class RingRemoteItem extends Item {

    public RingRemoteItem(final Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        // Only the server sends rings. Both sides return SUCCESS so the use ends here.
        if (player instanceof final ServerPlayer serverPlayer) {
            Rings.activate(serverPlayer, Rings.nearest(level, player.position(), RingSettings.current().remoteReach()));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        // Anything but a platform passes, so the click falls through to use and sends the nearest
        // rings instead.
        if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof final RingPlatformBlockEntity platform)) {
            return InteractionResult.PASS;
        }
        if (context.getPlayer() instanceof final ServerPlayer player) {
            Rings.link(player, platform);
        }
        return InteractionResult.SUCCESS;
    }
}
