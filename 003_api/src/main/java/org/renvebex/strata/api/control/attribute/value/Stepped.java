/*
 * Adds a step size, as a double, to a ranged numeric value.
 */
package org.renvebex.strata.api.control.attribute.value;

public interface Stepped<S extends Stepped<S>> extends Ranged<S> {

    double step();

    S setStep(final double step);
}
