/*
 * Declares a popup that holds one optional component. It can be opened against an anchor
 * rectangle, at a point, or within a rectangle through openIn, and every setter and opener returns
 * the flyout for chaining. The light-dismiss flag is only stored and read here. State records just
 * whether it is open, not its content.
 */
package org.renvebex.strata.api.control.menu;

import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.popup.Popup;
import org.renvebex.strata.api.geometry.Rect;

/**
 * A popup panel holding an arbitrary component, shown anchored to a rectangle or at a position.
 */
public interface Flyout extends Component<Flyout>, Focusable<Flyout>, HasTooltip<Flyout>, HasContextMenu<Flyout>,
        Popup<Flyout> {

    String STYLE_BACKGROUND = "flyout.background";
    String STYLE_PADDING = "flyout.padding";

    Optional<Component<?>> content();

    Flyout setContent(Component<?> content);

    boolean isLightDismiss();

    Flyout setLightDismiss(boolean lightDismiss);

    @Override
    boolean isOpen();

    @Override
    Flyout open(Rect anchor);

    @Override
    Flyout openAt(float x, float y);

    /** Opens within the given rectangle. */
    Flyout openIn(Rect anchor);

    @Override
    Flyout close();

    /**
     * Holds only the open flag, so the content and light-dismiss setting are not part of the
     * snapshot.
     */
    record State(boolean open) {}
}
