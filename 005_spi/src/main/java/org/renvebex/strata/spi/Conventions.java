package org.renvebex.strata.spi;

import java.util.Objects;

import org.renvebex.strata.api.input.Modifier;

/**
 * A platform's UI conventions: when activation happens, which modifier the shortcut chord uses, and whether
 * mnemonics are on. Backends answer from `Platform.conventions`.
 *
 * @param activateOnPress    Whether buttons activate on press rather than on release.
 * @param shortcutModifier   The modifier a shortcut binding answers for.
 * @param mnemonics          Whether a label may mark a character as its mnemonic.
 */
public record Conventions(boolean activateOnPress, Modifier shortcutModifier, boolean mnemonics) {

    /**
     * The default conventions: release to activate, Control as the shortcut modifier, and mnemonics on.
     */
    public static final Conventions DEFAULT = new Conventions(false, Modifier.CONTROL, true);

    /**
     * A set of conventions with Control as the shortcut modifier and mnemonics on.
     */
    public Conventions(final boolean activateOnPress) {
        // This keeps the remaining defaults in step with `DEFAULT`, which differs only in
        // `activateOnPress`.
        this(activateOnPress, Modifier.CONTROL, true);
    }

    public Conventions {
        // The modifier must not be null, while the two boolean answers always have a value.
        Objects.requireNonNull(shortcutModifier, "shortcutModifier");
    }

}
