/*
 * Forwards NeoForge server events to MalpLinks, which keeps the MALP links' state through static
 * calls. The server tick's end, a player's damage after it is applied, a player logging out and
 * the server stopping each reach one of its calls. The two mob checks ask it whether a position is
 * kept around.
 */
package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.malp.MalpLinks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// NeoForge game events for the MALPs: their links' tick, players hurt or leaving, and mobs near a loaded MALP,
/// which neither despawn nor are kept from spawning for want of a player nearby.
@EventBusSubscriber(modid = SGCraft.MOD_ID)
public final class MalpNeoForge {

    private MalpNeoForge() {
    }

    /**
     * Post fires once per server tick, after that tick's work.
     */
    @SubscribeEvent
    public static void tick(final ServerTickEvent.Post event) {
        MalpLinks.tick(event.getServer());
    }

    @SubscribeEvent
    public static void hurt(final LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof final ServerPlayer player) {
            MalpLinks.hurt(player);
        }
    }

    @SubscribeEvent
    public static void left(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof final ServerPlayer player) {
            // Only server players are handed to MalpLinks on logout.
            MalpLinks.close(player);
        }
    }

    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent event) {
        // Nothing from the event is passed on.
        MalpLinks.stopped();
    }

    @SubscribeEvent
    public static void keepNearMalps(final MobDespawnEvent event) {
        if (event.getLevel() instanceof final ServerLevel level && MalpLinks.keepsAround(level, event.getEntity().position())) {
            // DENY keeps the mob from despawning even with no player near; when keepsAround is
            // false the result is left alone.
            event.setResult(MobDespawnEvent.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void spawnNearMalps(final MobSpawnEvent.PositionCheck event) {
        if (event.getLevel() instanceof final ServerLevel level && MalpLinks.keepsAround(level, event.getEntity().position())) {
            // SUCCEED passes the spawn position check that would otherwise need a player nearby;
            // elsewhere the default check runs.
            event.setResult(MobSpawnEvent.PositionCheck.Result.SUCCEED);
        }
    }
}
