package org.renvebex.strata.core.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;

/**
 * The style states of a component: which states it sets itself, and the
 * theme styles behind each possible combination.
 * <p>
 * A state set lives as one bit in a long — the built-in states ({@code disabled},
 * {@code pressed} …) below the component's own states. Resolution tries the key
 * suffixed with each set state in a fixed order ({@code disabled}, the component's
 * own states, then the other built-in states) before the plain key, and is cached
 * per combination for the theme it was resolved against.
 */
final class StyleStates {

    static final String DISABLED = "disabled";
    static final String PRESSED = "pressed";
    static final String HOVERED = "hovered";
    static final String FOCUS_VISIBLE = "focus_visible";
    static final String FOCUSED = "focused";

    private static final Set<String> BUILT_IN = Set.of(DISABLED, PRESSED, HOVERED, FOCUS_VISIBLE, FOCUSED);

    /** The built-in states, in bit order, after {@link #DISABLED}. */
    private static final String[] AFTER_OWN = {PRESSED, HOVERED, FOCUS_VISIBLE, FOCUSED};

    /**
     * Five built-in bits sit at 0..4, so own state i lives at bit 5 + i; combination() and
     * resolve() both rely on this layout.
     */
    private static final int OWN_SHIFT = 5;
    /** A long has 64 bits; the own bits must all fit. */
    private static final int MAX_OWN = 64 - OWN_SHIFT;

    /**
     * Sentinel for "the theme has no value", kept apart from null so an absent style is cached and
     * not looked up again.
     */
    private static final Object MISSING = new Object();

    /** The component's own states, each assigned a bit. Append-only. */
    private final List<String> own = new ArrayList<>();
    /** Which own states the component currently sets. */
    private long ownOn;

    private final Map<String, Cache> paints = new HashMap<>();
    private final Map<String, Cache> texts = new HashMap<>();
    /** The theme the caches were filled against; they clear when it changes. */
    private Theme cachedFor;

    void set(final String state, final boolean on) {
        Objects.requireNonNull(state, "state");
        // Built-in names are refused because they already own fixed bits; setting one here would
        // give it a second bit.
        if (state.isEmpty() || BUILT_IN.contains(state)) {
            throw new IllegalArgumentException("Not a state a component can set: '" + state + "'");
        }
        int bit = own.indexOf(state);
        if (bit < 0) {
            // Turning off a state never seen needs no bit, so unknown states do not use up the 59
            // slots.
            if (!on) {
                return;
            }
            // With 59 own states the last bit is 5 + 58 = 63, the sign bit; one more would
            // overflow the long.
            if (own.size() == MAX_OWN) {
                throw new IllegalArgumentException("A component can have at most " + MAX_OWN + " states");
            }
            own.add(state);
            bit = own.size() - 1;
        }
        // Bits are never freed: a state turned off keeps its index so cached combinations stay
        // meaningful.
        ownOn = on ? ownOn | 1L << bit : ownOn & ~(1L << bit);
    }

    boolean isOn(final String state) {
        final int bit = own.indexOf(state);
        return bit >= 0 && (ownOn & 1L << bit) != 0;
    }

    long combination(final boolean disabled, final boolean pressed,
                     final boolean hovered, final boolean focusVisible, final boolean focused) {
        return (disabled ? 1L : 0L)
                | (pressed ? 1L << 1 : 0L)
                | (hovered ? 1L << 2 : 0L)
                | (focusVisible ? 1L << 3 : 0L)
                | (focused ? 1L << 4 : 0L)
                | ownOn << OWN_SHIFT;
    }

    /** Resolve a paint key against the state, or the fallback if the theme never sets one. */
    Paint paint(final Theme theme, final String key, final Paint fallback, final long states) {
        final Object found = lookup(this.paints, theme, key, states, true);
        return found == MISSING ? fallback : (Paint) found;
    }

    TextStyle text(final Theme theme, final String key, final TextStyle fallback, final long states) {
        final Object found = lookup(this.texts, theme, key, states, false);
        return found == MISSING ? fallback : (TextStyle) found;
    }

    private Object lookup(final Map<String, Cache> caches, final Theme theme, final String key,
                          final long states, final boolean paint) {
        // Compared by identity, so a new Theme object clears both caches even if it holds equal
        // values.
        if (theme != this.cachedFor) {
            this.paints.clear();
            this.texts.clear();
            this.cachedFor = theme;
        }
        var cache = caches.get(key);
        if (cache == null) {
            cache = new Cache();
            caches.put(key, cache);
        }
        // A linear scan; a key usually sees few combinations, so the arrays stay small.
        final int index = cache.indexOf(states);
        if (index >= 0) {
            return cache.values[index];
        }
        final Object found = resolve(theme, key, states, paint);
        cache.add(states, found);
        return found;
    }

    private Object resolve(final Theme theme, final String key, final long states, final boolean paint) {
        // Disabled is tried first, so a disabled style wins over every other state the combination
        // holds.
        if ((states & 1) != 0) {
            final Object found = find(theme, key + "." + DISABLED, paint);
            if (found != MISSING) {
                return found;
            }
        }
        // Own states are tried in the order they were first set, so an earlier-added state beats a
        // later one.
        for (int i = 0; i < this.own.size(); i++) {
            if ((states & 1L << OWN_SHIFT + i) != 0) {
                final Object found = find(theme, key + "." + this.own.get(i), paint);
                if (found != MISSING) {
                    return found;
                }
            }
        }
        for (int i = 0; i < AFTER_OWN.length; i++) {
            // 2L << i maps AFTER_OWN[i] to bits 1..4: pressed is 2, hovered 4, focus_visible 8,
            // focused 16.
            if ((states & 2L << i) != 0) {
                final Object found = find(theme, key + "." + AFTER_OWN[i], paint);
                if (found != MISSING) {
                    return found;
                }
            }
        }
        // The plain key is the last resort; MISSING here makes the caller use its fallback.
        return find(theme, key, paint);
    }

    private static Object find(final Theme theme, final String key, final boolean paint) {
        final Optional<?> found = paint ? theme.paint(key) : theme.textStyle(key);
        return found.isPresent() ? found.get() : MISSING;
    }

    /** One key's resolved styles, keyed by state combination. */
    private static final class Cache {
        private long[] states = new long[2];
        private Object[] values = new Object[2];
        private int size;

        private int indexOf(final long combination) {
            for (int i = 0; i < this.size; i++) {
                if (this.states[i] == combination) {
                    return i;
                }
            }
            return -1;
        }

        private void add(final long combination, final Object value) {
            if (this.size == this.states.length) {
                // Both arrays double together so an index into states always matches one into
                // values.
                this.states = Arrays.copyOf(this.states, this.size * 2);
                this.values = Arrays.copyOf(this.values, this.size * 2);
            }
            this.states[this.size] = combination;
            this.values[this.size] = value;
            this.size++;
        }
    }
}
