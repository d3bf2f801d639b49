package org.renvebex.strata.api.input;

import java.util.Objects;

/**
 * A key chord: a {@link Key} under a {@link Modifiers} mask. A shortcut chord additionally
 * requires the platform's shortcut modifier.
 *
 * @param key the key
 * @param modifiers the modifiers held alongside it
 * @param shortcut whether the chord also requires the platform's shortcut modifier
 */
public record KeyStroke(Key key, Modifiers modifiers, boolean shortcut) {

    /**
     * The shortcut flag stays apart from the modifiers, so one stroke resolves per platform at
     * match time.
     */
    public KeyStroke {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(modifiers, "modifiers");
    }

    /**
     * A stroke with the given modifiers held verbatim.
     *
     * @param key the key
     * @param modifiers the modifiers
     * @return the stroke
     */
    public static KeyStroke of(final Key key, final Modifier... modifiers) {
        return new KeyStroke(key, Modifiers.of(modifiers), false);
    }

    /**
     * A stroke under the platform's shortcut modifier, plus any modifiers given verbatim.
     *
     * @param key the key
     * @param more the modifiers held alongside the shortcut modifier
     * @return the stroke
     */
    public static KeyStroke shortcut(final Key key, final Modifier... more) {
        // The shortcut modifier is not stored in the bits; resolve adds it, so passing it in more
        // as well changes nothing.
        return new KeyStroke(key, Modifiers.of(more), true);
    }

    /**
     * The chord's modifiers under the given shortcut modifier: a shortcut chord gains it
     * beside its declared modifiers.
     *
     * @param shortcutModifier the platform's shortcut modifier
     * @return the resolved modifiers
     */
    public Modifiers resolve(final Modifier shortcutModifier) {
        Objects.requireNonNull(shortcutModifier, "shortcutModifier");
        // with() is an OR, so a declared modifier equal to the shortcut modifier is not doubled.
        return this.shortcut ? this.modifiers.with(shortcutModifier) : this.modifiers;
    }

    /**
     * Whether the press matches the chord: the same key under exactly the effective modifiers.
     *
     * @param key the pressed key
     * @param held the modifiers held
     * @param shortcutModifier the platform's shortcut modifier
     * @return {@code true} on a match
     */
    public boolean matches(final Key key, final Modifiers held, final Modifier shortcutModifier) {
        // The match is exact: extra held modifiers reject it, so Shift held with a shortcut-plus-S
        // chord does not match.
        return this.key == key && held.equals(this.resolve(shortcutModifier));
    }

}
