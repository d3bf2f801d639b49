/*
 * Cancels incoming damage to server players that RingHolds reports as held, so no part of the blow
 * lands.
 */
package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.rings.RingHolds;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/// NeoForge game events for the rings: players the rings hold take no damage.
@EventBusSubscriber(modid = SGCraft.MOD_ID)
public final class RingHoldsNeoForge {

    private RingHoldsNeoForge() {
    }

    @SubscribeEvent
    public static void heldPlayersTakeNoDamage(final LivingIncomingDamageEvent event) {
        // Only server players are checked; other entities take damage as usual.
        if (event.getEntity() instanceof final ServerPlayer player && RingHolds.held(player)) {
            event.setCanceled(true);
        }
    }
}
