/*
 * Event whose target is also exposed, cast, as the control being asked about.
 */
package org.renvebex.strata.core.event;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.control.RequestEvent;

public class RequestEventImpl<C> extends EventImpl implements RequestEvent<C> {

  public RequestEventImpl(Component<?> target) {
    super(target);
  }

  /**
   * Unchecked cast: a wrong C fails only where the result is used.
   */
  @SuppressWarnings("unchecked")
  public final C control() {
    return (C) target();
  }
}
