package org.renvebex.strata.core.text;

import java.util.List;
import java.util.Objects;

import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.text.InlineElement;
import org.renvebex.strata.api.text.InlineSprite;
import org.renvebex.strata.api.text.InlineVisual;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;

///
/// Measurement and drawing of mixed spans — [TextSpan]s that may carry an [InlineElement].
///
/// A text span measures by the wrapped [TextMetrics] and an element by its graphic's size.
/// Each span is vertically centered in the line band, so a graphic taller than the text band
/// grows the line.
///
/// A decorator over any measurer: every element-free call forwards to the wrapped engine,
/// and wrapping an already wrapped measurer returns it unchanged.
///
/// @see TextMetrics
///
@SuppressWarnings("unused")
public final class InlineMetrics implements TextMetrics {

    private final TextMetrics engine;

    private InlineMetrics(final TextMetrics engine) {
        this.engine = engine;
    }

    ///
    /// Wrap a measurer in inline-span dispatch.
    ///
    /// @param metrics The measurer to delegate element-free calls to
    /// @return The wrapped measurer (the receiver when it is already wrapped)
    public static InlineMetrics of(final TextMetrics metrics) {
        Objects.requireNonNull(metrics, "metrics");
        // Wrapping is idempotent, so spans are never measured through two layers.
        return metrics instanceof final InlineMetrics inline ? inline : new InlineMetrics(metrics);
    }

    @Override
    public float width(final TextSpan span) {
        return span.element() == null ? engine.width(span) : elementWidth(span.element(), span.style());
    }

    @Override
    public float lineHeight(final TextStyle style) {
        return engine.lineHeight(style);
    }

    @Override
    public float ascent(final TextStyle style) {
        return engine.ascent(style);
    }

    @Override
    public long version() {
        return engine.version();
    }

    ///
    /// The vertical extent of a span: the measured line height for text and line-fitting
    /// sprites, the graphic's own height for other elements.
    ///
    /// @param span The span
    /// @return The span's height in pixels
    public float height(final TextSpan span) {
        return switch (span.element()) {
            case null -> engine.lineHeight(span.style());
            case final InlineVisual visual -> visual.visual().size().height();
            // The switch has no default case; a new InlineElement subtype that is not handled here
            // fails at compile time only if the hierarchy is sealed.
            case final InlineSprite sprite -> sprite.fitsLine() ? engine.lineHeight(span.style()) : sprite.height();
        };
    }

    private float elementWidth(final InlineElement element, final TextStyle style) {
        return switch (element) {
            case final InlineVisual visual -> visual.visual().size().width();
            // A line-fitting sprite is drawn square: its width is the text line height.
            case final InlineSprite sprite -> sprite.fitsLine() ? engine.lineHeight(style) : sprite.width();
        };
    }

    ///
    /// The vertical band the text spans alone demand — their tallest measured line height,
    /// floored at the reference text's.
    ///
    /// @param spans The spans
    /// @param base  The reference text style
    /// @return The text band in pixels
    public float textHeight(final List<TextSpan> spans, final TextStyle base) {
        var height = engine.lineHeight(base);

        for (var i = 0; i < spans.size(); i++) {
            final var span = spans.get(i);
            if (span.element() == null) height = Math.max(height, engine.lineHeight(span.style()));
        }

        return height;
    }

    ///
    /// The line height a set of spans demands — the tallest span, floored at the text band.
    ///
    /// @param spans The spans
    /// @param base  The reference text style
    /// @return The line height in pixels
    public float lineHeight(final List<TextSpan> spans, final TextStyle base) {
        var height = textHeight(spans, base);

        for (var i = 0; i < spans.size(); i++) {
            final var span = spans.get(i);
            if (span.element() != null) height = Math.max(height, height(span));
        }

        return height;
    }

    ///
    /// Draw laid runs left to right, centering each span in the line band.
    ///
    /// @param painter    The painter
    /// @param runs       The laid runs
    /// @param x          The text-origin x
    /// @param y          The top of the line band
    /// @param lineHeight The line band height
    /// @param textHeight The text band height
    public void draw(final Painter painter, final BidiRuns runs, final float x, final float y,
                     final float lineHeight, final float textHeight) {
        final var spans = runs.spans();
        // The text band is centered in the taller line band; for a line of 30 and text of 20, text
        // starts at y + 5.
        final var textTop = y + (lineHeight - textHeight) * 0.5f;
        var left = x;

        for (var i = 0; i < spans.size(); i++) {
            final var span = spans.get(i);
            // Text spans share one top so baselines align; each element centers on its own height.
            runs.draw(painter, i, left, span.element() == null ? textTop : y + (lineHeight - height(span)) * 0.5f);
            // The advance after the last span is skipped because nothing follows it.
            if (i + 1 < spans.size()) left += width(span);
        }
    }

    ///
    /// Draw spans left to right, dispatching elements at their position.
    ///
    /// @param painter    The painter
    /// @param spans      The spans (drawn in order)
    /// @param x          The text-origin x
    /// @param y          The top of the line band
    /// @param lineHeight The line band height
    /// @param textHeight The text band height — shorter than the line band when an element
    /// makes the line taller
    public void draw(final Painter painter, final List<TextSpan> spans, final float x, final float y,
                     final float lineHeight, final float textHeight) {
        final var textTop = y + (lineHeight - textHeight) * 0.5f;
        var left = x;

        for (var i = 0; i < spans.size(); i++) {
            final var span = spans.get(i);

            if (span.element() == null) {
                painter.text(span, left, textTop);
            } else {
                // Elements also go through painter.text with their own centered top; the painter
                // handles the inline element.
                painter.text(span, left, y + (lineHeight - height(span)) * 0.5f);
            }

            if (i + 1 < spans.size()) left += width(span);
        }
    }
}
