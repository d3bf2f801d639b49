/*
 * Control event reporting a new value and the one it replaced, both fixed at construction; either
 * may be null.
 */
package org.renvebex.strata.core.event;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.control.ValueEvent;

public final class ValueEventImpl<C, V> extends ControlEventImpl<C> implements ValueEvent<C, V> {

  private final V value;
  private final V previous;

  public ValueEventImpl(Component<?> target, V value, V previous) {
    super(target);
    this.value = value;
    this.previous = previous;
  }

  /**
   * Passes an explicit control to ControlEventImpl instead of using the target-only constructor.
   */
  public ValueEventImpl(Component<?> target, C control, V value, V previous) {
    super(target, control);
    this.value = value;
    this.previous = previous;
  }

  public V value() {
    return this.value;
  }

  public V previous() {
    return this.previous;
  }
}
