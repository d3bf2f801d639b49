/*
 * Enumerates three drop outcomes: copy, move and link.
 */
package org.renvebex.strata.api.transfer;

public enum DropEffect {

    COPY,

    MOVE,

    LINK;
}
