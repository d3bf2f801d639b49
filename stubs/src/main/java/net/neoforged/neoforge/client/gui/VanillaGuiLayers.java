// Stand-in for NeoForge's VanillaGuiLayers (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.gui;

import java.util.List;

import net.minecraft.resources.Identifier;

/** The ids of the game's own HUD layers, bottom first. */
public final class VanillaGuiLayers {
    /**
     * NeoForge names more game layers, such as the crosshair; here any other id makes the HUD
     * event throw.
     */
    public static final Identifier HOTBAR = Identifier.withDefaultNamespace("hotbar");
    public static final Identifier PLAYER_HEALTH = Identifier.withDefaultNamespace("player_health");
    public static final Identifier ARMOR_LEVEL = Identifier.withDefaultNamespace("armor_level");
    public static final Identifier FOOD_LEVEL = Identifier.withDefaultNamespace("food_level");
    public static final Identifier AIR_LEVEL = Identifier.withDefaultNamespace("air_level");
    public static final Identifier CONTEXTUAL_INFO_BAR_BACKGROUND =
            Identifier.withDefaultNamespace("contextual_info_bar_background");
    public static final Identifier CONTEXTUAL_INFO_BAR = Identifier.withDefaultNamespace("contextual_info_bar");
    public static final Identifier EXPERIENCE_LEVEL = Identifier.withDefaultNamespace("experience_level");
    public static final Identifier BOSS_OVERLAY = Identifier.withDefaultNamespace("boss_overlay");

    /** Every one, bottom first. */
    public static final List<Identifier> ALL = List.of(HOTBAR, PLAYER_HEALTH, ARMOR_LEVEL, FOOD_LEVEL, AIR_LEVEL,
            CONTEXTUAL_INFO_BAR_BACKGROUND, CONTEXTUAL_INFO_BAR, EXPERIENCE_LEVEL, BOSS_OVERLAY);

    private VanillaGuiLayers() {
    }
}
