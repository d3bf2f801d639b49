package org.renvebex.strata.core.control;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.MouseButton;

/**
 * A control's press behaviour, generic above the node layer. When {@code onPress} answers true the
 * pointer handler runs on the press, otherwise on the completed click. Keyboard activation is the
 * space/enter key-down.
 */
public final class Activation {

    private final BooleanSupplier onPress;

    private final Consumer<PointerButtonEvent> pointer;

    public Activation(BooleanSupplier onPress, Consumer<PointerButtonEvent> pointer) {
        this.onPress = Objects.requireNonNull(onPress, "onPress");
        this.pointer = Objects.requireNonNull(pointer, "pointer");
    }

    /** A pointer activation that fires {@code action} on left-button activation. */
    public static Activation leftButton(BooleanSupplier onPress, Runnable action) {
        Objects.requireNonNull(action, "action");
        // Other buttons leave the event unconsumed so it can still propagate.
        return new Activation(onPress, event -> {
            if (event.button() == MouseButton.LEFT) {
                action.run();
                event.consume();
            }
        });
    }

    /** Routes a press; the pointer handler runs here when activation is on press. */
    public void press(PointerButtonEvent event) {
        // onPress is read on every event, so a change takes effect at the next press or click
        // without rebuilding.
        if (this.onPress.getAsBoolean()) {
            this.pointer.accept(event);
        }
    }

    /** Routes a complete click; the pointer handler runs here when activation is not on press. */
    public void click(PointerButtonEvent event) {
        // Exactly one of press and click runs the handler for a given onPress answer, so a gesture
        // never fires twice.
        if (!this.onPress.getAsBoolean()) {
            this.pointer.accept(event);
        }
    }

    /** Whether the event is a keyboard activation (press of space or enter). */
    public static boolean isActivationKey(KeyEvent event) {
        // Only the press action counts, so repeats and releases do not activate.
        return event.action() == KeyAction.PRESS
                && (event.key().isEnter() || event.key() == Key.SPACE);
    }

    /** Fires {@code action} and consumes the event when it is an activation key. */
    public static boolean key(KeyEvent event, Runnable action) {
        if (!isActivationKey(event)) {
            return false;
        }
        action.run();
        event.consume();
        return true;
    }
}
