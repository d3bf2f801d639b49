/*
 * Declares a single tab with text, an enabled flag and a tooltip. The inherited enabled and
 * tooltip members are redeclared to return Tab for chaining.
 */
package org.renvebex.strata.api.control.pane;

import java.util.Optional;

import org.renvebex.strata.api.component.Enableable;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.attribute.text.HasText;

public interface Tab extends HasText<Tab>, Enableable<Tab>, HasTooltip<Tab> {

    @Override
    boolean isEnabled();

    @Override
    Tab setEnabled(boolean enabled);

    @Override
    Optional<Tooltip> tooltip();

    @Override
    Tab setTooltip(Tooltip tooltip);
}
