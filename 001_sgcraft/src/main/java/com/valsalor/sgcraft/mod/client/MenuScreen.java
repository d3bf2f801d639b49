package com.valsalor.sgcraft.mod.client;

import com.valsalor.sgcraft.mod.SGCraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/// The plain screen of one of the mod's menus: its background picture, the menu's slots drawn over it by the game,
/// then what the screen reads from the menu and its buttons, which press the menu's buttons on the server.
public abstract class MenuScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    public static final int TEXT = 0xFF404040;
    private static final int GAUGE_BACK = 0xFF373737;

    private final Identifier background;
    private final List<ScreenButton> buttons = new ArrayList<>();

    /// A 176 by 166 screen over `textures/gui/<texture>.png`.
    protected MenuScreen(final M menu, final Inventory inventory, final Component title, final String texture) {
        super(menu, inventory, title, 176, 166);
        this.background = SGCraft.id("textures/gui/" + texture + ".png");
    }

    /// Adds a button, placed from the menu's origin.
    protected void button(final int x, final int y, final int width, final Supplier<Component> label,
                          final BooleanSupplier active, final Runnable action) {
        this.buttons.add(new ScreenButton(x, y, width, ScreenButton.HEIGHT, label, active, action));
    }

    /// Presses the menu's button `id` on the server, as the menu's `clickMenuButton` takes it.
    protected void pressMenuButton(final int id) {
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float a) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, this.background, this.leftPos, this.topPos, 0.0F, 0.0F, this.imageWidth,
                      this.imageHeight, this.imageWidth, this.imageHeight, 256, 256, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, a);
        for (final ScreenButton button : this.buttons) {
            button.extract(graphics, this.font, this.leftPos, this.topPos, mouseX, mouseY);
        }
    }

    /// The title, then what the screen reads from the menu.
    @Override
    protected void extractLabels(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        this.extractReadings(graphics);
    }

    /// Draws the menu's state, from the menu's origin.
    protected abstract void extractReadings(GuiGraphicsExtractor graphics);

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        return ScreenButton.press(this.buttons, event, this.leftPos, this.topPos) || super.mouseClicked(event, doubleClick);
    }

    /// A bar `width` long filled to `share` (from 0 to 1) in `color`, over a dark groove.
    protected static void gauge(final GuiGraphicsExtractor graphics, final int x, final int y, final int width,
                                final int height, final double share, final int color) {
        graphics.fill(x, y, x + width, y + height, GAUGE_BACK);
        final int filled = (int) Math.round(width * Math.max(0.0, Math.min(1.0, share)));
        graphics.fill(x, y, x + filled, y + height, color);
    }

    /// The energy held of the most held, as a bar and in numbers, right of the middle slot.
    protected void energyGauge(final GuiGraphicsExtractor graphics, final double stored, final double capacity) {
        gauge(graphics, 104, 38, 64, 8, capacity <= 0 ? 0.0 : stored / capacity, 0xFF3FA9F5);
        this.line(graphics, Component.literal(energy(stored) + " / " + energy(capacity)), 104, 50);
    }

    /// A line of text, left at `x`.
    protected void line(final GuiGraphicsExtractor graphics, final Component text, final int x, final int y) {
        graphics.text(this.font, text, x, y, TEXT, false);
    }

    /// An amount of energy as players read it: whole units, thousands and millions shortened.
    public static String energy(final double amount) {
        if (amount >= 1.0e6) {
            return String.format(Locale.ROOT, "%.1fM", amount / 1.0e6);
        }
        if (amount >= 1.0e4) {
            return String.format(Locale.ROOT, "%.1fk", amount / 1.0e3);
        }
        return Long.toString(Math.round(amount));
    }
}
