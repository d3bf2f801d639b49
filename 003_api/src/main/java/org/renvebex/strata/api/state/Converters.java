package org.renvebex.strata.api.state;

import java.util.Objects;
import java.util.function.Function;

import org.renvebex.strata.api.Strata;

/// Common converters.
///
/// {@link Converters#integer()} and {@link Converters#decimal(int)} map numbers to
/// text, {@link Converters#of} covers anything else.
public final class Converters {

    private Converters() {
    }

    /// A converter between an integer model and a text view, accepting any integer.
    public static Converter<Integer, String> integer() {
        // Full int range, so no value is rejected for its size, only text that does not parse by
        // the factory's rules.
        return Strata.converters().integer(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /// A converter between an integer model and a text view, limited to a range.
    public static Converter<Integer, String> integer(final int min, final int max) {
        return Strata.converters().integer(min, max);
    }

    /// A converter between a decimal model and a text view with a fixed precision.
    public static Converter<Double, String> decimal(final int decimals) {
        // Infinite bounds leave only the precision as a limit; whether infinite or NaN values pass
        // depends on the factory.
        return Strata.converters().decimal(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, decimals);
    }

    /// A converter between a decimal model and a text view with a fixed precision,
    /// limited to a range.
    public static Converter<Double, String> decimal(final double min, final double max, final int decimals) {
        return Strata.converters().decimal(min, max, decimals);
    }

    /// Builds a converter from a pair of functions.
    ///
    /// The view-to-model result is always reported as [Conversion#valid].
    public static <M, V> Converter<M, V> of(
            final Function<? super M, ? extends V> toView,
            final Function<? super V, ? extends M> toModel
    ) {
        Objects.requireNonNull(toView, "toView");
        Objects.requireNonNull(toModel, "toModel");
        // The view-to-model side cannot fail here: any exception from toModel propagates instead
        // of becoming an Invalid result.
        return new Converter<>() {
            @Override
            public V toView(final M model) {
                return toView.apply(model);
            }

            @Override
            public Conversion<M> toModel(final V view) {
                // A null from toModel still becomes a Valid conversion holding null.
                return Conversion.valid(toModel.apply(view));
            }
        };
    }
}
