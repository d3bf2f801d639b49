package org.renvebex.strata.api.extension;

import java.util.Optional;

import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.transfer.Transfer;

/**
 * The few edges between a component and its host platform.
 */
public interface Environment {

    /** Metrics of the active font. */
    TextMetrics text();

    /** The current time in milliseconds, supplied by the host. */
    long millis();

    /** The host's clipboard text, or empty if it holds none. */
    Optional<String> clipboardText();

    /** Writes {@code text} to the host's clipboard. */
    void setClipboardText(String text);

    /** The host's clipboard content as a {@link Transfer}, or empty if it holds none. */
    Optional<Transfer> clipboard();

    /** Places {@code transfer} on the host's clipboard. */
    void setClipboard(Transfer transfer);

    /** Which modifier keys ({@code Shift} / {@code Ctrl} / {@code Alt} / {@code Meta}) are held, as of now. */
    Modifiers modifiers();

    /**
     * Screen pixels per Strata layout unit, so {@code unit × pixelsPerUnit()} is a size in pixels.
     */
    float pixelsPerUnit();
}
