/*
 * Declares a closable message bar that pairs a severity with a title, body text, an optional icon,
 * an optional action component and an optional close button. Open state comes from Openable, and
 * the IS_OPEN key maps a boolean write onto open() or close(), while SEVERITY binds the plain
 * getter and setter. The style keys give one background, accent and icon key per severity, and
 * State records severity, title, text and the open flag.
 */
package org.renvebex.strata.api.control.display;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.popup.Openable;
import org.renvebex.strata.api.control.attribute.text.HasText;
import org.renvebex.strata.api.control.attribute.text.Titled;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.Text;

/**
 * Compact severity bar for informational messages.
 *
 * <p>Carries a severity, title and text, an optional icon, an optional action
 * component and an optional close button.
 *
 * <p>Style keys: {@code infobar.background*}, {@code infobar.accent.*},
 * {@code infobar.icon.*}, {@code infobar.title}, {@code infobar.text},
 * {@code infobar.close}, {@code infobar.close.hovered} and
 * {@code infobar.padding}.
 */
public interface InfoBar extends Component<InfoBar>, HasCursor<InfoBar>, HasTooltip<InfoBar>, HasContextMenu<InfoBar>, Titled<InfoBar>, HasText<InfoBar>, Openable<InfoBar> {

    /**
     * The plain background key sits beside one variant per severity, matching the four values of
     * Severity.
     */
    String STYLE_BACKGROUND = "infobar.background";
    String STYLE_BACKGROUND_INFO = "infobar.background.info";
    String STYLE_BACKGROUND_SUCCESS = "infobar.background.success";
    String STYLE_BACKGROUND_WARNING = "infobar.background.warning";
    String STYLE_BACKGROUND_ERROR = "infobar.background.error";
    String STYLE_ACCENT_INFO = "infobar.accent.info";
    String STYLE_ACCENT_SUCCESS = "infobar.accent.success";
    String STYLE_ACCENT_WARNING = "infobar.accent.warning";
    String STYLE_ACCENT_ERROR = "infobar.accent.error";
    String STYLE_ICON_INFO = "infobar.icon.info";
    String STYLE_ICON_SUCCESS = "infobar.icon.success";
    String STYLE_ICON_WARNING = "infobar.icon.warning";
    String STYLE_ICON_ERROR = "infobar.icon.error";
    String STYLE_TITLE = "infobar.title";
    String STYLE_TEXT = "infobar.text";
    String STYLE_CLOSE = "infobar.close";
    String STYLE_CLOSE_HOVERED = "infobar.close.hovered";
    String STYLE_PADDING = "infobar.padding";

    float ACCENT_WIDTH = 3f;

    /**
     * A true value calls open() and false calls close(), so key writes take the same path as
     * direct calls; OPENED and CLOSED, inherited constants, are handed to PropertyKey.of after the
     * accessors.
     */
    PropertyKey<InfoBar, Boolean> IS_OPEN = PropertyKey.of("info_bar.is_open", InfoBar::isOpen, (bar, open) -> {
        if (open) {
            bar.open();
        } else {
            bar.close();
        }
    }, OPENED, CLOSED);

    PropertyKey<InfoBar, Severity> SEVERITY = PropertyKey.of("info_bar.severity", InfoBar::severity, InfoBar::setSeverity);

    Severity severity();

    InfoBar setSeverity(Severity severity);

    @Override
    Text title();

    @Override
    InfoBar setTitle(Text title);

    @Override
    Text text();

    @Override
    InfoBar setText(Text text);

    Optional<Component<?>> action();

    InfoBar setAction(Component<?> action);

    /**
     * Takes a caption and a callback in place of a ready-made component.
     */
    InfoBar setAction(Text caption, Runnable action);

    /**
     * Wraps the caption with Text.of and forwards to the Text overload.
     */
    default InfoBar setAction(final String caption, final Runnable action) {
        return this.setAction(Text.of(caption), action);
    }

    boolean isClosable();

    InfoBar setClosable(boolean closable);

    boolean isIconShown();

    InfoBar setIconShown(boolean iconShown);

    @Override
    boolean isOpen();

    @Override
    InfoBar open();

    @Override
    InfoBar close();

    enum Severity {
        INFO,
        SUCCESS,
        WARNING,
        ERROR
    }

    /**
     * The action, closable and icon-shown settings are not part of this snapshot.
     */
    record State(Severity severity, Text title, Text text, boolean open) {

        /**
         * Severity, title and text must be non-null; open is a primitive and needs no check.
         */
        public State {
            Objects.requireNonNull(severity, "severity");
            Objects.requireNonNull(title, "title");
            Objects.requireNonNull(text, "text");
        }
    }

}
