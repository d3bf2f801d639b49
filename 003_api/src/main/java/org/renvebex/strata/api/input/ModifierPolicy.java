package org.renvebex.strata.api.input;

/**
 * How strictly a binding's {@link Modifiers} must match the held ones.
 */
public enum ModifierPolicy {

    /**
     * The held modifiers are not consulted.
     */
    IGNORE,
    /**
     * The held modifiers must equal the required ones exactly.
     */
    EXACT,
    /**
     * The held modifiers must include at least the required ones.
     */
    AT_LEAST,
    /**
     * Any held modifier rejects the match.
     */
    FORBID;

    /**
     * Whether the held modifiers satisfy this policy against the required set.
     *
     * @param required the modifiers the binding requires
     * @param held the modifiers held during the event
     * @return {@code true} when the match holds
     */
    public boolean matches(final Modifiers required, final Modifiers held) {
        return switch (this) {
            case IGNORE -> true;
            case EXACT -> held.equals(required);
            // For example, with Control required, Control plus Shift matches here but not under
            // EXACT.
            case AT_LEAST -> held.containsAll(required);
            // FORBID ignores the required set entirely.
            case FORBID -> held.isEmpty();
        };
    }

}
