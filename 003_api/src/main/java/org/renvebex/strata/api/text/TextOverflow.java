package org.renvebex.strata.api.text;

/**
 * How a text is allowed to overflow a widget.
 */
public enum TextOverflow {

    /**
     * Overflow stays visible.
     */
    VISIBLE,

    /**
     * Truncate with ellipsis when it exceeds the widget's width.
     */
    ELLIPSIS
}
