package com.valsalor.sgcraft.mod.zat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/// The zat's shots, counted on one target: a stun, a kill, then the body gone.
class ZatTest {

    @Test
    void whatAShotDoesFollowsTheShotsBefore() {
        assertEquals(Zat.Shot.STUN, Zat.shot(true, false));
        assertEquals(Zat.Shot.KILL, Zat.shot(true, true));
        assertEquals(Zat.Shot.DISINTEGRATE, Zat.shot(false, false));
    }

    @Test
    void oneShotStunsTwoKillThreeLeaveNothing() {
        final MinecraftServer server = new MinecraftServer();
        final ServerPlayer shooter = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "shooter"));
        final LivingEntity target = new LivingEntity(server.overworld(), UUID.randomUUID()) {
        };

        Zat.hit(shooter, target);
        assertTrue(target.isAlive() && Zat.stunned(target) && target.hasEffect(MobEffects.SLOWNESS));

        Zat.hit(shooter, target);
        assertFalse(target.isAlive() || Zat.stunned(target), "The second shot didn't kill");
        assertFalse(target.isRemoved(), "The body vanished with the second shot");

        Zat.hit(shooter, target);
        assertTrue(target.isRemoved(), "The third shot left the body");
    }
}
