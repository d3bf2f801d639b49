// Stand-in for NeoForge's GuiLayer (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One layer of the in-game HUD, drawn each frame in the order of the layers. */
@FunctionalInterface
public interface GuiLayer {

    void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
