/*
 * Client-only NeoForge mod entry point: its constructor installs Strata through the Sponge
 * bindings when a mod with id spongeapi is loaded, and through plain Minecraft otherwise.
 */
package org.renvebex.strata.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;

import org.renvebex.strata.minecraft.StrataMinecraft;
import org.renvebex.strata.sponge.StrataSponge;

@Mod(value = "strata", dist = Dist.CLIENT)
public final class StrataNeoForge {

    static final String SPONGE_API = "spongeapi";

    public StrataNeoForge() {
        install(ModList.get().isLoaded(SPONGE_API));
    }

    static void install(final boolean sponge) {
        if (sponge) {
            StrataSponge.install();
        } else {
            StrataMinecraft.install();
        }
    }
}
