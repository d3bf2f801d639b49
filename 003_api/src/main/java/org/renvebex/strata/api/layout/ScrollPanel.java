package org.renvebex.strata.api.layout;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Container;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.geometry.Rect;

/**
 * A scrollable viewport: it clips whatever does not fit and shows scroll bars for as much as can move.
 *
 * <p>Scrolling can be drag-to-scroll - press and drag the content to move it.
 */
public interface ScrollPanel extends Container<ScrollPanel>, Focusable<ScrollPanel> {

  /** The style key of a scroll thumb. */
  String STYLE_THUMB = "scroll.thumb";

  /** The style key of a hovered scroll thumb. */
  String STYLE_THUMB_HOVERED = "scroll.thumb.hovered";

  /** The style key of a scroll track. */
  String STYLE_TRACK = "scroll.track";

  /** The style key that enables smooth wheel scrolling. */
  String STYLE_SMOOTH = "scroll.smooth";

  /** The scroll-bar thickness in logical pixels. */
  float BAR_WIDTH = 6f;

  /** The padding between a bar and the viewport. */
  float BAR_GAP = 2f;

  /** The smallest a thumb may shrink to. */
  float MIN_THUMB_LENGTH = 32f;

  /** The scroll rate a panel starts with. */
  float DEFAULT_SCROLL_RATE = 10f;

  /** The edge band used by drag-scrolling, in logical pixels. */
  float DRAG_SCROLL_ZONE = 16f;

  /**
   * Fired whenever the offset changes.
   */
  EventType<ValueEvent<ScrollPanel, State>> SCROLLED = EventType.valueReport("scroll_panel.scrolled");

  /**
   * Returns the current horizontal offset.
   *
   * @return The offset, in logical pixels. Zero is the content's left edge
   */
  float scrollX();

  /**
   * Returns the current vertical offset.
   *
   * @return The offset, in logical pixels. Zero is the content's top edge
   */
  float scrollY();

  /**
   * Returns how far the content extends beyond the viewport horizontally.
   *
   * @return The horizontal range; zero when the content fits
   */
  float maxScrollX();

  /**
   * Returns how far the content extends beyond the viewport vertically.
   *
   * @return The vertical range; zero when the content fits
   */
  float maxScrollY();

  /**
   * Scrolls to an exact offset.
   *
   * @param x The horizontal offset
   * @param y The vertical offset
   *
   * @return This panel
   */
  ScrollPanel setScroll(float x, float y);

  /**
   * Moves the offset by a delta.
   *
   * @param deltaX The horizontal change
   * @param deltaY The vertical change
   *
   * @return This panel
   */
  ScrollPanel scrollBy(float deltaX, float deltaY);

  /**
   * Scrolls to bring a region of the content on screen.
   *
   * @param region The region in content coordinates
   *
   * @return This panel
   */
  ScrollPanel scrollToVisible(Rect region);

  /**
   * Scrolls to bring a child on screen.
   *
   * @param child The child to reveal
   *
   * @return This panel
   */
  ScrollPanel scrollToVisible(Component<?> child);

  /**
   * Returns the visibility policy for the horizontal bar.
   *
   * @return The policy
   */
  ScrollPolicy horizontalPolicy();

  /**
   * Returns the visibility policy for the vertical bar.
   *
   * @return The policy
   */
  ScrollPolicy verticalPolicy();

  /**
   * Sets the visibility policy of each bar.
   *
   * @param horizontal The horizontal policy
   * @param vertical The vertical policy
   *
   * @return This panel
   */
  ScrollPanel setPolicy(ScrollPolicy horizontal, ScrollPolicy vertical);

  /**
   * Returns the scroll rate.
   *
   * @return The rate, in logical pixels per unit
   */
  float scrollRate();

  /**
   * Sets the scroll rate.
   *
   * @param rate The rate
   *
   * @return This panel
   */
  ScrollPanel setScrollRate(float rate);

  /**
   * Returns whether dragging the content scrolls it, touch-style.
   *
   * @return {@code true} if drag-scrolling is enabled
   */
  boolean isDragScroll();

  /**
   * Enables or disables drag-to-scroll.
   *
   * @param dragScroll {@code true} to enable
   *
   * @return This panel
   */
  ScrollPanel setDragScroll(boolean dragScroll);

  /**
   * Returns the visible area, in the panel's own coordinates.
   *
   * @return The viewport rectangle
   */
  Rect viewport();

  /** When a bar is shown. */
  enum ScrollPolicy {
    /** Never shown. */
    NEVER,
    /** Shown only while the content overflows that axis. */
    AUTO,
    /** Always shown. */
    ALWAYS
  }

  /**
   * The offset and its range.
   *
   * @param scrollX The horizontal offset
   * @param scrollY The vertical offset
   * @param maxScrollX The horizontal range
   * @param maxScrollY The vertical range
   */
  record State(float scrollX, float scrollY, float maxScrollX, float maxScrollY) { }
}
