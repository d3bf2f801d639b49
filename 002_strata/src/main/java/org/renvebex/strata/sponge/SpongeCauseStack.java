/*
 * Keeps a stack of Strata cause frames beside the Sponge CauseStackManager, when one is available,
 * and exposes the merged result as a Strata cause. Each pushFrame also opens a Sponge frame, so
 * pushed causes go to Sponge while keyed context stays in the Strata frame's own arrays. current()
 * caches one view and rebuilds it only after context changes or Sponge reports a different cause
 * object. Closing a frame closes every frame opened after it too.
 */
package org.renvebex.strata.sponge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.renvebex.strata.api.event.cause.CauseFrame;
import org.renvebex.strata.api.event.cause.CauseKey;
import org.renvebex.strata.api.event.cause.CauseKeys;
import org.renvebex.strata.api.event.cause.CauseStack;
import org.renvebex.strata.api.event.cause.Origin;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.event.Cause;
import org.spongepowered.api.event.CauseStackManager;

/**
 * Mirrors the Strata cause through the `CauseStackManager` of the host Sponge client.
 *
 * <p>Strata frames layer on top of the manager's stack, keeping context which does not
 * exist in Sponge's own. The most recently opened frame which defines a key provides
 * its value.</p>
 *
 */
public final class SpongeCauseStack implements CauseStack {

    /**
     * Queried again on every pushFrame and current call, so a client appearing later is picked up;
     * when empty, frames hold no Sponge frame and the cause is null.
     */
    private final Supplier<Optional<CauseStackManager>> manager;
    /**
     * Open frames in opening order; the last element is the newest and wins lookups.
     */
    private final List<FrameImpl> frames = new ArrayList<>();

    private Cause viewedCause;
    private org.renvebex.strata.api.event.cause.Cause view;
    /**
     * Set by put and by closing a frame that held context; cleared when current rebuilds the view.
     */
    private boolean contextChanged;

    /**
     * Mirrors the current Sponge client, or no stack while no Sponge client is available.
     */
    public SpongeCauseStack() {
        this(() -> Sponge.isClientAvailable() ? Optional.of(Sponge.client().causeStackManager()) : Optional.empty());
    }

    SpongeCauseStack(final Supplier<Optional<CauseStackManager>> manager) {
        this.manager = Objects.requireNonNull(manager, "manager");
    }

    @Override
    public CauseFrame pushFrame() {
        // Without a manager the frame still tracks context, but causes pushed on it are dropped.
        final FrameImpl frame = new FrameImpl(this.manager.get().map(CauseStackManager::pushCauseFrame).orElse(null));
        this.frames.add(frame);
        return frame;
    }

    @Override
    public org.renvebex.strata.api.event.cause.Cause current() {
        final Cause cause = this.manager.get().map(CauseStackManager::currentCause).orElse(null);
        // A rebuilt view gets a fresh merged map, so views handed out earlier keep the context
        // they saw.
        if (this.view == null || this.contextChanged || cause != this.viewedCause) {
            this.view = new SpongeCause(cause, this.mergedContext());
            this.viewedCause = cause;
            this.contextChanged = false;
        }
        return this.view;
    }

    @Override
    public <V> Optional<V> context(final CauseKey<V> key) {
        Objects.requireNonNull(key, "key");

        final Object value = this.find(key);
        return value == null ? Optional.empty() : Optional.of(key.type().cast(value));
    }

    @Override
    public Origin origin() {
        final Object origin = this.find(CauseKeys.ORIGIN);
        // Falls back to CODE when no open frame defines the origin key, including when no frame is
        // open.
        return origin == null ? Origin.CODE : (Origin) origin;
    }

    /**
     * The value from the most recently opened frame which defines the key, or `null`.
     */
    private Object find(final CauseKey<?> key) {
        // Example: frames A then B define one key as x and y; the scan starts at B and returns y,
        // and after B closes it returns x.
        for (int i = this.frames.size() - 1; i >= 0; i--) {
            final Object value = this.frames.get(i).get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * The context of every open frame, where older frames yield to their successors.
     */
    private Map<CauseKey<?>, Object> mergedContext() {
        // Identity keys match the == comparisons in get and put, so distinct but equal keys stay
        // separate; walking newest first with putIfAbsent keeps the newest value per key.
        final Map<CauseKey<?>, Object> context = new IdentityHashMap<>();
        for (int i = this.frames.size() - 1; i >= 0; i--) {
            final FrameImpl frame = this.frames.get(i);
            for (int k = 0; k < frame.contextCount; k++) {
                context.putIfAbsent(frame.keys[k], frame.values[k]);
            }
        }
        return context;
    }

    private final class FrameImpl implements CauseFrame {

        private final CauseStackManager.StackFrame sponge;

        /**
         * Parallel arrays: the first contextCount slots hold each key once, at the same index as
         * its value; both stay null until the first put.
         */
        private CauseKey<?>[] keys;
        private Object[] values;
        private int contextCount;
        private boolean closed;

        FrameImpl(final CauseStackManager.StackFrame sponge) {
            this.sponge = sponge;
        }

        @Override
        public CauseFrame push(final Object cause) {
            Objects.requireNonNull(cause, "cause");
            this.requireOpen();
            if (this.sponge != null) {
                this.sponge.pushCause(cause);
            }
            return this;
        }

        @Override
        public <V> CauseFrame put(final CauseKey<V> key, final V value) {
            Objects.requireNonNull(key, "key");
            // The type check runs before requireOpen and before any state changes, so a rejected
            // value leaves the frame unchanged.
            key.type().cast(Objects.requireNonNull(value, "value"));
            this.requireOpen();
            // Marked before the lookup, so even rewriting a key with the same value makes the next
            // current() rebuild its view.
            SpongeCauseStack.this.contextChanged = true;

            for (int i = 0; i < this.contextCount; i++) {
                if (this.keys[i] == key) {
                    this.values[i] = value;
                    return this;
                }
            }
            // Capacity starts at six and doubles when full: the seventh distinct key grows both
            // arrays from 6 to 12 slots.
            if (this.keys == null) {
                this.keys = new CauseKey<?>[6];
                this.values = new Object[6];
            } else if (this.contextCount == this.keys.length) {
                this.keys = Arrays.copyOf(this.keys, this.contextCount * 2);
                this.values = Arrays.copyOf(this.values, this.contextCount * 2);
            }
            this.keys[this.contextCount] = key;
            this.values[this.contextCount++] = value;
            return this;
        }

        private Object get(final CauseKey<?> key) {
            for (int i = 0; i < this.contextCount; i++) {
                if (this.keys[i] == key) {
                    return this.values[i];
                }
            }
            return null;
        }

        private void requireOpen() {
            if (this.closed) {
                throw new IllegalStateException("The cause frame was closed");
            }
        }

        @Override
        public void close() {
            if (this.closed) {
                return;
            }

            final List<FrameImpl> frames = SpongeCauseStack.this.frames;
            // A frame no longer in the list is only marked closed, touching neither the stack nor
            // Sponge.
            final int at = frames.lastIndexOf(this);
            if (at < 0) {
                this.closed = true;
                return;
            }
            // Unwind out of order: any frame opened over this one closes as well
            for (int i = frames.size() - 1; i >= at; i--) {
                // Removing from the top down closes Sponge frames in reverse push order: with A,
                // B, C open, closing B closes C, then B, leaving A.
                final FrameImpl frame = frames.remove(i);
                frame.closed = true;
                // Only frames that held context invalidate the cached view; closing an empty frame
                // keeps it.
                if (frame.contextCount > 0) {
                    SpongeCauseStack.this.contextChanged = true;
                }
                if (frame.sponge != null) {
                    frame.sponge.close();
                }
            }
        }
    }

    /**
     * Snapshot returned by current(): Sponge queries go to the wrapped cause, null when no manager
     * was available, and context reads use the merged map captured at build time.
     */
    private static final class SpongeCause implements org.renvebex.strata.api.event.cause.Cause {

        private final Cause cause;
        private final Map<CauseKey<?>, Object> context;

        SpongeCause(final Cause cause, final Map<CauseKey<?>, Object> context) {
            this.cause = cause;
            this.context = context;
        }

        @Override
        public Optional<Object> root() {
            return this.cause == null ? Optional.empty() : Optional.of(this.cause.root());
        }

        @Override
        public <T> Optional<T> first(final Class<T> type) {
            return this.cause == null ? Optional.empty() : this.cause.first(type);
        }

        @Override
        public <T> List<T> all(final Class<T> type) {
            return this.cause == null ? List.of() : List.copyOf(this.cause.allOf(type));
        }

        @Override
        public List<Object> all() {
            return this.cause == null ? List.of() : List.copyOf(this.cause.all());
        }

        @Override
        public <V> Optional<V> context(final CauseKey<V> key) {
            final Object value = this.context.get(key);
            return value == null ? Optional.empty() : Optional.of(key.type().cast(value));
        }

        @Override
        public String toString() {
            return "SpongeCause[cause=" + this.cause + ", context=" + this.context + "]";
        }
    }
}
