/*
 * Registry of input event types, each built with EventType.direct or EventType.bubbling under a
 * plain name and bound to the event interface its handlers receive. Pointer enter and exit, drag
 * enter and exit, transfer completion, focus changes and modifier changes are direct. Moves,
 * presses, releases, clicks, drag start, drag, drag end, drag over, drop, scroll, key and char
 * bubble. The private constructor keeps the class from being instantiated.
 */
package org.renvebex.strata.api.event.input;

import org.renvebex.strata.api.event.EventType;

public final class InputEvents {

    public static final EventType<PointerEvent> POINTER_ENTER = EventType.direct("pointer_enter", PointerEvent.class);
    public static final EventType<PointerEvent> POINTER_EXIT = EventType.direct("pointer_exit", PointerEvent.class);
    public static final EventType<PointerEvent> POINTER_MOVE = EventType.bubbling("pointer_move", PointerEvent.class);
    public static final EventType<PointerButtonEvent> POINTER_PRESS = EventType.bubbling("pointer_press", PointerButtonEvent.class);
    public static final EventType<PointerButtonEvent> POINTER_RELEASE = EventType.bubbling("pointer_release", PointerButtonEvent.class);
    /**
     * CLICK uses PointerButtonEvent like press and release, so its handlers read the button and
     * the click count the same way.
     */
    public static final EventType<PointerButtonEvent> CLICK = EventType.bubbling("click", PointerButtonEvent.class);
    public static final EventType<DragEvent> DRAG_START = EventType.bubbling("drag_start", DragEvent.class);
    public static final EventType<DragEvent> DRAG = EventType.bubbling("drag", DragEvent.class);
    public static final EventType<DragEvent> DRAG_END = EventType.bubbling("drag_end", DragEvent.class);
    /**
     * The drag enter, over and exit events, drop and transfer completion carry TransferEvent.
     * DRAG_START, DRAG and DRAG_END carry DragEvent, with its button, start position and deltas.
     */
    public static final EventType<TransferEvent> DRAG_ENTER = EventType.direct("drag_enter", TransferEvent.class);
    public static final EventType<TransferEvent> DRAG_OVER = EventType.bubbling("drag_over", TransferEvent.class);
    public static final EventType<TransferEvent> DRAG_EXIT = EventType.direct("drag_exit", TransferEvent.class);
    public static final EventType<TransferEvent> DROP = EventType.bubbling("drop", TransferEvent.class);
    public static final EventType<TransferEvent> TRANSFER_DONE = EventType.direct("transfer_done", TransferEvent.class);
    public static final EventType<ScrollEvent> SCROLL = EventType.bubbling("scroll", ScrollEvent.class);
    public static final EventType<KeyEvent> KEY = EventType.bubbling("key", KeyEvent.class);
    public static final EventType<CharEvent> CHAR = EventType.bubbling("char", CharEvent.class);
    public static final EventType<FocusEvent> FOCUS_ENTER = EventType.direct("focus_enter", FocusEvent.class);
    public static final EventType<FocusEvent> FOCUS_EXIT = EventType.direct("focus_exit", FocusEvent.class);
    public static final EventType<ModifiersEvent> MODIFIERS_CHANGED = EventType.direct("modifiers_changed", ModifiersEvent.class);
    private InputEvents() {}
}
