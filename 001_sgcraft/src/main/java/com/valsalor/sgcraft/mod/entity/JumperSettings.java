package com.valsalor.sgcraft.mod.entity;

import static com.valsalor.sgcraft.mod.settings.SettingCodecs.atLeast;
import static com.valsalor.sgcraft.mod.settings.SettingCodecs.field;
import static com.valsalor.sgcraft.mod.settings.SettingCodecs.positive;

import com.valsalor.sgcraft.mod.SGServer;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/// Puddle jumpers: the energy their generator holds; what the shield and the cloak drain each tick; the energy the
/// shield spends for each point of a blow it stops; how many ticks a knocked down shield stays down; the damage the
/// hull takes before the jumper breaks; the speed, in blocks a tick, a crash may shed unharmed, and the damage for
/// each block a tick above it; how many drones the bays hold, what a drone's strike does, and the energy and ticks
/// the bays take to make a new one.
public record JumperSettings(double generatorCapacity, double shieldDrain, double cloakDrain, double hitCost,
                             int knockdownTicks, float hull, double crashSpeed, float crashDamage, int drones,
                             float droneDamage, double droneCost, int droneTicks) {

    /**
     * At these values, a full generator runs the shield for 20,000 ticks, or the cloak for 12,500.
     * At 100 a point, it stops a blow of 1,000. Each drone costs 500 and takes 200 ticks.
     */
    public static final JumperSettings DEFAULTS = new JumperSettings(100_000.0, 5.0, 8.0, 100.0, 200, 40.0F, 0.5, 10.0F,
                                                                     12, 20.0F, 500.0, 200);

    /**
     * Ranges are enforced on read: knockdown_ticks 0 to 12000, drone_ticks at least 1, and
     * hit_cost and generator_capacity positive, so JumperPower can divide by hitCost and clamp to
     * the capacity.
     */
    public static final Codec<JumperSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            field("generator_capacity", positive(), DEFAULTS.generatorCapacity)
                    .forGetter(JumperSettings::generatorCapacity),
            field("shield_drain", atLeast(0.0), DEFAULTS.shieldDrain).forGetter(JumperSettings::shieldDrain),
            field("cloak_drain", atLeast(0.0), DEFAULTS.cloakDrain).forGetter(JumperSettings::cloakDrain),
            field("hit_cost", positive(), DEFAULTS.hitCost).forGetter(JumperSettings::hitCost),
            field("knockdown_ticks", Codec.intRange(0, 12000), DEFAULTS.knockdownTicks)
                    .forGetter(JumperSettings::knockdownTicks),
            field("hull", Codec.floatRange(1.0F, 10000.0F), DEFAULTS.hull).forGetter(JumperSettings::hull),
            field("crash_speed", Codec.doubleRange(0.0, 4.0), DEFAULTS.crashSpeed).forGetter(JumperSettings::crashSpeed),
            field("crash_damage", Codec.floatRange(0.0F, 1000.0F), DEFAULTS.crashDamage)
                    .forGetter(JumperSettings::crashDamage),
            field("drones", Codec.intRange(0, 64), DEFAULTS.drones).forGetter(JumperSettings::drones),
            field("drone_damage", Codec.floatRange(0.0F, 1000.0F), DEFAULTS.droneDamage)
                    .forGetter(JumperSettings::droneDamage),
            field("drone_cost", atLeast(0.0), DEFAULTS.droneCost).forGetter(JumperSettings::droneCost),
            field("drone_ticks", Codec.intRange(1, 12000), DEFAULTS.droneTicks).forGetter(JumperSettings::droneTicks)
    ).apply(instance, JumperSettings::new));

    /// The settings in force: the running server's, else the defaults (jumpers are run by the server; clients see
    /// what the jumper itself tells them).
    public static JumperSettings current() {
        return SGServer.current().map(server -> server.config().options().jumper()).orElse(DEFAULTS);
    }

    /// The damage a crash that shed `speed` blocks a tick does: none up to the crash speed.
    public float crash(final double speed) {
        // With crashSpeed 0.5 and crashDamage 10, shedding 1.2 blocks a tick does 7, and 0.4 does
        // none.
        return (float) Math.max(0.0, speed - this.crashSpeed) * this.crashDamage;
    }
}
