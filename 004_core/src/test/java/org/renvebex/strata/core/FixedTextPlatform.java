/*
 * Supplies core tests with a platform whose text is measured with fixed numbers and whose other
 * services are empty or system defaults: no clipboard, text input, themes or user, the system
 * clock, a scheduler that never runs tasks, and both capability flags false.
 */
package org.renvebex.strata.core;

import java.util.Optional;

import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.spi.Capabilities;
import org.renvebex.strata.spi.Clipboard;
import org.renvebex.strata.spi.Clock;
import org.renvebex.strata.spi.Platform;
import org.renvebex.strata.spi.Scheduler;
import org.renvebex.strata.spi.TextInputSink;
import org.renvebex.strata.spi.ThemeSource;

/** A platform with fixed-width text and nothing else. */
public final class FixedTextPlatform implements Platform {
    @Override
    public TextMetrics textMetrics() {
        return new TextMetrics() {
            @Override
            public float width(final TextSpan span) {
                // Six units per character whatever the style, so "Hello" measures 30.
                return span.text().length() * 6;
            }

            @Override
            public float lineHeight(final TextStyle style) {
                // Nine for every style.
                return 9;
            }
        };
    }

    @Override
    public Clipboard clipboard() {
        return Clipboard.NONE;
    }

    @Override
    public Clock clock() {
        return Clock.SYSTEM;
    }

    @Override
    public Scheduler scheduler() {
        // The task is dropped without ever running; the returned handle does nothing.
        return (interval, task) -> () -> { };
    }

    @Override
    public TextInputSink textInput() {
        return TextInputSink.NONE;
    }

    @Override
    public Capabilities capabilities() {
        return new Capabilities(false, false);
    }

    @Override
    public ThemeSource themes() {
        return ThemeSource.NONE;
    }

    @Override
    public Optional<Object> user() {
        return Optional.empty();
    }
}
