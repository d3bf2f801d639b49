// Stand-in for Minecraft's LevelLightEngine (not the real game): only the members the project calls.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.LightLayer;

/** A world's light; nothing is lit here, so every block is dark. */
public class LevelLightEngine {

    public LayerLightEventListener getLayerListener(final LightLayer layer) {
        // Always 0, unlike the game's real light.
        return pos -> 0;
    }
}
