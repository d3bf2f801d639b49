/*
 * Title capability holding one Text value, exposed through the TITLE key built from the title
 * getter and setter.
 */
package org.renvebex.strata.api.control.attribute.text;

import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.Text;

public interface Titled<S extends Titled<S>> {

    PropertyKey<Titled<?>, Text> TITLE = PropertyKey.of("titled.title", Titled::title, Titled::setTitle);

    Text title();

    S setTitle(final Text title);

    /**
     * Converts the plain string with Text.of and delegates to the Text setter.
     */
    default S setTitle(final String title) {
        return this.setTitle(Text.of(title));
    }
}
