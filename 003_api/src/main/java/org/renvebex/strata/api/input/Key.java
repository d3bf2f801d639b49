package org.renvebex.strata.api.input;

/**
 * A key on the keyboard, independent of the platform's key codes.
 *
 * <p>The order is part of the contract: A to Z, NUM_0 to NUM_9 and F1 to F12 are each contiguous, and every
 * keypad key lies between KP_0 and KP_EQUALS.</p>
 */
public enum Key {
    /**
     * The range checks below compare ordinals, so a new key must go inside the right run, and
     * reordering changes their results.
     */
    UNKNOWN,
    A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
    NUM_0, NUM_1, NUM_2, NUM_3, NUM_4, NUM_5, NUM_6, NUM_7, NUM_8, NUM_9,
    SPACE, APOSTROPHE, COMMA, MINUS, PERIOD, SLASH, SEMICOLON, EQUALS, LEFT_BRACKET, BACKSLASH, RIGHT_BRACKET, GRAVE,
    KP_0, KP_1, KP_2, KP_3, KP_4, KP_5, KP_6, KP_7, KP_8, KP_9,
    KP_DECIMAL, KP_DIVIDE, KP_MULTIPLY, KP_SUBTRACT, KP_ADD, KP_ENTER, KP_EQUALS,
    F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12,
    ESCAPE, ENTER, TAB, BACKSPACE, INSERT, DELETE, RIGHT, LEFT, DOWN, UP, PAGE_UP, PAGE_DOWN, HOME, END,
    CAPS_LOCK, SCROLL_LOCK, NUM_LOCK, PRINT_SCREEN, PAUSE,
    LEFT_SHIFT, LEFT_CONTROL, LEFT_ALT, LEFT_SUPER, RIGHT_SHIFT, RIGHT_CONTROL, RIGHT_ALT, RIGHT_SUPER,
    MENU;

    /**
     * Whether this is the main or the keypad enter key.
     *
     * @return true for ENTER and KP_ENTER
     */
    public boolean isEnter() {
        return this == ENTER || this == KP_ENTER;
    }

    /**
     * Whether this is a shift, control, alt or super key.
     *
     * @return true for the eight modifier keys
     */
    public boolean isModifier() {
        // The eight modifiers run from LEFT_SHIFT to RIGHT_SUPER; MENU comes after them and is
        // excluded.
        return this.compareTo(LEFT_SHIFT) >= 0 && this.compareTo(RIGHT_SUPER) <= 0;
    }

    /**
     * Whether the key types a character when no modifier is held: letters, digits, space, punctuation and the
     * keypad's digits and operators.
     *
     * @return true when the key is printable
     */
    public boolean isPrintable() {
        // The run from A to KP_EQUALS holds letters, digits, punctuation and the keypad; KP_ENTER
        // sits inside it and is excluded by name, and UNKNOWN comes before A.
        return this.compareTo(A) >= 0 && this.compareTo(KP_EQUALS) <= 0 && this != KP_ENTER;
    }
}
