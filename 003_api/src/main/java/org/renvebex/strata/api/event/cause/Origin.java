/*
 * Sealed set of event origins: User, Remote, Binding, and the shared CODE instance that serves as
 * the fallback when no origin was recorded.
 */
package org.renvebex.strata.api.event.cause;

import java.util.Objects;

/**
 * Identifies the origin of an event.
 */
public sealed interface Origin {

    Code CODE = new Code();

    /**
     * Unlike Remote and Binding, User puts no null check on its identity.
     */
    record User(Object identity) implements Origin {}

    record Remote(Object identity) implements Origin {
        public Remote {
            Objects.requireNonNull(identity, "identity");
        }
    }

    record Binding(Object source) implements Origin {
        public Binding {
            Objects.requireNonNull(source, "source");
        }
    }

    record Code() implements Origin {
    }
}
