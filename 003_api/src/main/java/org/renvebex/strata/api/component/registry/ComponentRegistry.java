package org.renvebex.strata.api.component.registry;

import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.Subscription;

/**
 * A registry mapping {@link Component} types and {@link ComponentId}s to the {@link ComponentMaker}
 * that creates them.
 */
public interface ComponentRegistry {

  /**
   * Registers a maker for a component type.
   *
   * @param type the component's runtime type
   * @param maker the maker for instances of the type
   * @param <T> the component kind
   * @return a subscription for this registration
   */
  <T extends Component<?>> Subscription register(Class<T> type, ComponentMaker<? extends T> maker);

  /**
   * Registers a maker for a component type under an explicit id.
   *
   * @param id the component id the registration answers to
   * @param type the component's runtime type
   * @param maker the maker for instances of the type
   * @param <T> the component kind
   * @return a subscription for this registration
   */
  <T extends Component<?>> Subscription register(ComponentId id, Class<T> type, ComponentMaker<? extends T> maker);

  /**
   * The maker registered for a component type, or empty if none is.
   *
   * @param type the component's runtime type
   * @param <T> the component kind
   * @return the maker, if registered
   */
  <T> Optional<ComponentMaker<? extends Component<?>>> find(Class<T> type);

  /**
   * The maker registered under an id, or empty if none is.
   *
   * @param id the component id looked up
   * @return the maker, if registered
   */
  Optional<ComponentMaker<? extends Component<?>>> find(ComponentId id);

  /**
   * Whether a component type is registered.
   *
   * @param type the component's runtime type
   * @return {@code true} if a maker is registered for it
   */
  boolean has(Class<?> type);

  /**
   * Whether an id is known.
   *
   * @param id the component id looked up
   * @return {@code true} if a maker is registered under it
   */
  boolean has(ComponentId id);

  /**
   * Every registered component id.
   *
   * @return the registered ids
   */
  Set<ComponentId> ids();

  /**
   * Loads the registrations contributed through the given class loader.
   *
   * @param loader the class loader to load from
   */
  void load(ClassLoader loader);
}
