package org.renvebex.strata.api.screen;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.ThemeRef;

/**
 * A handle to an open [Screen].
 */
public interface ScreenHandle {

  /**
   * Marks the screen as needing a rebuild.
   */
  void invalidate();

  /**
   * Closes the screen.
   */
  void close();

  /**
   * Asks that the screen close, respecting its
   * [Screen.closeRequested] veto.
   *
   * @return `true` if the screen was closed
   */
  boolean requestClose();

  /**
   * Returns whether the screen is open.
   *
   * @return `true` while the screen is open
   */
  boolean isOpen();

  /**
   * Sets the window title.
   *
   * @param title The new title
   *
   * @return This handle for chaining
   */
  ScreenHandle setTitle(Text title);

  /**
   * Runs a task repeatedly at the given interval for as long as the screen is open.
   *
   * @param interval The interval between runs
   * @param task The task
   *
   * @return The subscription
   */
  Subscription every(long interval, Runnable task);

  /**
   * Returns the component factory in the screen's scope.
   *
   * @return The screen's component factory
   */
  ComponentFactory factory();

  /**
   * Opens another screen with the platform theme.
   *
   * @param screen The screen to open
   *
   * @return The handle of the opened screen
   */
  default ScreenHandle open(final Screen screen) {
    // Same platform-theme default as ScreenController.open, applied to a screen opened from this
    // one.
    return open(screen, ThemeRef.platform());
  }

  /**
   * Opens another screen.
   *
   * @param screen The screen to open
   * @param theme The screen theme
   *
   * @return The handle of the opened screen
   */
  ScreenHandle open(Screen screen, ThemeRef theme);

}
