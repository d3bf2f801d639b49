/*
 * Request event carrying a value that stays mutable, so a handler can replace it with setValue;
 * value() returns the latest one set.
 */
package org.renvebex.strata.core.event;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.control.ValueRequestEvent;

public final class ValueRequestEventImpl<C, V> extends RequestEventImpl<C> implements ValueRequestEvent<C, V> {

  private V value;

  public ValueRequestEventImpl(Component<?> target, V value) {
    super(target);
    this.value = value;
  }

  public V value() {
    return this.value;
  }

  public void setValue(V value) {
    this.value = value;
  }
}
