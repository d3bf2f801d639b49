package org.renvebex.strata.api.state;

/// Builds the built-in converters used by {@link Converters}.
public interface ConverterFactory {

    /// Creates an integer field converter.
    Converter<Integer, String> integer(final int min, final int max);

    /// Creates a decimal field converter rounded to the given decimals.
    Converter<Double, String> decimal(final double min, final double max, final int decimals);
}
