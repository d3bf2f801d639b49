/*
 * Declares a bounded progress indicator that takes its value and range from Ranged, adds
 * orientation and a text label, and can switch to an indeterminate mode exposed through the
 * INDETERMINATE property key. Six style keys name the track, fill, text, segment, padding and
 * animation styles.
 */
package org.renvebex.strata.api.control.display;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.text.HasText;
import org.renvebex.strata.api.control.attribute.value.Ranged;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.Text;

/**
 * Bounded horizontal or vertical progress indicator with determinate or
 * indeterminate mode.
 *
 * <p>{@link #INDETERMINATE} carries the indeterminate state.
 *
 * <p>Style keys: {@code progress.track}, {@code progress.fill},
 * {@code progress.text}, {@code progress.segment}, {@code progress.padding}
 * and {@code progress.animation}.
 */
public interface ProgressBar extends Component<ProgressBar>, HasCursor<ProgressBar>, HasTooltip<ProgressBar>, HasContextMenu<ProgressBar>, HasText<ProgressBar>, Ranged<ProgressBar> {

    String STYLE_TRACK = "progress.track";
    String STYLE_FILL = "progress.fill";
    String STYLE_TEXT = "progress.text";
    String STYLE_SEGMENT = "progress.segment";
    String STYLE_PADDING = "progress.padding";
    String STYLE_ANIMATION = "progress.animation";

    /**
     * Binds isIndeterminate and setIndeterminate so the mode can be read and written by key like
     * any other property.
     */
    PropertyKey<ProgressBar, Boolean> INDETERMINATE = PropertyKey.of(
            "progress_bar.indeterminate",
            ProgressBar::isIndeterminate,
            ProgressBar::setIndeterminate
    );

    Orientation orientation();

    ProgressBar setOrientation(Orientation orientation);

    boolean isIndeterminate();

    ProgressBar setIndeterminate(boolean indeterminate);

    /**
     * Value, bounds and text are redeclared from Ranged and HasText with ProgressBar as the
     * setters' return type.
     */
    @Override
    double value();

    @Override
    ProgressBar setValue(double value);

    @Override
    double min();

    @Override
    double max();

    /**
     * Both bounds are given together; there are no separate min and max setters.
     */
    @Override
    ProgressBar setRange(double min, double max);

    @Override
    Text text();

    @Override
    ProgressBar setText(Text text);
}
