// Stand-in for Sponge's Cause (not the real API): only the members the project calls.
package org.spongepowered.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** What brought an event about: a non-empty list of causes, the most direct (the root) first. */
public final class Cause {
    private final List<Object> causes;

    public Cause(final List<Object> causes) {
        if (causes.isEmpty()) {
            throw new IllegalArgumentException("A cause needs at least one object");
        }
        this.causes = List.copyOf(causes);
    }

    public Object root() {
        return this.causes.get(0);
    }

    public <T> Optional<T> first(final Class<T> type) {
        return this.causes.stream().filter(type::isInstance).map(type::cast).findFirst();
    }

    public <T> List<T> allOf(final Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (final Object cause : this.causes) {
            if (type.isInstance(cause)) {
                found.add(type.cast(cause));
            }
        }
        return found;
    }

    public List<Object> all() {
        return this.causes;
    }

    @Override
    public String toString() {
        return "Cause" + this.causes;
    }
}
