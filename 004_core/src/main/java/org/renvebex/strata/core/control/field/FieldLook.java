package org.renvebex.strata.core.control.field;

import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;

/**
 * The visuals one paint of a field's line reads from its theme: the selection and caret paints,
 * the selected-text style, how far the caret and selection reach beyond the line per side, the
 * caret blink period, whether the caret draws as an underscore at the end of the text, and
 * whether the placeholder is hidden.
 */
record FieldLook(Paint selection, Paint caret, TextStyle selectedText, float caretExtend,
                 float selectionExtend, long blinkMillis, boolean underscoreCaret, boolean hidePlaceholder) {

    /** Paints only, with the default metrics, no underscore caret, and a visible placeholder. */
    static FieldLook plain(final Paint selection, final Paint caret) {
        // 500 ms matches the default blink period; a null selected-text style draws selected text
        // in the base style.
        return new FieldLook(selection, caret, null, 0, 0, LineEditor.BLINK_MILLIS, false, false);
    }

    /** Reads the look from a theme's part paints (with the given fallbacks) and the metric keys. */
    static FieldLook of(final Theme theme, final Paint selection, final Paint caret) {
        // The blink metric is read as a float and truncated, then floored to 1 ms so the period is
        // never zero.
        final float blink = theme.metricOr("textbox.caret.blink", LineEditor.BLINK_MILLIS);
        return new FieldLook(
                theme.paintOr("textbox.selection", selection), theme.paintOr("textbox.caret", caret),
                theme.textStyle("textbox.text.selected").orElse(null),
                Math.max(0, theme.metricOr("textbox.caret.extend", 0)),
                Math.max(0, theme.metricOr("textbox.selection.extend", 0)),
                Math.max(1, (long) blink),
                theme.metricOr("textbox.caret.underscore", 0) != 0,
                theme.metricOr("textbox.placeholder.hide", 0) != 0);
    }
}
