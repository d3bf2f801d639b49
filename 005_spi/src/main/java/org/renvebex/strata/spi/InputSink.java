package org.renvebex.strata.spi;

import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.input.ScrollKind;
import org.renvebex.strata.api.transfer.DropEffect;
import org.renvebex.strata.api.transfer.Transfer;

/**
 * A platform's input target. Backends feed their pointer, key and drag events here.
 *
 * Each dispatch returns whether the event was consumed, so a backend can pass unconsumed events on.
 */
public interface InputSink {

    /**
     * The pointer moved over the canvas.
     *
     * @param x         The horizontal coordinate.
     * @param y         The vertical coordinate.
     * @param modifiers The modifiers held.
     * @return Whether the move was consumed.
     */
    boolean pointerMoved(float x, float y, Modifiers modifiers);

    /**
     * A pointer button was pressed or released.
     *
     * @param x         The horizontal coordinate.
     * @param y         The vertical coordinate.
     * @param button    The button.
     * @param pressed   Whether it is pressed.
     * @param modifiers The modifiers held.
     * @return Whether it was consumed.
     */
    boolean pointerButton(float x, float y, MouseButton button, boolean pressed, Modifiers modifiers);

    /**
     * A scroll arrived.
     *
     * @param x         The horizontal coordinate.
     * @param y         The vertical coordinate.
     * @param scrollX   The horizontal amount.
     * @param scrollY   The vertical amount.
     * @param kind      The scroll's kind.
     * @param modifiers The modifiers held.
     * @return Whether it was consumed.
     */
    boolean scroll(float x, float y, float scrollX, float scrollY, ScrollKind kind, Modifiers modifiers);

    /**
     * The pointer left the surface.
     */
    void pointerLeft();

    /**
     * The host's active state changed.
     *
     * @param active Whether the host is active.
     */
    default void activeChanged(final boolean active) {
        // Do Nothing
    }

    /**
     * A key changed state.
     *
     * @param key       The key.
     * @param action    The action.
     * @param modifiers The modifiers held.
     * @return Whether it was consumed.
     */
    boolean key(Key key, KeyAction action, Modifiers modifiers);

    /**
     * A character was typed by the user.
     *
     * @param codePoint The character's code point.
     * @param modifiers The modifiers held.
     * @return Whether it was consumed.
     */
    boolean charTyped(int codePoint, Modifiers modifiers);

    /**
     * A pointer moved with its context. The default ignores the context.
     *
     * @param x         The horizontal coordinate.
     * @param y         The vertical coordinate.
     * @param modifiers The modifiers held.
     * @param context   The source.
     * @return Whether the move was consumed.
     */
    default boolean pointerMoved(final float x, final float y, final Modifiers modifiers, final InputContext context) {
        // Each context overload falls back to its context-free sibling, so a sink implements only
        // the abstract methods and the context is lost unless it overrides these.
        return this.pointerMoved(x, y, modifiers);
    }

    /**
     * A pointer button changed with its context. The default ignores the context.
     *
     * @param x         The horizontal coordinate.
     * @param y         The vertical coordinate.
     * @param button    The button.
     * @param pressed   Whether it is pressed.
     * @param modifiers The modifiers held.
     * @param context   The source.
     * @return Whether it was consumed.
     */
    default boolean pointerButton(final float x, final float y, final MouseButton button, final boolean pressed,
                                  final Modifiers modifiers, final InputContext context) {
        // The context is dropped here, so touch and pen presses reach the sink the same as mouse
        // presses.
        return this.pointerButton(x, y, button, pressed, modifiers);
    }

    /**
     * A scroll arrived with its context. The default ignores the context.
     *
     * @param x         The horizontal coordinate.
     * @param y         The vertical coordinate.
     * @param scrollX   The horizontal amount.
     * @param scrollY   The vertical amount.
     * @param kind      The scroll's kind.
     * @param modifiers The modifiers held.
     * @param context   The source.
     * @return Whether it was consumed.
     */
    default boolean scroll(final float x, final float y, final float scrollX, final float scrollY, final ScrollKind kind,
                           final Modifiers modifiers, final InputContext context) {
        // The scroll kind is still passed on, and only the device and pressure are lost.
        return this.scroll(x, y, scrollX, scrollY, kind, modifiers);
    }

    /**
     * A key changed with its context. The default ignores the context.
     *
     * @param key       The key.
     * @param action    The action.
     * @param modifiers The modifiers held.
     * @param context   The source.
     * @return Whether it was consumed.
     */
    default boolean key(final Key key, final KeyAction action, final Modifiers modifiers, final InputContext context) {
        // A sink that tells keyboards apart has to override this overload.
        return this.key(key, action, modifiers);
    }

    /**
     * A character was typed with its context. The default ignores the context.
     *
     * @param codePoint The character's code point.
     * @param modifiers The modifiers held.
     * @param context   The source.
     * @return Whether it was consumed.
     */
    default boolean charTyped(final int codePoint, final Modifiers modifiers, final InputContext context) {
        // The code point passes on unchanged, and only the context is dropped.
        return this.charTyped(codePoint, modifiers);
    }

    /**
     * A drag entered the canvas with content at the given coordinates.
     *
     * @param x         The horizontal coordinate.
     * @param y         The vertical coordinate.
     * @param transfer  The dragged content.
     * @param allowed   The effects the drag source allows.
     * @param modifiers The modifiers held.
     * @return The resolved effect, or nothing when no drop is possible here.
     */
    default Optional<DropEffect> dragEntered(float x, float y, Transfer transfer, Set<DropEffect> allowed,
                                             Modifiers modifiers) {
        // An empty result means no drop is possible here, so by default no drag ever offers a drop
        // effect.
        return Optional.empty();
    }

    /**
     * A drag moved to the given coordinates.
     *
     * @param x         The horizontal coordinate.
     * @param y         The vertical coordinate.
     * @param modifiers The modifiers held.
     * @return The resolved effect, or nothing when no drop is possible here.
     */
    default Optional<DropEffect> dragMoved(float x, float y, Modifiers modifiers) {
        // An empty result keeps reporting that no drop is possible at the new position.
        return Optional.empty();
    }

    /**
     * A drag left the canvas without dropping.
     */
    default void dragExited() {
        // Do Nothing
    }

    /**
     * Content was dropped at the given coordinates.
     *
     * @param x         The horizontal coordinate.
     * @param y         The vertical coordinate.
     * @param transfer  The dropped content.
     * @param modifiers The modifiers held.
     * @return The operation performed, or nothing when nothing accepted the drop.
     */
    default Optional<DropEffect> dropped(float x, float y, Transfer transfer, Modifiers modifiers) {
        // By default no drop is ever accepted, so the drag source sees that nothing happened.
        return Optional.empty();
    }

}
