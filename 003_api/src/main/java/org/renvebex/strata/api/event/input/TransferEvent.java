/*
 * Pointer event for a data transfer over a target. It exposes the transfer, the allowed effects,
 * the optional source and the chosen effect, and lets a handler accept or reject the transfer.
 */
package org.renvebex.strata.api.event.input;

import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.transfer.DropEffect;
import org.renvebex.strata.api.transfer.Transfer;

public interface TransferEvent extends PointerEvent {

    Transfer transfer();

    Set<DropEffect> allowed();

    Optional<Component<?>> source();

    DropEffect preferred();

    Optional<DropEffect> effect();

    void accept(final DropEffect effect);

    /**
     * Accepts using preferred() as the effect.
     */
    default void accept() {
        this.accept(this.preferred());
    }

    void reject();
}
