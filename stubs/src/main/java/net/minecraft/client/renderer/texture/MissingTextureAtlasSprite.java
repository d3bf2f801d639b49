// Stand-in for Minecraft's missing-texture sprite (not the real game): only the members the project calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** The sprite an atlas answers with for a name it does not hold. */
public final class MissingTextureAtlasSprite {
    private static final Identifier LOCATION = Identifier.fromNamespaceAndPath("minecraft", "missingno");

    private MissingTextureAtlasSprite() {
    }

    public static Identifier getLocation() {
        return LOCATION;
    }
}
