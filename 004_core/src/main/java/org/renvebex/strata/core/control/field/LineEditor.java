package org.renvebex.strata.core.control.field;

import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.Modifier;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;

/**
 * A single-line editing engine: a {@link TextEditor} plus the horizontal scroll, cached caret
 * and selection positions, and the line-shaped paint. The enclosing control supplies the buffer,
 * the shaping hooks and the callbacks through {@link Owner}.
 */
final class LineEditor {

    /** The default caret blink period. */
    static final long BLINK_MILLIS = 500;

    /** The enclosing control's shaping hooks and callbacks. */
    interface Owner extends TextEditor.Host {

        /** Reshapes the whole text and returns its natural width. */
        float layoutText(TextMetrics metrics);

        /** The horizontal pen offset of the character edge at {@code index}. */
        float xForIndex(TextMetrics metrics, int index);

        /** The character edge nearest a horizontal pen offset. */
        int indexForX(TextMetrics metrics, float x);

        /** Draws the text from {@code x}, with a placeholder fallback at {@code placeholderX}. */
        void drawText(Painter painter, float x, float placeholderX, float y, TextStyle selectedStyle);

        /** The placeholder's width, for aligning it. */
        float placeholderWidth();
    }

    private final EditBuffer buffer;
    private final Owner owner;
    private final TextEditor editor;
    private final Runnable drawContent;
    private final Runnable drawPlain;
    private final Runnable drawSelected;

    /** The horizontal scroll offset. */
    private float scrollX;
    /**
     * Fraction of free space placed before the text: 0 left, 0.5 centred, 1 right.
     */
    private float alignment;
    /** The alignment shift of the text, rounded to whole pixels. */
    private float shift;
    /** The alignment shift of the placeholder, rounded to whole pixels. */
    private float placeholderShift;

    private FieldLook look = FieldLook.plain(Paint.NONE, Paint.NONE);
    private TextStyle underscoreStyle;
    private TextSpan underscore;

    private boolean visualsDirty;
    private float textWidth;
    private float caretX;
    private float selectionStartX;
    private float selectionEndX;

    // Reused between paints to avoid allocating.
    private Rect clipRect;
    private Rect caretRect;
    private Rect dropRect;
    private Rect selectedRect;
    private Rect beforeClip;
    private Rect afterClip;
    /**
     * Only set during the clipped draw in paint, so the draw callbacks can reach it; cleared
     * afterwards.
     */
    private Painter painter;
    private Rect contentBox;
    private float textY;
    private float lineHeight;
    private Paint selectionPaint;

    LineEditor(final EditBuffer buffer, final TextBoundaries boundaries, final Owner owner) {
        this.buffer = buffer;
        this.owner = owner;
        // Editor changes call invalidate so the cached widths are reshaped before the next paint
        // or hit test.
        this.editor = new TextEditor(buffer, boundaries, owner, null, this::invalidate);
        // Callbacks are bound once here so paint passes the same Runnables without allocating.
        this.drawContent = this::drawContent;
        this.drawPlain = this::drawPlainText;
        this.drawSelected = this::drawSelectedText;
        this.contentBox = Rect.ZERO;
        this.selectionPaint = Paint.NONE;
        this.visualsDirty = true;
    }

    TextEditor editor() {
        return this.editor;
    }

    int caret() {
        return this.editor.caret();
    }

    int anchor() {
        return this.editor.anchor();
    }

    int selectionStart() {
        return this.editor.selectionStart();
    }

    int selectionEnd() {
        return this.editor.selectionEnd();
    }

    void select(final int anchor, final int caret) {
        this.editor.select(anchor, caret);
    }

    void selectAll() {
        this.editor.selectAll();
    }

    void place(final int index) {
        this.editor.place(index);
    }

    void clamp() {
        this.editor.clamp();
    }

    void moved() {
        this.editor.moved();
    }

    void settle() {
        this.editor.settle();
    }

    /** Marks the cached text width and caret and selection positions stale. */
    void invalidate() {
        this.visualsDirty = true;
    }

    void setAlignment(final HorizontalAlignment alignment) {
        this.alignment = switch (alignment) {
            case LEFT, STRETCH -> 0f;
            case CENTER -> 0.5f;
            case RIGHT -> 1f;
        };
    }

    /** Whether the caret is in its visible blink phase at the current clock. */
    boolean caretShown() {
        return this.editor.caretShown(this.look.blinkMillis());
    }

    void focusGained(final boolean selectAll, final boolean fromPress) {
        this.editor.focusGained(selectAll, fromPress);
    }

    void focusLost() {
        this.editor.focusLost();
    }

    void cancelPress() {
        this.editor.cancelPress();
    }

    void press(final PointerButtonEvent event, final float textX) {
        this.editor.press(event, indexAt(textX));
    }

    void drag(final DragEvent event, final float textX) {
        this.editor.drag(event, indexAt(textX));
    }

    /** The character index under a local text-x, shaping the visuals first. */
    int indexAt(final float textX) {
        final TextMetrics metrics = this.owner.environment().text();
        updateVisuals(metrics);
        // Converts view x to text x by undoing scroll and alignment; anything left of the text
        // maps to index 0.
        final float x = textX + this.scrollX - this.shift;
        return x <= 0 ? 0 : this.owner.indexForX(metrics, x);
    }

    boolean key(final Key key, final Modifiers modifiers) {
        return this.editor.key(key, modifiers);
    }

    boolean key(final Key key, final Modifiers modifiers, final Modifier shortcutModifier) {
        return this.editor.key(key, modifiers, shortcutModifier);
    }

    boolean type(final int codePoint) {
        return this.editor.type(codePoint);
    }

    /**
     * Paints the line into {@code contentBox}: the selection and scrolled text under a clip of the
     * content box, a drop preview, and the caret when {@code drawCaret} is set and the caret is in
     * its visible blink phase.
     */
    void paint(final Painter painter, final Rect contentBox, final float textY, final float lineHeight,
               final FieldLook look, final TextStyle textStyle, final boolean drawCaret) {
        this.contentBox = contentBox;
        this.textY = textY;
        this.lineHeight = lineHeight;
        this.look = look;
        this.selectionPaint = look.selection();

        final TextMetrics metrics = this.owner.environment().text();
        updateVisuals(metrics);
        // Visuals must be fresh before revealing the caret, which reads caretX and textWidth.
        revealCaret();

        // Aligns the text and placeholder within the view in whole pixels; right-to-left mirrors it.
        final float view = contentBox.width();
        float alignment = this.alignment;
        if (this.owner.rightToLeft()) {
            alignment = 1f - alignment;
        }
        // The extra pixel leaves room for the caret past the end; e.g. view 100, text 39, centred
        // gives round(60 * 0.5) = 30.
        this.shift = Math.round(Math.max(0f, view - (this.textWidth + 1f)) * alignment);
        // Left alignment skips the placeholder width lookup entirely.
        this.placeholderShift = alignment == 0f ? 0f
                : Math.round(Math.max(0f, view - this.owner.placeholderWidth()) * alignment);

        // The selection highlight may reach beyond the box vertically, so widen the clip by that reach.
        this.painter = painter;
        try {
            final float selectionReach = look.selectionExtend();
            if (selectionReach > 0) {
                // e.g. reach 2 on a box at y 10, height 20 clips from y 8, height 24.
                this.clipRect = Rects.reuse(this.clipRect, contentBox.x(), contentBox.y() - selectionReach,
                        contentBox.width(), contentBox.height() + selectionReach * 2);
                painter.clipped(this.clipRect, this.drawContent);
            } else {
                painter.clipped(contentBox, this.drawContent);
            }
        } finally {
            // Cleared in finally so no stale painter survives a throwing draw.
            this.painter = null;
        }

        if (this.editor.dropIndex() >= 0) { // A drop point previews as a plain caret, clamped to the box.
            float dropX = contentBox.x() + this.shift
                    + this.owner.xForIndex(this.owner.environment().text(), this.editor.dropIndex()) - this.scrollX;
            // Clamped to the last pixel column inside the box, so a scrolled-off drop still shows
            // at the edge.
            dropX = Math.max(contentBox.x(), Math.min(contentBox.right() - 1f, dropX));
            final float dropReach = look.caretExtend();
            this.dropRect = Rects.reuse(this.dropRect, dropX, this.textY - dropReach, 1f, this.lineHeight + dropReach * 2f);
            look.caret().paint(painter, this.dropRect);
        }

        // Schedules the next blink repaint while the caret is drawn.
        if (drawCaret) {
            // Rescheduled on every drawn paint so the blink keeps running without a separate
            // timer.
            this.owner.repaintAfter(this.editor.untilBlink(look.blinkMillis()));
        }

        if (drawCaret && caretShown()) {
            final float caretDrawX = contentBox.x() + this.shift + this.caretX - this.scrollX;
            if (look.underscoreCaret() && this.editor.caret() == this.buffer.length()) {
                // At the end of the text the caret draws as an underscore in the text style.
                if (this.underscore == null || !textStyle.equals(this.underscoreStyle)) {
                    this.underscoreStyle = textStyle;
                    this.underscore = new TextSpan("_", textStyle);
                }
                // Past existing text the underscore sits one pixel further right.
                painter.text(this.underscore, this.buffer.length() > 0 ? caretDrawX + 1f : caretDrawX, this.textY);
                // The underscore replaces the bar caret, so nothing else is drawn.
                return;
            }
            // A one-pixel caret kept inside the box, reaching past the line by the caret extend.
            final float drawX = Math.max(contentBox.x(), Math.min(contentBox.right() - 1f, caretDrawX));
            final float caretReach = look.caretExtend();
            this.caretRect = Rects.reuse(this.caretRect, drawX, this.textY - caretReach, 1f, this.lineHeight + caretReach * 2f);
            look.caret().paint(painter, this.caretRect);
        }
    }

    private void drawContent() {
        final float originX = this.contentBox.x() + this.shift - this.scrollX;
        if (!this.editor.hasSelection()) {
            this.owner.drawText(this.painter, originX, this.contentBox.x() + this.placeholderShift, this.textY, null);
            return;
        }
        // The selection highlight spans the selected run, reaching past the line by the selection extend.
        final float reach = look.selectionExtend();
        this.selectedRect = Rects.reuse(this.selectedRect, originX + this.selectionStartX, this.textY - reach,
                this.selectionEndX - this.selectionStartX, this.lineHeight + reach * 2f);
        final Rect selected = this.selectedRect;
        this.selectionPaint.paint(this.painter, selected);
        if (look.selectedText() == null) {
            this.owner.drawText(this.painter, originX, this.contentBox.x() + this.placeholderShift, this.textY, null);
            return;
        }
        // The runs outside the selection draw in the base style, then the run inside it in the selected style.
        final Rect content = this.contentBox;
        final float top = content.y() - reach;
        final float height = content.height() + reach * 2f;
        // The before and after clips cover the box outside the highlight, so the text is drawn
        // three times, each under its own clip.
        this.beforeClip = Rects.reuse(this.beforeClip, content.x(), top, selected.x() - content.x(), height);
        this.afterClip = Rects.reuse(this.afterClip, selected.right(), top, content.right() - selected.right(), height);
        this.painter.clipped(this.beforeClip, this.drawPlain);
        this.painter.clipped(this.afterClip, this.drawPlain);
        this.painter.clipped(selected, this.drawSelected);
    }

    private void drawPlainText() {
        this.owner.drawText(this.painter, this.contentBox.x() + this.shift - this.scrollX,
                this.contentBox.x() + this.placeholderShift, this.textY, null);
    }

    private void drawSelectedText() {
        this.owner.drawText(this.painter, this.contentBox.x() + this.shift - this.scrollX,
                this.contentBox.x() + this.placeholderShift, this.textY, this.look.selectedText());
    }

    /**
     * Scrolls so the caret is in view, leaving one pixel for it past the text's end, and clamps
     * the scroll to the text width.
     */
    private void revealCaret() {
        final float view = this.contentBox.width();
        // Scrolls right so the caret column sits at the view's last pixel, then left if it fell
        // before the view.
        if (this.caretX - this.scrollX > view - 1f) {
            this.scrollX = this.caretX - view + 1f;
        }
        if (this.caretX - this.scrollX < 0f) {
            this.scrollX = this.caretX;
        }
        // Scroll stays within 0 and the text width plus the caret pixel less the view, so short
        // text never scrolls.
        this.scrollX = Math.max(0f, Math.min(this.scrollX, Math.max(0f, this.textWidth + 1f - view)));
    }

    private void updateVisuals(final TextMetrics metrics) {
        // Shaping is costly; it runs once per invalidation however many paints or hit tests
        // follow.
        if (!this.visualsDirty) {
            return;
        }
        this.visualsDirty = false;
        this.textWidth = this.owner.layoutText(metrics);
        this.caretX = this.owner.xForIndex(metrics, this.editor.caret());
        this.selectionStartX = this.owner.xForIndex(metrics, this.editor.selectionStart());
        this.selectionEndX = this.owner.xForIndex(metrics, this.editor.selectionEnd());
    }
}
