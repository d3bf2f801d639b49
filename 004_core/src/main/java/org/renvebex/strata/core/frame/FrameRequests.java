/*
 * Tracks whether a screen host needs a frame, the frame rate and its interval, and a list of
 * future deadlines in nanoseconds. The dirty flag is atomic and the requester volatile, so request
 * can come from any thread. The deadline and timing fields are plain and not synchronized.
 */
package org.renvebex.strata.core.frame;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.renvebex.strata.spi.ScreenHost;

public final class FrameRequests {

  /**
   * Starts true, so the first requester that is set is run at once.
   */
  private final AtomicBoolean dirty = new AtomicBoolean(true);
  private volatile Runnable requester;

  private long[] deadlines = new long[8];
  private int count;

  private volatile int rate;
  private volatile long intervalNanos;
  private long lastFrame;
  private boolean framed;
  private boolean moving;

  public FrameRequests() {
    setRate(ScreenHost.DEFAULT_FRAME_RATE);
  }

  public static void checkRate(int framesPerSecond) {
    if (framesPerSecond < ScreenHost.MIN_FRAME_RATE || framesPerSecond > ScreenHost.MAX_FRAME_RATE) {
      throw new IllegalArgumentException("A frame rate must be from 1 to 1000: " + framesPerSecond);
    }
  }

  public void setRate(int framesPerSecond) {
    checkRate(framesPerSecond);
    this.rate = framesPerSecond;
    // Rounds to the nearest nanosecond: 60 fps gives (1_000_000_000 + 30) / 60 = 16_666_667.
    this.intervalNanos = (1_000_000_000L + framesPerSecond / 2) / framesPerSecond;
  }

  public int rate() {
    return this.rate;
  }

  public long intervalNanos() {
    return this.intervalNanos;
  }

  public void frameStarted(long now) {
    this.lastFrame = now;
    this.framed = true;
  }

  public long earliestAllowed() {
    // Before the first frameStarted there is no lower bound.
    return this.framed ? this.lastFrame + this.intervalNanos : Long.MIN_VALUE;
  }

  public void atNextFrame(long now) {
    this.moving = true;
    at(now + this.intervalNanos);
  }

  public boolean isMoving() {
    return this.moving;
  }

  public void forgetMotion() {
    this.moving = false;
  }

  public void setRequester(Runnable requester) {
    this.requester = requester;
    if (requester != null && this.dirty.get()) {
      requester.run();
    }
  }

  public void request() {
    // Only the change from clean to dirty calls the requester, so all requests made before clear()
    // collapse into one call.
    if (this.dirty.compareAndSet(false, true)) {
      var current = this.requester;
      if (current != null) {
        current.run();
      }
    }
  }

  public boolean needsFrame() {
    return this.dirty.get();
  }

  public void clear() {
    this.dirty.set(false);
  }

  public void at(long nanos) {
    for (int i = 0; i < this.count; i++) {
      if (this.deadlines[i] == nanos) {
        return;
      }
    }
    // Duplicate deadlines are skipped above; a full array doubles in size.
    if (this.count == this.deadlines.length) {
      this.deadlines = Arrays.copyOf(this.deadlines, this.count * 2);
    }
    this.deadlines[this.count++] = nanos;
  }

  public void prune(long now) {
    int kept = 0;
    for (int i = 0; i < this.count; i++) {
      // Keeps deadlines strictly after now, in their existing order.
      if (this.deadlines[i] > now) {
        this.deadlines[kept++] = this.deadlines[i];
      }
    }
    this.count = kept;
  }

  public long earliest() {
    // Long.MAX_VALUE means no deadline is pending.
    long earliest = Long.MAX_VALUE;
    for (int i = 0; i < this.count; i++) {
      earliest = Math.min(earliest, this.deadlines[i]);
    }
    return earliest;
  }
}
