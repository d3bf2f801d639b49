package org.renvebex.strata.spi;

import java.util.List;

import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;

/**
 * A dynamic text source, resolved against a style into spans.
 */
@FunctionalInterface
public interface TextSource {

    /**
     * Spans in the given style.
     *
     * @param style The style.
     * @return The spans.
     */
    List<TextSpan> resolve(TextStyle style);

}
