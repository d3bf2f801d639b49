/*
 * Navigation entry that carries only text. It is non-sealed, so further implementations are open.
 */
package org.renvebex.strata.api.control.pane;

import org.renvebex.strata.api.control.attribute.text.HasText;

public non-sealed interface NavigationHeader extends NavigationEntry, HasText<NavigationHeader> {
}
