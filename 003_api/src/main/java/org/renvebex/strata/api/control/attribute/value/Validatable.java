/*
 * Validation capability: a control holds a Validation result, which is either set directly or
 * produced by a validator function that takes the control's self type. VALIDATED reports a
 * Validation value, and two style name strings are declared for the error and warning states.
 */
package org.renvebex.strata.api.control.attribute.value;

import java.util.function.Function;

import org.renvebex.strata.api.component.Validation;
import org.renvebex.strata.api.event.EventTarget;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.state.PropertyKey;

public interface Validatable<S extends Validatable<S>> extends EventTarget<S> {

    String STYLE_ERROR = "validation.error";
    String STYLE_WARNING = "validation.warning";

    EventType<ValueEvent<Validatable<?>, Validation>> VALIDATED = EventType.valueReport("validatable.validated");

    PropertyKey<Validatable<?>, Validation> VALIDATION = PropertyKey.of("validatable.validation", Validatable::validation, Validatable::setValidation, VALIDATED);

    Validation validation();

    S setValidation(final Validation validation);

    S setValidator(final Function<? super S, Validation> validator);
}
