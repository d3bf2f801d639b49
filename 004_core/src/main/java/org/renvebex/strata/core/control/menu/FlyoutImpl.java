/*
 * Implements a popup container with at most one content component, shown as an overlay on the host
 * root and tracked by a PopupSession. Opening records how the overlay was placed, so a later
 * open() with no arguments reuses that placement or falls back to the pointer position. On open,
 * focus moves to the first tabbable control inside. While open, Tab and Shift+Tab cycle within the
 * flyout. Layout surrounds the content with theme-supplied padding, and only the background is
 * painted here.
 */
package org.renvebex.strata.core.control.menu;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.menu.Flyout;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.overlay.Overlay;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.CorePopup;
import org.renvebex.strata.core.control.PopupSession;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.Root;

public final class FlyoutImpl extends BuiltInComposite<Flyout> implements Flyout, CorePopup {

    /**
     * Four units on every side; also the theme fallback for flyout.padding.
     */
    public static final Insets DEFAULT_PADDING = Insets.of(4);

    private final ComponentFactoryImpl ui;
    private Component<?> content;
    private boolean lightDismiss;
    private final PopupSession session;
    /**
     * How the overlay was last created, kept so open() can repeat the same placement.
     */
    private Function<Root, Overlay> lastOpener;
    private Paint background;
    private Insets padding = DEFAULT_PADDING;

    public FlyoutImpl(final ComponentFactoryImpl ui) {
        super(ui);
        this.ui = ui;
        // The session's second callback reports CLOSED; the first does nothing.
        this.session = new PopupSession(() -> { }, () -> this.report(CLOSED));
        this.lightDismiss = true;
        this.background = Paint.NONE;
        this.setTabbable(false);
    }

    public Optional<Component<?>> content() {
        return Optional.ofNullable(this.content);
    }

    public Flyout setContent(final Component<?> content) {
        // Re-setting the same instance returns early, so it is not removed and re-added.
        if (content == this.content) {
            return this;
        }
        if (content != null) {
            final var node = nodeOf(content);
            // Content already attached to a parent or a root is rejected, so it never sits in two
            // trees.
            if (node.parentNode() != null || node.root() != null) {
                throw new IllegalArgumentException(content + " is already part of a tree");
            }
        }
        // Captured before the old content is removed, while focus may still be inside it.
        final var refocus = this.isOpen() && this.hasFocusWithin();
        if (this.content != null) {
            this.removeChild(this.content);
        }
        this.content = content;
        if (content == null) {
            // Without content the flyout closes; canOpen also stays false until new content is
            // set.
            this.close();
        } else {
            this.addContent(content);
            if (refocus) {
                this.focusFirst();
            }
        }
        this.invalidateLayout();
        return this;
    }

    public boolean isLightDismiss() {
        return this.lightDismiss;
    }

    public Flyout setLightDismiss(final boolean lightDismiss) {
        this.lightDismiss = lightDismiss;
        // Updates an overlay that is already live; otherwise the flag applies at the next opening.
        if (this.session.overlay() != null && this.hostRoot() != null) {
            this.hostRoot().setLightDismiss(this.session.overlay(), lightDismiss);
        }
        return this;
    }

    @Override
    public boolean isOpen() {
        return this.session.isOpen();
    }

    @Override
    public Flyout open(final Rect anchor) {
        Objects.requireNonNull(anchor, "anchor");
        return this.show(root -> root.popup(this, anchor, this.lightDismiss));
    }

    public Flyout openIn(final Rect area) {
        Objects.requireNonNull(area, "area");
        return this.show(root -> root.popupIn(this, area, this.lightDismiss));
    }

    private Flyout show(final Function<Root, Overlay> opener) {
        // Opening does nothing when already open or when there is no content.
        if (!this.canOpen()) {
            return this;
        }
        final var root = this.hostRoot();
        if (root == null) {
            // With no host root the flyout does not open; ui.overlays() is called and the call
            // returns.
            this.ui.overlays();
            return this;
        }
        this.lastOpener = opener;
        // The currently focused component, if any, is handed to the session as the focus to return
        // to.
        final var returnFocus = root.focused() == null ? null : root.focused().facade();
        this.session.start(opener.apply(root), returnFocus);
        // The root is laid out before focusFirst runs.
        root.layout();
        this.focusFirst();
        this.report(OPENED);
        return this;
    }

    @Override
    public Flyout openAt(final float x, final float y) {
        return this.open(new Rect(x, y, 0, 0));
    }

    @Override
    public Flyout open() {
        if (this.lastOpener != null) {
            // Repeats the last placement, e.g. the same anchor rectangle or area.
            return this.show(this.lastOpener);
        }
        final var root = this.hostRoot();
        if (root == null) {
            this.ui.overlays();
            return this;
        }
        // First opening with no recorded placement goes to the pointer as a zero-size anchor.
        return this.openAt(root.pointerX(), root.pointerY());
    }

    @Override
    public Flyout close() {
        this.session.close();
        return this;
    }

    private void focusFirst() {
        final var root = this.hostRoot();
        if (root != null && this.isAttached()) {
            final var order = root.tabOrderWithin(this.node());
            // Focuses the first tabbable descendant; if there is none or it refuses focus, the
            // flyout itself takes focus.
            if (order.isEmpty() || !order.getFirst().requestFocus()) {
                this.requestFocus();
            }
        }
    }

    private boolean hasFocusWithin() {
        final var root = this.hostRoot();
        var node = root == null ? null : root.focused();
        // Walks up from the focused node through its parents, looking for this flyout's node.
        while (node != null) {
            if (node == this.node()) {
                return true;
            }
            node = node.parentNode();
        }
        return false;
    }

    @Override
    public boolean canOpen() {
        return !this.isOpen() && this.content != null;
    }

    @Override
    public Holder holder() {
        return this.session.holder();
    }

    @Override
    public void setHolder(final Holder holder) {
        // A null holder or the current holder is accepted; a different holder while one is set
        // throws.
        if (holder != null && this.session.holder() != null && holder != this.session.holder()) {
            throw new IllegalArgumentException(this + " already belongs to another drop-down button");
        }
        this.session.setHolder(holder);
    }

    @Override
    public void openBelow(final Rect anchor, final boolean fromKeyboard) {
        // Opens at the anchor through open, under the current light-dismiss setting.
        this.open(anchor);
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        // Background falls back to the combobox popup paint, then to no paint.
        this.background = theme.paintOr("flyout.background", theme.paintOr("combobox.popup", Paint.NONE));
        this.padding = theme.insetsOr("flyout.padding", DEFAULT_PADDING);
    }

    @Override
    protected Size measure(
        final MeasureContext context, final float availableWidth, final float availableHeight) {
        final var padding = this.padding;
        // Padding is added around the measured content, then clamped to the space given. E.g. 4 on
        // each side with 100×50 content and 300×300 available gives 108×58; with only 90 wide
        // available the width is 90.
        var width = padding.horizontal();
        var height = padding.vertical();
        if (this.content != null) {
            final var size = context.measure(this.content,
                Math.max(0, availableWidth - padding.horizontal()),
                Math.max(0, availableHeight - padding.vertical()));
            width += size.width();
            height += size.height();
        }
        return new Size(Math.min(width, availableWidth), Math.min(height, availableHeight));
    }

    @Override
    protected void arrange(final ArrangeContext context, final Rect bounds) {
        if (this.content != null) {
            final var padding = this.padding;
            // Content is inset by the padding, and its size is clamped at zero when the bounds are
            // smaller than the padding.
            context.arrange(this.content, new Rect(
                bounds.x() + padding.left(),
                bounds.y() + padding.top(),
                Math.max(0, bounds.width() - padding.horizontal()),
                Math.max(0, bounds.height() - padding.vertical())
            ));
        }
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        this.background.paint(painter, bounds);
    }

    @Override
    protected void onKey(final KeyEvent event) {
        // Keep Tab / Shift+Tab focus cycling inside the popup and consume the key
        if (event.key() == Key.TAB && event.action().isDown() && !event.modifiers().control() && !event.modifiers().alt()) {
            final var root = this.hostRoot();
            if (root != null && this.isOpen()) {
                final var order = root.tabOrderWithin(this.node());
                if (!order.isEmpty()) {
                    final var index = order.indexOf(root.focused());
                    final var backwards = event.modifiers().shift();
                    final int next;
                    // If focus is not in the tab order, Tab goes to the first entry and Shift+Tab
                    // to the last.
                    if (index < 0) {
                        next = backwards ? order.size() - 1 : 0;
                    } else {
                        // Wraps around at both ends: with three entries, Shift+Tab from index 0
                        // gives floorMod(-1, 3) = 2.
                        next = Math.floorMod(index + (backwards ? -1 : 1), order.size());
                    }
                    order.get(next).requestFocus();
                }
            }
            // Consumed even when closed, rootless or empty, so a plain Tab press never leaves the
            // flyout.
            event.consume();
            return;
        }
    }

    @Override
    protected Object snapshotState() {
        return new Flyout.State(this.isOpen());
    }

}
