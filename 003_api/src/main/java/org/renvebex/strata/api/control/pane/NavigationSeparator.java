/*
 * Entry kind with no members; its type alone sets it apart from items and headers.
 */
package org.renvebex.strata.api.control.pane;

public non-sealed interface NavigationSeparator extends NavigationEntry {
}
