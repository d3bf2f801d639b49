package org.renvebex.strata.core.control.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.Validation;
import org.renvebex.strata.api.control.field.ColorPicker;
import org.renvebex.strata.api.control.field.TextBox;
import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.control.Validity;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.state.ConversionTarget;

/**
 * Default {@link ColorPicker}: a saturation/brightness square, a hue strip, an optional alpha strip, a swatch, and a hex entry
 * field backed by a {@link TextBoxImpl}.
 *
 * <p>Internally the picker works in HSV, the model a person drags around, but {@link #color()}, {@link #PICKED}, and the {@link #PICK}
 * proposal all speak an ARGB {@code int}.
 */
public final class ColorPickerImpl extends BuiltInComposite<ColorPicker> implements ColorPicker, ConversionTarget {

    /** The side of one checkerboard cell on the alpha strip and swatch. */
    public static final float CHECKER = 4.0f;

    private static final int CHECKER_LIGHT = 0xFFFFFFFF;
    private static final int CHECKER_DARK = 0xFFC8C8C8;
    /** The hue strip's stops; positions are {@code index / 6} down the strip. */
    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
    private static final Paint DEFAULT_MARKER = Paint.solid(0xFFFFFFFF);
    private static final Paint DEFAULT_MARKER_OUTLINE = Paint.solid(0xFF000000);
    /** The hex entry's two notations: six digits, or eight once the alpha channel is shown. */
    private static final Pattern RGB = Pattern.compile("#?[0-9a-fA-F]{0,6}");
    private static final Pattern ARGB = Pattern.compile("#?[0-9a-fA-F]{0,8}");

    private final Validity validity;
    private final TextBoxImpl field;

    private int color;
    private int alpha;
    private float hue;
    private float saturation;
    private float brightness;
    private boolean alphaShown;

    private Area dragging = Area.NONE;

    private Paint frame = Paint.NONE;
    private Paint marker = DEFAULT_MARKER;
    private Paint markerOutline = DEFAULT_MARKER_OUTLINE;
    private Paint disabledPaint = Paint.NONE;
    private Paint focusRing = Paint.NONE;
    private final Rings.Ring ring = new Rings.Ring();

    // Cached geometry and gradient colors — recomputed when bounds or the hue change, not per pixel-loop.
    private Rect squareFrame = Rect.ZERO;
    private Rect square = Rect.ZERO;
    private Rect hueStrip = Rect.ZERO;
    private Rect alphaStrip = Rect.ZERO;
    private Rect swatch = Rect.ZERO;
    private List<Rect> frames = List.of();
    private Rect[] columns = new Rect[0];
    private int[] columnTops = new int[0];
    private Rect[] hueSegments = new Rect[0];
    private List<Rect> alphaChecker = List.of();
    private List<Rect> swatchChecker = List.of();
    private boolean columnsDirty;
    private boolean markersDirty;
    private final List<Rect> markerOutlines = new ArrayList<>();
    private final List<Rect> markerFills = new ArrayList<>();

    public ColorPickerImpl(final ComponentFactoryImpl ui) {
        super(ui);
        this.validity = new Validity(this.node(), this::validated);
        this.color = 0xFFFFFFFF;
        this.alpha = 255;
        this.brightness = 1;

        this.field = new TextBoxImpl(ui);
        // Nine characters is a '#' plus the eight digits of the widest notation.
        this.field.setMaxLength(9);
        this.field.setAnchor(Anchor.FILL);
        // The filter passes the text through only while it matches the pattern for the current
        // notation, and yields null otherwise. Both patterns allow zero up to the full digit
        // count, so a half-typed value such as "#3F" still passes and is only judged on commit.
        this.field.setInternalFilter(text -> this.alphaShown ? ARGB.matcher(text).matches() ? text : null
            : RGB.matcher(text).matches() ? text : null);
        // The hex field commits on Enter and on blur.
        this.field.onEvent(TextBox.SUBMITTED, event -> this.commitHex());
        this.field.onEvent(Focusable.FOCUS_LOST, event -> this.commitHex());
        this.addChild(this.field);
        this.showHex();

        this.setCursor(CursorKind.CROSSHAIR);
    }

    // ---- the one genuine representation: ARGB ---------------------------------

    public int color() {
        return this.color;
    }

    public ColorPicker setColor(final int argb) {
        if (argb != this.color) {
            final int previous = this.color;
            this.adopt(argb);
            this.report(PICKED, argb, previous);
            this.validity.check();
        }
        return this;
    }

    /** The hue, in degrees. One component of the HSV model the picker edits independently of the value it commits. */
    public float hue() {
        return this.hue;
    }

    /** The saturation, in {@code [0, 1]}. */
    public float saturation() {
        return this.saturation;
    }

    /** The brightness (value), in {@code [0, 1]}. */
    public float brightness() {
        return this.brightness;
    }

    public boolean isAlphaShown() {
        return this.alphaShown;
    }

    public ColorPicker setAlphaShown(final boolean alpha) {
        if (alpha != this.alphaShown) {
            this.alphaShown = alpha;
            this.showHex(); // The notation widens to eight digits, which changes what the field accepts.
            this.invalidateLayout();
        }
        return this;
    }

    /**
     * Adopt {@code argb} as the picker's state, converting to HSV. The hue is kept when the incoming color is achromatic, and the
     * saturation is kept when it is black, since neither can be derived then.
     */
    private void adopt(final int argb) {
        this.color = argb;
        // The unsigned shift keeps alpha in 0..255. A signed shift of 0xFF...... would give -1
        // instead of 255.
        this.alpha = argb >>> 24;
        final float r = (argb >> 16 & 0xFF) / 255f;
        final float g = (argb >> 8 & 0xFF) / 255f;
        final float b = (argb & 0xFF) / 255f;
        final float max = Math.max(r, Math.max(g, b));
        final float min = Math.min(r, Math.min(g, b));
        final float chroma = max - min;
        this.brightness = max;
        // Saturation is left untouched for black (max 0), because chroma / max would divide by
        // zero and any saturation gives black anyway.
        if (max > 0) {
            this.saturation = chroma / max;
        }
        // For an achromatic color (grey, white, black) the chroma is 0, so the hue is undefined
        // and the previous hue is kept.
        if (chroma > 0) {
            final float hue;
            if (max == r) {
                hue = 60 * ((g - b) / chroma);
            } else if (max == g) {
                hue = 60 * ((b - r) / chroma + 2);
            } else {
                hue = 60 * ((r - g) / chroma + 4);
            }
            // The red branch goes negative when blue exceeds green. For example, r=1, g=0, b=0.5
            // gives -30, which is shifted to 330.
            this.setHue(hue < 0 ? hue + 360 : hue);
        }
        this.changed();
    }

    private void setHue(final float hue) {
        if (hue != this.hue) {
            this.hue = hue;
            this.columnsDirty = true;
        }
    }

    private void changed() {
        this.markersDirty = true;
        this.showHex();
    }

    // ---- edits: a proposal first, state on confirmation ----------------------

    /**
     * Move to a user-made pick, proposing it through {@link #PICK} first. An accepted pick keeps the HSV the user chose; a
     * replacement value goes through {@link #setColor(int)}; a rejection changes nothing.
     */
    private void userPick(final float hue, final float saturation, final float brightness, final int alpha) {
        // An alpha of 128 or more makes the result negative as an int. That is expected for ARGB.
        final int next = alpha << 24 | rgb(hue, saturation, brightness);
        // This happens, for example, when dragging along the bottom (black) edge, or across the
        // left edge of the square where saturation is 0. The HSV moves but the ARGB value does
        // not, so no PICK or PICKED is raised.
        if (next == this.color) {
            // Same color: update the HSV model without proposing or reporting.
            this.setHue(hue);
            this.saturation = saturation;
            this.brightness = brightness;
            this.markersDirty = true;
            return;
        }
        this.request(PICK, next, value -> {
            // A null reply is a rejected proposal, and it leaves every field as it was.
            if (value == null) {
                return;
            }
            if (value != next) {
                // A replacement runs the normal path — adopted, reported, validated — exactly once.
                this.setColor(value);
                return;
            }
            // Channels are 8-bit, so re-deriving HSV from them would snap the marker away from
            // where the user pointed.
            final int previous = this.color;
            // Keep the HSV the user picked rather than re-deriving it from the channels.
            this.color = next;
            this.alpha = alpha;
            this.setHue(hue);
            this.saturation = saturation;
            this.brightness = brightness;
            this.changed();
            this.report(PICKED, next, previous);
            this.validity.check();
        });
    }

    /**
     * Commit the hex notation: six digits keep the current alpha, eight digits (only while alpha is shown) set it too, and anything
     * else just redisplays the current color. A parsed color different from the current one is proposed through {@link #PICK}.
     */
    private void commitHex() {
        final String raw = this.field.text();
        final String digits = raw.startsWith("#") ? raw.substring(1) : raw;
        final int argb;
        if (digits.length() == 6) {
            // Six digits always fit in 24 bits, and the mask carries over the current alpha byte.
            argb = this.color & 0xFF000000 | Integer.parseInt(digits, 16);
        } else if (digits.length() == 8 && this.alphaShown) {
            // Eight digits with a high alpha byte exceed Integer.MAX_VALUE. For example,
            // "FF336699" would make parseInt throw, while the unsigned parse wraps it into the
            // negative int the ARGB value needs.
            argb = Integer.parseUnsignedInt(digits, 16);
        } else {
            this.showHex(); // Incomplete or malformed: display the color, committing nothing.
            return;
        }
        // A disabled picker proposes nothing. A value equal to the current color is not proposed
        // either.
        if (argb != this.color && this.isEnabled()) {
            this.request(PICK, argb, value -> {
                if (value != null) {
                    this.setColor(value);
                }
            });
        }
        // This runs after the request, so when the proposal is settled within the call the field
        // shows the adopted color. Otherwise it restores the current one.
        this.showHex(); // Show the canonical notation of the current color.
    }

    /** Write the current color into the field as hex, with alpha when it is shown. */
    private void showHex() {
        this.field.setText(this.alphaShown ? String.format(Locale.ROOT, "#%08X", this.color) : String.format(Locale.ROOT, "#%06X", this.color & 0x00FFFFFF));
    }

    // ---- color math -------------------------------------------------------------

    /** HSV to RGB without an alpha byte: {@code hue} in degrees, {@code saturation} and {@code brightness} in {@code [0, 1]}. */
    static int rgb(final float hue, final float saturation, final float brightness) {
        // The double modulo folds any hue into [0, 360), including negatives and 360 itself. For
        // example, -30 gives 330 / 60 = 5.5, which is sector 5 with f = 0.5.
        final float sector = (hue % 360 + 360) % 360 / 60;
        final int i = (int) Math.floor(sector);
        final float f = sector - i;
        final float p = brightness * (1 - saturation);
        final float q = brightness * (1 - saturation * f);
        final float t = brightness * (1 - saturation * (1 - f));
        final float r;
        final float g;
        final float b;
        switch (i) {
            case 0 -> {
                r = brightness;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = brightness;
                b = p;
            }
            case 2 -> {
                r = p;
                g = brightness;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = brightness;
            }
            case 4 -> {
                r = t;
                g = p;
                b = brightness;
            }
            // Sector 5 is the only remaining case, since the sector is always below 6.
            default -> {
                r = brightness;
                g = p;
                b = q;
            }
        }
        return channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(final float value) {
        // Each channel is rounded, not truncated, and clamped to 0..255. For example, 0.5 gives
        // Math.round(127.5) = 128.
        return Math.max(0, Math.min(255, Math.round(value * 255)));
    }

    /** The fraction an in-range coordinate sits at within an extent, clamped to an endpoint when it is outside it. */
    private static float fraction(final float value, final float origin, final float size) {
        // An empty extent (size 0 or less) yields 0 instead of dividing by zero.
        return size <= 0 ? 0 : Math.max(0, Math.min(1, (value - origin) / size));
    }

    // ---- validation -------------------------------------------------------------

    public Validation validation() {
        return this.validity.validation();
    }

    @Override
    public ColorPicker setValidation(final Validation validation) {
        this.validity.set(validation);
        return this;
    }

    @Override
    public ColorPicker setValidator(final Function<? super ColorPicker, Validation> validator) {
        this.validity.setValidator(validator == null ? null : () -> validator.apply(this));
        return this;
    }

    @Override
    public void setConversionError(final Text error) {
        this.validity.setConversionError(error);
    }

    private void validated(final Validation next, final Validation previous) {
        this.report(VALIDATED, next, previous);
    }

    // ---- theming & layout -------------------------------------------------------

    @Override
    protected void onApplyTheme(final Theme theme) {
        this.validity.applyTheme(theme, null);
        this.frame = theme.paintOr("colorpicker.frame", Paint.NONE);
        this.marker = theme.paintOr("colorpicker.marker", DEFAULT_MARKER);
        this.markerOutline = theme.paintOr("colorpicker.marker.outline", DEFAULT_MARKER_OUTLINE);
        this.disabledPaint = theme.paintOr("colorpicker.disabled", Paint.NONE);
        this.focusRing = theme.paintOr("colorpicker.focus", theme.paintOr("button.focus", Paint.NONE));
    }

    /** The strips column is one strip, and the alpha strip joins it only when it is shown. */
    private float stripsWidth() {
        // Each strip is 10px wide with a 4px gap before it, which gives 14 per strip.
        return 14 * (this.alphaShown ? 2 : 1);
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        // The square's natural size is 96px. The extra 4px of height is the gap above the hex row,
        // matching arrange().
        final float width = 96 + this.stripsWidth();
        final float height = context.measure(this.field, width, availableHeight).height();
        return new Size(width, 100 + height);
    }

    @Override
    protected void arrange(final ArrangeContext context, final Rect bounds) {
        final float fieldHeight = this.field.desiredHeight();
        final float swatchY = bounds.bottom() - fieldHeight;

        // Widths and heights are floored at 0, so a small bounds collapses the square instead of
        // inverting it.
        this.square = new Rect(bounds.x(), bounds.y(), Math.max(0, bounds.width() - this.stripsWidth()),
            Math.max(0, bounds.height() - 4 - fieldHeight));
        this.hueStrip = new Rect(this.square.right() + 4, bounds.y(), 10, this.square.height());
        this.alphaStrip = this.alphaShown
            ? new Rect(this.hueStrip.right() + 4, bounds.y(), 10, this.square.height())
            : Rect.ZERO;
        this.swatch = new Rect(bounds.x(), swatchY, fieldHeight, fieldHeight);

        final float fieldX = this.swatch.right() + 4;
        context.arrange(this.field, new Rect(fieldX, swatchY, Math.max(0, bounds.right() - fieldX), fieldHeight));

        final List<Rect> frames = new ArrayList<>();
        for (final Rect area : List.of(this.square, this.hueStrip, this.alphaStrip, this.swatch)) {
            if (!area.isEmpty()) {
                // Each visible area gets a 1px frame around it.
                frames.add(area.grow(Insets.of(1)));
            }
        }
        this.frames = frames;

        this.squareFrame = this.square.grow(Insets.of(1));
        // There is one column per pixel of width, and at least one, so the array is never empty
        // even for a zero-width square.
        final int columnCount = Math.max(1, (int) Math.ceil(this.square.width()));
        final float columnWidth = this.square.width() / columnCount;
        this.columns = new Rect[columnCount];
        for (int x = 0; x < columnCount; x++) {
            final float left = this.square.x() + x * columnWidth;
            // Each column overlaps its neighbour by half a pixel to hide seams between adjacent
            // gradients. The overlap is clipped to the square's right edge.
            this.columns[x] = new Rect(left, this.square.y(), Math.min(columnWidth + 0.5f, this.square.right() - left), this.square.height());
        }
        this.columnTops = new int[columnCount];
        // The columns array was just rebuilt, so its top colors must be recomputed even if the hue
        // did not change.
        this.columnsDirty = true;

        this.hueSegments = new Rect[HUES.length - 1];
        final float segment = this.hueStrip.height() / this.hueSegments.length;
        for (int i = 0; i < this.hueSegments.length; i++) {
            final float y = this.hueStrip.y() + i * segment;
            // The last segment ends exactly at the strip's bottom, so float rounding in the
            // segment height leaves no gap.
            final float height = (i == this.hueSegments.length - 1 ? this.hueStrip.bottom() : y + segment) - y;
            this.hueSegments[i] = new Rect(this.hueStrip.x(), y, this.hueStrip.width(), height);
        }

        this.alphaChecker = checker(this.alphaStrip);
        this.swatchChecker = checker(this.swatch);

        this.markersDirty = true;
    }

    private static List<Rect> checker(final Rect area) {
        final List<Rect> cells = new ArrayList<>();
        int row = 0;
        // Only the dark cells are stored, because paintChecker fills the whole area light first.
        // Cells on the far edges are cut to fit the area.
        for (float y = area.y(); y < area.bottom(); y += CHECKER, row++) {
            int col = 0;
            for (float x = area.x(); x < area.right(); x += CHECKER, col++) {
                if ((row + col) % 2 == 1) {
                    cells.add(new Rect(x, y, Math.min(CHECKER, area.right() - x), Math.min(CHECKER, area.bottom() - y)));
                }
            }
        }
        return cells;
    }

    private void updateMarkers() {
        this.markersDirty = false;
        this.markerOutlines.clear();
        this.markerFills.clear();

        // The marker centre is rounded to whole pixels so the 1px ring rects land on pixel
        // boundaries.
        final float x = Math.round(this.square.x() + this.saturation * this.square.width());
        final float y = Math.round(this.square.y() + (1 - this.brightness) * this.square.height());
        // The rings are an outline at radius 3, a fill at 2 and an outline at 1. Outlines are
        // painted before fills, so this gives a light ring between two dark ones, visible on any
        // color.
        this.ring(this.markerOutlines, x, y, 3);
        this.ring(this.markerFills, x, y, 2);
        this.ring(this.markerOutlines, x, y, 1);

        this.bar(this.hueStrip, this.hue / 360);
        if (this.alphaShown) {
            // The alpha bar runs from opaque at the top to transparent at the bottom, so alpha 255
            // sits at the top.
            this.bar(this.alphaStrip, 1 - this.alpha / 255f);
        }
    }

    /** A 1px square ring of {@code radius} around ({@code cx}, {@code cy}), built from four rects. */
    private void ring(final List<Rect> into, final float cx, final float cy, final float radius) {
        final float side = radius * 2 + 1;
        into.add(new Rect(cx - radius, cy - radius, side, 1));
        into.add(new Rect(cx - radius, cy + radius, side, 1));
        into.add(new Rect(cx - radius, cy - radius + 1, 1, side - 2));
        into.add(new Rect(cx + radius, cy - radius + 1, 1, side - 2));
    }

    /** A selector bar across a strip at {@code fraction} down it: a 3px outline under a 1px fill line. */
    private void bar(final Rect strip, final float fraction) {
        // The strip height minus 1 keeps the fill line inside the strip at fraction 1, on its last
        // row.
        final float y = Math.round(strip.y() + fraction * Math.max(0, strip.height() - 1));
        this.markerOutlines.add(new Rect(strip.x() - 1, y - 1, strip.width() + 2, 3));
        this.markerFills.add(new Rect(strip.x(), y, strip.width(), 1));
    }

    @Override
    protected void onEnabledChanged() {
        this.field.setEnabled(this.isEnabled());
    }

    // ---- paint ------------------------------------------------------------------

    @Override
    protected void paintOverChildren(final Painter painter, final Rect bounds) {
        if (this.isEnabled()) {
            this.validity.paintOutline(painter, bounds);
        }
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        if (this.columnsDirty) {
            this.columnsDirty = false;
            for (int i = 0; i < this.columns.length; i++) {
                // Each column samples saturation at its centre at full brightness. For example,
                // with 96 columns, column 0 uses 0.5 / 96. The gradient to black supplies the
                // brightness axis.
                this.columnTops[i] = 0xFF000000 | rgb(this.hue, (i + 0.5f) / this.columns.length, 1);
            }
        }
        if (this.markersDirty) {
            this.updateMarkers();
        }

        for (final Rect area : this.frames) {
            this.frame.paint(painter, area);
        }

        // The square: one vertical gradient per column — saturation left to right, brightness top to bottom.
        for (int x = 0; x < this.columns.length; x++) {
            painter.fillGradient(this.columns[x], this.columnTops[x], 0xFF000000);
        }

        // The hue strip: one two-stop gradient per segment between consecutive stops.
        for (int i = 0; i < this.hueSegments.length; i++) {
            painter.fillGradient(this.hueSegments[i], HUES[i], HUES[i + 1]);
        }

        // The alpha strip and the swatch sit over a checkerboard, so they read transparency against any surface.
        final int rgb = this.color & 0x00FFFFFF;
        if (this.alphaShown) {
            this.paintChecker(painter, this.alphaStrip, this.alphaChecker);
            // The gradient goes from the opaque color to the same color with alpha 0, matching the
            // alpha bar's direction.
            painter.fillGradient(this.alphaStrip, 0xFF000000 | rgb, rgb);
        }
        this.paintChecker(painter, this.swatch, this.swatchChecker);
        // The swatch is filled with the full ARGB value over the checker, so a partly transparent
        // color shows the checker through it.
        painter.fill(this.swatch, this.color);

        // Disabled: the pickable areas get the disabled tint painted over them.
        if (!this.isEnabled()) {
            this.disabledPaint.paint(painter, this.square);
            this.disabledPaint.paint(painter, this.hueStrip);
            if (this.alphaShown) {
                this.disabledPaint.paint(painter, this.alphaStrip);
            }
        }

        // All outlines are painted before any fill, so each fill sits on top of its outline.
        for (final Rect outline : this.markerOutlines) {
            this.markerOutline.paint(painter, outline);
        }
        for (final Rect fill : this.markerFills) {
            this.marker.paint(painter, fill);
        }

        // The focus ring is drawn around the square's 1px frame and only when the theme supplies a
        // paint for it.
        if (this.isFocusVisible() && this.focusRing != Paint.NONE) {
            this.ring.paint(painter, this.focusRing, this.squareFrame);
        }
    }

    private void paintChecker(final Painter painter, final Rect area, final List<Rect> darkCells) {
        painter.fill(area, CHECKER_LIGHT);
        for (final Rect cell : darkCells) {
            painter.fill(cell, CHECKER_DARK);
        }
    }

    // ---- input --------------------------------------------------------------------

    @Override
    protected void onPointerPress(final PointerButtonEvent event) {
        // The area is cleared on every press, so a gesture never inherits the area of an earlier
        // one, even when this press is ignored.
        this.dragging = Area.NONE;
        if (event.button() != MouseButton.LEFT || !this.isEnabled()) {
            return; // A disabled picker consumes nothing.
        }
        if (this.square.contains(event.x(), event.y())) {
            this.dragging = Area.SQUARE;
        } else if (this.hueStrip.contains(event.x(), event.y())) {
            this.dragging = Area.HUE;
        } else if (this.alphaShown && this.alphaStrip.contains(event.x(), event.y())) {
            this.dragging = Area.ALPHA;
        } else {
            return;
        }
        // A press picks at once; a following drag continues from there.
        this.pointAt(event.x(), event.y());
        event.consume();
    }

    @Override
    protected void onPointerRelease(final PointerButtonEvent event) {
        if (event.button() == MouseButton.LEFT) {
            this.dragging = Area.NONE;
        }
    }

    @Override
    protected void onDragStart(final DragEvent event) {
        // The start of a drag picks just like any later movement.
        this.onDrag(event);
    }

    @Override
    protected void onDrag(final DragEvent event) {
        if (this.dragging == Area.NONE || event.button() != MouseButton.LEFT || !this.isEnabled()) {
            return;
        }
        this.pointAt(event.x(), event.y());
        event.consume();
    }

    @Override
    protected void onDragEnd(final DragEvent event) {
        this.dragging = Area.NONE;
    }

    @Override
    protected void onKey(final KeyEvent event) {
        // Keys whose target is another node, such as typing in the hex field, are left alone.
        // Control and Alt chords are left for others.
        if (!event.action().isDown() || !this.isEnabled() || event.target() != this || event.modifiers().control() || event.modifiers().alt()) {
            return;
        }
        final boolean big = event.modifiers().shift();
        final float step = big ? 0.1f : 0.01f;
        final float hueStep = big ? 10 : 1;
        switch (event.key()) {
            case LEFT -> this.userPick(this.hue, clamp(this.saturation - step), this.brightness, this.alpha);
            case RIGHT -> this.userPick(this.hue, clamp(this.saturation + step), this.brightness, this.alpha);
            case UP -> this.userPick(this.hue, this.saturation, clamp(this.brightness + step), this.alpha);
            case DOWN -> this.userPick(this.hue, this.saturation, clamp(this.brightness - step), this.alpha);
            // Hue keys clamp to [0, 360] and do not wrap around.
            case PAGE_UP -> this.userPick(Math.max(0, this.hue - hueStep), this.saturation, this.brightness, this.alpha);
            case PAGE_DOWN -> this.userPick(Math.min(360, this.hue + hueStep), this.saturation, this.brightness, this.alpha);
            case HOME, END -> {
                if (this.alphaShown) {
                    // Home makes the color fully opaque and End fully transparent. Without the
                    // alpha strip these keys are not consumed.
                    this.userPick(this.hue, this.saturation, this.brightness, event.key() == Key.HOME ? 255 : 0);
                } else {
                    return;
                }
            }
            default -> {
                return;
            }
        }
        event.consume();
    }

    private static float clamp(final float value) {
        // Rounds to two decimals and clamps to [0, 1].
        return Math.max(0, Math.min(1, Math.round(value * 100) / 100f));
    }

    /** Route a gesture position to its area and pick there; movement outside the area clamps to its nearest edge. */
    private void pointAt(final float x, final float y) {
        switch (this.dragging) {
            case SQUARE ->
                this.userPick(this.hue, fraction(x, this.square.x(), this.square.width()), 1 - fraction(y, this.square.y(), this.square.height()),
                    this.alpha);
            // Hue runs from 0 at the top to 360 at the bottom of the strip.
            case HUE -> this.userPick(fraction(y, this.hueStrip.y(), this.hueStrip.height()) * 360, this.saturation, this.brightness, this.alpha);
            case ALPHA ->
                this.userPick(this.hue, this.saturation, this.brightness, Math.round((1 - fraction(y, this.alphaStrip.y(), this.alphaStrip.height())) * 255));
            default -> {
            }
        }
    }

    @Override
    protected Object snapshotState() {
        return new ColorPicker.State(this.color, this.hue, this.saturation, this.brightness, this.alphaShown);
    }

    /** The four gesture areas a press can land on; the gesture carries its area for its whole life. */
    private enum Area {
        NONE, SQUARE, HUE, ALPHA
    }
}
