// Stand-in for Minecraft's GUI sprite scaling (not the real game): only the members the project calls.
package net.minecraft.client.resources.metadata.gui;

/** How a GUI sprite fills a larger area. */
public sealed interface GuiSpriteScaling permits GuiSpriteScaling.Stretch, GuiSpriteScaling.NineSlice, GuiSpriteScaling.Tile {

    /** Stretched over the area. */
    record Stretch() implements GuiSpriteScaling {
    }

    /** Nine-sliced from a sprite authored at width x height. */
    record NineSlice(int width, int height) implements GuiSpriteScaling {
    }

    /** Tiled at width x height. */
    record Tile(int width, int height) implements GuiSpriteScaling {
    }
}
