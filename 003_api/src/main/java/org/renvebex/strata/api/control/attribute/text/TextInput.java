/*
 * Full text editing capability built on a text entry: string content, insert, replace, append and
 * delete over index ranges, undo and redo history with a size limit, the selected text, and a
 * pluggable highlighter. EDIT and EDITED both carry String values.
 */
package org.renvebex.strata.api.control.attribute.text;

import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.TextHighlighter;

public interface TextInput<S extends TextInput<S>> extends TextEntry<S> {

    EventType<ValueRequestEvent<TextInput<?>, String>> EDIT = EventType.valueRequest("text_input.edit");
    EventType<ValueEvent<TextInput<?>, String>> EDITED = EventType.valueReport("text_input.edited");

    /**
     * This TEXT key holds the plain String content and is tied to EDITED, unlike the Text-valued
     * key of the label capability.
     */
    PropertyKey<TextInput<?>, String> TEXT = PropertyKey.of("text_input.text", TextInput::text, TextInput::setText, EDITED);

    String text();

    S setText(final String text);

    S insert(final String text);

    S replace(final int start, final int end, final String text);

    S append(final String text);

    S delete(final int start, final int end);

    boolean canUndo();

    boolean canRedo();

    S undo();

    S redo();

    S clearHistory();

    int historyLimit();

    S setHistoryLimit(final int limit);

    String selectedText();

    TextHighlighter highlighter();

    S setHighlighter(final TextHighlighter highlighter);
}
