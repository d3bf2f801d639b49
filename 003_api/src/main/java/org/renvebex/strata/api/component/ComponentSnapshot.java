/*
 * Captures a component's layout values and interaction flags at one moment as a record, plus an
 * untyped state object that callers read back through a type check. The compact constructor
 * requires the component, margin, alignments and bounds, but allows state to be null.
 */
package org.renvebex.strata.api.component;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.layout.VerticalAlignment;

/** An immutable point-in-time snapshot of a laid-out component and, optionally, its state. */
public record ComponentSnapshot(Component<?> component, boolean visible, boolean enabled, boolean hovered, boolean pressed, boolean focused,
    Insets margin,
    float minWidth, float maxWidth, float minHeight, float maxHeight,
    HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment,
    Rect bounds, float desiredWidth, float desiredHeight,
    Object state) {

  public ComponentSnapshot {
    Objects.requireNonNull(component, "component");
    Objects.requireNonNull(margin, "margin");
    Objects.requireNonNull(horizontalAlignment, "horizontalAlignment");
    Objects.requireNonNull(verticalAlignment, "verticalAlignment");
    Objects.requireNonNull(bounds, "bounds");
  }

  /** The optional component-specific state, if it matches the given type. */
  public <S> Optional<S> state(Class<S> type) {
    Objects.requireNonNull(type, "type");
    // isInstance is false for null, so a missing state or one of another type yields empty instead
    // of throwing. For example, state(String.class) on an Integer state returns empty.
    return type.isInstance(this.state) ? Optional.of(type.cast(this.state)) : Optional.empty();
  }
}
