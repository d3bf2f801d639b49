/*
 * Client-only mod entry point that hooks the mod's SettingsScreen into NeoForge's config screen
 * button for this mod.
 */
package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.mod.client.settings.SettingsScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * The options screen, client-only.
 */
@Mod(value = "sgcraft", dist = Dist.CLIENT)
public final class SGCraftConfigScreenNeoForge {

    /**
     * NeoForge builds this with the mod's container. The factory hands the screen that opened it
     * to SettingsScreen as its parent.
     */
    public SGCraftConfigScreenNeoForge(final ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (modContainer, parent) -> new SettingsScreen(parent));
    }
}
