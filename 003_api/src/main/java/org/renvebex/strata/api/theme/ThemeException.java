package org.renvebex.strata.api.theme;

import java.util.Set;

/** Thrown when a theme lacks style keys that are needed, or for other theme problems. */
public final class ThemeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Set<String> missingKeys;

    public ThemeException(final Theme theme, final Set<String> missingKeys) {
        // The message lists keys in the set's iteration order, while the stored copy keeps none.
        super("Theme '" + theme.name() + "' is missing style keys: " + String.join(", ", missingKeys));

        // Copied so the caller cannot change the keys after throwing; Set.copyOf rejects null
        // elements.
        this.missingKeys = Set.copyOf(missingKeys);
    }

    /** A theme problem that is not about missing keys. */
    public ThemeException(final String message) {
        super(message);
        // Never null, so callers can always iterate the missing keys.
        this.missingKeys = Set.of();
    }

    public Set<String> missingKeys() {
        return this.missingKeys;
    }

}
