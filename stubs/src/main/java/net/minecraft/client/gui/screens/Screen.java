// Stand-in for Minecraft's Screen (not the real game): only the members the project calls.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A full-window GUI screen. {@code minecraft.gui.setScreen} shows it: that sets {@link #minecraft}, {@link #font},
 * {@link #width} and {@link #height} and then calls {@link #init()}; the screen it replaces gets {@link #removed()}.
 */
public abstract class Screen implements GuiEventListener {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(final Component title) {
        this.title = title;
    }

    protected Screen(final Minecraft minecraft, final Font font, final Component title) {
        this(title);
        this.minecraft = minecraft;
        this.font = font;
    }

    /** Called by the game when the screen is shown, and again on a resize. */
    public final void init(final Minecraft minecraft, final int width, final int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        this.init();
    }

    protected void init() {
    }

    public Component getTitle() {
        return this.title;
    }

    public void tick() {
    }

    /** Called when another screen (or none) replaces this one. */
    public void removed() {
    }

    /** Closes the screen: the game then shows none. */
    public void onClose() {
        this.minecraft.gui.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** Draws the screen; the plain screen draws nothing. */
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float a) {
    }

    /** Escape closes the screen when {@link #shouldCloseOnEsc()}. */
    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Only Escape is handled here; the game's Screen also moves focus with Tab and the arrow
        // keys.
        if (event.isEscape() && this.shouldCloseOnEsc()) {
            this.onClose();
            return true;
        }
        return false;
    }

    /** Files dropped onto the window. */
    public void onFilesDrop(final List<Path> files) {
    }

    /** An item's tooltip lines: its name. */
    public static List<Component> getTooltipFromItem(final Minecraft minecraft, final ItemStack stack) {
        // Just the name here; the game's version returns the item's full tooltip lines.
        return List.of(stack.getHoverName());
    }
}
