/*
 * Pointer event that adds the mouse button involved and a click count, both fixed at construction,
 * on top of the position, modifiers and pointer data kept by PointerEventImpl.
 */
package org.renvebex.strata.core.event;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.MouseButton;

public final class PointerButtonEventImpl extends PointerEventImpl implements PointerButtonEvent {

  private final MouseButton button;
  private final int clicks;

  /**
   * Button and click count are stored as given, without any check.
   */
  public PointerButtonEventImpl(Component<?> target, float x, float y, Modifiers modifiers, MouseButton button, int clicks) {
    super(target, x, y, modifiers);
    this.button = button;
    this.clicks = clicks;
  }

  @Override
  public MouseButton button() {
    return this.button;
  }

  @Override
  public int clicks() {
    return this.clicks;
  }
}
