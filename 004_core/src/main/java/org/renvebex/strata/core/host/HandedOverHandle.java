package org.renvebex.strata.core.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.UiThread;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.screen.Screen;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.ThemeRef;

/// Serializes a screen's work onto the UI thread so a handle returned before
/// the screen had opened can be used right away; once the screen opens, the
/// waiting work is handed over to the live handle and everything after that
/// goes straight there on the UI thread.
final class HandedOverHandle implements ScreenHandle {

    private final UiThread ui;
    private final List<Consumer<ScreenHandle>> waiting;
    private ScreenHandle opened;
    private boolean ended;

    /// Open `opener`'s screen later on the `ui` thread; the handle is usable
    /// immediately on any thread.
    HandedOverHandle(final UiThread ui, final Supplier<ScreenHandle> opener) {
        this.ui = ui;
        this.waiting = new ArrayList<>();
        ui.execute(() -> this.openNow(opener));
    }

    /**
     * The ended check is made under the lock, but the opener runs outside it so that a close
     * racing the open never waits on the opener.
     */
    private void openNow(final Supplier<ScreenHandle> opener) {
        synchronized (this) {
            if (this.ended) {
                return; // The close that raced the open cancelled it.
            }
        }
        final ScreenHandle handle;
        // A failing open ends the handle and drops the queued work so later calls are ignored,
        // then rethrows so the UI thread sees the failure.
        try {
            handle = opener.get();
        } catch (final RuntimeException failure) {
            synchronized (this) {
                this.ended = true;
                this.waiting.clear();
            }
            throw failure;
        }
        final List<Consumer<ScreenHandle>> actions;
        // Publishing the handle and taking the queue in one locked step means no action can slip
        // into the queue after it was copied and be lost.
        synchronized (this) {
            if (this.ended) {
                actions = null;
            } else {
                this.opened = handle;
                actions = List.copyOf(this.waiting);
                this.waiting.clear();
            }
        }
        if (actions == null) {
            handle.close(); // A close made while the opener ran cancelled the open.
            return;
        }
        // Queued actions run in the order they arrived, on the UI thread, before anything that
        // reaches the opened handle directly.
        for (final Consumer<ScreenHandle> action : actions) {
            action.accept(handle);
        }
    }

    /// Run an action on the UI thread: now if the screen has opened, queued for
    /// the moment it does, dropped once the handle is done.
    private void act(final Consumer<ScreenHandle> action) {
        final ScreenHandle handle;
        synchronized (this) {
            if (this.ended) {
                return; // The handle ended
            }
            handle = this.opened;
            if (handle == null) {
                this.waiting.add(action);
                return;
            }
        }
        // Running inline when already on the UI thread keeps calls made there in order with the
        // work they were made in.
        if (this.ui.isCurrent()) {
            action.accept(handle);
        } else {
            this.ui.execute(() -> action.accept(handle));
        }
    }

    /// Abandons an open that has not happened yet; true if it did so.
    private synchronized boolean cancel() {
        if (this.opened == null && !this.ended) {
            this.ended = true;
            this.waiting.clear();
            return true;
        }
        return false;
    }

    @Override
    public void invalidate() {
        this.act(ScreenHandle::invalidate);
    }

    @Override
    public void close() {
        if (!this.cancel()) {
            this.act(ScreenHandle::close);
        }
    }

    /// Before the screen opens, cancels the open and answers true; on the UI
    /// thread, asks the opened screen directly; otherwise asks later on the UI
    /// thread and answers false.
    @Override
    public boolean requestClose() {
        if (this.cancel()) {
            return true;
        }
        final ScreenHandle handle;
        synchronized (this) {
            handle = this.opened;
        }
        // Only the UI thread may ask the opened screen for a synchronous answer; from any other
        // thread the request is queued and false returned even if it later succeeds.
        if (handle != null && this.ui.isCurrent()) {
            return handle.requestClose();
        }
        this.act(ScreenHandle::requestClose);
        return false;
    }

    @Override
    public synchronized boolean isOpen() {
        if (this.ended) {
            return false;
        }
        // A handle whose screen has not opened yet counts as open, since its open is still
        // pending.
        return this.opened == null || this.opened.isOpen();
    }

    @Override
    public ScreenHandle setTitle(final Text title) {
        Objects.requireNonNull(title, "title");
        this.act(handle -> handle.setTitle(title));
        return this;
    }

    @Override
    public Subscription every(final long millis, final Runnable task) {
        Objects.requireNonNull(task, "task");
        if (millis <= 0L) {
            throw new IllegalArgumentException("A task's interval must be above 0 ms: " + millis);
        }
        // The returned subscription exists before the real one does, so an unsubscribe made in the
        // meantime can still stop the task once it starts.
        final HandedOverTask handed = new HandedOverTask(this.ui);
        this.act(handle -> handed.start(handle.every(millis, task)));
        return handed;
    }

    /// The opened screen's factory; throws until the screen has opened.
    @Override
    public ComponentFactory factory() {
        final ScreenHandle handle;
        synchronized (this) {
            handle = this.opened;
        }
        if (handle == null) {
            throw new IllegalStateException(
                "The screen was opened from another thread and has not opened yet; "
                    + "ask for its factory from its opened() or on the UI thread once it has opened");
        }
        return handle.factory();
    }

    /// The screen above can only open once this one has, so the request waits
    /// for that moment on the UI thread.
    @Override
    public ScreenHandle open(final Screen screen, final ThemeRef theme) {
        Objects.requireNonNull(screen, "screen");
        Objects.requireNonNull(theme, "theme");
        // The new handle queues its open on the UI thread after this one's, so by the time it runs
        // this screen has either opened or failed.
        final HandedOverHandle above = new HandedOverHandle(this.ui, () -> {
            final ScreenHandle handle;
            synchronized (this) {
                handle = this.opened;
            }
            if (handle == null) {
                throw new IllegalStateException("The screen below never opened, so " + screen + " cannot open above it");
            }
            return handle.open(screen, theme);
        });
        return above;
    }

    /// A task registered before the screen opened waits for the handover and
    /// closes for good when unsubscribed in the meantime.
    private static final class HandedOverTask implements Subscription {

        private final UiThread ui;

        private Subscription started;
        private boolean closed;

        HandedOverTask(final UiThread ui) {
            this.ui = ui;
        }

        /**
         * A task unsubscribed before it started is stopped as soon as it arrives, so it never
         * keeps running.
         */
        void start(final Subscription subscription) {
            synchronized (this) {
                if (!this.closed) {
                    this.started = subscription;
                    return;
                }
            }
            subscription.unsubscribe();
        }

        @Override
        public void unsubscribe() {
            final Subscription subscription;
            synchronized (this) {
                if (this.closed) {
                    return;
                }
                this.closed = true;
                subscription = this.started;
            }
            // With no started subscription, setting closed is enough: a later start sees it and
            // unsubscribes at once.
            if (subscription == null) {
                return; // Never started; there is nothing to unregister
            }
            if (this.ui.isCurrent()) {
                subscription.unsubscribe();
            } else {
                this.ui.execute(subscription::unsubscribe);
            }
        }
    }
}
