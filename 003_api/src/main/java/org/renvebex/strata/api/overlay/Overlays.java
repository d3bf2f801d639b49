package org.renvebex.strata.api.overlay;

import java.util.List;
import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.text.Text;

/**
 * The overlay manager. Every method that shows content returns the [Overlay] it creates.
 */
public interface Overlays {

  /** The style key of the color washed over the interface behind a modal overlay. */
  String STYLE_BACKDROP = "overlay.backdrop";

  /** The style key of a toast's background. */
  String STYLE_TOAST = "toast.background";

  /** The style key of a toast's text. */
  String STYLE_TOAST_TEXT = "toast.text";

  /** The style key of the gap around a toast's message. */
  String STYLE_TOAST_PADDING = "toast.padding";

  /** The style key of a toast's title. */
  String STYLE_TOAST_TITLE = "toast.title";

  /**
   * The style key of the gap between a toast's lines.
   */
  String STYLE_TOAST_LINE_GAP = "toast.line.gap";

  /**
   * The style key of the narrowest width a toast may take.
   */
  String STYLE_TOAST_WIDTH_MINIMUM = "toast.width.minimum";

  /**
   * The style key of the space around a toast; TOAST_MARGIN below is a fixed value in logical
   * pixels.
   */
  String STYLE_TOAST_MARGIN = "toast.margin";

  /**
   * The style key of a toast's fade.
   */
  String STYLE_TOAST_FADE = "toast.fade";

  /** The default toast lifetime, in milliseconds. */
  long DEFAULT_TOAST_MILLIS = 3000;

  /**
   * A fixed toast margin in logical pixels, kept alongside the STYLE_TOAST_MARGIN key.
   */
  float TOAST_MARGIN = 4f;

  /**
   * Shows content anchored beside another, the way a menu or dropdown list opens under the control that revealed it.
   *
   * @param content The content to show
   * @param anchor The region in logical pixels to open beside
   *
   * @return The new overlay
   */
  Overlay popup(Component<?> content, Rect anchor);

  /**
   * Shows content positioned within the given region.
   * @param content The content to show
   * @param window The region in logical pixels to use as the bounds
   * @return The new overlay
   */
  Overlay popupIn(Component<?> content, Rect window);

  /**
   * Shows content over a dimmed backdrop that blocks interaction with what is beneath.
   *
   * @param content The dialog content
   *
   * @return The new overlay
   */
  Overlay dialog(Component<?> content);

  /**
   * Shows a brief message that dismisses itself.
   * @param message The message
   * @return The new overlay
   */
  default Overlay toast(final String message) {
    // Wraps the plain string with Text.of and hands it to the Text overload, which decides the
    // lifetime.
    return toast(Text.of(message));
  }

  /**
   * Shows a brief message that dismisses itself.
   * @param message The message
   * @return The new overlay
   */
  Overlay toast(Text message);

  /**
   * Shows a brief message that dismisses itself.
   * @param content The toast content
   * @param milliseconds The lifetime of the toast, in milliseconds
   * @return The new overlay
   */
  Overlay toast(Component<?> content, long milliseconds);

  /**
   * Finds an open overlay from its content.
   *
   * @param content The content to look for
   *
   * @return The overlay, if it is open
   */
  Optional<Overlay> of(Component<?> content);

  /**
   * Returns every open overlay.
   *
   * @return The overlays
   */
  List<Overlay> open();

  /** Closes every open overlay. */
  void closeAll();

}
