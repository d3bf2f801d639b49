/*
 * Label capability holding one Text value, exposed through the TEXT key built from text and
 * setText.
 */
package org.renvebex.strata.api.control.attribute.text;

import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.Text;

public interface HasText<S extends HasText<S>> {

    PropertyKey<HasText<?>, Text> TEXT = PropertyKey.of("has_text.text", HasText::text, HasText::setText);

    Text text();

    S setText(final Text text);

    /**
     * Wraps the plain string with Text.of before delegating to the Text setter.
     */
    default S setText(final String text) {
        return this.setText(Text.of(text));
    }
}
