package org.renvebex.strata.core.node;

/**
 * Implemented by menus that can be entered with the keyboard.
 */
public interface KeyboardMenu {

    /**
     * Returns whether the menu took keyboard control.
     */
    boolean enterKeyboard();
}
