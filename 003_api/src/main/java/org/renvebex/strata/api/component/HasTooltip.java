package org.renvebex.strata.api.component;

import java.util.Optional;

import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.Text;

/** The {@link Tooltip} aspect. */
public interface HasTooltip<S extends HasTooltip<S>> {

  /** The tooltip as a property; setting {@code null} clears it. */
  PropertyKey<HasTooltip<?>, Tooltip> TOOLTIP = PropertyKey.of("has_tooltip.tooltip",
      target -> target.tooltip().orElse(null), (target, tooltip) -> {
        // Null is the clear signal, so animating or binding this property to null removes the
        // tooltip.
        if (tooltip == null) {
          target.clearTooltip();
        } else {
          target.setTooltip(tooltip);
        }
      });

  Optional<Tooltip> tooltip();

  S setTooltip(Tooltip tooltip);

  /** Removes the tooltip; returns this for chaining. */
  S clearTooltip();

  /** A text tooltip from a styled-text body. */
  default S setTooltip(Text text) {
    return this.setTooltip(Tooltip.text(text));
  }

  /** A text tooltip from a {@link String} body. */
  default S setTooltip(String text) {
    return this.setTooltip(Tooltip.text(text));
  }
}
