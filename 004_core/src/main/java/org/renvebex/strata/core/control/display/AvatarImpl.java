package org.renvebex.strata.core.control.display;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.display.Avatar;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.visual.Visual;
import org.renvebex.strata.core.control.Badge;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.text.TextLine;
import org.renvebex.strata.core.text.Translations;

/**
 * The default {@link Avatar}: a square face showing, in order of priority, the {@linkplain #visual() visual}, the
 * {@linkplain #sprite() sprite}, the {@linkplain #value() value}'s appearance icon, the {@linkplain #initials() initials} of
 * the {@linkplain #name() name} (falling back to the value's appearance name), or a placeholder shape — the group one when
 * {@linkplain #isGroup() grouped}. Colors come from the {@code avatar.background} (required), {@code avatar.frame},
 * {@code avatar.placeholder} and {@code avatar.placeholder.group} paints and the {@code avatar.initials} {@link TextStyle}; a
 * positive {@code avatar.radius} rounds the corners. A {@linkplain #badge() badge} count, or a
 * {@linkplain #setBadgeVisual(Visual) badge visual} in its place, sits at the bottom-right corner.
 */
public final class AvatarImpl extends BuiltInComponent<Avatar> implements Avatar {

    private static final Set<String> REQUIRED = Set.of("avatar.background");

    private static final int WHITE = 0xFF_FF_FF_FF;

    private Object value;
    private Visual valueIcon;
    private Text valueName;
    private Tooltip valueTooltip;
    private SpriteId sprite;
    private Visual visual;
    private Text name = Text.empty();
    private String initials;
    private boolean group;
    private float size = 24.0f;

    private final Badge badge = new Badge();
    private Visual badgeVisual;

    private Paint background = Paint.NONE;
    private Paint frame = Paint.NONE;
    private Paint placeholder = Paint.NONE;
    private Paint groupPlaceholder = Paint.NONE;
    private TextStyle initialsStyle = TextStyle.DEFAULT;
    private float radius;

    private TextLine initialsLine = TextLine.EMPTY;
    private float lineHeight;

    private Rect placedFor;
    private Rect square;
    private Rect badgeRect;
    private Rect badgeVisualRect;
    private float scale = 1.0f;
    private float initialsX;
    private float initialsY;

    private final Runnable drawSquare = this::drawSquare;
    private final Runnable drawInitials = this::drawInitials;

    /** The destination of the {@code draw*} paths, set only for the span of one synchronous painting call. */
    private Painter painter;

    public AvatarImpl(final ComponentFactoryImpl ui) {
        super(ui);
    }

    /**
     * Derives the {@linkplain #initials() initials} of {@code name} — the first letter of its first word and the first letter
     * of its last, uppercased for {@code locale}; a single-word name contributes just the first. Words are separated by
     * whitespace, and a word without any letter is skipped. A name with no letters at all has no initials.
     *
     * @param name   the text to derive initials from
     * @param locale the locale applying the letters' case conversion
     */
    public static String initialsOf(final String name, final Locale locale) {
        // Index of the code point taken from the first lettered word; -1 until one is found, and
        // the result is then empty.
        int first = -1;
        // Updated for every lettered word after the first, so it ends on the last one, e.g. "Ada
        // B. Lovelace" gives first 'A' and last 'L', hence "AL".
        int last = -1;
        int i = 0;
        // Walks by code point rather than by char, so a letter outside the basic plane counts as
        // one letter and is never split.
        while (i < name.length()) {
            int cp = name.codePointAt(i);

            if (AvatarImpl.isSpace(cp)) {
                i += Character.charCount(cp);
                continue;
            }

            // The first letter anywhere in the word, not just at its start, so "(bob)" contributes
            // 'b'; punctuation-only words stay at -1.
            int letter = -1;
            while (i < name.length()) {
                cp = name.codePointAt(i);

                if (AvatarImpl.isSpace(cp)) {
                    break;
                }

                if (letter < 0 && Character.isLetter(cp)) {
                    letter = cp;
                }

                i += Character.charCount(cp);
            }

            // A word with no letter, such as "&" or "42", is skipped without resetting first or
            // last.
            if (letter < 0) {
                continue;
            }

            if (first < 0) {
                first = letter;
            } else {
                last = letter;
            }
        }

        if (first < 0) {
            return "";
        }

        // Uppercasing goes through a String because some letters expand to more than one character
        // under a locale's case rules.
        final String start = Character.toString(first).toUpperCase(locale);

        return last < 0 ? start : start + Character.toString(last).toUpperCase(locale);
    }

    private static boolean isSpace(final int codePoint) {
        // Both checks are used so that no-break spaces, which isWhitespace rejects but isSpaceChar
        // accepts, still split words.
        return Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint);
    }

    public Optional<Object> value() {
        return Optional.ofNullable(this.value);
    }

    public Avatar setValue(final Object value) {
        this.value = value;
        // Icon and name are looked up once here and cached, so a change in the appearance is not
        // seen until the value is set again.
        this.valueIcon = value == null ? null : Strata.appearances().iconOf(value).orElse(null);
        this.valueName = value == null ? null : Strata.appearances().nameOf(value);
        this.showValueTooltip();
        this.invalidateLayout();
        return this;
    }

    /**
     * Installs the {@link #value() value}'s appearance tooltip onto the component, or clears the previous appearance tooltip
     * when the value has none. A tooltip set by other means is left in place unless the value supplies one.
     */
    private void showValueTooltip() {
        final var next = this.value == null ? null : Strata.appearances().tooltipOf(this.value).orElse(null);
        // Replacing is allowed only when the value supplies a tooltip or the current one is the
        // tooltip this value installed; a tooltip set by other means survives a value without one.
        if (next != null || this.tooltip().orElse(null) == this.valueTooltip) {
            if (next == null) {
                this.clearTooltip();
            } else {
                this.setTooltip(next);
            }
        }
        // Remembered even when null so the identity check above can recognise the appearance
        // tooltip on the next change.
        this.valueTooltip = next;
    }

    @Override
    protected void onPointerEnter(final PointerEvent event) {
        // Asks the appearance again on hover, so a tooltip that became available after the value was set is still shown.
        if (this.value != null && this.tooltip().orElse(null) == this.valueTooltip) {
            this.showValueTooltip();
        }
    }

    public Optional<SpriteId> sprite() {
        return Optional.ofNullable(this.sprite);
    }

    public Avatar setSprite(final SpriteId sprite) {
        this.sprite = sprite;
        // Visual and sprite exclude each other; setting one clears the other.
        this.visual = null;
        return this;
    }

    public Optional<Visual> visual() {
        return Optional.ofNullable(this.visual);
    }

    public Avatar setVisual(final Visual visual) {
        this.visual = visual;
        this.sprite = null;
        return this;
    }

    public Text name() {
        return this.name;
    }

    public Avatar setName(final Text name) {
        this.name = Objects.requireNonNull(name, "name");
        this.invalidateLayout();
        return this;
    }

    public String initials() {
        if (this.initials != null) {
            return this.initials;
        }

        // An explicit name wins; the value's appearance name is used only while the name is empty.
        // Explicit initials, even an empty string, override both.
        final var from = !this.name.isEmpty() ? this.name : this.valueName;
        return from == null ? "" : AvatarImpl.initialsOf(from.plain(), Translations.translator().locale());
    }

    public Avatar setInitials(final String initials) {
        this.initials = initials;
        this.invalidateLayout();
        return this;
    }

    public boolean isGroup() {
        return this.group;
    }

    public Avatar setGroup(final boolean group) {
        // No layout invalidation: grouping changes only which placeholder paint is drawn.
        this.group = group;
        return this;
    }

    public float avatarSize() {
        return this.size;
    }

    public Avatar setAvatarSize(final float size) {
        // Written as !(size >= 0) so NaN is rejected too; zero is allowed and yields an empty
        // square.
        if (!(size >= 0.0f) || Float.isInfinite(size)) {
            throw new IllegalArgumentException("Avatar size must be finite and not negative: " + size);
        }

        this.size = size;
        this.invalidateLayout();
        return this;
    }

    public int badge() {
        return this.badge.count();
    }

    public Avatar setBadge(final int count) {
        if (count < 0) {
            throw new IllegalArgumentException("A badge count cannot be negative: " + count);
        }

        // Unchanged counts skip the layout pass.
        if (count != this.badge.count()) {
            this.badge.setCount(count);
            this.invalidateLayout();
        }

        return this;
    }

    public Optional<Visual> badgeVisual() {
        return Optional.ofNullable(this.badgeVisual);
    }

    public Avatar setBadgeVisual(final Visual visual) {
        this.badgeVisual = visual;
        return this;
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return AvatarImpl.REQUIRED;
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        this.background = theme.paintOr("avatar.background", Paint.NONE);
        this.frame = theme.paintOr("avatar.frame", Paint.NONE);
        this.placeholder = theme.paintOr("avatar.placeholder", Paint.NONE);
        // The group placeholder falls back to the plain placeholder, which must therefore be read
        // first.
        this.groupPlaceholder = theme.paintOr("avatar.placeholder.group", this.placeholder);
        this.initialsStyle = theme.textStyleOr("avatar.initials", TextStyle.DEFAULT);
        this.radius = theme.metricOr("avatar.radius", 0.0f);
        this.badge.applyTheme(theme);
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        final TextMetrics metrics = context.text();

        final var shown = this.initials();
        // Initials are resolved at measure time, so locale or name changes show after the next
        // layout.
        this.initialsLine = shown.isEmpty()
                ? TextLine.EMPTY
                : TextLine.of(Text.of(shown), this.initialsStyle, metrics);
        this.lineHeight = metrics.lineHeight(this.initialsStyle);
        this.badge.measure(metrics);

        // Clearing this forces place() on the next paint, since line metrics may have changed even
        // when the bounds have not.
        this.placedFor = null;
        return new Size(this.size, this.size);
    }

    private void place(final Rect bounds) {
        // Center a square as large as the box offers. The initials are scaled by a whole factor of at least one, so that
        // their line takes up to about two fifths of the square.
        final float side = Math.max(0.0f, Math.min(bounds.width(), bounds.height()));
        final var placed = new Rect(
                bounds.x() + (bounds.width() - side) * 0.5f,
                bounds.y() + (bounds.height() - side) * 0.5f,
                side,
                side);

        this.square = placed;
        // Whole-number scale keeps glyphs crisp. Example: side 48, line height 8 gives floor(19.2
        // / 8) = 2; a line taller than 40% of the side stays at 1.
        this.scale = this.lineHeight > 0.0f ? Math.max(1.0f, (float) Math.floor(side * 0.4f / this.lineHeight)) : 1.0f;
        // Coordinates are divided by the scale because the scaled painter multiplies them back, so
        // the line ends centred in the square.
        this.initialsX = (placed.x() + (side - this.initialsLine.width() * this.scale) * 0.5f) / this.scale;
        this.initialsY = (placed.y() + (side - this.initialsLine.height() * this.scale) * 0.5f) / this.scale;
        this.badgeRect = this.badge.cornerAt(placed.right(), placed.bottom());
        // The badge visual fills the bottom-right third of the square.
        final float third = side / 3.0f;
        this.badgeVisualRect = new Rect(placed.right() - third, placed.bottom() - third, third, third);

        this.placedFor = bounds;
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        if (!bounds.equals(this.placedFor)) {
            this.place(bounds);
        }

        // The draw* runnables read the painter from a field rather than taking it as a parameter.
        this.painter = painter;
        // The painter field is cleared in finally so the draw runnables never hold a painter past
        // this call, even when drawing throws.
        try {
            if (this.radius > 0.0f) {
                painter.clippedRound(this.square, this.radius, this.drawSquare);
            } else {
                this.drawSquare();
            }
        } finally {
            this.painter = null;
        }

        // The badge is drawn outside the rounded clip so it may overhang the square's corner.
        if (this.badgeVisual != null) {
            painter.visual(this.badgeVisual, this.badgeVisualRect, AvatarImpl.WHITE);
        } else {
            this.badge.paint(painter, this.badgeRect);
        }
    }

    private void drawSquare() {
        final var painter = this.painter;
        final var box = this.square;

        // Background goes first and the frame last, so the frame sits on top of whichever face is
        // chosen.
        this.background.paint(painter, box);

        if (this.visual != null) {
            painter.visual(this.visual, box, AvatarImpl.WHITE);
        } else if (this.sprite != null) {
            painter.sprite(this.sprite, box, AvatarImpl.WHITE);
        } else if (this.valueIcon != null) {
            painter.visual(this.valueIcon, box, AvatarImpl.WHITE);
        } else if (!this.initialsLine.isEmpty()) {
            if (this.scale == 1.0f) {
                this.initialsLine.draw(painter, this.initialsX, this.initialsY);
            } else {
                // Scaled about the surface origin, with the initials' coordinates expressed in the scaled space.
                painter.scaled(this.scale, this.drawInitials);
            }
        } else {
            (this.group ? this.groupPlaceholder : this.placeholder).paint(painter, box);
        }

        this.frame.paint(painter, box);
    }

    private void drawInitials() {
        this.initialsLine.draw(this.painter, this.initialsX, this.initialsY);
    }

    @Override
    protected Object snapshotState() {
        return new State(this.value, this.name, this.initials(), this.group, this.badge.count());
    }
}
