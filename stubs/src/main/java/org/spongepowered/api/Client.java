// Stand-in for Sponge's game client (not the real API): only the members the project calls.
package org.spongepowered.api;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.api.event.Cause;
import org.spongepowered.api.event.CauseStackManager;
import org.spongepowered.api.scheduler.Scheduler;

/** The Sponge client: its cause stack (whose bottom cause is the client itself) and its scheduler. */
public final class Client {
    private final CauseStackManager causes = new Causes();
    private final Scheduler scheduler = new Scheduler();

    public CauseStackManager causeStackManager() {
        return this.causes;
    }

    public Scheduler scheduler() {
        return this.scheduler;
    }

    /** Causes in frames: a frame remembers how many causes stood below it, and closing it cuts back to that. */
    private final class Causes implements CauseStackManager {
        private final List<Object> stack = new ArrayList<>();
        private final List<Frame> frames = new ArrayList<>();

        @Override
        public StackFrame pushCauseFrame() {
            final Frame frame = new Frame(this.stack.size());
            this.frames.add(frame);
            return frame;
        }

        @Override
        public Cause currentCause() {
            final List<Object> causes = new ArrayList<>(this.stack.reversed());
            causes.add(Client.this);
            return new Cause(causes);
        }

        private final class Frame implements StackFrame {
            private final int base;

            Frame(final int base) {
                this.base = base;
            }

            @Override
            public StackFrame pushCause(final Object cause) {
                Causes.this.stack.add(cause);
                return this;
            }

            @Override
            public void close() {
                final int at = Causes.this.frames.lastIndexOf(this);
                if (at < 0) {
                    return;
                }
                // Frames opened over this one close with it.
                Causes.this.frames.subList(at, Causes.this.frames.size()).clear();
                Causes.this.stack.subList(Math.min(this.base, Causes.this.stack.size()), Causes.this.stack.size()).clear();
            }
        }
    }
}
