/*
 * Drag-and-drop event carrying the transfer, the set of effects the source allows, an optional
 * source component and a kind. Handlers of OVER and DROP events pick an effect with accept or
 * clear it with reject. On OVER this also records the accepting component and consumes the event.
 * NOTICE events cannot be changed, and preferred maps modifier keys to a default effect.
 */
package org.renvebex.strata.core.event;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.input.TransferEvent;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.transfer.DropEffect;
import org.renvebex.strata.api.transfer.Transfer;

public final class TransferEventImpl extends PointerEventImpl implements TransferEvent {

  public enum Kind {
    NOTICE,
    OVER,
    DROP
  }

  private final Transfer transfer;
  private final Set<DropEffect> allowed;
  private final Component<?> source;
  private final Kind kind;

  private DropEffect effect;
  private Component<?> acceptor;

  public TransferEventImpl(Component<?> target, float x, float y, Modifiers modifiers, Transfer transfer, Set<DropEffect> allowed,
      Component<?> source, Kind kind, DropEffect effect) {
    super(target, x, y, modifiers);
    // transfer, allowed and kind must be non-null; source and effect may be null, and then
    // source() and effect() return empty.
    this.transfer = Objects.requireNonNull(transfer, "transfer");
    this.allowed = Objects.requireNonNull(allowed, "allowed");
    this.source = source;
    this.kind = Objects.requireNonNull(kind, "kind");
    this.effect = effect;
  }

  /**
   * Control plus shift picks LINK and control alone picks COPY, each only if allowed; otherwise
   * MOVE, then COPY, then LINK as the fallback. With allowed {MOVE, COPY}: no keys gives MOVE,
   * control gives COPY, control plus shift gives MOVE.
   */
  public static DropEffect preferred(Set<DropEffect> allowed, Modifiers modifiers) {
    if (modifiers.control() && modifiers.shift() && allowed.contains(DropEffect.LINK)) {
      return DropEffect.LINK;
    }
    if (modifiers.control() && !modifiers.shift() && allowed.contains(DropEffect.COPY)) {
      return DropEffect.COPY;
    }
    if (allowed.contains(DropEffect.MOVE)) {
      return DropEffect.MOVE;
    }
    return allowed.contains(DropEffect.COPY) ? DropEffect.COPY : DropEffect.LINK;
  }

  @Override
  public Transfer transfer() {
    return this.transfer;
  }

  @Override
  public Set<DropEffect> allowed() {
    return this.allowed;
  }

  @Override
  public Optional<Component<?>> source() {
    return Optional.ofNullable(this.source);
  }

  public DropEffect preferred() {
    return preferred(this.allowed, modifiers());
  }

  @Override
  public Optional<DropEffect> effect() {
    return Optional.ofNullable(this.effect);
  }

  @Override
  public void accept(DropEffect effect) {
    Objects.requireNonNull(effect, "effect");
    // Checks run in order (null, then kind, then membership in allowed), so a refused call leaves
    // effect unchanged.
    checkCanChange();
    if (!this.allowed.contains(effect)) {
      throw new IllegalArgumentException("The source does not allow " + effect + ", only " + this.allowed);
    }
    this.effect = effect;
    if (this.kind == Kind.OVER) {
      this.acceptor = current();
      consume();
    }
  }

  @Override
  public void reject() {
    checkCanChange();
    this.effect = null;
    if (this.kind == Kind.OVER) {
      this.acceptor = null;
      consume();
    }
  }

  private void checkCanChange() {
    if (this.kind == Kind.NOTICE) {
      throw new IllegalStateException("Only a drag over or a drop can be accepted or rejected");
    }
  }

  public Component<?> acceptor() {
    return this.acceptor;
  }
}
