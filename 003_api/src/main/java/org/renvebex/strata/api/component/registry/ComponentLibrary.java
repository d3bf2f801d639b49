package org.renvebex.strata.api.component.registry;

/**
 * A pluggable bundle of component registrations.
 */
public interface ComponentLibrary {

  /**
   * Registers this library's components into the given registry.
   *
   * @param registry the registry to register components into
   */
  void register(ComponentRegistry registry);
}
