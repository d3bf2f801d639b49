package org.renvebex.strata.api.screen;

import org.renvebex.strata.api.theme.ThemeRef;

/**
 * Opens [Screen]s.
 */
public interface ScreenController {

  /**
   * Opens a screen with the platform theme.
   *
   * @param screen The screen to open
   *
   * @return The handle of the opened screen
   */
  default ScreenHandle open(final Screen screen) {
    // Uses the platform theme for any screen that names none.
    return open(screen, ThemeRef.platform());
  }

  /**
   * Opens a screen.
   *
   * @param screen The screen to open
   * @param theme The screen theme.
   *
   * @return The handle of the opened screen
   */
  ScreenHandle open(Screen screen, ThemeRef theme);

}
