package org.renvebex.strata.core.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.event.cause.Cause;
import org.renvebex.strata.api.event.cause.CauseFrame;
import org.renvebex.strata.api.event.cause.CauseKey;
import org.renvebex.strata.api.event.cause.CauseKeys;
import org.renvebex.strata.api.event.cause.CauseStack;
import org.renvebex.strata.api.event.cause.Origin;

/**
 * The default {@link CauseStack}: one per thread. Frames are kept on a list mutated in place, so pushing one appends its causes and bindings; the
 * flattened result rebuilds only when a push or close changed something {@linkplain #current observable}.
 */
public final class CauseStackImpl implements CauseStack {

    /**
     * Each thread gets its own stack, so a frame opened on one thread is never visible to another.
     */
    private static final ThreadLocal<CauseStackImpl> THREAD = ThreadLocal.withInitial(CauseStackImpl::new);

    /** The empty cause, shared rather than rebuilt. */
    private static final Cause EMPTY = new CauseImpl(List.of(), Map.of());

    /** The open frames, base first. A frame closing takes everything above it with it. */
    private final List<FrameImpl> frames = new ArrayList<>();

    /**
     * The flattened result of the open frames, or {@code null} once a push or a close changed what is observable.
     */
    private Cause cached = EMPTY;

    /**
     * Created only through THREAD, one per thread.
     */
    private CauseStackImpl() {
    }

    /** The stack for the calling thread, created on first use. */
    public static CauseStackImpl forThread() {
        return THREAD.get();
    }

    @Override
    public CauseFrame pushFrame() {
        FrameImpl frame = new FrameImpl();
        // The new frame holds nothing yet, so the cached cause stays valid; only a push or put
        // into it invalidates.
        this.frames.add(frame);

        return frame;
    }

    @Override
    public Cause current() {
        Cause current = this.cached;

        if (current == null) {
            // Rebuilt lazily at most once between changes; callers keep getting the same instance
            // while nothing changes.
            this.cached = current = build();
        }

        return current;
    }

    @Override
    public <V> Optional<V> context(CauseKey<V> key) {
        Objects.requireNonNull(key, "key");

        Object value = find(key);

        return (value == null) ? Optional.empty() : Optional.of(key.type().cast(value));
    }

    @Override
    public Origin origin() {
        // The same topmost-first lookup as context, but without building the flattened cause.
        Object origin = find(CauseKeys.ORIGIN);

        // No bound origin means an event raised in code.
        return (origin == null) ? Origin.CODE : (Origin) origin;
    }

    /** The topmost frame's value for {@code key}, or {@code null} when none of them binds one. */
    private Object find(CauseKey<?> key) {
        // Walks downward from the top, so a higher frame's binding shadows a lower one.
        for (int i = this.frames.size() - 1; i >= 0; i--) {
            Object value = this.frames.get(i).get(key);
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    private Cause build() {
        List<Object> chain = new ArrayList<>();
        Map<CauseKey<?>, Object> context = new IdentityHashMap<>();

        // Topmost frame first, so the latest binding of a key wins.
        for (int i = this.frames.size() - 1; i >= 0; i--) {
            FrameImpl frame = this.frames.get(i);

            // Newest cause of the frame first.
            for (int c = frame.causeCount - 1; c >= 0; c--) {
                // Topmost frame and newest cause first gives a chain ordered newest to oldest
                // overall; with base causes A,B and top cause C it is C,B,A.
                chain.add(frame.causes[c]);
            }

            for (int k = 0; k < frame.contextCount; k++) {
                // putIfAbsent keeps the binding from the higher frame, which was visited first.
                context.putIfAbsent(frame.keys[k], frame.values[k]);
            }
        }

        if (chain.isEmpty() && context.isEmpty()) {
            // Reuses the shared EMPTY when no frame holds anything, such as when only empty frames
            // are open.
            return EMPTY;
        }

        return new CauseImpl(Collections.unmodifiableList(chain), Collections.unmodifiableMap(context));
    }

    /** The number of open frames. */
    public int depth() {
        return this.frames.size();
    }

    /**
     * A frame of this stack, recorded in {@link CauseStackImpl#frames}; closing it also closes every frame above it.
     */
    private final class FrameImpl implements CauseFrame {

        /** Causes oldest first. */
        private Object[] causes;

        /**
         * Only the first causeCount slots are used; the rest of the array is spare capacity.
         */
        private int causeCount;

        /**
         * Parallel to values: keys[i] binds values[i] for i below contextCount, with each key at
         * most once per frame.
         */
        private CauseKey<?>[] keys;

        private Object[] values;

        private int contextCount;

        private boolean closed;

        @Override
        public CauseFrame push(Object cause) {
            Objects.requireNonNull(cause, "cause");
            requireOpen();

            if (this.causes == null) {
                // Starts small and doubles: 2, 4, 8 and so on.
                this.causes = new Object[2];
            } else if (this.causeCount == this.causes.length) {
                this.causes = Arrays.copyOf(this.causes, this.causeCount * 2);
            }

            this.causes[this.causeCount++] = cause;
            CauseStackImpl.this.cached = null;

            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V> CauseFrame put(CauseKey<V> key, V value) {
            Objects.requireNonNull(key, "key");
            // Fails here rather than whenever the binding is read.
            key.type().cast(Objects.requireNonNull(value, "value"));
            requireOpen();

            for (int i = 0; i < this.contextCount; i++) {
                if (this.keys[i] == key) {
                    // A rebinding changes the flattened context even though the cause chain does not, so it invalidates just as a push would.
                    this.values[i] = value;
                    CauseStackImpl.this.cached = null;

                    return this;
                }
            }

            if (this.keys == null) {
                // The two arrays grow together so the indexes stay paired: 6, 12, 24 and so on.
                this.keys = new CauseKey<?>[6];
                this.values = new Object[6];
            } else if (this.contextCount == this.keys.length) {
                this.keys = Arrays.copyOf(this.keys, this.contextCount * 2);
                this.values = Arrays.copyOf(this.values, this.contextCount * 2);
            }

            this.keys[this.contextCount] = key;
            this.values[this.contextCount++] = value;
            CauseStackImpl.this.cached = null;

            return this;
        }

        private Object get(CauseKey<?> key) {
            for (int i = 0; i < this.contextCount; i++) {
                // Keys are matched by identity, in line with the IdentityHashMap in build.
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

            List<FrameImpl> frames = CauseStackImpl.this.frames;

            // lastIndexOf searches from the top, where the frame usually sits, and returns -1
            // after an earlier close took it away with a lower frame.
            int at = frames.lastIndexOf(this);
            if (at < 0) {
                // No longer on the stack: only mark it closed.
                this.closed = true;
                return;
            }

            // Everything above goes too.
            for (int i = frames.size() - 1; i >= at; i--) {
                FrameImpl frame = frames.remove(i);
                frame.closed = true;

                // Only frames that held something invalidate the cache; removing empty frames
                // leaves the cause unchanged.
                if (frame.causeCount > 0 || frame.contextCount > 0) {
                    CauseStackImpl.this.cached = null;
                }
            }

            // Closing twice is harmless, since the early return at the top handles it.
            this.closed = true;
        }
    }

}
