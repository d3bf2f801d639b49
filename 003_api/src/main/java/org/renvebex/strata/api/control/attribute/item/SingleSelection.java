package org.renvebex.strata.api.control.attribute.item;

/**
 * A {@link Selection} of a single item.
 *
 * @param <T> the data backing each entry
 * @param <S> the instance type
 */
public interface SingleSelection<T, S extends SingleSelection<T, S>> extends Selection<T, S> {
}
