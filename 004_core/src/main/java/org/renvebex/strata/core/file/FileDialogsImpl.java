/*
 * Wraps an optional platform file dialog source behind futures that finish on the UI thread. Each
 * public method hands its dialog to the shared ask helper with the matching source method and an
 * empty result. Without a source, every call completes at once with that empty result, and
 * isSupported reports false.
 */
package org.renvebex.strata.core.file;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.renvebex.strata.api.UiThread;
import org.renvebex.strata.api.file.FileDialog;
import org.renvebex.strata.api.file.FileDialogs;
import org.renvebex.strata.spi.FileDialogSource;

public final class FileDialogsImpl implements FileDialogs {

  private final FileDialogSource source;
  private final UiThread uiThread;

  public FileDialogsImpl(FileDialogSource source, UiThread uiThread) {
    this.source = source;
    this.uiThread = Objects.requireNonNull(uiThread, "uiThread");
  }

  public boolean isSupported() {
    return this.source != null;
  }

  public CompletableFuture<Optional<Path>> open(FileDialog dialog) {
    return ask(dialog, FileDialogSource::open, Optional.empty());
  }

  public CompletableFuture<List<Path>> openMany(FileDialog dialog) {
    return ask(dialog, FileDialogSource::openMany, List.of());
  }

  public CompletableFuture<Optional<Path>> save(FileDialog dialog) {
    return ask(dialog, FileDialogSource::save, Optional.empty());
  }

  public CompletableFuture<Optional<Path>> folder(FileDialog dialog) {
    return ask(dialog, FileDialogSource::folder, Optional.empty());
  }

  private <T> CompletableFuture<T> ask(FileDialog dialog, Asker<T> asker, T none) {
    Objects.requireNonNull(dialog, "dialog");
    var source = this.source;
    if (source == null) {
      return CompletableFuture.completedFuture(none);
    }

    var result = new CompletableFuture<T>();
    CompletableFuture<T> shown;
    // A synchronous throw from the platform becomes a failed future, still completed through the
    // UI thread like the other outcomes.
    try {
      shown = asker.ask(source, dialog);
    } catch (RuntimeException e) {
      this.uiThread.execute(() -> result.completeExceptionally(e));
      return result;
    }
    // A null future is reported as IllegalStateException instead of letting whenComplete throw
    // NullPointerException here.
    if (shown == null) {
      this.uiThread.execute(() -> result.completeExceptionally(new IllegalStateException(
          "The platform's file dialogs returned no future")));
      return result;
    }

    shown.whenComplete((value, failure) -> this.uiThread.execute(() -> {
      if (failure != null) {
        result.completeExceptionally(failure);
      } else {
        // Null results become none, so callers get Optional.empty or an empty list, never null.
        result.complete(value == null ? none : value);
      }
    }));
    return result;
  }

  @FunctionalInterface
  private interface Asker<T> {

    CompletableFuture<T> ask(FileDialogSource source, FileDialog dialog);
  }
}
