package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.zpm.ZpmLinks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/// NeoForge game events for ZPM links: a player linking a ZPM device finishes the link by using a gate's base, and
/// the use does nothing else.
@EventBusSubscriber(modid = SGCraft.MOD_ID)
public final class ZpmLinksNeoForge {

    private ZpmLinksNeoForge() {
    }

    @SubscribeEvent
    public static void useGate(final PlayerInteractEvent.RightClickBlock event) {
        // Only server players can finish a link; when complete reports it finished one, the
        // block's own use is cancelled.
        if (event.getEntity() instanceof final ServerPlayer player && ZpmLinks.complete(player, event.getPos())) {
            event.setCanceled(true);
            // With the event cancelled, this is the result the click returns, so SUCCESS counts it
            // as handled rather than passed on.
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }
}
