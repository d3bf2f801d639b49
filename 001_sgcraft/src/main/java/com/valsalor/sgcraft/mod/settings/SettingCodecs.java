package com.valsalor.sgcraft.mod.settings;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import java.util.Optional;

/// The codec pieces the settings sections share. They stand apart from `SGConfig`, which holds every section: a
/// section that built its codec through `SGConfig` would start loading `SGConfig` from its own start-up, and
/// `SGConfig` would then read that section's codec before it is set.
public final class SettingCodecs {

    private SettingCodecs() {
    }

    /// A field that reads as `defaultValue` when left out and is always written, so the file shows every value.
    public static <A> MapCodec<A> field(final String name, final Codec<A> codec, final A defaultValue) {
        // Writing wraps the value in Optional.of, so even a default is written out.
        return codec.optionalFieldOf(name).xmap(value -> value.orElse(defaultValue), Optional::of);
    }

    /// Finite amounts at or above `min`.
    public static Codec<Double> atLeast(final double min) {
        // The finite check is needed because +Infinity passes value >= min. NaN fails both tests.
        return Codec.DOUBLE.validate(value -> Double.isFinite(value) && value >= min ? DataResult.success(value)
                : DataResult.error(() -> "Not a finite amount at or above " + min + ": " + value));
    }

    /// Finite amounts above 0.
    public static Codec<Double> positive() {
        // Rejects 0, negatives, NaN and the infinities.
        return Codec.DOUBLE.validate(value -> Double.isFinite(value) && value > 0.0 ? DataResult.success(value)
                : DataResult.error(() -> "Not a finite amount above 0: " + value));
    }
}
