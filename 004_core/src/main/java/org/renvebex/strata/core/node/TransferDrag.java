package org.renvebex.strata.core.node;

import java.util.Objects;
import java.util.Set;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.cause.CauseFrame;
import org.renvebex.strata.api.event.input.InputEvents;
import org.renvebex.strata.api.event.input.TransferEvent;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.transfer.DropEffect;
import org.renvebex.strata.api.transfer.Transfer;
import org.renvebex.strata.core.event.DragEventImpl;
import org.renvebex.strata.core.event.TransferEventImpl;

/**
 * One in-flight drag transfer.
 * <p>
 * An internal drag carries its source component and may carry an image; an
 * external drag ({@link #external}) has neither and only boxes a transfer the
 * substrate reported. Both share the tracking: the component under the pointer
 * with its acceptance, and the exactly-one completion.
 */
final class TransferDrag {

  private final Root root;
  private final Node source;
  private final Set<DropEffect> allowed;

  private Transfer transfer;
  private Node image;

  /** The component the drag is over now, and the pointer's position. */
  private Node over;

  private float x;
  private float y;
  private Modifiers modifiers = Modifiers.NONE;

  /** The component that accepted the last {@code DRAG_OVER}, and the effect it chose. */
  private Node acceptor;
  private DropEffect effect;

  private boolean ended;
  private boolean abandoned;

  private TransferDrag(final Root root, final Node source, final Transfer transfer,
    final Set<DropEffect> allowed) {
    this.root = root;
    this.source = source;
    this.transfer = transfer;
    this.allowed = allowed;
  }

  /**
   * Start an internal drag from a request, building and attaching its image if
   * it has one.
   */
  static TransferDrag internal(final Root root, final Node source,
                               final DragEventImpl.TransferRequest request) {
    final var drag = new TransferDrag(root, source, request.transfer(), request.allowed());
    if (request.image() != null) {
      final Node image = root.factory().nodeOf(request.image().apply(root.factory()));
      // The image is attached to this root and later detached and released, so it must not already
      // belong to a tree.
      if (image.parentNode() != null || image.root() != null) {
        throw new IllegalArgumentException(
          "A drag image builder must return a new component, not one already in a tree");
      }
      drag.image = image;
      root.attachTree(image);
    }
    return drag;
  }

  /** Box a transfer the substrate reported, with no source and no image. */
  static TransferDrag external(final Root root, final Transfer transfer, final Set<DropEffect> allowed) {
    return new TransferDrag(root, null, Objects.requireNonNull(transfer, "transfer"), allowed);
  }

  boolean isInternal() {
    return this.source != null;
  }

  Node image() {
    return this.image;
  }

  float x() {
    return this.x;
  }

  float y() {
    return this.y;
  }

  DropEffect effect() {
    return this.effect;
  }

  /** The cursor the substrate shows for the current acceptance. */
  CursorKind cursor() {
    if (this.effect == null) {
      return CursorKind.NO_DROP;
    }
    return this.effect == DropEffect.COPY ? CursorKind.COPY : CursorKind.GRABBING;
  }

  void setTransfer(final Transfer transfer) {
    this.transfer = Objects.requireNonNull(transfer, "transfer");
  }

  /**
   * Move to {@code (x, y)}: relayout first (handlers must see current geometry),
   * fire exit/enter when the component under the pointer changes, and fire
   * {@code DRAG_OVER} at the current one to collect its acceptance.
   */
  void moved(final float x, final float y, final Modifiers modifiers) {
    this.x = x;
    this.y = y;
    this.modifiers = modifiers;
    // Layout runs before hit testing so the hit uses current geometry.
    this.root.layout();

    // usableAncestor may move the hit up from the node under the pointer; null means nothing can
    // take it.
    final Node current = Root.usableAncestor(this.root.hitTest(x, y));
    if (current != this.over) {
      // Exit fires before enter, so a component never sees enter while the old one is still marked
      // as over.
      exit();
      this.over = current;
      if (current != null) {
        fire(current, InputEvents.DRAG_ENTER, TransferEventImpl.Kind.NOTICE, null);
      }
    }

    // Handlers may have detached anything: revalidate before collecting acceptance.
    this.acceptor = null;
    this.effect = null;
    final Node target = this.over;
    // An enter handler may have detached the target; the root check keeps DRAG_OVER out of a
    // detached node.
    if (target != null && target.root() == this.root) {
      final TransferEventImpl event = fire(target, InputEvents.DRAG_OVER, TransferEventImpl.Kind.OVER, null);
      // Accepting means setting both an acceptor and an effect; either alone counts as refusal.
      if (event.acceptor() != null && event.effect().isPresent()) {
        this.acceptor = this.root.factory().nodeOf(event.acceptor());
        this.effect = event.effect().get();
      }
    }

    // The image follows the pointer, so it needs a fresh layout.
    if (this.image != null) {
      this.root.requestLayout();
    }
  }

  /** The pointer left the root mid-drag: exit the current component and drop the acceptance. */
  void left() {
    exit();
    this.acceptor = null;
    this.effect = null;
  }

  /**
   * The pointer was released at {@code (x, y)}. Re-hit first when the point or
   * modifiers changed (or {@code refresh} asks) — the final point must decide the
   * acceptor — deliver {@code DROP} at the acceptor, then run the exactly-one
   * completion ({@code TRANSFER_DONE} at the source) and end the drag. Returns the
   * effect the acceptor finally took, or {@code null}.
   */
  DropEffect release(final float x, final float y, final Modifiers modifiers, final boolean refresh) {
    // Re-hitting only when something changed saves a layout, but the drop must go to the final
    // point's acceptor.
    if (refresh || x != this.x || y != this.y || !modifiers.equals(this.modifiers)) {
      moved(x, y, modifiers);
    }
    DropEffect taken = null;
    final Node target = this.acceptor;
    // DROP is offered with the effect DRAG_OVER chose; the handler's reply becomes the result, or
    // null if it sets none.
    if (target != null && this.effect != null && target.root() == this.root) {
      final TransferEventImpl event = fire(target, InputEvents.DROP, TransferEventImpl.Kind.DROP, this.effect);
      taken = event.effect().orElse(null);
    }
    finish(taken);
    return taken;
  }

  /** Cancel the drag with the exactly-one completion: {@code TRANSFER_DONE} with no effect. */
  void cancel() {
    finish(null);
  }

  /** Mark the drag abandoned: it stays in flight until {@link #endAbandoned} ends it. */
  void abandon() {
    this.abandoned = true;
  }

  boolean isAbandoned() {
    // Once ended, a drag is no longer abandoned, so abandoned and ended drags are not confused.
    return this.abandoned && !this.ended;
  }

  /** The late completion for an abandoned drag: end without delivering any event. */
  void endAbandoned() {
    end();
  }

  /** A component was detached mid-drag: scrub any record of it (no firing into a tree). */
  void detached(final Node node) {
    // Only references are cleared, with no DRAG_EXIT fired, since the node is leaving the tree.
    if (node == this.over) {
      this.over = null;
    }
    if (node == this.acceptor) {
      this.acceptor = null;
      this.effect = null;
    }
  }

  /** Exit the last component, then run the completion and end, even if a handler throws. */
  private void finish(final DropEffect taken) {
    // Guards the exactly-one completion: a second release or cancel fires no second TRANSFER_DONE.
    if (this.ended) {
      return;
    }
    try {
      exit();
      final Node source = this.source;
      if (source != null && source.root() == this.root) {
        fire(source, InputEvents.TRANSFER_DONE, TransferEventImpl.Kind.NOTICE, taken);
      }
    } finally {
      // end() runs in finally so a throwing exit or done handler still frees the drag and its
      // image.
      end();
    }
  }

  /** Drop the drag from the root and release its image. Idempotent. */
  private void end() {
    if (this.ended) {
      return;
    }
    // Set before the teardown calls so re-entry from transferEnded or detachTree returns early.
    this.ended = true;
    this.over = null;
    this.acceptor = null;
    this.effect = null;
    final Node shown = this.image;
    this.image = null;
    // The root forgets the drag before the image is detached, so the detach cannot start drag work
    // on it.
    this.root.transferEnded(this);
    if (shown != null) {
      try {
        this.root.detachTree(shown);
      } finally {
        // release runs even if detachTree throws, so the image is never left held.
        Root.release(shown);
      }
    }
  }

  private void exit() {
    final Node previous = this.over;
    // Cleared before firing so a handler that causes another exit does not fire DRAG_EXIT twice.
    this.over = null;
    if (previous != null && previous.root() == this.root) {
      fire(previous, InputEvents.DRAG_EXIT, TransferEventImpl.Kind.NOTICE, null);
    }
  }

  /** Build and fire one transfer event at {@code target}, the source on the cause chain. */
  private TransferEventImpl fire(final Node target, final EventType<TransferEvent> type,
                                 final TransferEventImpl.Kind kind, final DropEffect dropped) {
    final Component<?> from = this.source == null ? null : this.source.facade();
    final TransferEventImpl event = this.root.at(new TransferEventImpl(
      target.facade(), this.x, this.y, this.modifiers,
      this.transfer, this.allowed, from,
      kind, dropped
    ));
    // The frame closes with try-with-resources, so the source is popped from the cause chain even
    // when a handler throws.
    try (final CauseFrame frame = this.root.factory().causes().pushFrame()) {
      if (from != null) {
        frame.push(from);
      }
      return target.fire(type, event);
    }
  }
}
