package org.renvebex.strata.api.control.menu;

/** One entry of a {@link Menu}: a plain item, a check item, a radio item, a submenu, or a separator. */
public sealed interface MenuEntry permits MenuItem, CheckMenuItem, RadioMenuItem, SubmenuItem, MenuSeparator {
}
