package org.renvebex.strata.api.control.display;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.layout.Orientation;

/**
 * Thin divider line separating visual groups of components.
 *
 * <p>Style keys: {@code separator} (the line) and {@code separator.shadow}
 * (the shadow).
 */
public interface Separator extends Component<Separator> {

    /**
     * The line key is the bare "separator" with no suffix.
     */
    String STYLE_LINE = "separator";
    String STYLE_SHADOW = "separator.shadow";

    Orientation orientation();

    Separator setOrientation(Orientation orientation);

    /**
     * Thickness of the divider line, measured across its orientation.
     */
    float thickness();

    Separator setThickness(float thickness);

}
