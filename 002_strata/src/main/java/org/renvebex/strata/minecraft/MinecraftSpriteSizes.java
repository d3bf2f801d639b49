package org.renvebex.strata.minecraft;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.gui.GuiMetadataSection;
import net.minecraft.client.resources.metadata.gui.GuiSpriteScaling;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.spi.SpriteSizes;

/**
 * Reports the authored sizes of Minecraft's own GUI sprites.
 *
 * <p>Each lookup goes to the game's loaded GUI atlas by the sprite's identifier. A sprite missing
 * from the atlas reports no size.
 */
final class MinecraftSpriteSizes implements SpriteSizes {

    private final Minecraft minecraft;

    /**
     * A reporter backed by a game's loaded atlases.
     *
     * @param minecraft The game
     */
    MinecraftSpriteSizes(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Override
    public Optional<Size> size(final SpriteId sprite) {
        // This throws if the GUI atlas is not loaded.
        final var atlas = this.minecraft.getAtlasManager().getAtlasOrThrow(AtlasIds.GUI);
        final TextureAtlasSprite found = atlas.getSprite(Identifier.fromNamespaceAndPath(sprite.namespace(), sprite.path()));
        // An unknown identifier yields the atlas's missing sprite rather than null. That sprite is
        // recognised by its name and reported as no size.
        if (found.contents().name().equals(MissingTextureAtlasSprite.getLocation())) {
            return Optional.empty();
        }
        // A sprite with no GUI metadata takes the default scaling, so its size comes from the
        // default branch.
        final GuiSpriteScaling scaling = found.contents().getAdditionalMetadata(GuiMetadataSection.TYPE)
            .orElse(GuiMetadataSection.DEFAULT)
            .scaling();
        return Optional.of(switch (scaling) {
            // Nine-sliced and tiled sprites report the size their scaling declares.
            case final GuiSpriteScaling.NineSlice nineSlice -> new Size(nineSlice.width(), nineSlice.height());
            case final GuiSpriteScaling.Tile tile -> new Size(tile.width(), tile.height());
            // Stretched sprites, and any other scaling kind, report the pixel size of the texture
            // itself.
            default -> new Size(found.contents().width(), found.contents().height());
        });
    }
}
