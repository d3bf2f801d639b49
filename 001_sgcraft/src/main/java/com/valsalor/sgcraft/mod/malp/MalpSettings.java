package com.valsalor.sgcraft.mod.malp;

import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.settings.SettingCodecs;
import com.valsalor.sgcraft.mod.settings.SharedSettings;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/// MALPs: the energy a battery holds; what a power unit and a charger give a battery each tick; what standing and
/// driving drain each tick; how far, in blocks, a console reaches a MALP; how many ticks a MALP's view lingers once
/// the signal is lost; whether hurting the console breaks its link; how many players may watch one console and from
/// how far; what a tablet drains each tick.
public record MalpSettings(long batteryCapacity, long powerUnitChargeRate, long chargerChargeRate, double idleDrain,
                           double driveDrain, int signalRange, int lingerTicks, boolean consoleDamageInterrupts,
                           int consoleSpectators, int spectatorRange, double tabletDrain) {

    /**
     * Each field's value here is passed to the codec below as that field's default, so each must
     * lie inside its range there: 256 in 16–4096, 200 in 0–6000, 4 in 0–64, 16 in 1–512.
     */
    public static final MalpSettings DEFAULTS = new MalpSettings(100_000L, 200L, 100L, 0.5, 2.0, 256, 200, true, 4, 16, 1.0);

    /**
     * Capacity and charge rates may be 0 but not negative; a negative amount fails decoding with
     * this message instead of being clamped.
     */
    private static final Codec<Long> AMOUNT = Codec.LONG.validate(value -> value >= 0L
            ? DataResult.success(value)
            : DataResult.error(() -> "An amount below 0: " + value));

    /**
     * The fields must be grouped in the record's parameter order, since `MalpSettings::new` takes
     * them positionally; the keys are the names in the config file.
     */
    public static final Codec<MalpSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            SettingCodecs.field("battery_capacity", AMOUNT, DEFAULTS.batteryCapacity).forGetter(MalpSettings::batteryCapacity),
            SettingCodecs.field("power_unit_charge_rate", AMOUNT, DEFAULTS.powerUnitChargeRate).forGetter(MalpSettings::powerUnitChargeRate),
            SettingCodecs.field("charger_charge_rate", AMOUNT, DEFAULTS.chargerChargeRate).forGetter(MalpSettings::chargerChargeRate),
            SettingCodecs.field("idle_drain", SettingCodecs.atLeast(0.0), DEFAULTS.idleDrain).forGetter(MalpSettings::idleDrain),
            SettingCodecs.field("drive_drain", SettingCodecs.atLeast(0.0), DEFAULTS.driveDrain).forGetter(MalpSettings::driveDrain),
            SettingCodecs.field("signal_range", Codec.intRange(16, 4096), DEFAULTS.signalRange).forGetter(MalpSettings::signalRange),
            SettingCodecs.field("linger_ticks", Codec.intRange(0, 6000), DEFAULTS.lingerTicks).forGetter(MalpSettings::lingerTicks),
            SettingCodecs.field("console_damage_interrupts", Codec.BOOL, DEFAULTS.consoleDamageInterrupts)
                    .forGetter(MalpSettings::consoleDamageInterrupts),
            SettingCodecs.field("console_spectators", Codec.intRange(0, 64), DEFAULTS.consoleSpectators).forGetter(MalpSettings::consoleSpectators),
            SettingCodecs.field("spectator_range", Codec.intRange(1, 512), DEFAULTS.spectatorRange).forGetter(MalpSettings::spectatorRange),
            SettingCodecs.field("tablet_drain", SettingCodecs.atLeast(0.0), DEFAULTS.tabletDrain).forGetter(MalpSettings::tabletDrain)
    ).apply(instance, MalpSettings::new));

    /// The settings in force: the running server's, else those the server sent this client.
    public static MalpSettings current() {
        // Only when no server is running here does the client fall back to the values the server
        // sent it.
        return SGServer.current().map(server -> server.config().options().malp()).orElseGet(SharedSettings::malp);
    }

    /// The gate energy a naquadah adds to a battery crafted with it: the running server's energy per naquadah, else
    /// the default.
    public static double naquadahEnergy() {
        // Unlike `current()`, a client without a running server gets the default here, not a value
        // synced from the server.
        return SGServer.current().map(server -> server.config().energyPerNaquadah()).orElse(SGConfig.DEFAULTS.energyPerNaquadah());
    }
}
