/*
 * Checks which verdict a text box shows when its own setValidation, its validator and a conversion
 * error compete, and which changes raise VALIDATED events. The box runs on a proxy platform whose
 * every call comes back empty, so no real platform is needed for a field that is never drawn.
 */
package org.renvebex.strata.core.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.component.Validation;
import org.renvebex.strata.api.control.field.TextBox;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.Themes;
import org.renvebex.strata.core.control.field.TextBoxImpl;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.spi.Platform;

/** What a field shows of its own verdict, its validator's and a binding's conversion error. */
class ValidationRulesTest {

    /** A platform with nothing behind it, for fields that are never shown: every service answers empty. */
    private static final Platform NOWHERE = empty(Platform.class);

    /**
     * Builds a dynamic proxy of any interface. Default methods keep their own body. Optional
     * results come back empty, interface results come back as another such proxy, primitive
     * results come back as zero or false, and every other result, void included, is null.
     */
    private static <T> T empty(final Class<T> type) {
        final InvocationHandler nothing = (proxy, method, args) -> {
            final Class<?> returned = method.getReturnType();
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if (returned == Optional.class) {
                return Optional.empty();
            }
            if (returned.isInterface()) {
                // The recursion gives nested services the same empty behaviour, so chained calls
                // on interface results never meet a null.
                return empty(returned);
            }
            // A one-element array of a primitive type holds that type's zero, read back boxed.
            // void is left out because no array of void can exist.
            return returned.isPrimitive() && returned != void.class ? Array.get(Array.newInstance(returned, 1), 0) : null;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, nothing));
    }

    @Test
    void aConversionErrorOutranksTheVerdictUntilItIsCleared() {
        final TextBoxImpl box = new TextBoxImpl(new ComponentFactoryImpl(() -> null, NOWHERE));
        final List<Validation> reported = new ArrayList<>();
        box.onEvent(TextBox.VALIDATED, e -> reported.add(e.value()));
        final Validation warning = Validation.warning(Text.of("short"));
        // The box starts empty, length 0 is under 3, and the assertion below shows the validator
        // has already run: the warning is shown as soon as the validator is set.
        box.setValidator(b -> b.text().length() < 3 ? warning : Validation.VALID);
        assertEquals(warning, box.validation());

        box.setConversionError(Text.of("not a number"));
        box.setText("long enough");
        // "long enough" has 11 characters and passes the validator, yet the conversion error is
        // what is shown.
        assertEquals(Validation.error(Text.of("not a number")), box.validation());
        box.setConversionError(null);
        assertEquals(Validation.VALID, box.validation(), "the validator's latest verdict comes back");

        box.setValidation(Validation.VALID);
        // VALID was already shown when setValidation(VALID) ran, so it added no event, and setText
        // under the error added none either.
        assertEquals(List.of(warning, Validation.error(Text.of("not a number")), Validation.VALID), reported,
            "only changes of the shown verdict are reported");
        // The validator runs when it is set, so one that answers null is refused right there.
        assertThrows(NullPointerException.class, () -> box.setValidator(b -> null));
    }
}
