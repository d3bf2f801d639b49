package org.renvebex.strata.core.control.pane;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.control.pane.ScrollBar;
import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.event.input.ScrollEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.layout.Flow;
import org.renvebex.strata.core.layout.ScrollTrack;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

/**
 * Draggable range control. Thumb geometry comes from {@link ScrollTrack}; thumb size follows the visible amount and thumb position follows the
 * value.
 */
public final class ScrollBarImpl extends BuiltInComponent<ScrollBar> implements ScrollBar {

    /** Default length along the scroll axis, used when measuring. */
    public static final float DEFAULT_LENGTH = 100.0f;

    /**
     * Keys the theme must supply; the others fall back to the thumb paint or to no paint.
     */
    private static final Set<String> REQUIRED = Set.of("scroll.thumb");

    // State
    private double value;
    private double min;
    private double max;
    private double visible;
    private double rate;
    private Orientation orientation;
    private boolean slim;
    private ScrollTrack track;
    private Rect measuredBounds;
    private Rect thumbRect;
    private boolean stale;
    // Drag
    private boolean dragging;
    private float dragGrab;
    // Hover, for hover paints: just over the thumb, and just over which arrow.
    private boolean thumbHovered;
    // Track-page hold: pointer position, and how to move to reach it, kept up to date while held.
    private float holdAlong;
    private int holdDirection;
    private int holdValueDirection;
    // Arrows: shown arrows and their areas, relayout each time arrows toggle
    private boolean arrowsShown;
    private Rect startArrow;
    private Rect endArrow;
    // Arrow triangle pixels for when no custom faces are present (painted in glyph color)
    private final List<Rect> startTriangle = new ArrayList<>();
    private final List<Rect> endTriangle = new ArrayList<>();
    private int hoveredArrow;
    private int pressedArrow;
    // Faces for the normal, hovered and pressed states; each falls back to the previous state's face. Null when the theme has none, in which case the
    // arrow is drawn as a glyph.
    private final Paint[] startFaces = new Paint[3];
    private final Paint[] endFaces = new Paint[3];
    // Theme paints
    private Paint trackPaint;
    private Paint thumbPaint;
    private Paint thumbHoveredPaint;
    private Paint thumbDisabledPaint;
    private Paint slimTrackPaint;
    private Paint slimThumbPaint;
    private Paint slimThumbHoveredPaint;
    private Paint slimThumbDisabledPaint;

    public ScrollBarImpl(final ComponentFactoryImpl ui) {
        super(ui);
        setFocusable(false);
        this.rate = 10;
        this.orientation = Orientation.VERTICAL;
        this.track = newTrack();
        this.measuredBounds = Rect.ZERO;
        this.thumbRect = Rect.ZERO;
        this.startArrow = Rect.ZERO;
        this.endArrow = Rect.ZERO;
        // Starts stale, so the first paint computes the thumb geometry.
        this.stale = true;
        this.trackPaint = Paint.NONE;
        this.thumbPaint = Paint.NONE;
        this.thumbHoveredPaint = Paint.NONE;
        this.thumbDisabledPaint = Paint.NONE;
        this.slimTrackPaint = Paint.NONE;
        this.slimThumbPaint = Paint.NONE;
        this.slimThumbHoveredPaint = Paint.NONE;
        this.slimThumbDisabledPaint = Paint.NONE;
        setCursor(CursorKind.HAND);
    }

    @Override
    public double value() {
        return value;
    }

    @Override
    public ScrollBar setValue(final double value) {
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException("Value must not be NaN");
        }
        // Clamped into the range before applying, so value always stays within min and max.
        apply(Math.clamp(value, min, max));
        return this;
    }

    @Override
    public double min() {
        return min;
    }

    @Override
    public double max() {
        return max;
    }

    @Override
    public ScrollBar setRange(final double min, final double max) {
        // Equal bounds are allowed and give a bar that cannot scroll.
        if (!Double.isFinite(min) || !Double.isFinite(max) || min > max) {
            throw new IllegalArgumentException("Range must be finite with max not below min: " + min + " to " + max);
        }
        this.min = min;
        this.max = max;
        this.stale = true;
        // Narrowing the range may move the value; that move is reported like any other change.
        apply(Math.clamp(value, min, max));
        return this;
    }

    @Override
    public double visibleAmount() {
        return visible;
    }

    @Override
    public ScrollBar setVisibleAmount(final double visibleAmount) {
        // The negated comparison rejects NaN along with negative values.
        if (!(visibleAmount >= 0) || Double.isInfinite(visibleAmount)) {
            throw new IllegalArgumentException("Visible amount must be finite and not negative: " + visibleAmount);
        }
        this.visible = visibleAmount;
        this.stale = true;
        return this;
    }

    @Override
    public ScrollBar setExtent(final double viewport, final double extent) {
        if (!(viewport >= 0) || Double.isInfinite(viewport) || !(extent >= 0) || Double.isInfinite(extent)) {
            throw new IllegalArgumentException("Lengths must be finite and not negative: " + viewport + ", " + extent);
        }
        setVisibleAmount(viewport);
        // The range is the scroll offset: for a viewport of 200 and an extent of 500 it is 0 to
        // 300, and an extent under the viewport gives 0 to 0.
        return setRange(0, Math.max(0, extent - viewport)); // the range setter re-clamps the value
    }

    @Override
    public double scrollRate() {
        return rate;
    }

    @Override
    public ScrollBar setScrollRate(final double rate) {
        if (!(rate > 0) || Double.isInfinite(rate)) {
            throw new IllegalArgumentException("Scroll rate must be finite and greater than 0: " + rate);
        }
        this.rate = rate;
        return this;
    }

    @Override
    public Orientation orientation() {
        return orientation;
    }

    @Override
    public ScrollBar setOrientation(final Orientation orientation) {
        this.orientation = Objects.requireNonNull(orientation, "orientation");
        this.track = newTrack();
        theme().ifPresent(this::readArrowFaces); // the arrow states follow the axis: .up/.down become .left/.right
        this.stale = true;
        invalidateLayout();
        return this;
    }

    @Override
    public boolean isSlim() {
        return slim;
    }

    @Override
    public ScrollBar setSlim(final boolean slim) {
        this.slim = slim;
        this.track = newTrack(); // the track depends on slimness
        this.stale = true;
        invalidateLayout();
        return this;
    }

    @Override
    public boolean arrowsShown() {
        return arrowsShown;
    }

    @Override
    public ScrollBar setArrowsShown(final boolean shown) {
        arrowsShown = shown;
        stale = true;
        invalidateLayout();
        return this;
    }

    // Geometry from ScrollTrack

    /**
     * A fresh track configured for the current orientation and slimness.
     */
    private ScrollTrack newTrack() {
        // The second argument is 16 for slim bars and 32 otherwise.
        return new ScrollTrack(orientation == Orientation.VERTICAL, slim ? 16 : 32);
    }

    private void apply(final double next) {
        // No report when the value does not change, which also stops repeat reports during a drag.
        if (next == value) {
            return;
        }
        final double previous = value;
        value = next;
        stale = true;
        // Listeners receive the new value first, then the old one.
        report(CHANGED, next, previous);
    }

    /**
     * Asks for {@code requested}, clamped to this scroll bar's range, and reports whether the value actually moved.
     */
    private boolean change(final double requested) {
        final double clamped = Math.clamp(requested, min, max);
        if (clamped == value) {
            return false;
        }
        final double before = value;
        // The request handler may keep the value, change it or drop it; a null or NaN answer
        // leaves the value as it is.
        request(CHANGE, clamped, value -> {
            if (value != null && !value.isNaN()) {
                setValue(value);
            }
        });
        // The request may leave the value unchanged, so compare against the value before it.
        return value != before;
    }

    private boolean scrollable() {
        return max > min;
    }

    /**
     * How far one page moves: the visible amount less one scroll step, but at least one scroll step.
     */
    private double page() {
        // For example, visible 100 and rate 10 gives a page of 90; visible 15 gives 10.
        return Math.max(rate, visible - rate);
    }

    /**
     * The thumb rectangle, recomputed when marked stale, when the layout bounds change, or when the layout direction changes.
     */
    private Rect thumb() {
        final Rect bounds = bounds();
        final boolean rightToLeft = isRightToLeft();
        // The direction is checked because the track mirrors itself for right-to-left layouts.
        if (this.stale || !bounds.equals(this.measuredBounds) || rightToLeft != this.track.isReversed()) {
            final double range = max - min;
            this.track.setReversed(rightToLeft);
            // The arrows occupy the ends of the track; carve them out of the travel range first.
            this.track.update(this.arrowsShown ? placeArrows(bounds) : bounds, (float) visible, (float) (range + visible));
            this.thumbRect = this.track.thumb((float) (value - min), (float) range);
            this.measuredBounds = bounds;
            this.stale = false;
        }
        return this.thumbRect;
    }

    /**
     * Carves the arrow buttons out of the track bounds, records them, and returns the travel rectangle between them. Each arrow is as long as the bar
     * is thick, but at most half the bar's length.
     */
    private Rect placeArrows(final Rect bounds) {
        final boolean vertical = orientation == Orientation.VERTICAL;
        final float thickness = vertical ? bounds.width() : bounds.height();
        final float length = vertical ? bounds.height() : bounds.width();
        // A bar 12 thick and 16 long gives arrows 8 long, so the two arrows never overlap.
        final float size = Math.min(thickness, length * 0.5f);
        if (vertical) {
            startArrow = new Rect(bounds.x(), bounds.y(), bounds.width(), size);
            endArrow = new Rect(bounds.x(), bounds.bottom() - size, bounds.width(), size);
        } else {
            startArrow = new Rect(bounds.x(), bounds.y(), size, bounds.height());
            endArrow = new Rect(bounds.right() - size, bounds.y(), size, bounds.height());
        }
        triangle(startTriangle, startArrow, vertical, true);
        triangle(endTriangle, endArrow, vertical, false);
        // The travel length never drops below zero, even when the arrows take up the whole bar.
        return vertical
                ? new Rect(bounds.x(), bounds.y() + size, bounds.width(), Math.max(0, bounds.height() - size * 2))
                : new Rect(bounds.x() + size, bounds.y(), Math.max(0, bounds.width() - size * 2), bounds.height());
    }

    /**
     * Fills {@code lines} with single-pixel rows forming a triangle centred in {@code button}, pointing toward the start or the end of the scroll axis.
     * The base is the button's smaller side less a one-pixel margin on each side, forced odd so the tip is centred.
     */
    private static void triangle(final List<Rect> lines, final Rect button, final boolean vertical, final boolean start) {
        lines.clear();
        // For example, a 12 by 12 button gives base 9 after the 2-pixel margin and the odd
        // adjustment, and length 5, so 5 rows of 1, 3, 5, 7 and 9 pixels.
        final int side = (int) Math.floor(Math.min(button.width(), button.height()));
        int base = Math.max(1, side - 2);
        if (base % 2 == 0) {
            base--;
        }
        final int length = (base + 1) / 2;
        final float left = button.x() + (float) Math.floor((button.width() - (vertical ? base : length)) * 0.5f);
        final float top = button.y() + (float) Math.floor((button.height() - (vertical ? length : base)) * 0.5f);
        for (int row = 0; row < length; row++) {
            // A start arrow puts its narrowest row first so it points to the start; an end arrow
            // widens from the tip on the inside.
            final int inset = start ? length - 1 - row : row;
            final float span = base - inset * 2;
            lines.add(vertical
                    ? new Rect(left + inset, top + row, span, 1)
                    : new Rect(left + row, top + inset, 1, span));
        }
    }

    /**
     * Which arrow (if any) is under a point: {@code -1} for the start (up/left) arrow, {@code 1} for the end (down/right), {@code 0} for none. The
     * arrows are only live while shown.
     */
    private int arrowAt(final float x, final float y) {
        if (!arrowsShown) {
            return 0;
        }
        thumb(); // ensure the arrow rectangles are up to date
        if (startArrow.contains(x, y)) {
            return -1;
        }
        return endArrow.contains(x, y) ? 1 : 0;
    }

    /**
     * The point's coordinate along the scroll axis.
     */
    private float along(final float x, final float y) {
        return orientation == Orientation.VERTICAL ? y : x;
    }

    // BuiltInComponent

    @Override
    protected Set<String> requiredStyleKeys() {
        return REQUIRED;
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        this.trackPaint = theme.paintOr("scroll.track", Paint.NONE);
        this.thumbPaint = theme.paintOr("scroll.thumb", Paint.NONE);
        // Hovered and disabled fall back to the idle thumb.
        this.thumbHoveredPaint = theme.paintOr("scroll.thumb.hovered", this.thumbPaint);
        this.thumbDisabledPaint = theme.paintOr("scroll.thumb.disabled", this.thumbPaint);
        this.slimTrackPaint = theme.paintOr("scroll.slim.track", this.trackPaint);
        this.slimThumbPaint = theme.paintOr("scroll.slim.thumb", this.thumbPaint);
        this.slimThumbHoveredPaint = theme.paintOr("scroll.slim.thumb.hovered", this.slimThumbPaint);
        this.slimThumbDisabledPaint = theme.paintOr("scroll.slim.thumb.disabled", this.slimThumbPaint);
        readArrowFaces(theme);
    }

    /**
     * Rereads the arrow faces for the current orientation: a direction-specific key such as {@code scroll.arrow.up.hovered} first, then the shared
     * {@code scroll.arrow.hovered}, then the previous state's face.
     */
    private void readArrowFaces(final Theme theme) {
        final boolean vertical = orientation == Orientation.VERTICAL;
        readFaces(theme, this.startFaces, vertical ? ".up" : ".left");
        readFaces(theme, this.endFaces, vertical ? ".down" : ".right");
    }

    private static void readFaces(final Theme theme, final Paint[] faces, final String direction) {
        final String[] keys = {"scroll.arrow", "scroll.arrow.hovered", "scroll.arrow.pressed"};
        Paint previous = null;
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            // A missing key keeps the previous state's face, so pressed falls back to hovered and
            // hovered falls back to normal.
            previous = theme.paint(key.replace("scroll.arrow", "scroll.arrow" + direction))
                    .or(() -> theme.paint(key)).orElse(previous);
            faces[i] = previous;
        }
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        // This thickness is a measurement hint only; the actual geometry comes from the laid-out
        // bounds.
        final float thickness = slim ? 2 : 6;
        return orientation == Orientation.VERTICAL
                ? new Size(thickness, DEFAULT_LENGTH)
                : new Size(DEFAULT_LENGTH, thickness);
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        final Rect thumb = thumb(); // sync geometry before we touch it
        (this.slim ? this.slimTrackPaint : this.trackPaint).paint(painter, bounds);
        // The hovered face shows while over the thumb and for the whole drag.
        final Paint face;
        if (!isEnabled() || !scrollable()) {
            face = this.slim ? this.slimThumbDisabledPaint : this.thumbDisabledPaint;
        } else if (this.thumbHovered || this.dragging) {
            face = this.slim ? this.slimThumbHoveredPaint : this.thumbHoveredPaint;
        } else {
            face = this.slim ? this.slimThumbPaint : this.thumbPaint;
        }
        face.paint(painter, thumb);
        if (this.arrowsShown) {
            final Paint glyph = this.slim ? this.slimThumbPaint : this.thumbPaint;
            paintArrow(painter, this.startArrow, this.startFaces, this.startTriangle, -1, glyph);
            paintArrow(painter, this.endArrow, this.endFaces, this.endTriangle, 1, glyph);
        }
    }

    private void paintArrow(final Painter painter, final Rect button, final Paint[] faces, final List<Rect> triangle, final int which, final Paint glyph) {
        // Pressed wins over hovered.
        final int state = this.pressedArrow == which ? 2 : this.hoveredArrow == which ? 1 : 0;
        if (faces[state] != null) {
            faces[state].paint(painter, button);
            return;
        }
        // No face for the state: draw the triangle glyph in the thumb paint instead.
        for (int i = 0; i < triangle.size(); i++) {
            glyph.paint(painter, triangle.get(i));
        }
    }

    @Override
    protected void onPointerPress(final PointerButtonEvent event) {
        // Cleared on every press, so a press with another button cannot leave a drag active.
        this.dragging = false;
        if (event.button() != MouseButton.LEFT || !isEnabled()) {
            return;
        }
        // Consumed even when nothing can scroll, so the press does not reach components
        // underneath.
        event.consume();
        if (!scrollable()) {
            return; // the thumb fills the track, so there is nothing to page to
        }
        if (this.arrowsShown) {
            final int arrow = arrowAt(event.x(), event.y());
            if (arrow != 0) {
                this.pressedArrow = arrow;
                // A reversed track swaps which arrow decreases the value.
                final int step = this.track.isReversed() ? -arrow : arrow;
                // The first step happens at once; holdRepeat handles only the repeats.
                change(this.value + step * this.rate);
                holdRepeat(() -> change(this.value + step * this.rate));
                return;
            }
        }
        final Rect thumb = thumb();
        final float along = along(event.x(), event.y());
        final float thumbStart = along(thumb.x(), thumb.y());
        if (thumb.contains(event.x(), event.y())) {
            this.dragging = true;
            this.dragGrab = along - thumbStart; // keep the grab point under the pointer
        } else {
            // The hold direction is along the axis toward the pointer; on a reversed track the value moves the other way.
            this.holdAlong = along;
            this.holdDirection = along < thumbStart ? -1 : 1;
            this.holdValueDirection = this.track.isReversed() ? -this.holdDirection : this.holdDirection;
            change(this.value + this.holdValueDirection * page());
            holdRepeat(this::pageAgain);
        }
    }

    /**
     * Schedules {@code action} to repeat while the button stays held, via the root's shared hold-repeat.
     */
    private void holdRepeat(final Runnable action) {
        if (hostRoot() != null) {
            hostRoot().startHoldRepeat(node(), action);
        }
    }

    /**
     * One page step of a held track-page press. Stops when the thumb reaches the pointer, or when the value stalls.
     */
    private void pageAgain() {
        final Rect thumb = thumb();
        final float start = along(thumb.x(), thumb.y());
        final float end = start + (this.orientation == Orientation.VERTICAL ? thumb.height() : thumb.width());
        // Paging stops once the thumb covers the pointer. If the value stalls at an end, change
        // reports false and paging stops too.
        final boolean reached = this.holdDirection < 0 ? this.holdAlong >= start : this.holdAlong < end;
        if (reached || !change(this.value + this.holdValueDirection * page())) {
            stopHold();
        }
    }

    private void stopHold() {
        this.holdDirection = 0;
        this.pressedArrow = 0;
        if (hostRoot() != null) {
            hostRoot().stopHoldRepeat(node());
        }
    }

    @Override
    protected void onDragStart(final DragEvent event) {
        onDrag(event); // record the pointer location on the first motion event too
    }

    @Override
    protected void onDrag(final DragEvent event) {
        // Keeps the track-page target following the pointer while held, so paging stops where the
        // pointer now is.
        if (this.holdDirection != 0) {
            this.holdAlong = along(event.x(), event.y());
        }
        if (!this.dragging || event.button() != MouseButton.LEFT) {
            return;
        }
        thumb(); // bring the track geometry up to date before mapping the pointer
        final float start = along(event.x(), event.y()) - this.dragGrab;
        // The pointer minus the grab offset gives the thumb start; the track maps that position
        // back to an offset within the range.
        change(this.min + this.track.offsetForThumbAt(start, (float) (this.max - this.min)));
        event.consume();
    }

    @Override
    protected void onDragEnd(final DragEvent event) {
        if (this.dragging) {
            this.dragging = false;
            event.consume();
        }
    }

    @Override
    protected void onPointerRelease(final PointerButtonEvent event) {
        // Only a release on this bar ends the drag or hold.
        if (event.button() == MouseButton.LEFT && event.target() == this) {
            this.dragging = false;
            stopHold();
        }
    }

    @Override
    protected void onPointerMove(final PointerEvent event) {
        // Calling thumb() here also refreshes geometry that is stale before the hover test.
        this.thumbHovered = event.target() == this && thumb().contains(event.x(), event.y());
        this.hoveredArrow = event.target() == this ? arrowAt(event.x(), event.y()) : 0;
    }

    @Override
    protected void onPointerExit(final PointerEvent event) {
        this.thumbHovered = false;
        this.hoveredArrow = 0;
    }

    @Override
    protected void onScroll(final ScrollEvent event) {
        if (!isEnabled()) {
            return;
        }
        float amount = this.orientation == Orientation.VERTICAL ? event.scrollY() : event.scrollX();
        if (this.orientation == Orientation.HORIZONTAL && amount == 0) {
            amount = event.scrollY(); // vertical wheel motion also scrolls a horizontal bar
        }
        // Consumed only when the value moved, so wheel motion at an end can pass on to an
        // enclosing scroller.
        if (amount != 0 && change(this.value - amount * this.rate)) { // wheel up scrolls up
            event.consume();
        }
    }

    @Override
    protected void onKey(final KeyEvent event) {
        if (!event.action().isDown() || !isEnabled()) {
            return;
        }
        // Arrow keys only act along this bar's axis; on a horizontal bar they follow the layout direction.
        final boolean vertical = this.orientation == Orientation.VERTICAL;
        // On a horizontal bar the key is first passed through Flow.key with the right-to-left
        // flag.
        final double next = switch (vertical ? event.key() : Flow.key(event.key(), isRightToLeft())) {
            // NaN marks keys that do not act along this axis; those keys are left unconsumed.
            case UP -> vertical ? this.value - this.rate : Double.NaN;
            case DOWN -> vertical ? this.value + this.rate : Double.NaN;
            case LEFT -> vertical ? Double.NaN : this.value - this.rate;
            case RIGHT -> vertical ? Double.NaN : this.value + this.rate;
            case PAGE_UP -> this.value - page();
            case PAGE_DOWN -> this.value + page();
            case HOME -> this.min;
            case END -> this.max;
            default -> Double.NaN;
        };
        if (!Double.isNaN(next)) {
            change(next);
            event.consume();
        }
    }

    @Override
    protected Object snapshotState() {
        // The snapshot holds the value, range and visible amount only, not orientation or look.
        return new ScrollBar.State(value, min, max, visible);
    }
}
