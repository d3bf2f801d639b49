package com.valsalor.sgcraft.mod.rings;

import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.settings.SettingCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/// Ring platforms: the energy one holds; what a trip costs, once and for each block between the platforms; how
/// far, in blocks, a remote and a panel reach a platform; how far apart two platforms may be linked.
public record RingSettings(double capacity, double tripCost, double costPerBlock, double remoteReach, double panelReach,
                           int linkRange) {

    /**
     * In component order: 4000 held, 100 a trip plus 10 a block, remote reach 8, panel reach 16,
     * link range 256.
     */
    public static final RingSettings DEFAULTS = new RingSettings(4000.0, 100.0, 10.0, 8.0, 16.0, 256);

    /**
     * A missing field takes its default. An out-of-range value fails the parse rather than being
     * clamped. Capping reach at 64 bounds the block scan in Rings.nearest to 133³ positions.
     */
    public static final Codec<RingSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            SettingCodecs.field("capacity", SettingCodecs.positive(), DEFAULTS.capacity).forGetter(RingSettings::capacity),
            SettingCodecs.field("trip_cost", SettingCodecs.atLeast(0.0), DEFAULTS.tripCost).forGetter(RingSettings::tripCost),
            SettingCodecs.field("cost_per_block", SettingCodecs.atLeast(0.0), DEFAULTS.costPerBlock).forGetter(RingSettings::costPerBlock),
            SettingCodecs.field("remote_reach", Codec.doubleRange(1.0, 64.0), DEFAULTS.remoteReach).forGetter(RingSettings::remoteReach),
            SettingCodecs.field("panel_reach", Codec.doubleRange(1.0, 64.0), DEFAULTS.panelReach).forGetter(RingSettings::panelReach),
            SettingCodecs.field("link_range", Codec.intRange(1, 4096), DEFAULTS.linkRange).forGetter(RingSettings::linkRange)
    ).apply(instance, RingSettings::new));

    /// The settings in force: the running server's, else the defaults (rings run on the server only).
    public static RingSettings current() {
        return SGServer.current().map(server -> server.config().options().rings()).orElse(DEFAULTS);
    }

    /// The energy one piece of naquadah burnt in a platform gives, as the server's energy settings say.
    public static double naquadahEnergy() {
        // Read from the whole config, not the rings section, so it falls back to the config's
        // defaults.
        return SGServer.current().map(server -> server.config()).orElse(SGConfig.DEFAULTS).energyPerNaquadah();
    }

    /// What a trip between platforms `distance` blocks apart costs the platform that sends it.
    public double cost(final double distance) {
        // A negative distance counts as 0. For example, 30 blocks apart at the defaults costs 100
        // + 10 × 30 = 400.
        return this.tripCost + this.costPerBlock * Math.max(0.0, distance);
    }
}
