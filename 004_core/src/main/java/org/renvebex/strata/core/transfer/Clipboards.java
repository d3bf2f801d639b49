/*
 * Keeps the last transfer written per platform so that local-only formats survive a round trip
 * through the system clipboard. write puts only the non-local formats on the clipboard and
 * remembers its string as a marker. read returns the remembered full transfer while that string is
 * unchanged, and otherwise falls back to the clipboard.
 */
package org.renvebex.strata.core.transfer;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import org.renvebex.strata.api.transfer.Transfer;
import org.renvebex.strata.spi.Clipboard;
import org.renvebex.strata.spi.Platform;

public final class Clipboards {

    // Last full transfer written per platform, including formats that never leave the process.
    private static final Map<Platform, Held> HELD = new WeakHashMap<>();

    private Clipboards() {
    }

    public static Optional<Transfer> read(final Platform platform) {
        final Clipboard clipboard = platform.clipboard();
        final Held held;
        synchronized (HELD) {
            held = HELD.get(platform);
        }
        if (held != null) {
            // The system clipboard still holds what was written, so hand back the full transfer.
            if (clipboard.get().equals(held.marker())) {
                return held.transfer().isEmpty() ? Optional.empty() : Optional.of(held.transfer());
            }
            synchronized (HELD) {
                // The two-argument remove drops the entry only if it is still this stale one, so
                // an entry from a newer concurrent write is kept.
                HELD.remove(platform, held);
            }
        }
        return clipboard.getTransfer().filter(transfer -> !transfer.isEmpty());
    }

    public static void write(final Platform platform, final Transfer transfer) {
        Objects.requireNonNull(transfer, "transfer");
        final Clipboard clipboard = platform.clipboard();
        clipboard.setTransfer(transfer.only(format -> !format.isLocal()));
        // The marker is read back after the write, so it matches what the clipboard itself
        // reports.
        final Optional<String> marker = clipboard.get();
        synchronized (HELD) {
            HELD.put(platform, new Held(transfer, marker));
        }
    }

    private record Held(Transfer transfer, Optional<String> marker) {}
}
