package org.renvebex.strata.api.control.attribute.item;

import org.renvebex.strata.api.event.EventTarget;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;

/**
 * Can be activated, with request and report events for each activation.
 *
 * @param <S> the instance type
 */
public interface Activatable<S extends Activatable<S>> extends EventTarget<S> {

  /** A request to activate the given value. */
  EventType<ValueRequestEvent<Activatable<?>, Integer>> ACTIVATE = EventType.valueRequest("activatable.activate");

  /** The value was activated. */
  EventType<ValueEvent<Activatable<?>, Integer>> ACTIVATED =
      EventType.valueReport("activatable.activated");

  /**
   * Sets whether an item is activated when clicked.
   *
   * @param activate true if the item should be activated
   * @return the instance, for chaining
   */
  S setActivateOnClick(boolean activate);
}
