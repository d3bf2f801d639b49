package org.renvebex.strata.api.component;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.renvebex.strata.api.event.EventTarget;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.event.component.LifecycleEvent;
import org.renvebex.strata.api.event.component.MeasureEvent;
import org.renvebex.strata.api.event.component.PaintEvent;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.FlowDirection;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.layout.VerticalAlignment;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.state.Source;

/** Base interface for all UI components. */
public interface Component<T extends Component<T>> extends EventTarget<T>, Enableable<T> {

  EventType<PaintEvent.Pre> PAINT = EventType.direct("paint", PaintEvent.Pre.class);
  EventType<PaintEvent> PAINTED = EventType.direct("painted", PaintEvent.class);
  EventType<MeasureEvent> MEASURED = EventType.direct("measured", MeasureEvent.class);
  EventType<LifecycleEvent> ATTACHED = EventType.direct("attached", LifecycleEvent.class);
  EventType<LifecycleEvent> DETACHED = EventType.direct("detached", LifecycleEvent.class);

  PropertyKey<Component<?>, Boolean> ENABLED = PropertyKey.of("component.enabled", Component::isEnabled, Component::setEnabled);
  PropertyKey<Component<?>, Boolean> VISIBLE = PropertyKey.of("component.visible", Component::isVisible, Component::setVisible);
  PropertyKey<Component<?>, Float> OPACITY = PropertyKey.of("component.opacity", Component::opacity, Component::setOpacity);

  Optional<String> id();

  T setId(String id);

  /** The direct parent, if any. */
  Optional<Component<?>> parent();

  /** The parent as the given type, if it is one. */
  <P> Optional<P> parent(Class<P> type);

  /** The nearest ancestor of the given type, or empty. */
  <A> Optional<A> ancestor(Class<A> type);

  /** Whether attached (rooted) in a component tree. */
  boolean isAttached();

  /**
   * Runs {@code start} while this component is attached: immediately if already attached, and again on each reattach. The returned
   * subscription is unsubscribed when the component detaches.
   */
  default T whileAttached(Supplier<? extends Subscription> start) {
    Objects.requireNonNull(start, "start");
    // The subscription from the current attachment, or null while detached.
    Subscription[] running = new Subscription[1];
    if (this.isAttached()) {
      running[0] = Objects.requireNonNull(start.get(), "start returned null");
    }
    // Registered before the attach listener so a detach always stops the running subscription, and
    // reattaching can start a new one.
    this.onEvent(DETACHED, event -> {
      Subscription stop = running[0];
      running[0] = null;
      if (stop != null) {
        stop.unsubscribe();
      }
    });
    // The returned value is what onEvent gives back for the attach listener.
    return this.onEvent(ATTACHED, event -> {
      // The null check prevents a second start when already running, for example after an attach
      // that follows the immediate start above.
      if (running[0] == null) {
        running[0] = Objects.requireNonNull(start.get(), "start returned null");
      }
    });
  }

  boolean isFocusWithin();

  boolean isVisible();

  T setVisible(boolean visible);

  boolean isHitTestVisible();

  /** Whether this component participates in pointer hit testing. */
  T setHitTestVisible(boolean hitTestVisible);

  @Override
  boolean isEnabled();

  @Override
  T setEnabled(boolean enabled);

  /** Whether this component and all its ancestors are enabled. */
  default boolean isEffectivelyEnabled() {
    // Walks from this component up to the root; any disabled ancestor disables the whole chain.
    Optional<Component<?>> component = Optional.of(this);
    while (component.isPresent()) {
      if (!component.get().isEnabled()) {
        return false;
      }
      component = component.get().parent();
    }

    return true;
  }

  /** Whether this component and all its ancestors are visible. */
  default boolean isEffectivelyVisible() {
    // Same walk as isEffectivelyEnabled, but over visibility.
    Optional<Component<?>> component = Optional.of(this);
    while (component.isPresent()) {
      if (!component.get().isVisible()) {
        return false;
      }
      component = component.get().parent();
    }

    return true;
  }

  Insets margin();

  T setMargin(Insets margin);

  default T setMargin(float all) {
    return this.setMargin(Insets.of(all));
  }

  default T setMargin(float horizontal, float vertical) {
    return this.setMargin(Insets.of(horizontal, vertical));
  }

  default T setMargin(float left, float top, float right, float bottom) {
    return this.setMargin(new Insets(left, top, right, bottom));
  }

  float minWidth();

  float maxWidth();

  float minHeight();

  float maxHeight();

  T setMinSize(float width, float height);

  T setMaxSize(float width, float height);

  T setWidth(float width);

  T setHeight(float height);

  default T setSize(float width, float height) {
    // Width is set first; the height setter supplies the returned self for chaining.
    this.setWidth(width);
    return this.setHeight(height);
  }

  HorizontalAlignment horizontalAlignment();

  VerticalAlignment verticalAlignment();

  T setAlignment(HorizontalAlignment horizontal, VerticalAlignment vertical);

  default T setAnchor(Anchor anchor) {
    // An anchor is shorthand for setting both alignments together.
    return this.setAlignment(anchor.horizontal(), anchor.vertical());
  }

  /** The layout-flow axis. */
  FlowDirection flowDirection();

  /** Sets this component's layout-flow axis. See {@link #flowDirection()}. */
  T setFlowDirection(FlowDirection direction);

  Rect bounds();

  float desiredWidth();

  float desiredHeight();

  float opacity();

  T setOpacity(float opacity);

  int zIndex();

  T setZIndex(int zIndex);

  /** Binds a value source to a property. */
  <V> T bind(PropertyKey<? super T, V> property, Source<V> source);

  /** Removes a property's binding; returns this for chaining. */
  T unbind(PropertyKey<? super T, ?> property);
}
