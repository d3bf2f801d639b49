// Stand-in for Minecraft's player skin cache (not the real game): only the members the project calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

/** Skins by profile; nothing is downloaded, so every profile has the default skin. */
public final class PlayerSkinRenderCache {
    private static final Entry DEFAULT =
            new Entry(new PlayerSkin(new PlayerSkin.Texture(Identifier.fromNamespaceAndPath("minecraft", "skins/default"))));

    public Entry getOrDefault(final ResolvableProfile profile) {
        return DEFAULT;
    }

    /** A cached skin. */
    public record Entry(PlayerSkin playerSkin) {
    }
}
