/*
 * Snapshot event carrying a modifier set; InputEvents uses it for MODIFIERS_CHANGED.
 */
package org.renvebex.strata.api.event.input;

import org.renvebex.strata.api.event.SnapshotEvent;
import org.renvebex.strata.api.input.Modifiers;

public interface ModifiersEvent extends SnapshotEvent {

    Modifiers modifiers();
}
