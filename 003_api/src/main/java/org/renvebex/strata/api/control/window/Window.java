/*
 * Declares the contract for a window container with a title and close support. Separate flags
 * control moving, resizing, edge resizing, raising on press, maximizing and collapsing, and the
 * window also has a position offset. Size, maximized state and collapsed state each get a request
 * event type and a matching report event type. All six are created by valueRequest or valueReport,
 * so they bubble. The STYLE_ keys name style entries, while the float constants fix sizes for the
 * title bar, close button, grip and edges.
 */
package org.renvebex.strata.api.control.window;

import org.renvebex.strata.api.component.Container;
import org.renvebex.strata.api.control.attribute.popup.Closable;
import org.renvebex.strata.api.control.attribute.text.Titled;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.text.Text;

/**
 * A movable, resizable, title-barred window container.
 */
public interface Window
        extends Container<Window>,
        Titled<Window>,
        Closable<Window> {

    String STYLE_BACKGROUND = "window.background";
    String STYLE_TITLE_BAR = "window.title";
    String STYLE_TITLE_TEXT = "window.title.text";
    String STYLE_CLOSE = "window.close";
    String STYLE_CLOSE_HOVERED = "window.close.hovered";
    String STYLE_GRIP = "window.grip";
    String STYLE_GRIP_HOVERED = "window.grip.hovered";
    String STYLE_TITLE_PADDING = "window.title.padding";
    String STYLE_TITLE_INACTIVE = "window.title.inactive";
    float BUTTON_WIDTH = 12.0f;

    String STYLE_PADDING = "window.padding";
    /**
     * Unlike the STYLE_ keys, these floats are fixed values in the API and are not looked up from
     * a style.
     */
    float TITLE_PADDING = 3.0f;
    float GRIP_SIZE = 10.0f;
    float EDGE_SIZE = 3.0f;

    /**
     * Requests a new size for the window.
     */
    EventType<ValueRequestEvent<Window, Size>> RESIZE = EventType.valueRequest("window.resize");
    /**
     * RESIZED is the report counterpart of RESIZE, carrying a Size value. Because EventType
     * equality is by identity, listeners must use these exact constants.
     */
    EventType<ValueEvent<Window, Size>> RESIZED = EventType.valueReport("window.resized");

    /**
     * The maximize pair and the collapse pair below carry a Boolean value instead of a Size.
     */
    EventType<ValueRequestEvent<Window, Boolean>> MAXIMIZE = EventType.valueRequest("window.maximize");
    EventType<ValueEvent<Window, Boolean>> MAXIMIZED = EventType.valueReport("window.maximized");

    EventType<ValueRequestEvent<Window, Boolean>> COLLAPSE = EventType.valueRequest("window.collapse");
    EventType<ValueEvent<Window, Boolean>> COLLAPSED = EventType.valueReport("window.collapsed");

    @Override
    Text title();

    @Override
    Window setTitle(Text title);

    boolean isClosable();

    Window setClosable(boolean closable);

    boolean isMovable();

    Window setMovable(boolean movable);

    boolean isResizable();

    Window setResizable(boolean resizable);

    /**
     * Whether this window can be resized by dragging its edges.
     */
    boolean isEdgeResizable();

    Window setEdgeResizable(boolean edgeResizable);

    /**
     * Whether pressing on this window raises it above other windows.
     */
    boolean isRaiseOnPress();

    Window setRaiseOnPress(boolean raiseOnPress);

    /**
     * Whether this window is the active one.
     */
    boolean isActive();

    boolean isMaximizable();

    Window setMaximizable(boolean maximizable);

    boolean isMaximized();

    Window setMaximized(boolean maximized);

    boolean isCollapsible();

    Window setCollapsible(boolean collapsible);

    boolean isCollapsed();

    Window setCollapsed(boolean collapsed);

    /**
     * Closes this window.
     */
    @Override
    Window close();

    /**
     * The horizontal offset of the window.
     */
    float offsetX();

    /**
     * Vertical counterpart of offsetX; setOffset sets both in one call.
     */
    float offsetY();

    /**
     * Positions the window at the given offset.
     */
    Window setOffset(float offsetX, float offsetY);

}
