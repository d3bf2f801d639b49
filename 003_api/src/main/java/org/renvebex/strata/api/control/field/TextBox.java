/*
 * Declares the contract for a text input control. It defines style keys, request and report event
 * types for submitting and completing, and accessors for content, caret, selection, placeholder
 * and the suggestion popup, with setters that return the box so calls can be chained. State
 * captures the content and selection as a caret plus an anchor, and the selection bounds are
 * derived from those two. Suggestion holds replacement text and a checked range, and
 * SuggestionProvider builds suggestions from the text and caret. Its words factory makes a
 * provider from a fixed vocabulary.
 */
package org.renvebex.strata.api.control.field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.text.TextInput;
import org.renvebex.strata.api.control.attribute.value.Validatable;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.RequestEvent;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.Text;

public interface TextBox extends Component<TextBox>, Focusable<TextBox>, HasCursor<TextBox>, HasTooltip<TextBox>,
        HasContextMenu<TextBox>, TextInput<TextBox>, Validatable<TextBox> {

    String STYLE_NORMAL = "textbox.normal";
    String STYLE_FOCUSED = "textbox.focused";
    String STYLE_DISABLED = "textbox.disabled";
    String STYLE_INVALID = "textbox.invalid";
    String STYLE_TEXT = "textbox.text";
    String STYLE_TEXT_DISABLED = "textbox.text.disabled";
    String STYLE_TEXT_READ_ONLY = "textbox.text.readonly";
    String STYLE_SELECTION = "textbox.selection";
    String STYLE_TEXT_SELECTED = "textbox.text.selected";
    String STYLE_SELECTION_EXTEND = "textbox.selection.extend";
    String STYLE_CARET = "textbox.caret";
    String STYLE_CARET_EXTEND = "textbox.caret.extend";
    String STYLE_CARET_BLINK = "textbox.caret.blink";
    String STYLE_CARET_UNDERSCORE = "textbox.caret.underscore";
    String STYLE_SUGGESTIONS = "textbox.suggestions";
    String STYLE_SUGGESTION_TEXT = "textbox.suggestion.text";
    String STYLE_PLACEHOLDER = "textbox.placeholder";
    String STYLE_PLACEHOLDER_HIDE = "textbox.placeholder.hide";
    String STYLE_PADDING = "textbox.padding";

    int DEFAULT_MAX_VISIBLE_SUGGESTIONS = 8;

    /**
     * Each action comes as a pair. SUBMIT is a request built with EventType.request, and SUBMITTED
     * is the matching report, which carries the submitted String.
     */
    EventType<RequestEvent<TextBox>> SUBMIT = EventType.request("text_box.submit");
    EventType<ValueEvent<TextBox, String>> SUBMITTED = EventType.valueReport("text_box.submitted");
    /**
     * COMPLETE is a value request that carries the chosen Suggestion, and COMPLETED reports the
     * Suggestion after it is applied.
     */
    EventType<ValueRequestEvent<TextBox, Suggestion>> COMPLETE = EventType.valueRequest("text_box.complete");
    EventType<ValueEvent<TextBox, Suggestion>> COMPLETED = EventType.valueReport("text_box.completed");

    /** The current content. */
    @Override
    String text();

    /** Replaces the content. */
    @Override
    TextBox setText(String text);

    @Override
    int maxLength();

    @Override
    TextBox setMaxLength(int maxLength);

    Text placeholder();

    TextBox setPlaceholder(Text placeholder);

    /**
     * Wraps the string with Text.of and passes it to the abstract setter, so implementations only
     * handle Text.
     */
    default TextBox setPlaceholder(String placeholder) {
        return setPlaceholder(Text.of(placeholder));
    }

    @Override
    TextBox setTextPadding(Insets padding);

    /** The caret position as a character index into the content (0 = before the first character). */
    @Override
    int caret();

    @Override
    int selectionStart();

    @Override
    int selectionEnd();

    @Override
    String selectedText();

    @Override
    TextBox select(int start, int end);

    @Override
    TextBox selectAll();

    /** Whether the box blocks editing. */
    @Override
    boolean isReadOnly();

    @Override
    TextBox setReadOnly(boolean readOnly);

    /** Whether focus selects the whole content. */
    boolean selectsAllOnFocus();

    TextBox setSelectAllOnFocus(boolean selectAll);

    HorizontalAlignment textAlignment();

    TextBox setTextAlignment(HorizontalAlignment alignment);

    /** Supplies completion candidates for the text at the caret. */
    TextBox setSuggestionProvider(SuggestionProvider provider);

    boolean isDropDown();

    TextBox setDropDown(boolean dropDown);

    int maxVisibleSuggestions();

    TextBox setMaxVisibleSuggestions(int maxVisibleSuggestions);

    TextBox showSuggestions();

    TextBox hideSuggestions();

    List<Suggestion> shownSuggestions();

    /** The content and selection of a text box. Immutable snapshot. */
    record State(
            String text,
            int caret,
            int anchor,
            int maxLength
    ) {
        /**
         * Only text is checked here, and a null text throws NullPointerException. caret, anchor
         * and maxLength are stored exactly as given.
         */
        public State {
            Objects.requireNonNull(text, "text");
        }

        /**
         * The selection covers the span between caret and anchor in either direction. For example,
         * caret 7 and anchor 2 give start 2 and end 7, and swapping the two gives the same bounds.
         */
        public int selectionStart() {
            return Math.min(this.caret, this.anchor);
        }

        public int selectionEnd() {
            return Math.max(this.caret, this.anchor);
        }

        /**
         * When caret equals anchor, selectionStart equals selectionEnd and there is no selection.
         */
        public boolean hasSelection() {
            return this.caret != this.anchor;
        }
    }

    /**
     * A completion candidate, replacing {@code [start, end)} in the content.
     *
     * @param text the inserted text
     * @param start the first character index replaced
     * @param end the index one past the last character replaced
     */
    record Suggestion(String text, int start, int end) {

        /**
         * Rejects a null text, a negative start and a start past end. start equal to end is
         * allowed and replaces nothing, so ("x", 3, 3) inserts at index 3. end is not compared
         * with any content length.
         */
        public Suggestion(String text, int start, int end) {
            Objects.requireNonNull(text, "text");
            if (start < 0 || start > end) {
                throw new IllegalArgumentException("Range must satisfy 0 <= start <= end: " + start + " to " + end);
            }
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    /** Supplies the completion candidates for the text and caret position. */
    @FunctionalInterface
    interface SuggestionProvider {

        List<Suggestion> suggest(String text, int caret);

        /**
         * Lists every choice, each replacing the whole text.
         */
        default List<Suggestion> every(String text) {
            // Calls suggest with empty text and caret 0, then widens each result to replace 0 to
            // text.length(). So it only lists what the provider offers for empty input. The words
            // provider returns nothing for that input, which is why it overrides this method.
            final List<Suggestion> found = new ArrayList<>();
            for (Suggestion suggestion : this.suggest("", 0)) {
                found.add(new Suggestion(suggestion.text(), 0, text.length()));
            }
            return found;
        }

        /** Completes the word at the caret from a fixed vocabulary, case-insensitively. */
        static SuggestionProvider words(Collection<String> words) {
            // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's
            // collection have no effect. It throws NullPointerException if the collection or any
            // element is null.
            final List<String> copy = List.copyOf(words);
            final SuggestionProvider completing = (text, caret) -> {
                // Walks backwards from the caret one code point at a time until it reaches
                // whitespace or index 0. Stepping by charCount keeps surrogate pairs whole.
                int start = caret;
                while (start > 0 && !Character.isWhitespace(text.codePointBefore(start))) {
                    start -= Character.charCount(text.codePointBefore(start));
                }
                // If the caret is at index 0 or right after whitespace, nothing has been typed.
                // For example, "ab cd" with the caret at 3 gives start 3, so the list is empty.
                if (start == caret) {
                    return List.of();
                }
                // Extends forward to the end of the word, so the replacement also covers any
                // characters after the caret.
                int end = caret;
                while (end < text.length() && !Character.isWhitespace(text.codePointAt(end))) {
                    end += Character.charCount(text.codePointAt(end));
                }
                final String typed = text.substring(start, caret);
                final String word = text.substring(start, end);
                final List<Suggestion> found = new ArrayList<>();
                for (String candidate : copy) {
                    // Matches typed as a case-insensitive prefix; a candidate shorter than typed
                    // fails regionMatches. A candidate exactly equal to the whole word is skipped,
                    // and that equality test is case-sensitive. For example, "hel wo" with the
                    // caret at 3 gives typed "hel", so "Hello" yields Suggestion("Hello", 0, 3).
                    if (candidate.regionMatches(true, 0, typed, 0, typed.length()) && !candidate.equals(word)) {
                        found.add(new Suggestion(candidate, start, end));
                    }
                }
                return found;
            };
            // Uses an anonymous class instead of a lambda because it also overrides every. suggest
            // delegates to the completing lambda.
            return new SuggestionProvider() {

                @Override
                public List<Suggestion> suggest(String text, int caret) {
                    return completing.suggest(text, caret);
                }

                @Override
                public List<Suggestion> every(String text) {
                    // Ignores the current text apart from its length. It returns every vocabulary
                    // word in its original order, each set to replace the whole content.
                    final List<Suggestion> found = new ArrayList<>();
                    for (String candidate : copy) {
                        found.add(new Suggestion(candidate, 0, text.length()));
                    }
                    return found;
                }
            };
        }
    }
}
