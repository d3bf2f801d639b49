package org.renvebex.strata.api.screen;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.text.Text;

/**
 * A complete interface designed to be shown whole: a menu, a settings screen, an in-game interface.
 */
@FunctionalInterface
public interface Screen {

  /**
   * Creates the screen's root component.
   *
   * @param factory The component factory
   *
   * @return The root component
   */
  Component<?> build(ComponentFactory factory);

  /**
   * Returns the screen's title.
   *
   * @return The title
   */
  default Text title() {
    // Screens without a title get an empty Text instead of null.
    return Text.empty();
  }

  /**
   * Returns whether the screen may be closed right now; veto closing here while there is something to confirm or lose.
   *
   * @param handle The handle of the screen asking to close
   *
   * @return `true` if the screen may close
   */
  default boolean closeRequested(final ScreenHandle handle) {
    // Allows closing by default; override it to veto requestClose, for example while changes are
    // unsaved.
    return true;
  }

  /**
   * Called when the screen opens.
   *
   * @param handle The handle of the opened screen
   */
  default void opened(final ScreenHandle handle) {

  }

  /**
   * Called when the screen closes.
   */
  default void closed() {

  }

  /**
   * Returns whether the screen hides what is below it.
   *
   * @return `true` if the screen hides the background
   */
  default boolean hidesBackground() {
    // By default whatever lies beneath the screen stays visible.
    return false;
  }
}
