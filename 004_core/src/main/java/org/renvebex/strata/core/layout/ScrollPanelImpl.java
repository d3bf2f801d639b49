/*
 * Implements a scrolling container that shows its children through a viewport smaller than their
 * combined size. The measure and arrange passes decide which scroll bars appear, size the viewport
 * and scroll limits, and place every child in one full-size slot shifted by the current offset.
 * Wheel, key, focus and edge-drag input change the offset either at once through scrollTo or as an
 * animated glide through glideTo. Scroll-bar presses and drags use the two ScrollTrack helpers.
 * The offset, its limits and the arranged flag are shared by all these paths, and clamping to the
 * exact limits waits until the first arrange.
 */
package org.renvebex.strata.core.layout;

import java.util.Objects;
import java.util.Set;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.event.input.ScrollEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.layout.ScrollPanel;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Motion;
import org.renvebex.strata.core.node.BuiltInContainer;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

/**
 * The concrete {@link ScrollPanel}: a clipping viewport over its children, which can be larger than it — scroll bars, edge auto-scroll, wheel support, and smooth scrolling. The
 * viewport clips the children (layer {@linkplain #childClip() clipping} plus the layout {@linkplain #viewport() view metric}); the offset is applied by nudging the full-extent child rect.
 */
public final class ScrollPanelImpl extends BuiltInContainer<ScrollPanel> implements ScrollPanel {
    /**
     * Theme keys that must be present; the other scroll keys read in onApplyTheme have fallbacks.
     */
    private static final Set<String> REQUIRED = Set.of("scroll.thumb");
    /** The space reserved beside the content for a shown scroll bar, in UI units. */
    private static final float GUTTER = 8;

    /**
     * Bar geometry helpers: arrange sets their tracks, and painting and hit-testing read them.
     */
    private final ScrollTrack verticalBar;
    private final ScrollTrack horizontalBar;

    /**
     * Which axes may scroll and show a bar; a NEVER axis also holds its children to the viewport's
     * size on that axis.
     */
    private ScrollPolicy horizontalPolicy;
    private ScrollPolicy verticalPolicy;
    /**
     * Units per wheel notch, also used as the arrow-key step, the page overlap and the edge-scroll
     * rate.
     */
    private float rate;
    private boolean dragScroll = true;

    private float scrollX;
    private float scrollY;
    private float maxScrollX;
    private float maxScrollY;
    /**
     * False until the first arrange; before that the scroll limits are unknown, so offsets are
     * only kept non-negative.
     */
    private boolean arranged;
    private long smoothMillis;
    /**
     * Start and end points of the current glide; the Motion callback blends between them.
     */
    private float glideFromX;
    private float glideFromY;
    private float glideToX;
    private float glideToY;
    /**
     * At progress 1 it lands exactly on the target so float drift can't leave a residue; at 0.25
     * from 0 toward 100 it scrolls to 25.
     */
    private final Motion glide = new Motion(progress -> scrollTo(progress >= 1 ? glideToX : glideFromX + (glideToX - glideFromX) * progress,
            progress >= 1 ? glideToY : glideFromY + (glideToY - glideFromY) * progress));
    /**
     * Largest child size from the latest measureChildren pass; this is the scrollable content
     * size.
     */
    private float contentWidth;
    private float contentHeight;
    /**
     * Which bars are shown: measure sets them first and arrange may add more.
     */
    private boolean verticalShown;
    private boolean horizontalShown;
    /**
     * The clipping viewport in visual coordinates, after flow() has been applied.
     */
    private Rect viewport;
    /** The viewport in logical (left-to-right) coordinates, before {@code flow()} presents it visually. */
    private Rect logicalViewport;

    private int dragAxis; // 0 none, 1 vertical, 2 horizontal
    /**
     * Distance from the thumb's start to the pointer at press, so dragging keeps the thumb under
     * the same grab point.
     */
    private float dragGrab;
    private boolean thumbHovered;
    private Paint thumb;
    private Paint thumbHoveredPaint;
    private Paint track;

    public ScrollPanelImpl(final ComponentFactoryImpl ui) {
        super(ui);
        // Defaults: vertical scrolling when needed, no horizontal scrolling, and 10 units per
        // notch.
        setFocusable(false);
        this.verticalBar = new ScrollTrack(true);
        this.horizontalBar = new ScrollTrack(false);
        this.horizontalPolicy = ScrollPolicy.NEVER;
        this.verticalPolicy = ScrollPolicy.AUTO;
        this.rate = 10;
        this.viewport = Rect.ZERO;
        this.logicalViewport = Rect.ZERO;
        this.thumb = Paint.NONE;
        this.thumbHoveredPaint = Paint.NONE;
        this.track = Paint.NONE;
    }

    public float scrollX() {
        return this.scrollX;
    }

    public float scrollY() {
        return this.scrollY;
    }

    public float maxScrollX() {
        return this.maxScrollX;
    }

    public float maxScrollY() {
        return this.maxScrollY;
    }

    public ScrollPanel setScroll(final float x, final float y) {
        if (Float.isNaN(x) || Float.isNaN(y)) {
            throw new IllegalArgumentException("A scroll offset must not be NaN: " + x + ", " + y);
        }
        // Stopping the glide first keeps a running animation from overwriting this explicit offset
        // on its next frame.
        this.glide.stop();
        scrollTo(x, y);
        return this;
    }

    public ScrollPanel scrollBy(final float dx, final float dy) {
        if (Float.isNaN(dx) || Float.isNaN(dy)) {
            throw new IllegalArgumentException("A scroll distance must not be NaN: " + dx + ", " + dy);
        }
        this.glide.stop();
        scrollTo(this.scrollX + dx, this.scrollY + dy);
        return this;
    }

    private boolean scrollTo(final float x, final float y) {
        // Returns whether the offset changed. Before the first arrange the value is only floored
        // at 0, and the later arrange clamps it to the real maximum.
        final var nextX = arranged ? clamp(x, this.maxScrollX) : Math.max(0, x);
        final var nextY = arranged ? clamp(y, this.maxScrollY) : Math.max(0, y);
        if (nextX == this.scrollX && nextY == this.scrollY) {
            return false;
        }
        // The before-state is captured only when SCROLLED is handled, so a listener gets both the
        // old and new offsets.
        final var previous = isHandled(SCROLLED) ? state() : null; // event-free scroll steps skip the record allocation entirely
        this.scrollX = nextX;
        this.scrollY = nextY;
        // The offset is applied in arrange by shifting the child slot, so a new arrange is needed.
        invalidateArrangement();
        if (previous != null) {
            report(SCROLLED, state(), previous);
        }
        return true;
    }

    private boolean glideTo(final float x, final float y) {
        final var toX = arranged ? clamp(x, this.maxScrollX) : Math.max(0, x);
        final var toY = arranged ? clamp(y, this.maxScrollY) : Math.max(0, y);
        // Compared against the aim rather than the current offset, so a repeated request for the
        // same target doesn't restart the glide.
        if (toX == aimX() && toY == aimY()) {
            return false;
        }
        // The glide starts from the current offset, not the old target, so changing the target
        // mid-glide continues smoothly from where scrolling is now.
        this.glideFromX = this.scrollX;
        this.glideFromY = this.scrollY;
        this.glideToX = toX;
        this.glideToY = toY;
        this.glide.move(motionAnimator(), this.smoothMillis, 0, 1);
        return true;
    }

    // The position repeated keystrokes accumulate toward: the glide target once gliding, else wherever scrolling rests.
    private float aimX() {
        return this.glide.isMoving() ? this.glideToX : this.scrollX;
    }

    private float aimY() {
        return this.glide.isMoving() ? this.glideToY : this.scrollY;
    }

    public ScrollPanel scrollToVisible(final Rect wanted) {
        // Mirrored into logical space so it can be compared with logicalViewport.
        final var area = isRightToLeft() ? Flow.mirror(wanted, bounds()) : wanted; // the logical rect that must be reached
        final var view = this.logicalViewport;
        float x = this.scrollX;
        float y = this.scrollY;
        if (area.y() < view.y()) { // partly or wholly above the view
            // Example: with the view at y 0 to 100 and the area at y -40, the offset drops by 40
            // so the area's top meets the view's top.
            y -= view.y() - area.y();
        } else if (area.bottom() > view.bottom()) { // partly or wholly below it
            // The smaller of the two moves aligns bottoms, but never pushes the area's top above
            // the view. With the view at 0 to 100: an area at 150 to 180 moves 80, and an area at
            // 120 to 300 moves 120, which shows its top.
            y += Math.min(area.bottom() - view.bottom(), area.y() - view.y());
        }
        if (area.x() < view.x()) {
            x -= view.x() - area.x();
        } else if (area.right() > view.right()) {
            x += Math.min(area.right() - view.right(), area.x() - view.x());
        }
        // This is a glide, and it is skipped when the target is unchanged.
        glideTo(x, y);
        return this;
    }

    @Override
    public ScrollPanel scrollToVisible(final Component<?> descendant) {
        return scrollToVisible(descendant.bounds());
    }

    /** When focus moves to a descendant, scrolls it into view. */
    @Override
    protected void onDescendantFocused(final Component<?> descendant) {
        scrollToVisible(descendant);
    }

    public ScrollPolicy horizontalPolicy() {
        return this.horizontalPolicy;
    }

    public ScrollPolicy verticalPolicy() {
        return this.verticalPolicy;
    }

    public ScrollPanel setPolicy(final ScrollPolicy horizontal, final ScrollPolicy vertical) {
        this.horizontalPolicy = Objects.requireNonNull(horizontal, "horizontal");
        this.verticalPolicy = Objects.requireNonNull(vertical, "vertical");
        // Bar policies change measurement, so the whole layout is redone, not just the
        // arrangement.
        invalidateLayout();
        return this;
    }

    public float scrollRate() {
        return this.rate;
    }

    public ScrollPanel setScrollRate(final float unitsPerNotch) {
        // A rate that is zero or less, or infinite, is rejected; NaN passes this test.
        if (unitsPerNotch <= 0 || Float.isInfinite(unitsPerNotch)) {
            throw new IllegalArgumentException("Scroll rate must be finite and greater than 0: " + unitsPerNotch);
        }
        this.rate = unitsPerNotch;
        return this;
    }

    public Rect viewport() {
        return this.viewport;
    }

    public boolean isDragScroll() {
        return this.dragScroll;
    }

    public ScrollPanel setDragScroll(final boolean dragScroll) {
        this.dragScroll = dragScroll;
        return this;
    }

    /** While dragging near the viewport's edges, steps the scroll per enabled axis along the
     * {@link EdgeScroll#step edge-proximity curve}; a step stops any running glide. */
    @Override
    protected boolean onEdgeScroll(final float x, final float y) {
        if (!this.dragScroll || !this.arranged) {
            return false;
        }
        final var view = this.viewport;
        // In a right-to-left direction x is reflected across the viewport, so the trailing visual
        // edge acts as the logical end.
        float dx = this.horizontalPolicy == ScrollPolicy.NEVER ? 0
                : EdgeScroll.step(isRightToLeft() ? view.x() + view.right() - x : x, view.x(), view.right(), this.rate, this.scrollX, this.maxScrollX);
        // Vertical edge scrolling needs the pointer inside the viewport's horizontal span.
        final float dy = this.verticalPolicy == ScrollPolicy.NEVER || x < view.x() || x >= view.right() ? 0
                : EdgeScroll.step(y, view.y(), view.bottom(), this.rate, this.scrollY, this.maxScrollY);
        // Likewise, horizontal edge scrolling needs the pointer inside the vertical span.
        if (y < view.y() || y >= view.bottom()) {
            dx = 0;
        }
        if (dx == 0 && dy == 0) {
            return false;
        }
        this.glide.stop();
        // Reports whether the offset actually moved; at a limit the clamp leaves it unchanged and
        // this returns false.
        return scrollTo(this.scrollX + dx, this.scrollY + dy);
    }

    private ScrollPanel.State state() {
        // A new record on each call, so snapshots and event payloads don't change afterward.
        return new ScrollPanel.State(this.scrollX, this.scrollY, this.maxScrollX, this.maxScrollY);
    }

    @Override
    protected Object snapshotState() {
        return state();
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return REQUIRED;
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        this.thumb = theme.paintOr("scroll.thumb", Paint.NONE);
        // The hovered thumb falls back to the normal thumb paint, and smoothMillis sets the glide
        // duration.
        this.thumbHoveredPaint = theme.paintOr("scroll.thumb.hovered", this.thumb);
        this.track = theme.paintOr("scroll.track", Paint.NONE);
        this.smoothMillis = Motion.millis(theme, "scroll.smooth");
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        final var padding = padding();
        final var innerWidth = availableWidth - padding.horizontal();
        final var innerHeight = availableHeight - padding.vertical();
        // The first pass counts only ALWAYS bars; AUTO bars are added below when the content
        // overflows.
        var vertical = this.verticalPolicy == ScrollPolicy.ALWAYS;
        var horizontal = this.horizontalPolicy == ScrollPolicy.ALWAYS;
        measureChildren(context::measure, innerWidth, innerHeight, vertical, horizontal);
        // A vertical bar is added when the content is taller than the inner height less any
        // horizontal gutter. Children are measured again because a NEVER horizontal axis loses
        // GUTTER width when the bar appears.
        if (this.verticalPolicy == ScrollPolicy.AUTO && this.contentHeight > innerHeight - (horizontal ? GUTTER : 0)) {
            vertical = true;
            measureChildren(context::measure, innerWidth, innerHeight, vertical, horizontal);
        }
        // Checked after the vertical decision so that the vertical gutter counts. This pass
        // doesn't recheck the vertical bar; arrange repeats both checks against the final box.
        if (this.horizontalPolicy == ScrollPolicy.AUTO && this.contentWidth > innerWidth - (vertical ? GUTTER : 0)) {
            horizontal = true;
            measureChildren(context::measure, innerWidth, innerHeight, vertical, horizontal);
        }
        this.verticalShown = vertical;
        this.horizontalShown = horizontal;
        var width = this.contentWidth + padding.horizontal() + (vertical ? GUTTER : 0);
        var height = this.contentHeight + padding.vertical() + (horizontal ? GUTTER : 0);
        // A scrollable axis reports at most the available space, and the overflow becomes scroll
        // range. A NEVER axis reports its full content size. For example, content height 500 with
        // 200 available and vertical AUTO reports height 200.
        if (this.horizontalPolicy != ScrollPolicy.NEVER && !Float.isInfinite(availableWidth)) {
            width = Math.min(width, availableWidth);
        }
        if (this.verticalPolicy != ScrollPolicy.NEVER && !Float.isInfinite(availableHeight)) {
            height = Math.min(height, availableHeight);
        }
        return new Size(width, height);
    }

    private void measureChildren(final Measurer context, final float innerWidth, final float innerHeight, final boolean vertical, final boolean horizontal) {
        // Scrollable axes measure children without a limit so they report their natural size.
        // NEVER axes limit them to the inner size less the other bar's gutter.
        final var childWidth = this.horizontalPolicy == ScrollPolicy.NEVER ? innerWidth - (vertical ? GUTTER : 0) : Float.POSITIVE_INFINITY;
        final var childHeight = this.verticalPolicy == ScrollPolicy.NEVER ? innerHeight - (horizontal ? GUTTER : 0) : Float.POSITIVE_INFINITY;
        var width = 0f;
        var height = 0f;
        // Every child is arranged into the same slot, so the content size is the largest child on
        // each axis, not a sum.
        for (final var child : children()) {
            final var outer = context.measure(child, childWidth, childHeight);
            width = Math.max(width, outer.width());
            height = Math.max(height, outer.height());
        }
        this.contentWidth = width;
        this.contentHeight = height;
    }

    @Override
    protected void arrange(final ArrangeContext context, final Rect bounds) {
        final var content = contentBox();
        var vertical = this.verticalShown;
        var horizontal = this.horizontalShown;
        boolean added = true;
        // Bars are only added, never removed, and there are two of them, so the loop runs at most
        // three times.
        while (added) { // growing one axis may make the other overflow too
            added = false;
            if (this.verticalPolicy == ScrollPolicy.AUTO && !vertical && this.contentHeight > content.height() - (horizontal ? GUTTER : 0)) {
                vertical = true;
                added = true;
                // Children are measured again only when the other axis is NEVER, because only then
                // does their width or height limit depend on the gutter.
                if (this.horizontalPolicy == ScrollPolicy.NEVER) {
                    measureChildren(context::measure, content.width(), content.height(), vertical, horizontal);
                }
            }
            if (this.horizontalPolicy == ScrollPolicy.AUTO && !horizontal && this.contentWidth > content.width() - (vertical ? GUTTER : 0)) {
                horizontal = true;
                added = true;
                if (this.verticalPolicy == ScrollPolicy.NEVER) {
                    measureChildren(context::measure, content.width(), content.height(), vertical, horizontal);
                }
            }
        }
        this.verticalShown = vertical;
        this.horizontalShown = horizontal;
        // The viewport is the content box less the gutters, floored at 0 so a tiny box can't
        // produce a negative size.
        final var view = new Rect(content.x(), content.y(), Math.max(0, content.width() - (vertical ? GUTTER : 0)),
                Math.max(0, content.height() - (horizontal ? GUTTER : 0)));
        // Cache the clipped viewport in logical space; flow() presents it visually.
        this.logicalViewport = view;
        this.viewport = flow(view);
        // A NEVER axis uses the view's size as its extent, so its maximum scroll is 0.
        final var extentWidth = this.horizontalPolicy == ScrollPolicy.NEVER ? view.width() : Math.max(this.contentWidth, view.width());
        final var extentHeight = this.verticalPolicy == ScrollPolicy.NEVER ? view.height() : Math.max(this.contentHeight, view.height());
        // Example: content 500 tall in a 200-tall view gives maxScrollY 300.
        this.maxScrollX = Math.max(0, extentWidth - view.width());
        this.maxScrollY = Math.max(0, extentHeight - view.height());
        // After a resize the old offset may exceed the new maximum, so it is clamped here.
        this.scrollX = clamp(this.scrollX, this.maxScrollX);
        this.scrollY = clamp(this.scrollY, this.maxScrollY);
        this.arranged = true;
        // The slot is shifted by the rounded offset so children land on whole units.
        final var slot = new Rect(view.x() - Math.round(this.scrollX), view.y() - Math.round(this.scrollY), extentWidth, extentHeight);
        for (final var child : children()) {
            context.arrange(child, slot);
        }
        // Each bar is a 6-unit strip along the content box's far edge, inside the 8-unit gutter.
        // flow() moves it for a right-to-left direction.
        this.verticalBar.update(flow(new Rect(content.right() - 6, content.y(), 6, view.height())), view.height(), extentHeight);
        this.horizontalBar.setReversed(isRightToLeft()); // a right-to-left direction anchors the bar at its right, thumb measured from it
        this.horizontalBar.update(flow(new Rect(content.x(), content.bottom() - 6, view.width(), 6)), view.width(), extentWidth);
    }

    @Override
    protected Rect childClip() {
        return this.viewport;
    }

    @Override
    protected void paintOverChildren(final Painter painter, final Rect bounds) {
        if (this.verticalShown) {
            // The hovered paint is used while this bar's thumb is dragged, or while a thumb is
            // hovered and the other bar isn't being dragged.
            this.verticalBar.paint(painter, this.scrollY, this.maxScrollY, this.track,
                    (thumbHovered && dragAxis != 2) || dragAxis == 1 ? this.thumbHoveredPaint : this.thumb);
        }
        if (this.horizontalShown) {
            this.horizontalBar.paint(painter, this.scrollX, this.maxScrollX, this.track,
                    (thumbHovered && dragAxis != 1) || dragAxis == 2 ? this.thumbHoveredPaint : this.thumb);
        }
    }

    @Override
    protected void onScroll(final ScrollEvent event) {
        // Wheel deltas are negated into scroll offsets; in a right-to-left direction the horizontal delta keeps its sign.
        var dx = (isRightToLeft() ? event.scrollX() : -event.scrollX()) * this.rate;
        // Example: with rate 10, a wheel scrollY of -1 gives dy 10.
        var dy = -event.scrollY() * this.rate;
        // With Shift held, a vertical-only wheel step moves horizontally instead, when that axis
        // can scroll.
        if (event.modifiers().shift() && dx == 0 && this.horizontalPolicy != ScrollPolicy.NEVER) {
            dx = dy;
            dy = 0;
        }
        // A vertical NEVER axis turns a vertical-only wheel into horizontal scrolling; the
        // following check then zeros dx if horizontal is NEVER too.
        if (this.verticalPolicy == ScrollPolicy.NEVER) {
            if (dx == 0) {
                dx = dy;
            }
            dy = 0;
        }
        if (this.horizontalPolicy == ScrollPolicy.NEVER) {
            dx = 0;
        }
        // The event is consumed only when the glide target changes, so it is left unconsumed at an
        // end.
        if (glideTo(aimX() + dx, aimY() + dy)) {
            event.consume();
        }
    }

    @Override
    protected void onKey(final KeyEvent event) {
        // Only key presses without Ctrl or Alt scroll.
        if (!event.action().isDown() || event.modifiers().control() || event.modifiers().alt()) {
            return;
        }
        final var vertical = this.verticalPolicy != ScrollPolicy.NEVER;
        final var horizontal = this.horizontalPolicy != ScrollPolicy.NEVER;
        // A page is the viewport height less one step, so one step of overlap stays visible. For
        // example, height 300 with rate 10 pages by 290, and the page is never smaller than the
        // rate.
        final var page = Math.max(this.rate, this.viewport.height() - this.rate);
        // The horizontal keys follow the text direction: flipped for a right-to-left one.
        final var leftward = isRightToLeft() ? this.rate : -this.rate;
        // Chained repetitions fold into the glide target (via aimX/aimY) instead of snapping to each instantaneous scrollX/scrollY.
        final boolean moved = switch (event.key()) {
            // && short-circuits, so a disabled axis doesn't start a glide and the key isn't
            // consumed.
            case UP -> vertical && glideTo(aimX(), aimY() - this.rate);
            case DOWN -> vertical && glideTo(aimX(), aimY() + this.rate);
            case PAGE_UP -> vertical && glideTo(aimX(), aimY() - page);
            case PAGE_DOWN -> vertical && glideTo(aimX(), aimY() + page);
            case HOME -> vertical && glideTo(aimX(), 0);
            case END -> vertical && glideTo(aimX(), this.maxScrollY);
            case LEFT -> horizontal && glideTo(aimX() + leftward, aimY());
            case RIGHT -> horizontal && glideTo(aimX() - leftward, aimY());
            default -> false;
        };
        if (moved) {
            event.consume();
        }
    }

    @Override
    protected void onPointerPress(final PointerButtonEvent event) {
        // Reset on every press, so a press outside any thumb never continues an old drag.
        this.dragAxis = 0;
        if (event.button() != MouseButton.LEFT) {
            return;
        }
        // A press stops the glide so the thumb stays where the user grabbed it.
        this.glide.stop();
        final var x = event.x();
        final var y = event.y();
        if (this.verticalShown && this.verticalBar.track().contains(x, y)) {
            final var thumbRect = this.verticalBar.thumb(this.scrollY, this.maxScrollY);
            if (thumbRect.contains(x, y)) {
                this.dragAxis = 1;
                this.dragGrab = y - thumbRect.y();
            } else { // page toward the click
                final var page = Math.max(this.rate, this.viewport.height() - this.rate);
                // A track click outside the thumb pages by one viewport at once, without a glide.
                scrollTo(this.scrollX, this.scrollY + (y < thumbRect.y() ? -page : page));
            }
            event.consume();
        } else if (this.horizontalShown && this.horizontalBar.track().contains(x, y)) {
            final var thumbRect = this.horizontalBar.thumb(this.scrollX, this.maxScrollX);
            if (thumbRect.contains(x, y)) {
                this.dragAxis = 2;
                this.dragGrab = x - thumbRect.x();
            } else { // page toward the click, flipped when the bar is anchored from its right
                final var page = Math.max(this.rate, this.viewport.width() - this.rate);
                // A reversed bar swaps which side counts as the start. For example, clicking left
                // of the thumb on a reversed bar gives true != true = false, so it pages forward.
                final boolean towardStart = x < thumbRect.x() != this.horizontalBar.isReversed();
                scrollTo(this.scrollX + (towardStart ? -page : page), this.scrollY);
            }
            event.consume();
        }
    }

    @Override
    protected void onDragStart(final DragEvent event) {
        // The start event also moves the thumb, so the first drag movement isn't lost.
        onDrag(event);
    }

    @Override
    protected void onDrag(final DragEvent event) {
        if (this.dragAxis == 1) {
            // The thumb's new start is the pointer less the grab distance; it is mapped back to an
            // offset, and scrollTo clamps it.
            scrollTo(this.scrollX, this.verticalBar.offsetForThumbAt(event.y() - this.dragGrab, this.maxScrollY));
            event.consume();
        } else if (this.dragAxis == 2) {
            scrollTo(this.horizontalBar.offsetForThumbAt(event.x() - this.dragGrab, this.maxScrollX), this.scrollY);
            event.consume();
        }
    }

    @Override
    protected void onDragEnd(final DragEvent event) {
        this.dragAxis = 0;
    }

    @Override
    protected void onPointerRelease(final PointerButtonEvent event) {
        // Only a left release aimed at this panel ends a thumb drag here.
        if (event.button() == MouseButton.LEFT && event.target() == this) {
            this.dragAxis = 0;
        }
    }

    @Override
    protected void onPointerMove(final PointerEvent event) {
        // Recomputed on each move over the panel; ScrollTrack.thumb memoizes the rectangle, so
        // repeated calls at the same offset don't allocate.
        this.thumbHovered = event.target() == this && ((this.verticalShown
                && this.verticalBar.thumb(this.scrollY, this.maxScrollY).contains(event.x(), event.y()))
                || (this.horizontalShown
                && this.horizontalBar.thumb(this.scrollX, this.maxScrollX).contains(event.x(), event.y())));
    }

    @Override
    protected void onPointerExit(final PointerEvent event) {
        this.thumbHovered = false;
    }

    private static float clamp(final float value, final float max) {
        // Limits a value to the range from 0 to max; the maxima used here are never negative.
        return Math.max(0, Math.min(value, max));
    }

    @FunctionalInterface
    private interface Measurer {
        Size measure(Component<?> child, float width, float height);
    }
}
