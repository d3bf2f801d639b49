// Stand-in for NeoForge's IConfigScreenFactory (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** Makes a mod's options screen, opened from the mod list over {@code modListScreen}. */
@FunctionalInterface
public interface IConfigScreenFactory {

    Screen createScreen(ModContainer container, Screen modListScreen);
}
