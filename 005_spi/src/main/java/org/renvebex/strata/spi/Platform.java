package org.renvebex.strata.spi;

import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.renvebex.strata.api.event.cause.CauseStack;
import org.renvebex.strata.api.text.TextMetrics;

/**
 * What the platform or game must offer the UI subsystem: text measurement, the clipboard, a monotonic clock, a
 * scheduler, a text input sink, its capabilities, conventions and themes, and a few optional services.
 */
public interface Platform {

    /**
     * The text metrics provider.
     *
     * @return The metrics.
     */
    TextMetrics textMetrics();

    /**
     * The clipboard behind copy, cut and paste.
     *
     * @return The clipboard.
     */
    Clipboard clipboard();

    /**
     * The monotonic clock.
     *
     * @return The clock.
     */
    Clock clock();

    /**
     * Schedules repeating tasks.
     *
     * @return The scheduler.
     */
    Scheduler scheduler();

    /**
     * The platform's text input service.
     *
     * @return The sink.
     */
    TextInputSink textInput();

    /**
     * What this backend can deliver.
     *
     * @return The answers.
     */
    Capabilities capabilities();

    /**
     * The conventions this platform lives by. Backends with nothing to say inherit `Conventions.DEFAULT`.
     *
     * @return The conventions.
     */
    default Conventions conventions() {
        // Control as the shortcut modifier, release to activate, and mnemonics on.
        return Conventions.DEFAULT;
    }

    /**
     * Where this platform keeps its themes.
     *
     * @return The theme source.
     */
    ThemeSource themes();

    /**
     * The current cause stack, if the host has one. The default is empty.
     *
     * @return The current causes, or empty.
     */
    default Optional<CauseStack> causes() {
        // An empty result means the host has no cause stack, not that the stack is empty.
        return Optional.empty();
    }

    /**
     * The present user, if the host knows one. The default is empty.
     *
     * @return The present user, or empty.
     */
    default Optional<Object> user() {
        // The user is typed as `Object`, so callers must cast it to the host's own type.
        return Optional.empty();
    }

    /**
     * The executor that runs work on the UI thread. The default is empty.
     *
     * @return The UI executor, or empty.
     */
    default Optional<Executor> uiExecutor() {
        // With no executor, callers have no UI thread executor to hand work to.
        return Optional.empty();
    }

    /**
     * A check that answers whether it is called on the UI thread. The default is empty.
     *
     * @return The check, or empty.
     */
    default Optional<BooleanSupplier> uiThreadCheck() {
        // With no check, code cannot confirm which thread it runs on.
        return Optional.empty();
    }

    /**
     * The native file dialog source, where a host has one. The default is empty.
     *
     * @return The source, or empty.
     */
    default Optional<FileDialogSource> fileDialogs() {
        // With no source, this host offers no native file dialogs.
        return Optional.empty();
    }

}
