package org.renvebex.strata.api.overlay;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.attribute.popup.Closable;

/**
 * Content drawn above the rest of the interface: a menu, a tooltip, a dropdown list, a dialog. Overlays are reached through the
 * [Overlays] service.
 */
public interface Overlay extends Closable<Overlay> {

  /**
   * Returns the content being shown.
   *
   * @return The content component
   */
  Component<?> content();

  /**
   * Returns whether this overlay blocks interaction with whatever is below it.
   *
   * @return {@code true} if the overlay is modal
   */
  boolean isModal();

  /**
   * Returns whether the overlay is currently showing.
   *
   * @return {@code true} until the overlay closes
   */
  boolean isOpen();

  /**
   * Raises this overlay above the others.
   *
   * @return This overlay
   */
  Overlay raise();

  /** Closes this overlay. */
  @Override
  Overlay close();

}
