// Stand-in for Minecraft's Options (not the real game): only the members the project calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** The player's options: the key mappings the project reads. */
public class Options {
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.KEY_SPACE, KeyMapping.Category.MOVEMENT);
}
