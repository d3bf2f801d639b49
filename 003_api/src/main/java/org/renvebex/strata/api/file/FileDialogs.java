package org.renvebex.strata.api.file;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Asks the user for paths through file dialogs. Every operation answers asynchronously with a
 * future.
 */
public interface FileDialogs {

    /**
     * Whether file dialogs are supported.
     *
     * @return {@code true} when dialogs can be shown
     */
    boolean isSupported();

    /**
     * Asks for one file, by its path.
     *
     * @param request what the dialog shows
     * @return the path, or empty on cancel
     */
    CompletableFuture<Optional<Path>> open(final FileDialog request);

    /**
     * Asks for several files, by path.
     *
     * @param request what the dialog shows
     * @return the paths; empty on cancel
     */
    CompletableFuture<List<Path>> openMany(final FileDialog request);

    /**
     * Asks for one path to write to.
     *
     * @param request what the dialog shows
     * @return the path, or empty on cancel
     */
    CompletableFuture<Optional<Path>> save(final FileDialog request);

    /**
     * Asks for one existing folder.
     *
     * @param request what the dialog shows
     * @return the folder, or empty on cancel
     */
    CompletableFuture<Optional<Path>> folder(final FileDialog request);

}
