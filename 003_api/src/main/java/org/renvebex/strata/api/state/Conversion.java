package org.renvebex.strata.api.state;

import java.util.Objects;

import org.renvebex.strata.api.text.Text;

/**
 * The outcome of converting a view value back to a model value.
 */
///
///
/// A conversion that fails carries its reason along instead of a null marker.
///
/// @param <M> the model value type
public sealed interface Conversion<M> permits Conversion.Valid, Conversion.Invalid {

    /// A usable conversion.
    ///
    /// @param value the model value
    record Valid<M>(M value) implements Conversion<M> {}

    /// A conversion that failed.
    ///
    /// @param message why the conversion failed
    record Invalid<M>(Text message) implements Conversion<M> {

        /**
         * A failed conversion must always say why, so a null message is rejected here rather than
         * surfacing later when the message is shown.
         */
        public Invalid {
            Objects.requireNonNull(message, "message");
        }
    }

    /// Creates a valid conversion.
    static <M> Conversion<M> valid(final M value) {
        return new Valid<>(value);
    }

    /// Creates a failed conversion.
    static <M> Conversion<M> invalid(final Text message) {
        return new Invalid<>(message);
    }

    /// Checks whether the conversion succeeded.
    default boolean isValid() {
        // Any value counts as valid, including null, since Valid does not check its value.
        return this instanceof Valid;
    }
}
