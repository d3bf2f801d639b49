package org.renvebex.strata.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.ItemStack;

import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;

/**
 * Tooltip descriptions as {@link Tooltip}s.
 */
public final class MinecraftTooltips {
    /**
     * White.
     */
    public static final int DEFAULT_COLOR = 0xFFFFFFFF;

    /**
     * Tooltip text is white and shadowed unless a span's own style overrides it.
     */
    private static final TextStyle TEXT_STYLE = TextStyle.DEFAULT.withColor(MinecraftTooltips.DEFAULT_COLOR).withShadow(
            true);

    private MinecraftTooltips() {
    }

    /**
     * An item's tooltip, through {@link Screen#getTooltipFromItem}.
     */
    public static Tooltip item(final ItemStack stack) {
        return MinecraftTooltips.item(Minecraft.getInstance(), stack);
    }

    /**
     * An item's tooltip for a given game instance.
     */
    public static Tooltip item(final Minecraft minecraft, final ItemStack stack) {
        // The game's own tooltip lines, in order, one tooltip line per component.
        return MinecraftTooltips.lines(Screen.getTooltipFromItem(minecraft, stack));
    }

    /**
     * Description components as tooltip lines.
     */
    public static Tooltip lines(final List<? extends FormattedText> lines) {
        // Sized up front; an empty list gives a tooltip with no lines.
        final List<Text> converted = new ArrayList<>(lines.size());
        for (final FormattedText line : lines) {
            converted.add(MinecraftText.of(line));
        }

        return Tooltip.lines(converted);
    }

    /**
     * A component as spans, based on white shadowed text.
     */
    public static List<TextSpan> spans(final FormattedText text) {
        return MinecraftText.spans(text, MinecraftTooltips.TEXT_STYLE);
    }
}
