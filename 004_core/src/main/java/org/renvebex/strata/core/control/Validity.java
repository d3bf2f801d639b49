package org.renvebex.strata.core.control;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.renvebex.strata.api.component.Validation;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.node.Node;

/**
 * The validity one node shows, from a set verdict or a conversion error.
 * <p>
 * A conversion error takes over the display; once it is cleared, the set
 * verdict is shown again. The error face and the outline are painted from
 * the shown verdict.
 * <p>
 * The tooltip mirrors the shown message, and the change listener is told
 * only when the shown verdict changes.
 */
public final class Validity {

    /**
     * Theme paint for an invalid value's outline.
     */
    public static final String STYLE_ERROR = "validation.error";

    /**
     * Theme paint for a warning's outline.
     */
    public static final String STYLE_WARNING = "validation.warning";

    /**
     * The error outline used when a theme paints none.
     */
    public static final Paint DEFAULT_ERROR = Paint.solid(0xFFE04848);

    /**
     * The warning outline used when a theme paints none.
     */
    public static final Paint DEFAULT_WARNING = Paint.solid(0xFFE0A030);

    private final Node node;

    private final BiConsumer<Validation, Validation> changed;

    private Validation set = Validation.VALID;

    private Text conversion;

    private Supplier<Validation> validator;

    private Validation shown = Validation.VALID;

    private Paint invalidFace;

    private Paint errorOutline = DEFAULT_ERROR;

    private Paint warningOutline = DEFAULT_WARNING;

    private Rect outlineFor;

    private final Rect[] outline = new Rect[4];

    public Validity(final Node node, final BiConsumer<Validation, Validation> changed) {
        this.node = Objects.requireNonNull(node, "node");
        this.changed = Objects.requireNonNull(changed, "changed");
    }

    /**
     * The verdict the control shows right now.
     */
    public Validation validation() {
        return shown;
    }

    /**
     * Sets the validation verdict; a conversion error still takes precedence.
     */
    public void set(Validation validation) {
        Objects.requireNonNull(validation, "validation");
        this.set = validation;
        update();
    }

    /**
     * Sets a supplier that judges the current value, and
     * {@link #check() checks} at once.
     */
    public void setValidator(Supplier<Validation> validator) {
        this.validator = validator;
        check();
    }

    /**
     * Asks the validator for a fresh verdict over the current value.
     */
    public void check() {
        var validator = this.validator;
        if (validator != null) {
            // A validator that returns null fails here, before the set verdict or the display is
            // touched.
            this.set = Objects.requireNonNull(validator.get(), "The validator returned null");

            update();
        }
    }

    /**
     * Takes over the display with a conversion failure message, or clears
     * it when {@code null}.
     */
    public void setConversionError(Text message) {
        this.conversion = message;
        update();
    }

    private void update() {
        // A conversion error always wins over the set verdict; clearing it brings the set verdict
        // back.
        var next = this.conversion != null ? Validation.error(this.conversion) : this.set;
        // Equal verdicts stop here, so the tooltip and listener only react to a real change, not
        // to every set or check.
        if (next.equals(this.shown)) {
            return;
        }

        var previous = this.shown;
        this.shown = next;
        // The tooltip notice is cleared for a verdict with no severity or an empty message.
        this.node.setTooltipNotice(next.severity() != Validation.Severity.NONE && !next.message().isEmpty() ? next.message() : null);
        // The listener gets the new verdict first, then the old one.
        this.changed.accept(next, previous);
    }

    /**
     * Reads the theme's validation faces: the invalid face the control
     * draws, and the outline paints with their defaults.
     */
    public void applyTheme(final Theme theme, final String invalidKey) {
        // A null key turns the invalid face off, and then errors fall back to the outline.
        this.invalidFace = invalidKey == null ? null : theme.paint(invalidKey).orElse(null);
        this.errorOutline = theme.paintOr(STYLE_ERROR, DEFAULT_ERROR);
        this.warningOutline = theme.paintOr(STYLE_WARNING, DEFAULT_WARNING);
    }

    /**
     * Swaps in the theme's invalid face while the shown verdict is an
     * error, unless none is painted.
     */
    public Paint face(Paint normal) {
        return this.invalidFace != null && this.shown.severity() == Validation.Severity.ERROR ? this.invalidFace : normal;
    }

    /**
     * Draws the outline of the shown error or warning inside {@code bounds}.
     * An error has no outline when the invalid face is painted instead.
     */
    public void paintOutline(Painter painter, Rect bounds) {
        Paint paint = switch (this.shown.severity()) {
            case NONE -> null;
            // When the theme paints an invalid face, errors are shown by that face, so no outline
            // is drawn too.
            case ERROR -> this.invalidFace != null ? null : this.errorOutline;
            case WARNING -> this.warningOutline;
        };

        if (paint == null || bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }

        // The four edges are rebuilt only when the bounds change; otherwise the rectangles from
        // the last paint are reused.
        if (!bounds.equals(this.outlineFor)) {
            // Clamped at zero, so a box one pixel tall gets side columns of zero height rather
            // than negative.
            var height = Math.max(0, bounds.height() - 2);
            this.outlineFor = bounds;
            this.outline[0] = new Rect(bounds.x(), bounds.y(), bounds.width(), 1);
            this.outline[1] = new Rect(bounds.x(), bounds.bottom() - 1, bounds.width(), 1);
            this.outline[2] = new Rect(bounds.x(), bounds.y() + 1, 1, height);
            this.outline[3] = new Rect(bounds.right() - 1, bounds.y() + 1, 1, height);
        }

        for (var rect : this.outline) {
            paint.paint(painter, rect);
        }
    }
}
