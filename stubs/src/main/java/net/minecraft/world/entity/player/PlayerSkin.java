// Stand-in for Minecraft's PlayerSkin (not the real game): only the members the project calls.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** A player's skin textures: the 64x64 body texture. */
public record PlayerSkin(Texture body) {

    /** A texture by id. */
    public record Texture(Identifier texturePath) {
    }
}
