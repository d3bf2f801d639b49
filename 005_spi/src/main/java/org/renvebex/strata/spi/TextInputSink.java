package org.renvebex.strata.spi;

import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.input.TextInputKind;

/**
 * Enables text composition for the focused field: the rectangle hints where an IME composition window should
 * appear, and implementations without IME composition may ignore it.
 */
public interface TextInputSink {

    /**
     * A sink that does nothing.
     */
    TextInputSink NONE = new TextInputSink() {

        @Override
        public void start(final Rect fieldArea) {
        }

        @Override
        public void stop() {
        }

    };

    /**
     * Starts text composition.
     *
     * @param fieldArea Where the field sits, as a hint for the composition window.
     */
    void start(Rect fieldArea);

    /**
     * Starts text composition with a declared field kind. The default ignores the kind.
     *
     * @param fieldArea The field's area.
     * @param inputKind The field's declared kind.
     */
    default void start(final Rect fieldArea, final TextInputKind inputKind) {
        // The kind is dropped here, so a sink has to override this to pick a keyboard layout by
        // field kind.
        this.start(fieldArea);
    }

    /**
     * Stops text composition.
     */
    void stop();

}
