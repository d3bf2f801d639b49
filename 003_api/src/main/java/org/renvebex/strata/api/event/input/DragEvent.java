/*
 * Pointer event for a drag gesture that reports the button, the click count, the start position
 * and the movement deltas. It also lets a handler begin a data transfer with a set of allowed drop
 * effects.
 */
package org.renvebex.strata.api.event.input;

import java.util.Set;
import java.util.function.Function;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.transfer.DropEffect;
import org.renvebex.strata.api.transfer.Transfer;

public interface DragEvent extends PointerEvent {

    MouseButton button();

    int clicks();

    float startX();

    float startY();

    float deltaX();

    float deltaY();

    void startTransfer(final Transfer transfer, final Set<DropEffect> effects);

    /**
     * The function receives a ComponentFactory and builds the component that is shown as the drag
     * image.
     */
    void startTransfer(final Transfer transfer, final Set<DropEffect> effects, final Function<ComponentFactory, ? extends Component<?>> dragImage);
}
