package org.renvebex.strata.api.component;

import java.util.Optional;

/** A component with a pointer cursor. */
public interface HasCursor<S extends HasCursor<S>> {

  /**
   * Empty means no cursor is set on this component.
   */
  Optional<CursorKind> cursor();

  S setCursor(CursorKind cursor);
}
