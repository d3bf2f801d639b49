package org.renvebex.strata.api.component.registry;

import org.renvebex.strata.api.NamespacedId;

/**
 * The namespaced identifier of a component registration - {@code namespace:path}.
 *
 * @param namespace the namespace
 * @param path the component's name
 */
public record ComponentId(String namespace, String path) implements NamespacedId {

  /** The Strata namespace. */
  public static final String STRATA = "strata";

  /**
   * Creates an id, validating its parts.
   *
   * @param namespace the namespace
   * @param path the component's name
   */
  public ComponentId {
    // Every construction path, including parse, goes through this check, so no ComponentId with
    // invalid parts can exist.
    NamespacedId.check("Component", namespace, path);
  }

  /**
   * Creates an id from a namespace and a path.
   *
   * @param namespace the namespace
   * @param path the component's name
   * @return the component id
   */
  public static ComponentId of(final String namespace, final String path) {
    return new ComponentId(namespace, path);
  }

  /**
   * Parses an id from its {@code namespace:path} string form.
   *
   * @param id the {@code namespace:path} string
   * @return the parsed id
   */
  public static ComponentId parse(final String id) {
    // ComponentId::new is the constructor, so parsed parts are checked again by the compact
    // constructor.
    return NamespacedId.parse("Component", id, ComponentId::new);
  }

  /**
   * Gives the namespace:path string form, e.g. "strata" and "button" give "strata:button".
   */
  @Override
  public String toString() {
    return this.namespace + ':' + this.path;
  }
}
