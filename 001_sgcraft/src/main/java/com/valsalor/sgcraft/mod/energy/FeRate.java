package com.valsalor.sgcraft.mod.energy;

import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;

/// How FE, the energy of other mods' cables, turns into gate energy and back, at the running server's bridge
/// rates (the defaults without a server).
public final class FeRate {

    private FeRate() {
    }

    /// FE bought by one unit of gate energy coming in.
    public static double perGeIn() {
        return config().fePerGeIn();
    }

    /// FE one unit of gate energy gives going out.
    public static double perGeOut() {
        return config().fePerGeOut();
    }

    /// The gate energy `fe` coming in is worth.
    public static double toGeIn(final double fe) {
        // At 4 FE per unit, 100 FE coming in is worth 25 units.
        return fe / perGeIn();
    }

    /// The FE `ge` going out gives.
    public static double toFeOut(final double ge) {
        return ge * perGeOut();
    }

    private static SGConfig config() {
        // The config is read on every call, so the current server's rates always apply.
        return SGServer.current().map(SGServer::config).orElse(SGConfig.DEFAULTS);
    }
}
