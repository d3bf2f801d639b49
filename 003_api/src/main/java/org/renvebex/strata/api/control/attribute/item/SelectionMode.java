/*
 * Tells whether a selection allows one item or several at once.
 */
package org.renvebex.strata.api.control.attribute.item;

public enum SelectionMode {
  SINGLE,
  MULTIPLE
}
