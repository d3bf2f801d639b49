package org.renvebex.strata.api.control.display;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.attribute.text.HasText;
import org.renvebex.strata.api.text.Text;

/**
 * A dot-based "something is happening" indicator, optionally with a text
 * label.
 *
 * <p>Style keys: {@code busy.dot} and {@code busy.dot.active} (dot colors),
 * {@code busy.text} (label text), {@code busy.dots.text} (the dots' text).
 */
public interface BusyIndicator extends Component<BusyIndicator>, HasText<BusyIndicator> {

    /**
     * Keys for the dot colors and the two text styles used by the indicator.
     */
    String STYLE_DOT = "busy.dot";
    String STYLE_DOT_ACTIVE = "busy.dot.active";
    String STYLE_TEXT = "busy.text";
    String STYLE_DOTS_TEXT = "busy.dots.text";

    /**
     * Drawn dot size, in pixels.
     */
    float DOT_SIZE = 4f;

    /**
     * The gap between dots, in pixels.
     */
    float DOT_GAP = 4f;

    /**
     * The per-frame interval, in milliseconds.
     */
    long FRAME_MILLIS = 300L;

    /**
     * Redeclared so the indicator exposes its label text through HasText.
     */
    @Override
    Text text();

    /**
     * Returns this indicator so calls can be chained.
     */
    @Override
    BusyIndicator setText(final Text text);

}
