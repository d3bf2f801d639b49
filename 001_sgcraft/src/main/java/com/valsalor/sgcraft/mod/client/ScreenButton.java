package com.valsalor.sgcraft.mod.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/// A button a screen draws and answers itself: where it sits from the screen's origin, its label as it is now,
/// whether it may be pressed now, and what pressing it does.
public record ScreenButton(int x, int y, int width, int height, Supplier<Component> label, BooleanSupplier active,
                           Runnable action) {

    public static final int HEIGHT = 20;
    private static final Identifier SPRITE = Identifier.withDefaultNamespace("widget/button");
    private static final Identifier SPRITE_HIGHLIGHTED = Identifier.withDefaultNamespace("widget/button_highlighted");
    private static final Identifier SPRITE_DISABLED = Identifier.withDefaultNamespace("widget/button_disabled");

    /// A button that may always be pressed.
    public static ScreenButton of(final int x, final int y, final int width, final Supplier<Component> label,
                                  final Runnable action) {
        return new ScreenButton(x, y, width, HEIGHT, label, () -> true, action);
    }

    /// Draws the button, lit while the pointer is over it and it may be pressed.
    public void extract(final GuiGraphicsExtractor graphics, final Font font, final int originX, final int originY,
                        final int mouseX, final int mouseY) {
        final boolean active = this.active.getAsBoolean();
        final Identifier sprite = !active ? SPRITE_DISABLED
                : this.over(mouseX, mouseY, originX, originY) ? SPRITE_HIGHLIGHTED : SPRITE;
        final int left = originX + this.x;
        final int top = originY + this.y;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, left, top, this.width, this.height, 0xFFFFFFFF);
        final Component text = this.label.get();
        graphics.text(font, text, left + (this.width - font.width(text)) / 2, top + (this.height - font.lineHeight) / 2 + 1,
                      active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    /// Presses the first of the buttons under a left click that may be pressed; whether one was.
    public static boolean press(final List<ScreenButton> buttons, final MouseButtonEvent event, final int originX,
                                final int originY) {
        if (event.button() != InputConstants.MOUSE_BUTTON_LEFT) {
            return false;
        }
        for (final ScreenButton button : buttons) {
            if (button.over(event.x(), event.y(), originX, originY) && button.active.getAsBoolean()) {
                button.action.run();
                return true;
            }
        }
        return false;
    }

    private boolean over(final double mouseX, final double mouseY, final int originX, final int originY) {
        final double x = mouseX - originX - this.x;
        final double y = mouseY - originY - this.y;
        return x >= 0 && y >= 0 && x < this.width && y < this.height;
    }
}
