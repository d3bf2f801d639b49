package org.renvebex.strata.api.appearance;

import java.util.Optional;

import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.visual.Visual;

/** The per-type appearance registry. */
public interface Appearances {

  /** Registers an appearance for a type. Unsubscribe to remove it. */
  <T> Subscription register(Class<T> type, Appearance<? super T> appearance);

  /** The appearance for the given type, if any. */
  <T> Optional<Appearance<? super T>> find(Class<T> type);

  /** The icon for a value, or empty if there is none. */
  Optional<Visual> iconOf(Object value);

  /** The display name for a value. */
  Text nameOf(Object value);

  /** The tooltip for a value, or empty if there is none. */
  Optional<Tooltip> tooltipOf(Object value);
}
