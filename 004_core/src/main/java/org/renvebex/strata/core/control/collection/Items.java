package org.renvebex.strata.core.control.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;

final class Items {

    /**
     * Maps every row to {@code -1}.
     */
    private static final IntUnaryOperator NOWHERE = row -> -1;

    private Items() {
    }

    /**
     * Copies the items a control holds, rejecting null items.
     *
     * @param items the items as given
     * @param <T>   the item type
     * @return the stored copy
     */
    static <T> List<T> copyOf(List<? extends T> items) {
        for ( int i = 0; i < items.size(); i++ ) {
            if ( items.get(i) == null ) {
                throw new NullPointerException("Item " + i + " is null; this control holds no null items");
            }
        }
        // List.copyOf also rejects nulls, but the loop first names the row that holds one.
        return List.copyOf(items);
    }

    /**
     * Finds the first non-null item whose key equals the given key.
     *
     * @param items the items
     * @param keys  the function giving each item's key
     * @param key   the key to find
     * @param <T>   the item type
     * @return the matching row, or {@code -1}
     */
    static <T> int indexOfKey(List<? extends T> items, Function<? super T, ?> keys, Object key) {
        for ( int i = 0; i < items.size(); i++ ) {
            T option = items.get(i);
            // Null items are skipped so a key function is never applied to null.
            if ( option != null && Objects.equals(key, keys.apply(option)) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the first item with the same key as the given item.
     *
     * @param items the items
     * @param keys  the function giving each item's key
     * @param item  the item to find
     * @param <T>   the item type
     * @return the matching row, or {@code -1} if none matches or the item is null
     */
    static <T> int indexOf(List<? extends T> items, Function<? super T, ?> keys, T item) {
        if ( item == null ) {
            return -1;
        }
        return indexOfKey(items, keys, keys.apply(item));
    }

    /**
     * Maps each key to the first row holding it.
     *
     * @param items the items
     * @param keys  the function giving each item's key
     * @param <T>   the item type
     * @return first rows by key
     */
    static <T> Map<Object, Integer> firstIndexes(List<? extends T> items, Function<? super T, ?> keys) {
        Map<Object, Integer> first = new HashMap<>();
        for ( int i = 0; i < items.size(); i++ ) {
            // putIfAbsent keeps the earliest row when keys repeat.
            first.putIfAbsent(keys.apply(items.get(i)), i);
        }
        return first;
    }

    /**
     * Tells, for each wanted row, where its item stands in a new list: a row that was the {@code n}th with its key moves
     * to the {@code n}th row with that key afterwards, or to the last such row if there are fewer, and to {@code -1} if
     * the key is gone.
     *
     * @param before the list the rows index
     * @param after  the new list
     * @param keys   the function giving each item's key
     * @param rows   the rows wanted
     * @param <T>    the item type
     * @return where each row's item stands, or {@code -1}
     */
    static <T> IntUnaryOperator moves(List<? extends T> before, List<? extends T> after, Function<? super T, ?> keys, Collection<Integer> rows) {
        if ( rows.isEmpty() ) {
            return NOWHERE;
        }
        Set<Integer> wanted = new HashSet<>(rows);
        // Ranks are only needed up to the highest wanted row.
        int last = -1;
        for ( int row : wanted ) {
            last = Math.max(last, row);
        }
        Map<Object, Integer> counts = new HashMap<>();
        Map<Integer, Object> keyOf = new HashMap<>();
        Map<Integer, Integer> rankOf = new HashMap<>();
        for ( int i = 0; i <= last; i++ ) {
            Object key = keys.apply(before.get(i));
            // Rank counts earlier rows with the same key: the third item keyed A has rank 2.
            int rank = counts.merge(key, 1, Integer::sum) - 1;
            if ( wanted.contains(i) ) {
                keyOf.put(i, key);
                rankOf.put(i, rank);
            }
        }
        Set<Object> keysWanted = new HashSet<>(keyOf.values());
        Map<Object, List<Integer>> found = new HashMap<>();
        for ( int i = 0; i < after.size(); i++ ) {
            Object key = keys.apply(after.get(i));
            if ( keysWanted.contains(key) ) {
                found.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
            }
        }
        Map<Integer, Integer> moved = new HashMap<>();
        for ( int row : wanted ) {
            List<Integer> candidates = found.get(keyOf.get(row));
            // With rank 2 and only two rows keyed A afterwards at rows 5 and 9, the row moves to
            // 9, the last of them.
            moved.put(row, candidates == null ? -1 : candidates.get(Math.min(rankOf.get(row), candidates.size() - 1)));
        }
        // Rows that were not asked for map to -1.
        return row -> moved.getOrDefault(row, -1);
    }

    /**
     * Whether an event's row stands in a list of the given size.
     */
    static boolean isIndex(Integer index, int count) {
        // A null index, as an event may carry, never counts as a row.
        return index != null && index >= 0 && index < count;
    }

    /**
     * Whether an event's row stands in a list of the given size, or is the {@code -1} a selection reports when it has none.
     */
    static boolean isIndexOrNone(Integer index, int count) {
        // -1 is the only negative value accepted.
        return index != null && index >= -1 && index < count;
    }
}
