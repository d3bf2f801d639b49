package org.renvebex.strata.api.control.menu;

import org.renvebex.strata.api.text.Text;

/** An item with an accelerator label (e.g. {@code "Ctrl+S"}). */
public interface HasShortcut<S extends HasShortcut<S>> {

    Text shortcut();

    S setShortcut(Text shortcut);

    /**
     * Convenience that wraps a plain string with Text.of.
     */
    default S setShortcut(String shortcut) {
        return this.setShortcut(Text.of(shortcut));
    }
}
