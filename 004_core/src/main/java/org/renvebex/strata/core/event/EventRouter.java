package org.renvebex.strata.core.event;

import org.renvebex.strata.api.component.ComponentSnapshot;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.SnapshotEvent;
import org.renvebex.strata.api.event.control.ControlEvent;
import org.renvebex.strata.api.event.control.RequestEvent;
import org.renvebex.strata.core.node.Node;

/**
 * Walks an event from its target up the parent chain, for as long as the {@link EventType} {@link EventType#bubbles() bubbles}.
 */
public final class EventRouter {

    private EventRouter() {

    }

    /**
     * Delivers the event from {@code target} upward, and returns it.
     *
     * <p>{@code target} is the first candidate, then the {@linkplain Node#parentNode() parents} of the previous one.</p>
     */
    public static <E extends EventImpl> E dispatch(EventType<? super E> type, E event, Node target) {
        // The target's causes, not whatever stack the thread holds.
        event.setCauses(target.causes());

        if (event instanceof SnapshotEvent) {
            // From the hierarchy as it stands now, not as handlers leave it along the way.
            takeSnapshots(type, event, target);
        }

        // Computed once per dispatch, since it depends only on the type.
        boolean input = isInput(type);

        Node node = target;

        while (node != null) {
            // The facade is what handlers see as the current component.
            event.setCurrent(node.facade());

            EventDispatcher dispatcher = node.dispatcherOrNull();

            if (dispatcher != null) {
                dispatcher.fire(type, event);
            }

            // A cancel from any handler at this node or below also skips the default actions of
            // every node above it.
            if (!event.isCancelled() && input) {
                // Skipped once the event is cancelled.
                node.defaultAction(type, event);
            }

            if (type.bubbles() && !event.isPropagationStopped()) {
                // The walk follows the model as it stands now, not as the handlers left it.
                node = next(node, target, input);
            } else {
                node = null;
            }
        }

        return event;
    }

    /**
     * Whether the type is an input gesture rather than a request or a control event, as told by the type's event class.
     */
    public static boolean isInput(EventType<?> type) {
        Class<?> eventClass = type.eventClass();

        return !RequestEvent.class.isAssignableFrom(eventClass) && !ControlEvent.class.isAssignableFrom(eventClass);
    }

    /**
     * The next candidate: the parent, except that a non-input event stops at a composite above its target unless it came from that composite's
     * content.
     */
    public static Node next(Node node, Node target, boolean input) {
        // A request or control event raised inside a composite stays within it unless it came from
        // the composite's content; input always bubbles to the parent.
        if (!input && node != target && node.isComposite() && !fromContent(target, node)) {
            return null;
        }

        return node.parentNode();
    }

    /** Whether a content node lies between the target, inclusive, and the composite. */
    private static boolean fromContent(Node target, Node composite) {
        Node node = target;

        // Stops at the composite, so content above the composite does not count; it returns false
        // if the composite is not an ancestor.
        while (node != null && node != composite) {
            if (node.isContent()) {
                return true;
            }

            node = node.parentNode();
        }

        return false;
    }

    /** Fixes what each candidate showed of it, before any delivery can change the hierarchy. */
    private static void takeSnapshots(EventType<?> type, EventImpl event, Node target) {
        boolean bubbles = type.bubbles();
        boolean input = isInput(type);

        // Counted first, so nothing is taken when nobody wants one.
        int wanting = 0;

        Node node = target;
        while (node != null) {
            if (wantsSnapshots(node, type)) {
                wanting++;
            }

            // A non-bubbling type has only the target as candidate.
            node = bubbles ? next(node, target, input) : null;
        }

        if (wanting == 0) {
            return;
        }

        // The target is always snapshotted, first.
        boolean targetWants = wantsSnapshots(target, type);
        // One extra slot when the target has no handlers of its own but still goes first. For
        // example, if two ancestors want snapshots the array length is 3.
        ComponentSnapshot[] snapshots = new ComponentSnapshot[targetWants ? wanting : wanting + 1];

        snapshots[0] = target.snapshot();

        int index = 1;
        // Starts after the target so the target is not counted twice. It must follow the same path
        // as the counting loop, or index would overrun the array.
        node = bubbles ? next(target, target, input) : null;

        while (node != null) {
            if (wantsSnapshots(node, type)) {
                snapshots[index++] = node.snapshot();
            }

            node = next(node, target, input);
        }

        event.setSnapshots(snapshots);
    }

    private static boolean wantsSnapshots(Node node, EventType<?> type) {
        EventDispatcher dispatcher = node.dispatcherOrNull();

        return dispatcher != null && dispatcher.hasHandlers(type);
    }
}
