package org.renvebex.strata.core.state;

import java.util.HashMap;
import java.util.Map;

/**
 * The ambient tracking stack: every {@link Dependent} evaluation opens a frame, every {@link StateImpl} read attaches
 * itself to the current one. The stack is thread-local, and nesting is handled by the frame chain itself: an inner
 * evaluation's reads belong to the inner frame only, and the outer frame continues under its parent.
 */
final class Tracking {

  private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();

  private Tracking() {
  }

  static Frame begin() {
    final var frame = new Frame(CURRENT.get());
    CURRENT.set(frame);
    return frame;
  }

  static void end(final Frame frame) {
    // The last frame removes the thread-local entry instead of storing null, so no frame is kept
    // for an idle thread.
    if (frame.parent == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(frame.parent);
    }
  }

  /**
   * Records a state read against the current frame, if any - no frame simply means the read is untracked.
   *
   * <p>The first observed version of a state wins: a dependent's single synchronous evaluation can only act on one
   * snapshot after the frame closes, so a mid-frame re-read of the same state must not overwrite the snapshot and
   * erase a change between the two reads.</p>
   *
   * @param state   the state being read
   * @param version the version observed by the read
   */
  static void read(final StateImpl<?> state, final long version) {
    final var frame = CURRENT.get();
    if (frame != null) {
      // Only the innermost frame records; the outer frame does not see an inner evaluation's
      // reads.
      frame.reads.putIfAbsent(state, version);
    }
  }

  static final class Frame {

    private final Frame parent;
    private final Map<StateImpl<?>, Long> reads;

    Frame(final Frame parent) {
      this.parent = parent;
      this.reads = new HashMap<>();
    }

    Map<StateImpl<?>, Long> reads() {
      return this.reads;
    }

  }

}
