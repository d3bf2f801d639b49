/*
 * Opens a screen with a single label, then asks Strata.appearances() for three things: the name,
 * icon and tooltip of a stack of three golden apples; the name and icon of a game profile; and the
 * icon and tooltip of a skin built from a texture id alone.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.appearance.Appearances;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.text.Text;

/** The mod's appearances of item stacks, game profiles and skins, with the item's tooltip. */
class AppearancesTest {

    @Test
    void itemsProfilesAndSkinsHaveIconsNamesAndTooltips() {
        Game.open(ui -> ui.label("appearances"));
        final Appearances appearances = Strata.appearances();
        // The stack is built from a parsed item id with a count of 3.
        final ItemStack stack = new ItemStack(Identifier.tryParse("minecraft:golden_apple"), 3);

        assertEquals("Golden Apple", appearances.nameOf(stack).plain());
        assertTrue(appearances.iconOf(stack).isPresent());
        // The tooltip must be the Lines kind, or the cast fails; its first line matches the name
        // that nameOf gives for the same stack.
        final List<? extends Text> lines = ((Tooltip.Lines) appearances.tooltipOf(stack).orElseThrow()).lines();
        assertEquals("Golden Apple", lines.getFirst().plain());

        final GameProfile profile = new GameProfile(UUID.randomUUID(), "Steve");
        // A profile's name comes back as the name it was created with.
        assertEquals("Steve", appearances.nameOf(profile).plain());
        assertTrue(appearances.iconOf(profile).isPresent());

        final PlayerSkin skin = new PlayerSkin(new PlayerSkin.Texture(Identifier.tryParse("minecraft:skins/steve")));
        assertTrue(appearances.iconOf(skin).isPresent());
        // Unlike the stack, the skin gives an icon but an empty tooltip Optional.
        assertTrue(appearances.tooltipOf(skin).isEmpty(), "a skin has only a face");
    }
}
