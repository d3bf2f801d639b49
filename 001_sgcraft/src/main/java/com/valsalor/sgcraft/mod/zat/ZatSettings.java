package com.valsalor.sgcraft.mod.zat;

import com.valsalor.sgcraft.mod.settings.SettingCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/// The zat: how long a shot stuns, how far it reaches in blocks, and the ticks between shots.
public record ZatSettings(int stunTicks, double range, int cooldownTicks) {

    public static final ZatSettings DEFAULTS = new ZatSettings(200, 32.0, 10);

    /**
     * Stun runs 1 to 12000 ticks, range 1 to 128 blocks, cooldown 0 to 1200 ticks; a cooldown of 0
     * lets the zat fire every tick.
     */
    public static final Codec<ZatSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            SettingCodecs.field("stun_ticks", Codec.intRange(1, 12000), DEFAULTS.stunTicks).forGetter(ZatSettings::stunTicks),
            SettingCodecs.field("range", Codec.doubleRange(1.0, 128.0), DEFAULTS.range).forGetter(ZatSettings::range),
            SettingCodecs.field("cooldown_ticks", Codec.intRange(0, 1200), DEFAULTS.cooldownTicks).forGetter(ZatSettings::cooldownTicks)
    ).apply(instance, ZatSettings::new));
}
