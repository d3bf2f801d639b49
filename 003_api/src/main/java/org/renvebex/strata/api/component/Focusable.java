package org.renvebex.strata.api.component;

import org.renvebex.strata.api.event.EventTarget;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.input.FocusEvent;

/** A target that can take keyboard focus. */
public interface Focusable<S extends Focusable<S>> extends EventTarget<S> {

  /**
   * Direct events, delivered to the focused component itself.
   */
  EventType<FocusEvent> FOCUS_GAINED = EventType.direct("focus_gained", FocusEvent.class);
  EventType<FocusEvent> FOCUS_LOST = EventType.direct("focus_lost", FocusEvent.class);

  /**
   * Focusable and tabbable are separate: a component may take focus by pointer yet be skipped by
   * Tab.
   */
  boolean isFocusable();

  /** Sets whether this component can take focus. */
  S setFocusable(boolean focusable);

  /** Whether Tab/Shift+Tab traversal can reach this component. */
  boolean isTabbable();

  S setTabbable(boolean tabbable);

  /** The traversal order. */
  int tabIndex();

  S setTabIndex(int tabIndex);

  boolean isFocused();

  /** Whether focus on this component should be shown. */
  boolean isFocusVisible();

  /** Requests focus for this component. */
  boolean requestFocus();
}
