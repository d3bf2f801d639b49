package org.renvebex.strata.api.event;

import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.ComponentSnapshot;

/**
 * A {@link Cancelable} event that carries {@link ComponentSnapshot}s of one or more components.
 */
public interface SnapshotEvent extends Cancelable {

    /**
     * The snapshot taken of the given component for this event, or empty if none was taken.
     */
    Optional<ComponentSnapshot> snapshotOf(Component<?> component);

    /**
     * The snapshot taken of the target component for this event.
     *
     * @throws IllegalStateException if no snapshot was taken of the target for this event
     */
    default ComponentSnapshot snapshot() {
        // Throws rather than returning empty, so callers sure of a target snapshot need no
        // Optional handling; use snapshotOf when absence is possible.
        return this.snapshotOf(this.target()).orElseThrow(() -> new IllegalStateException("No snapshot was taken of " + this.target() + " for this event"));
    }

    /**
     * The snapshot taken of the component this event is currently being handled at.
     *
     * @throws IllegalStateException if no snapshot was taken of the current component
     */
    default ComponentSnapshot currentSnapshot() {
        // During bubbling current differs from target, and an ancestor may have no snapshot, so
        // this can throw where snapshot() does not.
        return this.snapshotOf(this.current()).orElseThrow(() -> new IllegalStateException("No snapshot was taken of " + this.current() + " for this event"));
    }

}
