package org.renvebex.strata.api.event.cause;

/**
 * A typed key for a value in a cause frame. Keys are compared by identity.
 *
 * @param <V> the value type
 */
public final class CauseKey<V> {

    /**
     * The id is only for reading; keys have no equals, so two keys with the same id stay distinct.
     */
    private final String id;
    private final Class<V> type;

    private CauseKey(final String id, final Class<V> type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Creates a key; every call creates a distinct key.
     *
     * @param id the key's id, for reading
     * @param type the value type
     * @param <V> the value type
     * @return the key
     */
    public static <V> CauseKey<V> of(final String id, final Class<V> type) {
        return new CauseKey<>(id, type);
    }

    /**
     * The key's value type.
     *
     * @return the value type
     */
    public Class<V> type() {
        return this.type;
    }

    @Override
    public String toString() {
        return this.id;
    }
}
