package org.renvebex.strata.api;

import java.util.Objects;
import java.util.function.BiFunction;

/**
 * An identifier with two parts — a namespace naming whoever owns the thing and a path naming
 * the thing itself.
 */
public interface NamespacedId {

    /**
     * The namespace naming whoever owns the thing this id points at.
     *
     * @return the namespace
     */
    String namespace();

    /**
     * The path naming the thing itself within {@link #namespace}.
     *
     * @return the path
     */
    String path();

    /**
     * Checks that an id's parts are both present and non-empty and that the namespace holds no
     * colon, naming the kind of id in the failure.
     *
     * @param kind the kind of id being checked
     * @param namespace the namespace part
     * @param path the path part
     * @throws NullPointerException when a part is null
     * @throws IllegalArgumentException when a part is empty or the namespace holds a colon
     */
    static void check(final String kind, final String namespace, final String path) {
      // Nulls are checked before the emptiness test, so a null part throws NullPointerException
      // naming the part rather than IllegalArgumentException.
      Objects.requireNonNull(kind, "kind");
      Objects.requireNonNull(namespace, "namespace");
      Objects.requireNonNull(path, "path");
      // Empty parts and a colon in the namespace are rejected together, with one message showing
      // the id joined as namespace:path. The colon rule keeps the first-colon split in parse()
      // reversible; the path may contain colons.
      if (namespace.isEmpty() || path.isEmpty() || namespace.indexOf(':') >= 0) {
        throw new IllegalArgumentException(kind + " id needs a namespace without a colon and a path: "
            + namespace + ":" + path);
      }
    }

    /**
     * Splits a {@code namespace:path} string at its first colon and hands the parts to the
     * given id's maker.
     *
     * @param kind the kind of id being parsed, for the failure's message
     * @param id the {@code namespace:path} string
     * @param maker the id's own constructor, applied to the namespace and the path
     * @param <I> the id type handed back
     * @return the built id
     * @throws NullPointerException when the kind or the maker is null
     * @throws IllegalArgumentException when the string holds no namespace
     */
    static <I extends NamespacedId> I parse(final String kind, final String id, final BiFunction<String, String, I> maker) {
      Objects.requireNonNull(kind, "kind");
      Objects.requireNonNull(maker, "maker");
      // A null id fails here with NullPointerException from indexOf, not through requireNonNull,
      // so that message names no parameter.
      final int colon = id.indexOf(':');
      if (colon < 0) {
        throw new IllegalArgumentException(kind + " id needs a namespace: " + id);
      }
      // Splits at the first colon only, so the path may itself hold colons: "ui:icons:close" gives
      // namespace "ui" and path "icons:close". A leading colon gives an empty namespace and a
      // trailing one an empty path; parse passes both on unchecked, leaving it to the maker to
      // reject them.
      return maker.apply(id.substring(0, colon), id.substring(colon + 1));
    }
}
