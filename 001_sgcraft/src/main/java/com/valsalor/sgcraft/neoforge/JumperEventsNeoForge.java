package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.entity.JumperShelter;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/// NeoForge's hook for the jumper's shelter: a blow from outside at a player in a jumper goes to the jumper.
@EventBusSubscriber(modid = SGCraft.MOD_ID)
public final class JumperEventsNeoForge {

    private JumperEventsNeoForge() {
    }

    @SubscribeEvent
    public static void ridersShelteredByJumpers(final LivingIncomingDamageEvent event) {
        // Only server players; when the jumper takes the blow, the player's damage is cancelled
        // entirely.
        if (event.getEntity() instanceof final ServerPlayer player
                && JumperShelter.takeBlow(player, player.level(), event.getSource(), event.getAmount())) {
            event.setCanceled(true);
        }
    }
}
