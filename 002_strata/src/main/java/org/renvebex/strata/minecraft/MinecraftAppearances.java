/*
 * Registers built-in appearances with StrataCore for item stacks, game profiles and player skins,
 * at most once per class load. Items get an icon, their hover name and a tooltip; profiles get a
 * face icon and their name; skins get only the face.
 */
package org.renvebex.strata.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

import org.renvebex.strata.api.appearance.Appearance;
import org.renvebex.strata.core.StrataCore;

/**
 * The built-in {@link Appearance} defaults for the vanilla Minecraft types.
 */
final class MinecraftAppearances {

  /**
   * Read and written only inside the synchronized install, so the class lock guards it.
   */
  private static boolean installed;

  private MinecraftAppearances() {
  }

  /**
   * Installs the defaults. Idempotent.
   */
  static synchronized void install() {
    if (installed) {
      return;
    }
    // Set before registering, so a later call returns early even if a registration below throws.
    installed = true;

    StrataCore.registerDefaultAppearance(ItemStack.class,
        Appearance.<ItemStack>builder()
            .icon(MinecraftVisuals::item)
            .name(stack -> MinecraftText.of(stack.getHoverName()))
            .tooltip(MinecraftTooltips::item)
            .build());

    // The profile's name is wrapped as literal text, so it is shown as-is rather than translated.
    StrataCore.registerDefaultAppearance(GameProfile.class,
        Appearance.<GameProfile>builder()
            .icon(MinecraftVisuals::playerFace)
            .name(profile -> MinecraftText.of(Component.literal(profile.name())))
            .build());

    // A skin gets only the face, no name.
    StrataCore.registerDefaultAppearance(PlayerSkin.class,
        Appearance.<PlayerSkin>builder()
            .icon(MinecraftVisuals::playerFace)
            .build());
  }
}
