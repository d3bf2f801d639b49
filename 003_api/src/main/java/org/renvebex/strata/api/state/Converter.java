package org.renvebex.strata.api.state;

/**
 * Maps between a model type and a view type.
 *
 * @param <M> the model type
 * @param <V> the view type
 */
///
///
/// {@link #toView} always produces a view value, {@link #toModel} can fail.
public interface Converter<M, V> {

    /// Converts a model value into a view value.
    ///
    /// @param model the model value
    /// @return the matching view value
    V toView(M model);

    /// Converts a view value back into a model value, when possible.
    ///
    /// @param view the view value
    /// @return the converted value, or the reason it was rejected
    Conversion<M> toModel(V view);
}
