/*
 * Base pointer event holding a position and modifiers fixed at construction, plus a pointer id and
 * pressure that can be set afterwards; the button, scroll and transfer events extend it.
 */
package org.renvebex.strata.core.event;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.input.Modifiers;

public class PointerEventImpl extends EventImpl implements PointerEvent {

  private final float x;
  private final float y;
  private final Modifiers modifiers;

  /**
   * Stays 0, and pressure stays 1, until setPointer is called.
   */
  private int pointerId;
  private float pressure = 1f;

  public PointerEventImpl(Component<?> target, float x, float y, Modifiers modifiers) {
    super(target);
    this.x = x;
    this.y = y;
    this.modifiers = modifiers;
  }

  @Override
  public final float x() {
    return this.x;
  }

  @Override
  public final float y() {
    return this.y;
  }

  public final Modifiers modifiers() {
    return this.modifiers;
  }

  public final int pointerId() {
    return this.pointerId;
  }

  public final float pressure() {
    return this.pressure;
  }

  /**
   * Overwrites both values together; there is no range check on pressure.
   */
  public final void setPointer(int pointer, float pressure) {
    this.pointerId = pointer;
    this.pressure = pressure;
  }
}
