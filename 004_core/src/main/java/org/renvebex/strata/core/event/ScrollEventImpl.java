/*
 * Pointer event carrying scroll amounts on both axes and a scroll kind, all fixed at construction;
 * x and y remain the pointer position from PointerEventImpl.
 */
package org.renvebex.strata.core.event;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.input.ScrollEvent;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.ScrollKind;

public final class ScrollEventImpl extends PointerEventImpl implements ScrollEvent {

  private final float scrollX;
  private final float scrollY;
  private final ScrollKind kind;

  /**
   * scrollX and scrollY are stored apart from the position and are not checked or scaled.
   */
  public ScrollEventImpl(Component<?> target, float x, float y, Modifiers modifiers, float scrollX, float scrollY, ScrollKind kind) {
    super(target, x, y, modifiers);
    this.scrollX = scrollX;
    this.scrollY = scrollY;
    this.kind = kind;
  }

  @Override
  public float scrollX() {
    return this.scrollX;
  }

  @Override
  public float scrollY() {
    return this.scrollY;
  }

  @Override
  public ScrollKind kind() {
    return this.kind;
  }
}
