package org.renvebex.strata.core.control.collection;

import java.util.Locale;
import java.util.function.IntFunction;

import org.renvebex.strata.api.event.input.CharEvent;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.text.Translations;

/**
 * Finds the entry a burst of typing asks for.
 * <p>
 * A letter seen recently extends the search; a long silence starts it over. A repeat of the same
 * letter steps to the next entry beginning with it.
 */
final class TypeAhead {
    /** Typing that matched no entry. */
    static final int NO_MATCH = -1;
    /** The character was not taken as typing. */
    static final int NOT_TAKEN = -2;

    private final StringBuilder prefix = new StringBuilder();
    private long last;
    private boolean typed;
    private long timeout = 1000L;

    void applyTheme(final Theme theme) {
        // A negative metric is clamped to 0, which makes every pause after the first letter start
        // a new search.
        this.timeout = Math.max(0L, (long) theme.metricOr("list.typeahead.timeout", 1000f));
    }

    /** Starts the search over, to have nothing in it. */
    void reset() {
        this.prefix.setLength(0);
        this.typed = false;
    }

    /**
     * Takes a character of a search.
     *
     * @param event the character
     * @param now the instant it arrived
     * @param current the position that is already selected, which a repeat moves past
     * @param count how many entries could be asked
     * @param names gives the name of an entry by its position
     * @return the position that begins what it now spells, {@link #NO_MATCH} if nothing does, and
     * {@link #NOT_TAKEN} if the character wasn't something a search is made of
     */
    int type(final CharEvent event, final long now, final int current, final int count, final IntFunction<String> names) {
        final int codePoint = event.codePoint();
        // Modified keys and control characters are not typing.
        if (event.modifiers().control() || event.modifiers().alt() || Character.isISOControl(codePoint)) {
            return NOT_TAKEN;
        }
        // A search the user went away from starts over; one they're in the middle of keeps its place.
        if (!this.typed || now - this.last > this.timeout) {
            this.prefix.setLength(0);
        }
        // A search can't begin with whitespace.
        if (this.prefix.isEmpty() && Character.isWhitespace(codePoint)) {
            return NOT_TAKEN;
        }
        this.typed = true;
        this.last = now;

        this.prefix.appendCodePoint(codePoint);
        // The character is still recorded, so a later entry list can match the whole prefix.
        if (count == 0) {
            return NO_MATCH;
        }
        // Lowercasing uses the translator's locale on both sides, so typed text and names compare
        // under the same rules.
        final Locale locale = Translations.translator().locale();
        final String typed = this.prefix.toString().toLowerCase(locale);
        // Whether every typed character is the same.
        boolean repeated = true;
        for (int i = 0; i < typed.length(); i += Character.charCount(typed.codePointAt(i))) {
            if (typed.codePointAt(i) != typed.codePointAt(0)) {
                repeated = false;
                break;
            }
        }
        // A repeat searches for the character once and moves past the current; anything else searches
        // for the whole thing, from the current.
        final String wanted = repeated ? typed.substring(0, Character.charCount(typed.codePointAt(0))) : typed;
        final int start = repeated ? current + 1 : Math.max(0, current);
        for (int i = 0; i < count; i++) {
            // floorMod wraps the search past the end back to 0; with current -1 a repeat starts at
            // 0.
            final int index = Math.floorMod(start + i, count);
            if (names.apply(index).toLowerCase(locale).startsWith(wanted)) {
                return index;
            }
        }
        return NO_MATCH;
    }
}
