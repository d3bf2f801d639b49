package org.renvebex.strata.core.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.renvebex.strata.api.event.cause.Cause;
import org.renvebex.strata.api.event.cause.CauseKey;

/**
 * An immutable {@link Cause}, carrying the flattened {@linkplain CauseStackImpl#current current} stack. Built by {@link CauseStackImpl}, which folds its
 * frames once; this class only exposes the result.
 */
final class CauseImpl implements Cause {

    /**
     * Causes in lookup order, newest first: the topmost frame's latest push leads and the base
     * frame's oldest push comes last.
     */
    private final List<Object> chain;
    private final Map<CauseKey<?>, Object> context;

    /** Pre-flattened: {@code chain} is root first, {@code context} owns its bindings; both immutable. */
    CauseImpl(List<Object> chain, Map<CauseKey<?>, Object> context) {
        this.chain = chain;
        this.context = context;
    }

    public Optional<Object> root() {
        // The root is the first element of the chain, which is the most recent cause, not the base
        // frame's.
        return this.chain.isEmpty() ? Optional.empty() : Optional.of(this.chain.getFirst());
    }

    /**
     * Returns the newest cause assignable to the type; a subtype instance matches too.
     */
    public <T> Optional<T> first(Class<T> type) {
        for (Object cause : this.chain) {
            if (type.isInstance(cause)) {
                return Optional.of(type.cast(cause));
            }
        }
        return Optional.empty();
    }

    public <T> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object cause : this.chain) {
            if (type.isInstance(cause)) {
                found.add(type.cast(cause));
            }
        }
        // An immutable copy, so callers never hold the working list; it is empty when nothing
        // matches.
        return List.copyOf(found);
    }

    public List<Object> all() {
        // Returned as given to the constructor; build hands over an unmodifiable view.
        return this.chain;
    }

    @Override
    public <V> Optional<V> context(CauseKey<V> key) {
        // Keys are compared by identity when the map is the IdentityHashMap from build.
        Object value = this.context.get(key);

        // Stored values were already checked against the key's type when bound, so this cast only
        // narrows the static type.
        return (value == null) ? Optional.empty() : Optional.of(key.type().cast(value));
    }

    @Override
    public String toString() {
        return "Cause[chain=" + this.chain + ", context=" + this.context + "]";
    }
}
