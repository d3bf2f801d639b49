// Stand-in for Minecraft's NonNullList (not the real game): only the members the project calls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** A list without nulls; one made with a size holds a default in every place and keeps its size. */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;

    protected NonNullList(final List<E> list) {
        this.list = list;
    }

    public static <E> NonNullList<E> withSize(final int size, final E defaultValue) {
        Objects.requireNonNull(defaultValue, "defaultValue");
        final Object[] values = new Object[size];
        Arrays.fill(values, defaultValue);
        @SuppressWarnings("unchecked")
        final List<E> list = (List<E>) Arrays.asList(values);
        return new NonNullList<>(list);
    }

    /** A list of the given elements; `defaultValue` is kept by the game for clearing and unused here. */
    @SafeVarargs
    public static <E> NonNullList<E> of(final E defaultValue, final E... elements) {
        return new NonNullList<>(new ArrayList<>(Arrays.asList(elements)));
    }

    @Override
    public E get(final int index) {
        return this.list.get(index);
    }

    @Override
    public E set(final int index, final E element) {
        return this.list.set(index, Objects.requireNonNull(element, "element"));
    }

    @Override
    public int size() {
        return this.list.size();
    }
}
