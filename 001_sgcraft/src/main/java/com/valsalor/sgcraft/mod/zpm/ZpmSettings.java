package com.valsalor.sgcraft.mod.zpm;

import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.settings.SettingCodecs;
import com.valsalor.sgcraft.mod.settings.SharedSettings;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/// ZPMs: the energy a charged one holds, the power of a tainted one's explosion (0 for none), and the chance, in
/// percent, that a loot chest holds one.
public record ZpmSettings(long capacity, float taintedExplosion, double chestChance) {

    /**
     * Capacity 10,000,000, explosion power 6, a 2 percent chest chance.
     */
    public static final ZpmSettings DEFAULTS = new ZpmSettings(10_000_000L, 6.0F, 2.0);

    /**
     * Capacity must be above 0 with no upper bound, explosion power 0 to 32, chest chance 0 to
     * 100.
     */
    public static final Codec<ZpmSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            SettingCodecs.field("capacity", Codec.LONG.validate(ZpmSettings::checkCapacity), DEFAULTS.capacity)
                    .forGetter(ZpmSettings::capacity),
            SettingCodecs.field("tainted_explosion", Codec.floatRange(0.0F, 32.0F), DEFAULTS.taintedExplosion)
                    .forGetter(ZpmSettings::taintedExplosion),
            SettingCodecs.field("chest_chance", Codec.doubleRange(0.0, 100.0), DEFAULTS.chestChance)
                    .forGetter(ZpmSettings::chestChance)
    ).apply(instance, ZpmSettings::new));

    /// The settings in force: the running server's, else those the server sent this client.
    public static ZpmSettings current() {
        // Checked at each call, so a running server's settings win over those a client was sent.
        return SGServer.current().map(server -> server.config().options().zpm()).orElseGet(SharedSettings::zpm);
    }

    /// These settings with the value under its key in the file changed; the capacity is rounded to a whole unit.
    /// @throws IllegalArgumentException for a key the section doesn't have
    public ZpmSettings with(final String key, final double value) {
        return switch (key) {
            // Math.round rounds halves up: 2.5 becomes 3.
            case "capacity" -> new ZpmSettings(Math.round(value), this.taintedExplosion, this.chestChance);
            // Narrowed to float.
            case "tainted_explosion" -> new ZpmSettings(this.capacity, (float) value, this.chestChance);
            case "chest_chance" -> new ZpmSettings(this.capacity, this.taintedExplosion, value);
            // Keys are the file's names, not the record's.
            default -> throw new IllegalArgumentException("ZPMs have no setting " + key);
        };
    }

    private static DataResult<Long> checkCapacity(final long capacity) {
        return capacity > 0L ? DataResult.success(capacity)
                : DataResult.error(() -> "A ZPM holds more than 0, not " + capacity);
    }
}
