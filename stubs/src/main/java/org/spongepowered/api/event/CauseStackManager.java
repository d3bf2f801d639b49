// Stand-in for Sponge's CauseStackManager (not the real API): only the members the project calls.
package org.spongepowered.api.event;

/** A stack of causes, pushed in frames; closing a frame takes its causes off again. */
public interface CauseStackManager {

    StackFrame pushCauseFrame();

    /** The causes pushed so far, the latest first. */
    Cause currentCause();

    /** A frame of the stack. */
    interface StackFrame extends AutoCloseable {

        StackFrame pushCause(Object cause);

        @Override
        void close();
    }
}
