package com.valsalor.sgcraft.mod.energy;

import com.valsalor.sgcraft.mod.SGConfig;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/// What dialing costs a gate, before the multipliers of the eighth and ninth chevrons: each chevron locked, opening
/// the wormhole, and each tick it stays open.
public record DialCosts(Cost chevron, Cost open, Cost tick) {

    public static final DialCosts DEFAULTS = new DialCosts(new Cost(100.0), new Cost(1000.0), new Cost(1.0));

    public static final Codec<DialCosts> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            SGConfig.field("per_chevron", Cost.CODEC, DEFAULTS.chevron).forGetter(DialCosts::chevron),
            SGConfig.field("open", Cost.CODEC, DEFAULTS.open).forGetter(DialCosts::open),
            SGConfig.field("per_tick", Cost.CODEC, DEFAULTS.tick).forGetter(DialCosts::tick)
    ).apply(instance, DialCosts::new));

    public Cost get(final Kind kind) {
        return switch (kind) {
            case CHEVRON -> this.chevron;
            case OPEN -> this.open;
            case TICK -> this.tick;
        };
    }

    public enum Kind {
        CHEVRON,
        OPEN,
        TICK
    }

    /// One cost, in gate energy units.
    public record Cost(double energy) {

        public static final Codec<Cost> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                SGConfig.atLeast(0.0).fieldOf("energy").forGetter(Cost::energy)
        ).apply(instance, Cost::new));
    }
}
