package com.valsalor.sgcraft.mod.entity;

import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/// Puddle jumpers: the energy their generator holds; what the shield and the cloak drain each tick; the energy the
/// shield spends for each point of a blow it stops; how many ticks a knocked down shield stays down; the damage the
/// hull takes before the jumper breaks; the speed, in blocks a tick, a crash may shed unharmed, and the damage for
/// each block a tick above it; how many drones the bays hold, what a drone's strike does, and the energy and ticks
/// the bays take to make a new one.
public record JumperSettings(double generatorCapacity, double shieldDrain, double cloakDrain, double hitCost,
                             int knockdownTicks, float hull, double crashSpeed, float crashDamage, int drones,
                             float droneDamage, double droneCost, int droneTicks) {

    public static final JumperSettings DEFAULTS = new JumperSettings(100_000.0, 5.0, 8.0, 100.0, 200, 40.0F, 0.5, 10.0F,
                                                                     12, 20.0F, 500.0, 200);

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

    /// A field read as `defaultValue` when left out and always written, as [SGConfig#field] makes them. The
    /// helpers are repeated here since [SGConfig]'s codec holds this one: calling into [SGConfig] while this class
    /// is being made would find this codec not yet made.
    private static <A> MapCodec<A> field(final String name, final Codec<A> codec, final A defaultValue) {
        return codec.optionalFieldOf(name).xmap(value -> value.orElse(defaultValue), Optional::of);
    }

    private static Codec<Double> atLeast(final double min) {
        return Codec.DOUBLE.validate(value -> Double.isFinite(value) && value >= min ? DataResult.success(value)
                : DataResult.error(() -> "Not a finite amount at or above " + min + ": " + value));
    }

    private static Codec<Double> positive() {
        return Codec.DOUBLE.validate(value -> Double.isFinite(value) && value > 0.0 ? DataResult.success(value)
                : DataResult.error(() -> "Not a finite amount above 0: " + value));
    }

    /// The settings in force: the running server's, else the defaults (jumpers are run by the server; clients see
    /// what the jumper itself tells them).
    public static JumperSettings current() {
        return SGServer.current().map(server -> server.config().options().jumper()).orElse(DEFAULTS);
    }

    /// The damage a crash that shed `speed` blocks a tick does: none up to the crash speed.
    public float crash(final double speed) {
        return (float) Math.max(0.0, speed - this.crashSpeed) * this.crashDamage;
    }
}
