// Stand-in for Minecraft's AtlasIds (not the real game): only the members the project calls.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
    /** The atlas of GUI sprites. */
    public static final Identifier GUI = Identifier.fromNamespaceAndPath("minecraft", "gui");

    private AtlasIds() {
    }
}
