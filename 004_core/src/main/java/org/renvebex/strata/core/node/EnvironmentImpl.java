/*
 * Serves extensions from a Platform. Text metrics are wrapped once at construction, millis reads
 * the platform clock, and clipboard reads and writes go through Clipboards. Modifier state and
 * pixel density come from the factory's current root, with fallbacks when there is none.
 */
package org.renvebex.strata.core.node;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.extension.Environment;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.transfer.DataFormat;
import org.renvebex.strata.api.transfer.Transfer;
import org.renvebex.strata.core.text.InlineMetrics;
import org.renvebex.strata.core.transfer.Clipboards;
import org.renvebex.strata.spi.Platform;

/**
 * Platform services handed to extensions: clipboard, clock and text measurement.
 */
final class EnvironmentImpl implements Environment {

    private final Platform platform;
    private final ComponentFactoryImpl ui;
    private final InlineMetrics metrics;

    EnvironmentImpl(final Platform platform, final ComponentFactoryImpl ui) {
        this.platform = Objects.requireNonNull(platform, "platform");
        this.ui = ui;
        // Wrapped once, so text() returns the same instance on every call.
        this.metrics = InlineMetrics.of(platform.textMetrics());
    }

    @Override
    public TextMetrics text() {
        return this.metrics;
    }

    @Override
    public long millis() {
        return this.platform.clock().millis();
    }

    @Override
    public Optional<String> clipboardText() {
        // Empty when the clipboard is empty or holds no text format.
        return this.clipboard().flatMap(transfer -> transfer.get(DataFormat.TEXT));
    }

    @Override
    public void setClipboardText(final String text) {
        this.setClipboard(Transfer.text(Objects.requireNonNull(text, "text")));
    }

    @Override
    public Optional<Transfer> clipboard() {
        return Clipboards.read(this.platform);
    }

    @Override
    public void setClipboard(final Transfer transfer) {
        Clipboards.write(this.platform, Objects.requireNonNull(transfer, "transfer"));
    }

    public Modifiers modifiers() {
        final Root root = this.ui.root();
        // With no root, no modifiers count as held.
        return root == null ? Modifiers.NONE : root.modifiers();
    }

    public float pixelsPerUnit() {
        final Root root = this.ui.root();
        // With no root, one pixel per unit is assumed.
        return root == null ? 1f : root.pixelsPerUnit();
    }
}
