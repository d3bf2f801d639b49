package org.renvebex.strata.api.animation;

import org.renvebex.strata.api.event.Subscription;

/** A handle to a running animation, used to finish or observe it. */
public interface Animation extends Subscription {

  /** {@code true} until the animation finishes. */
  boolean isRunning();

  /** Jumps to the end of the animation and finishes it. */
  Animation finish();

  /** Runs {@code action} once the animation finishes. */
  Animation onFinished(Runnable action);
}
