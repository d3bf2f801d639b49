/*
 * Sealed root type that only NavigationItem, NavigationHeader and NavigationSeparator may
 * implement.
 */
package org.renvebex.strata.api.control.pane;

public sealed interface NavigationEntry permits NavigationItem, NavigationHeader, NavigationSeparator {
}
