/*
 * Editable text field capability covering length, maximum length, read-only state, caret and
 * selection bounds, and text padding, plus the event types for modification and caret movement.
 * The nested Caret record holds an anchor index and a caret index and derives an ordered selection
 * range from them, so a selection dragged leftward still gives a start below its end.
 */
package org.renvebex.strata.api.control.attribute.text;

import org.renvebex.strata.api.event.EventTarget;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.RequestEvent;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.state.PropertyKey;

public interface TextEntry<S extends TextEntry<S>> extends EventTarget<S> {

    EventType<RequestEvent<TextEntry<?>>> MODIFY = EventType.request("text_entry.modify");
    /**
     * MODIFIED carries an Integer value, while caret moves carry a whole Caret record.
     */
    EventType<ValueEvent<TextEntry<?>, Integer>> MODIFIED = EventType.valueReport("text_entry.modified");
    EventType<ValueEvent<TextEntry<?>, Caret>> CARET_MOVED = EventType.valueReport("text_entry.caret_moved");

    /**
     * Binds the read-only flag to its getter and setter; unlike the value keys in this package,
     * this key names no report event type.
     */
    PropertyKey<TextEntry<?>, Boolean> READ_ONLY = PropertyKey.of("text_entry.read_only", TextEntry::isReadOnly, TextEntry::setReadOnly);

    int length();

    boolean isEmpty();

    S clear();

    int maxLength();

    S setMaxLength(final int maxLength);

    boolean isReadOnly();

    S setReadOnly(final boolean readOnly);

    int caret();

    int selectionStart();

    int selectionEnd();

    S select(final int start, final int end);

    S selectAll();

    S setTextPadding(final Insets padding);

    S clearTextPadding();

    /**
     * Each padding overload builds an Insets and delegates to the single Insets setter, so
     * implementations only supply that one method.
     */
    default S setTextPadding(final float all) {
        return this.setTextPadding(Insets.of(all));
    }

    default S setTextPadding(final float horizontal, final float vertical) {
        return this.setTextPadding(Insets.of(horizontal, vertical));
    }

    default S setTextPadding(final float left, final float top, final float right, final float bottom) {
        return this.setTextPadding(new Insets(left, top, right, bottom));
    }

    record Caret(int anchor, int caret) {

        /**
         * Example: anchor 7 and caret 2 give a selection start of 2 and an end of 7.
         */
        public int selectionStart() {
            return Math.min(this.caret, this.anchor);
        }

        public int selectionEnd() {
            return Math.max(this.caret, this.anchor);
        }

        /**
         * Equal anchor and caret mean there is no selection, although start and end are still
         * defined and equal.
         */
        public boolean hasSelection() {
            return this.caret != this.anchor;
        }
    }
}
