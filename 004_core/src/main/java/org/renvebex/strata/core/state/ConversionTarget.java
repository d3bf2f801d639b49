package org.renvebex.strata.core.state;

import org.renvebex.strata.api.text.Text;

/**
 * An internal view surface a binding can report a conversion error to.
 */
public interface ConversionTarget {

  /**
   * Called by a binding when a view value fails to convert.
   */
  void setConversionError(final Text error);

}
