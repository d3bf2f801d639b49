package com.valsalor.sgcraft.mod.malp;

import com.valsalor.sgcraft.mod.settings.SettingCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/// A MALP's own settings, which go with it when packed up, through gates and into the registry: whether it needs
/// energy to drive and to show its camera. One that doesn't runs on a flat battery, or with none, and draws nothing.
public record MalpOptions(boolean powerRequired) {

    /**
     * By default a MALP needs power.
     */
    public static final MalpOptions DEFAULTS = new MalpOptions(true);

    /**
     * The DEFAULTS value is handed to the field as its default, to stand for a missing
     * power_required.
     */
    public static final Codec<MalpOptions> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            SettingCodecs.field("power_required", Codec.BOOL, DEFAULTS.powerRequired).forGetter(MalpOptions::powerRequired)
    ).apply(instance, MalpOptions::new));

    public MalpOptions withPowerRequired(final boolean powerRequired) {
        return new MalpOptions(powerRequired);
    }
}
