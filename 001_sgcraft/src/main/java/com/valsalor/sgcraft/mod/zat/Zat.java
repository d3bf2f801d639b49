package com.valsalor.sgcraft.mod.zat;

import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.SGConfig;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/// The zat'nik'tel: one shot stuns, a second while stunned kills, a third on the body makes it vanish.
public final class Zat {

    /// How hard a stun slows its target: the slowness effect's amplifier.
    static final int STUN_AMPLIFIER = 4;

    /// The game time each stunned target's stun wears off, per target.
    private static final Map<LivingEntity, Long> STUNNED = new WeakHashMap<>();

    private Zat() {
    }

    /// Hits the target with a shot from the shooter.
    public static void hit(final ServerPlayer shooter, final LivingEntity target) {
        final ServerLevel level = shooter.level();
        // Whether the target is alive and stunned is read before the shot changes anything, so one
        // shot does only one thing.
        switch (shot(target.isAlive(), stunned(target))) {
            case STUN -> {
                final int ticks = settings().stunTicks();
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, STUN_AMPLIFIER));
                synchronized (STUNNED) {
                    // The stun lasts while the game time is below this: a stun of 100 ticks at
                    // time 5,000 lasts through tick 4,999 + 100.
                    STUNNED.put(target, target.level().getGameTime() + ticks);
                }
            }
            case KILL -> {
                synchronized (STUNNED) {
                    // The dead target's entry goes at once rather than waiting for the weak map to
                    // drop it.
                    STUNNED.remove(target);
                }
                // The greatest damage a float holds, so no health is left over.
                target.hurtServer(level, level.damageSources().indirectMagic(shooter, shooter), Float.MAX_VALUE);
            }
            // The body goes without a death or drops.
            case DISINTEGRATE -> target.discard();
        }
    }

    /// Whether a shot has stunned the target and the stun hasn't worn off.
    public static boolean stunned(final LivingEntity target) {
        final Long until;
        // `WeakHashMap` isn't safe across threads, so every use locks it. An entry also goes when
        // its target is collected.
        synchronized (STUNNED) {
            until = STUNNED.get(target);
        }
        // A dead target is never stunned, even before its time runs out.
        return until != null && target.isAlive() && target.level().getGameTime() < until;
    }

    /// What a shot does to a target: a dead one's body vanishes, a stunned one dies, any other is stunned.
    static Shot shot(final boolean alive, final boolean stunned) {
        return !alive ? Shot.DISINTEGRATE : stunned ? Shot.KILL : Shot.STUN;
    }

    static ZatSettings settings() {
        // With no server running, the default settings serve.
        return SGServer.current().map(SGServer::config).orElse(SGConfig.DEFAULTS).options().zat();
    }

    /// What one shot does.
    enum Shot {
        STUN,
        KILL,
        DISINTEGRATE
    }
}
