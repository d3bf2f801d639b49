package org.renvebex.strata.api.component;

import java.util.List;
import java.util.Optional;

import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.text.TextStylePatch;
import org.renvebex.strata.api.theme.Border;
import org.renvebex.strata.api.theme.Paint;

/** A {@link Component} that holds child components, inset by its {@link #padding()}. */
public interface Container<T extends Container<T>> extends Component<T>, HasCursor<T>, HasTooltip<T>, HasContextMenu<T> {

  /**
   * Ordered by position, which indexOf and insert use; painting follows paintOrder, which raise
   * and lower change.
   */
  List<Component<?>> children();

  /** Appends a child. */
  T add(Component<?> child);

  /** Inserts a child at {@code index}. */
  T insert(int index, Component<?> child);

  /** Moves an existing child to {@code index}; returns {@code this}. */
  T move(Component<?> child, int index);

  /** The child's position. */
  int indexOf(Component<?> child);

  /** Raises a child to the top of the container. */
  T raise(Component<?> child);

  /** Lowers a child to the bottom of the container. */
  T lower(Component<?> child);

  /** Children in the order they are painted. */
  List<Component<?>> paintOrder();

  T remove(Component<?> child);

  /** Removes every child. */
  T clear();

  Insets padding();

  T setPadding(Insets padding);

  /** Text styling inherited by every child. */
  Optional<TextStylePatch> textStyle();

  /** Sets the text style inherited by every child. */
  T setTextStyle(TextStylePatch textStyle);

  /**
   * Distinct from setPadding(0) only as far as an implementation tracks whether padding was set.
   */
  T clearPadding();

  /**
   * One value applied to all four sides.
   */
  default T setPadding(float all) {
    return this.setPadding(Insets.of(all));
  }

  /**
   * Horizontal goes to left and right, vertical to top and bottom.
   */
  default T setPadding(float horizontal, float vertical) {
    return this.setPadding(Insets.of(horizontal, vertical));
  }

  default T setPadding(float left, float top, float right, float bottom) {
    return this.setPadding(new Insets(left, top, right, bottom));
  }

  /** Whether painting is restricted to this container's bounds. */
  boolean clipsChildren();

  T setClipChildren(boolean clip);

  /** Fills this container's {@link #bounds()} before its children paint. */
  Paint background();

  T setBackground(Paint background);

  /** A ring drawn around this container's {@link #bounds()}. */
  Border border();

  T setBorder(Border border);
}
