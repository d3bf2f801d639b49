package org.renvebex.strata.minecraft.control;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.world.item.ItemStack;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.extension.CustomComponent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.visual.Visual;
import org.renvebex.strata.minecraft.MinecraftVisuals;

/**
 * Displays one {@link ItemStack} with its decorations and, on hover, a tooltip derived from the stack.
 */
public final class ItemDisplay extends CustomComponent<ItemDisplay> implements HasTooltip<ItemDisplay> {

    private ItemStack stack;
    private MinecraftVisuals.ItemDecorations decorations;
    private Visual visual;
    private int tint;
    private Function<? super ItemStack, ? extends Tooltip> tooltipFunction;

    // The tooltip this display set itself, so turning the function off clears only what it put there
    private Tooltip ownTooltip;

    public ItemDisplay(final ComponentFactory factory) {
        this(factory, ItemStack.EMPTY);
    }

    public ItemDisplay(final ComponentFactory factory, final ItemStack stack) {
        super(factory);
        // The stack is copied in and out, so later changes by the caller never change what is
        // shown.
        this.stack = stack.copy();
        this.decorations = MinecraftVisuals.ItemDecorations.ALL;
        this.visual = MinecraftVisuals.item(this.stack, this.decorations);
        // Opaque white, so the item is drawn untinted by default.
        this.tint = 0xFFFFFFFF;
        this.tooltipFunction = ItemDisplay::appearanceTooltip;
    }

    public ItemStack stack() {
        return this.stack.copy();
    }

    public ItemDisplay setStack(final ItemStack stack) {
        this.stack = stack.copy();
        this.visual = MinecraftVisuals.item(this.stack, this.decorations);
        if (this.isHovered()) {
            this.refreshTooltip();
        }
        return this;
    }

    public MinecraftVisuals.ItemDecorations decorations() {
        return this.decorations;
    }

    public ItemDisplay setDecorations(final MinecraftVisuals.ItemDecorations decorations) {
        this.decorations = Objects.requireNonNull(decorations, "decorations");
        this.visual = MinecraftVisuals.item(this.stack, decorations);
        return this;
    }

    public int tint() {
        return this.tint;
    }

    public ItemDisplay setTint(final int tint) {
        this.tint = tint;
        return this;
    }

    public Function<? super ItemStack, ? extends Tooltip> tooltipFunction() {
        return this.tooltipFunction;
    }

    /**
     * The tooltip on hover is always derived from the stack, never supplied directly: {@code null} turns it off,
     * a function derives it. The default is the item's appearance tooltip.
     */
    public ItemDisplay setTooltipFunction(final Function<? super ItemStack, ? extends Tooltip> tooltipFunction) {
        this.tooltipFunction = tooltipFunction;
        if (tooltipFunction == null) {
            // Clear only what this display set itself
            if (this.ownTooltip != null && this.tooltip().orElse(null) == this.ownTooltip) {
                this.clearTooltip();
            }
            this.ownTooltip = null;
        } else if (this.isHovered()) {
            this.refreshTooltip();
        }
        return this;
    }

    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        // The preferred size is fixed whatever space is offered; paint fits the item into the
        // bounds actually given.
        return MinecraftVisuals.ITEM_SIZE;
    }

    protected void paint(final Painter painter, final Rect bounds) {
        // An empty stack draws nothing, and refreshTooltip gives it no tooltip.
        if (this.stack.isEmpty()) {
            return;
        }
        final float side = Math.min(bounds.width(), bounds.height());
        // Square bounds are used whole; otherwise, for example, 20 by 16 bounds give a 16 square
        // starting 2 in from the left.
        if (side == bounds.width() && side == bounds.height()) {
            painter.visual(this.visual, bounds, this.tint);
            return;
        }
        // Centre a square of the shorter side within the bounds
        painter.visual(this.visual, new Rect(bounds.x() + (bounds.width() - side) * 0.5F, bounds.y() + (bounds.height() - side) * 0.5F, side, side), this.tint);
    }

    protected void onPointerEnter(final PointerEvent event) {
        this.refreshTooltip();
    }

    protected Object snapshotState() {
        // The stack is copied so the snapshot stays fixed when the display changes later.
        return new State(this.stack.copy(), this.decorations, this.tint);
    }

    private static Tooltip appearanceTooltip(final ItemStack stack) {
        // Items with no appearance tooltip give null, which refreshTooltip treats as no tooltip.
        return Strata.appearances().tooltipOf(stack).orElse(null);
    }

    // The function gets a copy so it can never reach the held stack; an empty line list counts as no tooltip
    private void refreshTooltip() {
        final var function = this.tooltipFunction;
        if (function == null) {
            return;
        }
        Tooltip tooltip = this.stack.isEmpty() ? null : function.apply(this.stack.copy());
        // A tooltip with no lines would show an empty box, so it is cleared instead.
        if (tooltip instanceof Tooltip.Lines lines && lines.lines().isEmpty()) {
            tooltip = null;
        }
        // Recorded even when null, so setTooltipFunction(null) never clears a tooltip this display
        // did not set.
        this.ownTooltip = tooltip;
        if (tooltip == null) {
            this.clearTooltip();
        } else {
            this.setTooltip(tooltip);
        }
    }

    public record State(ItemStack stack, MinecraftVisuals.ItemDecorations decorations, int tint) {
    }
}
