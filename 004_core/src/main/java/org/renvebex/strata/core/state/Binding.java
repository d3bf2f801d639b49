package org.renvebex.strata.core.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.event.cause.CauseFrame;
import org.renvebex.strata.api.event.cause.CauseKey;
import org.renvebex.strata.api.event.cause.CauseKeys;
import org.renvebex.strata.api.event.cause.CauseStack;
import org.renvebex.strata.api.event.cause.Origin;
import org.renvebex.strata.api.event.control.ControlEvent;
import org.renvebex.strata.api.state.Conversion;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.state.Source;
import org.renvebex.strata.api.state.State;

/**
 * Binds a source to a component's property: the source's value is written into the property whenever it changes,
 * and, where the source is a {@link State}, the property's reported changes are written back into it. A write-back
 * that happens while an animation is in motion is deferred until the animation settles.
 *
 * @param <V> the property's value type
 */
public final class Binding<V> extends Dependent {

  /** Set in a cause frame while an animated write is in motion; reports in that frame are deferred to it. */
  public static final CauseKey<Deferral> IN_MOTION = CauseKey.of("strata:in_motion", Deferral.class);

  /** Holds write-backs until the motion that caused them ends. */
  public interface Deferral {

    /**
     * Holds the binding's write-back until the motion ends.
     *
     * @param binding the binding to write back later
     */
    void defer(Binding<?> binding);
  }

  private final Component<?> owner;
  private final PropertyKey<Object, V> key;
  private final Source<V> source;
  private final Supplier<CauseStack> causes;
  private final List<Subscription> reports = new ArrayList<>();

  /**
   * Creates a binding; it does nothing until attached.
   *
   * @param owner the component holding the property
   * @param key the property
   * @param source the source of the value
   * @param causes the cause stack writes run in
   */
  @SuppressWarnings("unchecked")
  public Binding(final Component<?> owner, final PropertyKey<?, V> key, final Source<V> source,
      final Supplier<CauseStack> causes) {
    this.owner = Objects.requireNonNull(owner, "owner");
    // The cast drops the component type so the reader and writer can take the owner as held here.
    // The caller must pair the key with an owner it fits.
    this.key = (PropertyKey<Object, V>) Objects.requireNonNull(key, "key");
    this.source = Objects.requireNonNull(source, "source");
    this.causes = Objects.requireNonNull(causes, "causes");
  }

  /**
   * Attaches the binding to a queue and, for a State source, listens to the property's reports.
   *
   * @param queue the queue scheduling this binding's evaluations
   */
  public void attach(final BindingQueue queue) {
    // When join refuses the queue, nothing is subscribed. A source that is not a State takes no
    // write-backs, so its property's reports are not listened to.
    if (!join(queue) || !(this.source instanceof State<?>)) {
      return;
    }
    for (final var report : this.key.reports()) {
      // Each subscription is kept so detach can cancel it; otherwise a detached binding would
      // still write back.
      this.reports.add(this.owner.subscribe(report, 0, this::reported));
    }
  }

  /** Detaches the binding: no more evaluations or write-backs until attached again. */
  public void detach() {
    leave();
    for (final var subscription : this.reports) {
      subscription.unsubscribe();
    }
    this.reports.clear();
  }

  /** Releases the binding for good, leaving the property as it is. */
  public void release() {
    detach();
  }

  /** Writes the source's current value into the property, when the binding is live and dirty. */
  @Override
  public void evaluate() {
    if (!takeDirty()) {
      return;
    }
    final V value = read(this.source);
    // An equal value is not written, which avoids a write and any report it would raise.
    if (Objects.equals(this.key.reader().apply(this.owner), value)) {
      return;
    }
    // The binding is pushed as a cause so reported() can recognise the echo of this write and
    // ignore it. The frame closes even if the writer throws.
    try (CauseFrame ignored = this.causes.get().pushFrame().push(this).put(CauseKeys.ORIGIN, Origin.CODE)) {
      this.key.writer().accept(this.owner, value);
    }
    // The property now shows the source's value, so an error about what was typed before no longer stands.
    conversionError(null);
  }

  private void reported(final ControlEvent<?> event) {
    // Reports bubbling up from children and the echo of this binding's own write are not the property's changes.
    if (event.control() != this.owner || this.causes.get().current().all().contains(this)) {
      return;
    }
    // While an animated write is in motion, the write-back waits for the deferral to call
    // writeBack() once the motion settles.
    final var motion = this.causes.get().context(IN_MOTION);
    if (motion.isPresent()) {
      motion.get().defer(this);
      return;
    }
    writeBack();
  }

  /** Writes the property's current value back into the State source, or reports why it does not convert. */
  @SuppressWarnings("unchecked")
  public void writeBack() {
    if (!isLive() || !(this.source instanceof State<?> state)) {
      return;
    }
    // The switch covers Valid and Invalid; on Invalid the State keeps its old value and only the
    // error is shown.
    switch (this.key.check().apply(this.owner)) {
      case Conversion.Valid<? extends V> valid -> {
        conversionError(null);
        ((State<V>) state).set(valid.value());
        // The State now holds what the property shows; its change is this binding's own and must not come back to it.
        discard();
      }
      case Conversion.Invalid<? extends V> invalid -> conversionError(invalid.message());
    }
  }

  private void conversionError(final org.renvebex.strata.api.text.Text message) {
    if (this.owner instanceof ConversionTarget target) {
      target.setConversionError(message);
    }
  }

  @Override
  public String toString() {
    return "Binding[" + this.key.name() + "]";
  }
}
