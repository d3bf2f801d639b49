package org.renvebex.strata.sponge;

import org.renvebex.strata.minecraft.StrataMinecraft;

/**
 * The Sponge engine bindings for Strata.
 *
 */
public final class StrataSponge {

    private StrataSponge() {
    }

    /**
     * Installs Strata against the host Sponge platform.
     */
    public static void install() {
        // The current Minecraft scheduler becomes the fallback, so tasks still run while no Sponge
        // client or Strata plugin is present.
        StrataMinecraft.install(new SpongeCauseStack(), new SpongeScheduler(StrataMinecraft.scheduler()));
    }
}
