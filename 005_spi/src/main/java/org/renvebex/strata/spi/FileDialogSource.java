package org.renvebex.strata.spi;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.renvebex.strata.api.file.FileDialog;

/**
 * A platform's file dialogs.
 */
public interface FileDialogSource {

    /**
     * Opens a platform open file dialog.
     *
     * @param dialog The dialog's prompt and filters.
     * @return The chosen file.
     */
    CompletableFuture<Optional<Path>> open(FileDialog dialog);

    /**
     * Opens a platform open file dialog for any number of files.
     *
     * @param dialog The dialog's prompt and filters.
     * @return The chosen files.
     */
    CompletableFuture<List<Path>> openMany(FileDialog dialog);

    /**
     * Opens a platform save file dialog.
     *
     * @param dialog The dialog's prompt and filters.
     * @return The chosen file.
     */
    CompletableFuture<Optional<Path>> save(FileDialog dialog);

    /**
     * Opens a platform dialog choosing a folder.
     *
     * @param dialog The dialog's prompt.
     * @return The chosen folder.
     */
    CompletableFuture<Optional<Path>> folder(FileDialog dialog);

}
