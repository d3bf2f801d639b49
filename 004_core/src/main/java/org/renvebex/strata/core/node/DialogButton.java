package org.renvebex.strata.core.node;

/**
 * Implemented by buttons that can act as a dialog's default or cancel button. {@link #pressForUser()} presses the button
 * as if the user had.
 */
public interface DialogButton {

    /**
     * Whether this button is the dialog's default button.
     */
    boolean isDefault();

    /**
     * Whether this button is the dialog's cancel button.
     */
    boolean isCancel();

    void pressForUser();
}
