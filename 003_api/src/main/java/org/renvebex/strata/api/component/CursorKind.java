package org.renvebex.strata.api.component;

/** Mouse-pointer shapes. */
public enum CursorKind {
  ARROW, TEXT, HAND, CROSSHAIR, RESIZE_HORIZONTAL, RESIZE_VERTICAL, RESIZE_ALL, NOT_ALLOWED,
  RESIZE_DIAGONAL_DOWN, RESIZE_DIAGONAL_UP, WAIT, PROGRESS, GRAB, GRABBING, COPY, NO_DROP, HELP;

  /** A more common shape to use where this one can't be shown. */
  public CursorKind fallback() {
    return switch (this) {
      // Diagonal resizes degrade to the all-directions resize shape; every shape without a listed
      // mapping falls back to ARROW.
      case RESIZE_DIAGONAL_DOWN, RESIZE_DIAGONAL_UP -> RESIZE_ALL;
      case GRAB, GRABBING -> HAND;
      case NO_DROP -> NOT_ALLOWED;
      default -> ARROW;
    };
  }
}
