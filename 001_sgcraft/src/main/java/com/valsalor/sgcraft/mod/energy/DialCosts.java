package com.valsalor.sgcraft.mod.energy;

import com.valsalor.sgcraft.api.gate.GateSize;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.settings.SettingCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/// What dialing costs a gate, before the multipliers of the eighth and ninth chevrons: each chevron locked, opening
/// the wormhole, and each tick it stays open. A [Bill] scales them to one dial: by the gate's size, the distance
/// dialed (the opening alone) and the chevrons the address needs.
public record DialCosts(Cost chevron, Cost open, Cost tick) {

    /**
     * These are also the fallbacks for any field the settings leave out.
     */
    public static final DialCosts DEFAULTS = new DialCosts(new Cost(100.0), new Cost(1000.0), new Cost(1.0));

    /// A standard gate's radius; a bigger ring costs more by the cube of its radius over this.
    public static final int STANDARD_RADIUS = 2;
    /// How far, in blocks, a gate in another world counts as being: as far as a world reaches.
    public static final double OTHER_WORLD_DISTANCE = 30_000_000.0;
    /// The distance, in blocks, at which the opening costs twice as much with a distance factor of 1.
    private static final double NEARBY = 16.0;

    public static final Codec<DialCosts> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            SettingCodecs.field("per_chevron", Cost.CODEC, DEFAULTS.chevron).forGetter(DialCosts::chevron),
            SettingCodecs.field("open", Cost.CODEC, DEFAULTS.open).forGetter(DialCosts::open),
            SettingCodecs.field("per_tick", Cost.CODEC, DEFAULTS.tick).forGetter(DialCosts::tick)
    ).apply(instance, DialCosts::new));

    public Cost get(final Kind kind) {
        // A switch expression with no default, so adding a Kind without a case here fails to
        // compile.
        return switch (kind) {
            case CHEVRON -> this.chevron;
            case OPEN -> this.open;
            case TICK -> this.tick;
        };
    }

    /// This dial's costs, whole units: these costs times the gate's [#sizeFactor], times `multiplier` (see
    /// [#symbolMultiplier]), and for the opening times `distanceFactor` too (see [#distanceFactor]).
    public Bill bill(final GateSize size, final double distanceFactor, final double multiplier) {
        // With a radius-4 gate and a multiplier of 2, the scale is 8 × 2 = 16, and each chevron
        // costs round(100 × 16) = 1600.
        final double scale = sizeFactor(size) * multiplier;
        // Each cost is rounded to the nearest whole unit, so a small enough cost comes to 0.
        return new Bill(Math.round(this.chevron.energy() * scale), Math.round(this.open.energy() * scale * distanceFactor),
                        Math.round(this.tick.energy() * scale));
    }

    /// 1 for a standard gate, 8 for a ring twice its radius.
    public static double sizeFactor(final GateSize size) {
        // The radius is divided as a double, so radius 3 gives 1.5 (a factor of 3.375) rather than
        // an integer 1.
        final double ratio = (double) size.radius() / STANDARD_RADIUS;
        return ratio * ratio * ratio;
    }

    /// What distance multiplies the opening by: 1 beside the gate, and `multiplier` more for each doubling of the
    /// distance past [#NEARBY] blocks; just 1 with a multiplier of 0.
    public static double distanceFactor(final double distance, final double multiplier) {
        // log1p(d/16)/log 2 is log2(1 + d/16). With a multiplier of 1, 0 blocks gives 1, 16 gives
        // 2 and 48 gives 3. OTHER_WORLD_DISTANCE gives about 21.8. A negative distance counts as
        // 0.
        return 1.0 + multiplier * Math.log1p(Math.max(0.0, distance) / NEARBY) / Math.log(2.0);
    }

    /// What a dial of `symbols` symbols multiplies every cost by: the server's inter-world multiplier for the eighth
    /// chevron, its other-group one for the ninth, 1 for fewer.
    public static double symbolMultiplier(final int symbols, final SGConfig config) {
        // Ten or more symbols pay the other-group multiplier too.
        return symbols >= 9 ? config.otherGroupMultiplier() : symbols == 8 ? config.interWorldMultiplier() : 1.0;
    }

    /// One dial's costs to the dialing gate, in whole energy units: each chevron as it locks, the opening, and each
    /// tick the wormhole stays open.
    public record Bill(long chevron, long open, long tick) {

        public static final Bill FREE = new Bill(0L, 0L, 0L);

        /// What must be at hand before dialing `symbols` symbols: every chevron and the opening.
        public long upFront(final int symbols) {
            // For example, 7 symbols at 100 each plus an opening of 1000 need 1700 up front.
            return this.chevron * symbols + this.open;
        }
    }

    public enum Kind {
        CHEVRON,
        OPEN,
        TICK
    }

    /// One cost, in gate energy units.
    public record Cost(double energy) {

        public static final Codec<Cost> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                SettingCodecs.atLeast(0.0).fieldOf("energy").forGetter(Cost::energy)
        ).apply(instance, Cost::new));
    }
}
