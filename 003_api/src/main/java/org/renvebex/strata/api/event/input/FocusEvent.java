/*
 * Snapshot event for a focus change that reports the other component involved, if there is one,
 * and the reason.
 */
package org.renvebex.strata.api.event.input;

import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.SnapshotEvent;

public interface FocusEvent extends SnapshotEvent {

    Optional<Component<?>> other();

    FocusReason reason();
}
