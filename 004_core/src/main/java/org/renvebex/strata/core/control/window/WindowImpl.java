package org.renvebex.strata.core.control.window;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.control.window.Window;
import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.layout.VerticalAlignment;
import org.renvebex.strata.api.overlay.Overlay;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.RectCache;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.node.BuiltInContainer;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.text.TextLine;

/**
 * Engine-side implementation of {@link Window}.
 *
 * <p>A window arranges everything itself: a titlebar strip at the top and, when
 * closable, a close button at its right end. Dragging the titlebar moves the window by
 * changing its offset; clicking the close button closes it. Pressing anything inside
 * raises the window above its siblings.</p>
 */
public final class WindowImpl extends BuiltInContainer<Window> implements Window {

	/** Width reserved at a window's right end for the close button, in pixels. */
	public static final float CLOSE_WIDTH = 12;

	/** The padding a window applies around its content by default. */
	public static final Insets DEFAULT_PADDING = Insets.of(3.0f);

	private static final Set<String> REQUIRED = Set.of("window.background");

	// Resize edge bits.
	private static final int LEFT = 1;
	private static final int TOP = 2;
	private static final int RIGHT = 4;
	private static final int BOTTOM = 8;

	private final ComponentFactoryImpl ui;
	private Text title;
	private boolean closable;
	private boolean closeButtonShown = true;
	private boolean movable;
	private boolean resizable;
	private boolean edgeResizable;
	private boolean raiseOnPress;

	private boolean closePressed;
	private boolean closeHovered;

	private boolean dragging;
	private float dragOffsetX;
	private float dragOffsetY;

	private int resizeEdges; // non-zero while actively resizing (the edges being dragged)

	private Rect resizeStart; // window bounds when the resize began
	private Size size; // the size last applied by the current resize

	private boolean gripHovered;
	private boolean resizeCursor;

	private boolean userPlaced;

	private Paint background;
	private Paint titleBar;
	private TextStyle titleStyle;
	private TextStyle closeStyle;
	private TextStyle closeHoveredStyle;
	private Paint gripPaint;
	private Paint gripHoveredPaint;
	private float titleHeight;
	private Insets titlePadding = Insets.of(3f);
	private TextLine titleLine;
	private float titleWidth;
	private TextSpan closeSpan;
	private TextSpan closeHoveredSpan;
	private float closeWidth;
	private float titleRoom;
	private final Rect[] gripDots; // the grip's dot rects, filled by arrange

	private Rect titleBarArea = Rect.ZERO;
	private Rect closeArea = Rect.ZERO;
	private Rect contentArea = Rect.ZERO;
	private Runnable closeHook;

	private static final AtomicLong PRESSES = new AtomicLong();

	private long pressedAt;

	// Chrome-button state. Maximize/collapse ride the title row next to the close button,
	// so the implementation keeps everything needed to put the window back the way it was.
	private boolean maximizable;
	private boolean maximized;
	private boolean collapsible;
	private boolean collapsed;
	private HorizontalAlignment restoreHorizontal;
	private VerticalAlignment restoreVertical;
	private float restoreWidth;
	private float restoreHeight;
	private float restoreX;
	private float restoreY;
	private boolean restoreUserPlaced;
	private float collapsedHeight = Float.NaN;
	private final List<Component<?>> hiddenByCollapse = new ArrayList<>();
	private Paint inactiveTitleBar = Paint.NONE;
	private Paint buttonPaint = Paint.NONE;
	private Paint buttonHoveredPaint = Paint.NONE;
	private Rect maximizeArea = Rect.ZERO;
	private Rect collapseArea = Rect.ZERO;
	private int pressedButton;
	private int hoveredButton;
	private final Rings.Arrow buttonArrow = new Rings.Arrow();
	private final Rings.Ring maximizeRing = new Rings.Ring();
	private final RectCache maximizeBox = new RectCache();

	/**
	 * The title must not be null. The window starts closable, movable and raised on press, is
	 * centred in its slot, and uses empty paints and default styles until a theme is applied.
	 */
	public WindowImpl(ComponentFactoryImpl ui, Text title) {
		super(ui);
		this.ui = ui;
		this.title = Objects.requireNonNull(title, "title");
		this.closable = true;
		this.movable = true;
		this.raiseOnPress = true;
		this.background = Paint.NONE;
		this.titleBar = Paint.NONE;
		this.titleStyle = TextStyle.DEFAULT;
		this.closeStyle = TextStyle.DEFAULT;
		this.closeHoveredStyle = TextStyle.DEFAULT;
		this.gripPaint = Paint.NONE;
		this.gripHoveredPaint = Paint.NONE;
		this.gripDots = new Rect[6];
		this.titleLine = TextLine.EMPTY;
		this.closeSpan = TextSpan.of("x");
		this.closeHoveredSpan = closeSpan;
		node().setDefaultPadding(DEFAULT_PADDING);
		setAnchor(Anchor.CENTER);
	}

	public Text title() {
		return title;
	}

	@Override
	public Window setTitle(Text title) {
		this.title = Objects.requireNonNull(title, "title");
		invalidateLayout();
		return this;
	}

	public boolean isClosable() {
		return closable;
	}

	/**
	 * Shows or hides the close button without changing whether the window is closable,
	 * re-arranging so the title row and hit testing follow.
	 */
	public WindowImpl setCloseButtonShown(boolean shown) {
		closeButtonShown = shown;
		invalidateLayout();
		return this;
	}

	/**
	 * Whether the close button is present: the window must be closable and the button
	 * shown. Used by the title-row layout, hit testing and painting.
	 */
	private boolean hasCloseButton() {
		return closable && closeButtonShown;
	}

	public Window setClosable(boolean closable) {
		this.closable = closable;
		invalidateLayout();
		return this;
	}

	public boolean isMovable() {
		return movable;
	}

	public Window setMovable(boolean movable) {
		this.movable = movable;
		return this;
	}

	public boolean isResizable() {
		return resizable;
	}

	public Window setResizable(boolean resizable) {
		this.resizable = resizable;
		// Turning resizing off also drops an ongoing resize, so later drag events cannot resize
		// the window.
		if (!resizable) endResize();
		return this;
	}

	public boolean isEdgeResizable() {
		return edgeResizable;
	}

	public Window setEdgeResizable(boolean edgeResizable) {
		this.edgeResizable = edgeResizable;
		return this;
	}

	public boolean isRaiseOnPress() {
		return raiseOnPress;
	}

	public Window setRaiseOnPress(boolean raiseOnPress) {
		this.raiseOnPress = raiseOnPress;
		return this;
	}

	@Override
	protected void onPressWithin(Component<?> target) {
		// Every press anywhere in a window's subtree counts as the latest user interaction:
		// it is what makes this window the active one among its siblings, independent of
		// input focus.
		pressedAt = PRESSES.incrementAndGet();
		var parent = node().parentNode();
		if (raiseOnPress && parent != null) {
			parent.raise(this);
		}
	}

	/**
	 * Whether this window is the active one among its siblings: input focus is inside it,
	 * or, when no sibling window holds focus, it is the most recently pressed visible
	 * window (or the frontmost visible one if none was pressed yet).
	 */
	public boolean isActive() {
		if (isFocusWithin()) {
			return true;
		}
		var parent = node().parentNode();
		if (parent == null) {
			return true;
		}
		WindowImpl latest = null;
		WindowImpl front = null;
		for (var child : parent.childNodes()) {
			if (!(child.facade() instanceof WindowImpl window) || !child.isVisible()) {
				continue;
			}
			if (window != this && window.isFocusWithin()) {
				return false; // another window holds focus: it is the active one
			}
			// Windows that were never pressed, with pressedAt 0, never count as the latest one.
			if (window.pressedAt > 0L && (latest == null || window.pressedAt > latest.pressedAt)) {
				latest = window;
			}
			front = window; // the last visible window draws on top
		}
		// With no focus and no press, the last visible child in sibling order is treated as
		// active.
		return (latest != null ? latest : front) == this;
	}

	public boolean isMaximizable() {
		return maximizable;
	}

	public Window setMaximizable(boolean maximizable) {
		this.maximizable = maximizable;
		invalidateLayout();
		return this;
	}

	public boolean isMaximized() {
		return maximized;
	}

	public Window setMaximized(boolean maximized) {
		if (maximized == this.maximized) {
			return this;
		}
		endResize();
		this.dragging = false;
		if (maximized) {
			// The restore state is captured before any of the setters below change alignment, size
			// or offset.
			restoreHorizontal = horizontalAlignment();
			restoreVertical = verticalAlignment();
			restoreWidth = node().fixedWidth();
			// While collapsed, the real height is parked in collapsedHeight and the fixed height
			// is NaN, so that parked value is what must be restored.
			restoreHeight = collapsed ? collapsedHeight : node().fixedHeight();
			// The parked height now lives in restoreHeight. Un-maximizing while still collapsed
			// hands it back to collapsedHeight.
			collapsedHeight = Float.NaN;
			restoreX = offsetX();
			restoreY = offsetY();
			restoreUserPlaced = userPlaced;
			this.maximized = true;
			// Stretched and offset-free, the window fills its slot.
			userPlaced = false;
			setAlignment(HorizontalAlignment.STRETCH, VerticalAlignment.STRETCH);
			setSize(Float.NaN, Float.NaN);
			// Calling super here keeps userPlaced false, so the maximized window is not treated as
			// having been placed by the user.
			super.setOffset(0, 0); // a maximized window always starts at the origin
		} else {
			this.maximized = false;
			setAlignment(restoreHorizontal, restoreVertical);
			if (collapsed) {
				// The window is still collapsed, so the height stays content-fit and the saved
				// height waits in collapsedHeight for expansion.
				collapsedHeight = restoreHeight;
				setSize(restoreWidth, Float.NaN);
			} else {
				setSize(restoreWidth, restoreHeight);
			}
			super.setOffset(restoreX, restoreY);
			userPlaced = restoreUserPlaced;
		}
		invalidateLayout();
		report(MAXIMIZED, maximized, !maximized);
		return this;
	}

	public boolean isCollapsible() {
		return collapsible;
	}

	public Window setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
		invalidateLayout();
		return this;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public Window setCollapsed(boolean collapsed) {
		if (collapsed == this.collapsed) {
			return this;
		}
		endResize();
		this.collapsed = collapsed;
		if (collapsed) {
			// Remember which children were visible so expanding shows exactly those again.
			for (var child : children()) {
				if (child.isVisible()) {
					hiddenByCollapse.add(child);
					child.setVisible(false);
				}
			}
			// The fixed height is saved before it is replaced with NaN. Expanding restores it, and
			// a NaN here means the height was content-fit to begin with.
			collapsedHeight = node().fixedHeight();
			setHeight(Float.NaN); // content-fit: the height collapses to the titlebar's own
		} else {
			for (var child : hiddenByCollapse) {
				child.setVisible(true);
			}
			hiddenByCollapse.clear();
			setHeight(collapsedHeight);
		}
		invalidateLayout();
		report(COLLAPSED, collapsed, !collapsed);
		return this;
	}

	/** Asks to toggle maximized and applies the answer unless it is null. */
	private void userMaximize() {
		request(MAXIMIZE, !maximized, state -> {
			if (state != null) {
				setMaximized(state);
			}
		});
	}

	/** Asks to toggle collapsed and applies the answer unless it is null. */
	private void userCollapse() {
		request(COLLAPSE, !collapsed, state -> {
			if (state != null) {
				setCollapsed(state);
			}
		});
	}

	/** Which chrome button (1 close, 2 maximize, 3 collapse) lies at the point; 0 for none. */
	private int buttonAt(float x, float y) {
		if (hasCloseButton() && closeArea.contains(x, y)) return 1;
		if (maximizable && maximizeArea.contains(x, y)) return 2;
		if (collapsible && collapseArea.contains(x, y)) return 3;
		return 0;
	}

	private int buttonCount() {
		return (hasCloseButton() ? 1 : 0) + (maximizable ? 1 : 0) + (collapsible ? 1 : 0);
	}

	@Override
	public Window close() {
		// CLOSED is reported before the overlay closes, and it is reported even when the window is
		// not attached.
		report(CLOSED); // notification only
		if (isAttached()) {
			ui.overlays().of(this).ifPresent(Overlay::close);
		}
		return this;
	}

	/** Installs the user-driven close, or null to close directly (see {@link #userClose}). */
	void setUserCloseHook(Runnable hook) {
		this.closeHook = hook;
	}

	/**
	 * Runs the user-driven close: the {@link #CLOSE} request and, unless vetoed, the
	 * installed hook, or a direct {@link #close()} when none is installed.
	 */
	private void userClose() {
		// A vetoed CLOSE request stops here, before either the hook or close() runs.
		if (!request(CLOSE)) {
			return;
		}
		if (closeHook != null) {
			closeHook.run();
		} else {
			close();
		}
	}

	/** Which resize edges (left/top/right/bottom) the point sits on; 0 outside a grip. */
	private int edgesAt(float x, float y) {
		var bounds = bounds();
		if (!resizable || maximized || collapsed || !bounds.contains(x, y)) {
			return 0;
		}
		// The bottom-right corner is the grip: it resizes even without edge resizing.
		if (x >= bounds.right() - 10 && y >= bounds.bottom() - 10) {
			return RIGHT | BOTTOM;
		}
		if (!edgeResizable) {
			return 0;
		}
		// Within 3px of a side is on that edge; within 10px of a corner along it adds the
		// adjacent edge as well.
		int edges = 0;
		if (x < bounds.x() + 3 || x >= bounds.right() - 3) {
			edges |= x < bounds.x() + 3 ? LEFT : RIGHT;
			if (y < bounds.y() + 10) edges |= TOP;
			else if (y >= bounds.bottom() - 10) edges |= BOTTOM;
		}
		if (y < bounds.y() + 3 || y >= bounds.bottom() - 3) {
			edges |= y < bounds.y() + 3 ? TOP : BOTTOM;
			if (x < bounds.x() + 10) edges |= LEFT;
			else if (x >= bounds.right() - 10) edges |= RIGHT;
		}
		return edges;
	}

	/** The diagonal/axis cursor of an edge grip; null for no grip. */
	private static CursorKind cursorFor(int edges) {
		boolean horizontal = (edges & (LEFT | RIGHT)) != 0;
		boolean vertical = (edges & (TOP | BOTTOM)) != 0;
		if (horizontal && vertical) {
			// The pointer slants down for top-left or bottom-right, where LEFT and TOP are both
			// set or both clear, and up for the other two corners.
			boolean down = ((edges & LEFT) != 0) == ((edges & TOP) != 0);
			return down ? CursorKind.RESIZE_DIAGONAL_DOWN : CursorKind.RESIZE_DIAGONAL_UP;
		}
		if (horizontal) return CursorKind.RESIZE_HORIZONTAL;
		return vertical ? CursorKind.RESIZE_VERTICAL : null;
	}

	/** Keeps the painted dots and the grip cursor in step with a grip under the pointer. */
	private void hoverEdges(int edges) {
		// An active resize keeps its grip painted and its cursor set wherever the pointer
		// wavers - it belongs to the drag until the drag ends.
		int shown = resizeStart != null ? resizeEdges : edges;
		gripHovered = shown != 0;
		if (shown != 0) {
			setCursor(cursorFor(shown));
			resizeCursor = true;
		} else if (resizeCursor) {
			// The cursor is only reset if this window set it, so a cursor set elsewhere is left
			// alone.
			setCursor(null);
			resizeCursor = false;
		}
	}

	private void endResize() {
		resizeStart = null;
		resizeEdges = 0;
	}

	/** Drives the resize from the drag start: dragged edges move, their opposites stay put. */
	private void resizeBy(float dx, float dy) {
		var start = resizeStart;
		float width = start.width();
		float height = start.height();
		if ((resizeEdges & LEFT) != 0) width -= dx;
		else if ((resizeEdges & RIGHT) != 0) width += dx;
		if ((resizeEdges & TOP) != 0) height -= dy;
		else if ((resizeEdges & BOTTOM) != 0) height += dy;
		var proposed = limit(width, height);
		// size holds the last applied size. Comparing against it means an unchanged clamp result
		// sends no RESIZE request.
		if (proposed.equals(size)) {
			return; // no net change - not even a proposal to refuse
		}
		request(RESIZE, proposed, this::applyResize);
	}

	/**
	 * Applies the answer to a resize request: adopts the requested size, still bounded by
	 * the limits and the slot, and re-anchors the window on its drag-start position so the
	 * untouched edges stay put. A null answer or a NaN axis is ignored.
	 */
	private void applyResize(Size requested) {
		// resizeStart can be null if the answer arrives after the resize ended. In that case there
		// is no drag start to anchor on, so the answer is dropped.
		if (requested == null || Float.isNaN(requested.width()) || Float.isNaN(requested.height()) || resizeStart == null) {
			return;
		}
		var next = limit(requested.width(), requested.height());
		var previous = size;
		if (next.equals(previous)) return;
		var start = resizeStart;
		// When the left or top edge is dragged, the opposite edge stays where it was at drag
		// start, so the position is that edge minus the new size.
		float wantedX = (resizeEdges & LEFT) != 0 ? start.right() - next.width() : start.x();
		float wantedY = (resizeEdges & TOP) != 0 ? start.bottom() - next.height() : start.y();
		// Offsets are relative to the aligned base position for the new size.
		var inner = slotInner();
		// Example: a CENTER window in an inner slot at x=0 with width 200 and a new width of 80
		// has baseX 60. A left-edge drag that wants x=20 then stores the offset -40.
		float baseX = switch (horizontalAlignment()) {
			case LEFT, STRETCH -> inner.x();
			case CENTER -> inner.x() + (inner.width() - next.width()) * 0.5f;
			case RIGHT -> inner.right() - next.width();
		};
		float baseY = switch (verticalAlignment()) {
			case TOP, STRETCH, BASELINE -> inner.y();
			case MIDDLE -> inner.y() + (inner.height() - next.height()) * 0.5f;
			case BOTTOM -> inner.bottom() - next.height();
		};
		size = next;
		setSize(next.width(), next.height());
		// This goes through super so that userPlaced is not cleared, and is then set explicitly
		// below.
		super.setOffset(wantedX - baseX, wantedY - baseY);
		userPlaced = true;
		report(RESIZED, next, previous); // notification: the resize already happened
	}

	/** The new size while resizing, clamped on exactly the dragged axes. */
	private Size limit(float width, float height) {
		var start = resizeStart;
		var inner = slotInner();
		// Growth is bounded by the slot, measured from the edge that stays put.
		float roomWidth = (resizeEdges & LEFT) != 0 ? start.right() - inner.x() : inner.right() - start.x();
		float roomHeight = (resizeEdges & TOP) != 0 ? start.bottom() - inner.y() : inner.bottom() - start.y();
		// The width never drops below what the title and its buttons need. The height never drops
		// below the titlebar plus 10px, which keeps the corner grip reachable.
		float minWidth = Math.max(minWidth(), titleRoom);
		float minHeight = Math.max(minHeight(), titleHeight + 10);
		// An axis that is not being dragged keeps its drag-start length, so it is never clamped or
		// changed.
		float w = (resizeEdges & (LEFT | RIGHT)) == 0 ? start.width() : Math.max(minWidth, Math.min(width, Math.min(maxWidth(), roomWidth)));
		float h = (resizeEdges & (TOP | BOTTOM)) == 0 ? start.height() : Math.max(minHeight, Math.min(height, Math.min(maxHeight(), roomHeight)));
		return new Size(w, h);
	}

	/** The slot minus the margin - the territory size, position and resize all work within. */
	private Rect slotInner() {
		return node().slot().shrink(margin());
	}

	@Override
	protected Set<String> requiredStyleKeys() {
		return REQUIRED;
	}

	@Override
	protected void onApplyTheme(Theme theme) {
		this.background = theme.paintOr("window.background", Paint.NONE);
		this.titleBar = theme.paintOr("window.title", Paint.NONE);
		this.inactiveTitleBar = theme.paintOr("window.title.inactive", this.titleBar);
		// Maximize/collapse paint in the close button's text colours.
		this.buttonPaint = Paint.solid(theme.textStyleOr("window.close", theme.textStyleOr("window.title.text", TextStyle.DEFAULT)).color());
		this.buttonHoveredPaint = Paint.solid(theme.textStyleOr("window.close.hovered", theme.textStyleOr("window.close", theme.textStyleOr("window.title.text", TextStyle.DEFAULT))).color());
		this.titleStyle = theme.textStyleOr("window.title.text", TextStyle.DEFAULT);
		this.titlePadding = theme.insetsOr("window.title.padding", Insets.of(3f));
		node().setDefaultPadding(theme.insetsOr("window.padding", DEFAULT_PADDING));
		this.closeStyle = theme.textStyleOr("window.close", titleStyle);
		this.closeHoveredStyle = theme.textStyleOr("window.close.hovered", closeStyle);
		this.gripPaint = theme.paintOr("window.grip", Paint.NONE);
		this.gripHoveredPaint = theme.paintOr("window.grip.hovered", gripPaint);
	}

	@Override
	protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
		var metrics = context.text();
		titleLine = TextLine.of(title, titleStyle, metrics);
		titleWidth = titleLine.width();
		titleHeight = titleLine.height() + titlePadding.vertical();
		closeSpan = new TextSpan("x", closeStyle);
		closeHoveredSpan = new TextSpan("x", closeHoveredStyle);
		closeWidth = metrics.width(closeSpan);

		var padding = padding();
		float innerWidth = availableWidth - padding.horizontal();
		float innerHeight = availableHeight - padding.vertical() - titleHeight;

		float width = 0;
		float height = 0;
		for (var child : children()) {
			var outer = context.measure(child, innerWidth, innerHeight);
			width = Math.max(width, outer.width());
			height = Math.max(height, outer.height());
		}
		// Content-fit: the window is as wide as the titlebar wants, and as tall as the
		// titlebar plus the children - never stretched toward the available space.
		// Minimum width for the title plus every title-row button.
		titleRoom = titleWidth + (CLOSE_WIDTH + 14) * buttonCount() + 8;
		// Collapsed, the window IS its titlebar: height = the titlebar's own, while the
		// width keeps wanting whatever the content and the titlebar want.
		if (collapsed) {
			return new Size(Math.max(width + padding.horizontal(), titleRoom), titleHeight);
		}
		return new Size(Math.max(width + padding.horizontal(), titleRoom),
				height + padding.vertical() + titleHeight);
	}

	@Override
	protected void arrange(ArrangeContext context, Rect bounds) {
		// A user-placed window that no longer fits its slot is moved back inside first,
		// and arranging stops here.
		if (userPlaced && keepInsideSlot(bounds)) {
			return;
		}

		titleBarArea = new Rect(bounds.x(), bounds.y(), bounds.width(), titleHeight);
		// The buttons live in the title row, packed from the right edge - close outermost,
		// then maximize, then collapse.
		closeArea = flow(new Rect(bounds.right() - CLOSE_WIDTH - 1, bounds.y(), CLOSE_WIDTH, titleHeight));
		float right = bounds.right() - (hasCloseButton() ? CLOSE_WIDTH + 1 : 0);
		maximizeArea = maximizable ? flow(new Rect(right - CLOSE_WIDTH - 1, bounds.y(), CLOSE_WIDTH, titleHeight)) : Rect.ZERO;
		right -= maximizable ? CLOSE_WIDTH + 1 : 0;
		collapseArea = collapsible ? flow(new Rect(right - CLOSE_WIDTH - 1, bounds.y(), CLOSE_WIDTH, titleHeight)) : Rect.ZERO;

		contentArea = new Rect(bounds.x(), bounds.y() + titleHeight, bounds.width(), Math.max(0, bounds.height() - titleHeight));
		var area = contentArea.shrink(padding());
		for (var child : children()) {
			context.arrange(child, area);
		}

		// The grip: a dot diagonal in the bottom-right corner, the standard resize handle.
		float originX = bounds.right() - CLOSE_WIDTH + 3;
		float originY = bounds.bottom() - CLOSE_WIDTH + 3;
		int dot = 0;
		for (int row = 0; row < 3; row++) {
			for (int column = 2 - row; column < 3; column++) {
				gripDots[dot++] = new Rect(originX + column * 3f, originY + row * 3f, 2, 2);
			}
		}
	}

	/** Clamps the offset so the window stays inside its slot; true when it had to move. */
	private boolean keepInsideSlot(Rect bounds) {
		var slot = node().slot();
		// keptInside works in offset space; position space differs by the base position.
		float baseX = bounds.x() - offsetX();
		float baseY = bounds.y() - offsetY();
		float x = keptInside(offsetX(), baseX, bounds.width(), slot.x(), slot.right());
		float y = keptInside(offsetY(), baseY, bounds.height(), slot.y(), slot.bottom());
		if (x != offsetX() || y != offsetY()) {
			super.setOffset(x, y);
			return true;
		}
		return false;
	}

	@Override
	protected Rect childClip() {
		return contentArea;
	}

	@Override
	protected void paintOverChildren(Painter painter, Rect bounds) {
		// gripDots[0] stays null until the first arrange, so nothing is painted before layout.
		if (!resizable || gripDots[0] == null) {
			return;
		}
		boolean hovered = resizeStart != null || gripHovered && isHoverWithin();
		Paint paint = hovered ? gripHoveredPaint : gripPaint;
		for (var dot : gripDots) {
			paint.paint(painter, dot);
		}
	}

	@Override
	protected void paint(Painter painter, Rect bounds) {
		background.paint(painter, bounds);
		(isActive() ? titleBar : inactiveTitleBar).paint(painter, titleBarArea);
		// The title row's text shares one Y; the title centres inside its padding, the
		// close glyph inside its button.
		var padding = titlePadding;
		float textY = bounds.y() + padding.top();
		float titleX = bounds.x() + padding.left() + (bounds.width() - padding.horizontal() - titleWidth) * 0.5f;
		titleLine.draw(painter, titleX, textY);
		if (hasCloseButton()) {
			var close = closeArea;
			painter.text(closeHovered ? closeHoveredSpan : closeSpan,
					close.x() + (close.width() - closeWidth) * 0.5f, textY);
		}
		// The maximize and collapse glyphs are drawn as shapes.
		if (maximizable) {
			// A 7x7 box at whole-pixel coordinates, centred in the button.
			var area = maximizeArea;
			var box = maximizeBox.at(area.x() + (float) Math.floor((area.width() - 7) * 0.5f),
					area.y() + (float) Math.floor((area.height() - 7) * 0.5f), 7, 7);
			maximizeRing.paint(painter, hoveredButton == 2 ? buttonHoveredPaint : buttonPaint, box);
		}
		if (collapsible) {
			var area = collapseArea;
			int color = (hoveredButton == 3 ? closeHoveredStyle : closeStyle).color();
			float x = area.x() + (float) Math.floor((area.width() - Rings.ARROW_LONG) * 0.5f);
			float y = area.y() + (float) Math.floor((area.height() - Rings.ARROW_SHORT) * 0.5f);
			if (collapsed) {
				buttonArrow.down(painter, color, x, y);
			} else {
				buttonArrow.up(painter, color, x, y);
			}
		}
	}

	@Override
	protected void onPointerPress(PointerButtonEvent event) {
		// Press state from an earlier gesture is cleared first, so a press with another button
		// cannot leave a stale drag, resize or close armed.
		closePressed = false;
		dragging = false;
		endResize();
		if (event.button() != MouseButton.LEFT) {
			return;
		}
		var bounds = bounds();
		// The close button has precedence over edges; otherwise an edge press resizes.
		boolean onClose = hasCloseButton() && closeArea.contains(event.x(), event.y());
		// On the close button, no edge is reported, so a press on the close button never starts a
		// resize even where it overlaps the right edge.
		int edges = onClose ? 0 : edgesAt(event.x(), event.y());
		if (edges != 0) {
			resizeEdges = edges;
			resizeStart = bounds;
			// size starts at the current bounds, so the first drag step only proposes a real
			// change.
			size = new Size(bounds.width(), bounds.height());
			hoverEdges(edges); // pin the dots + cursor for exactly the drag's lifetime
			event.consume();
			return;
		}
		if (!titleBarArea.contains(event.x(), event.y())) {
			return;
		}
		// Down on a button defers to the release: press-and-drag-off cancels, and only a
		// release over the same button fires.
		pressedButton = buttonAt(event.x(), event.y());
		if (onClose) {
			closePressed = true;
		} else if (pressedButton != 0) {
			event.consume();
			return;
		} else if (movable && !maximized) {
			// A maximized window cannot be dragged.
			dragging = true;
			dragOffsetX = offsetX();
			dragOffsetY = offsetY();
		}
		event.consume();
	}

	@Override
	protected void onClick(PointerButtonEvent event) {
		// closeArea is checked again at release, so a press that is dragged off the close button
		// does not close the window.
		if (closePressed && closeArea.contains(event.x(), event.y())) {
			closePressed = false;
			event.consume();
			// A vetoed close request means the window stays put.
			userClose();
			return;
		}
		// Maximize/collapse toggle on click-completes-the-gesture: the press remembered
		// the button, the release must land on the same one.
		int button = buttonAt(event.x(), event.y());
		if (button != 0 && button == pressedButton && event.button() == MouseButton.LEFT) {
			pressedButton = 0;
			event.consume();
			if (button == 2) {
				userMaximize();
			} else if (button == 3) {
				userCollapse();
			}
			return;
		}
		// Double-click on the titlebar (outside the buttons) toggles maximize.
		if (maximizable && event.button() == MouseButton.LEFT && event.clicks() == 2
				&& button == 0 && !event.isHandled() && titleBarArea.contains(event.x(), event.y())) {
			event.consume();
			userMaximize();
		}
	}

	@Override
	protected void onDragStart(DragEvent event) {
		// The start event also carries a movement, which is applied here so the first step is not
		// lost.
		onDrag(event);
	}

	@Override
	protected void onDrag(DragEvent event) {
		if (resizeStart != null && event.button() == MouseButton.LEFT) {
			resizeBy(event.x() - event.startX(), event.y() - event.startY());
			event.consume();
			return;
		}
		if (!dragging) {
			return;
		}
		var slot = node().slot();
		var bounds = bounds();
		// The base position is recovered from the current bounds so that the clamp can work in
		// offset space.
		float baseX = bounds.x() - offsetX();
		float baseY = bounds.y() - offsetY();
		// Offsets come from the drag start plus the total movement rather than summed steps, so
		// clamping on one step does not accumulate drift.
		float x = dragOffsetX + event.x() - event.startX();
		float y = dragOffsetY + event.y() - event.startY();
		// Kept inside the slot on both axes.
		super.setOffset(keptInside(x, baseX, bounds.width(), slot.x(), slot.right()),
				keptInside(y, baseY, bounds.height(), slot.y(), slot.bottom()));
		userPlaced = true;
		event.consume();
	}

	@Override
	protected void onDragEnd(DragEvent event) {
		dragging = false;
		if (resizeStart != null) {
			endResize();
			hoverEdges(edgesAt(event.x(), event.y()));
		}
	}

	@Override
	protected void onPointerRelease(PointerButtonEvent event) {
		if (resizeStart != null && event.button() == MouseButton.LEFT) {
			endResize();
			// The grip may have moved out from under the released button: the settled state
			// decides whether the hover feedback stays.
			hoverEdges(edgesAt(event.x(), event.y()));
		}
	}

	@Override
	protected void onPointerMove(PointerEvent event) {
		closeHovered = event.target() == this && hasCloseButton()
				&& closeArea.contains(event.x(), event.y());
		hoveredButton = event.target() == this ? buttonAt(event.x(), event.y()) : 0;
		// The corner grip works even when edge resizing is off.
		if (resizable || resizeCursor) {
			hoverEdges(closeHovered ? 0 : edgesAt(event.x(), event.y()));
		}
	}

	@Override
	protected void onPointerExit(PointerEvent event) {
		closeHovered = false;
		hoveredButton = 0;
		// Mid-resize, the pinned grip keeps showing wherever the pointer wanders.
		if (resizeStart == null) hoverEdges(0);
	}

	@Override
	protected void onKey(KeyEvent event) {
		escape(event);
	}

	/**
	 * Escape in this window. The key is consumed when closing is handled or the window
	 * lives in an overlay; with no modifiers a dialog button may take it first, otherwise
	 * the user-driven close runs.
	 */
	void escape(KeyEvent event) {
		if (event.key() != Key.ESCAPE || event.action() != KeyAction.PRESS) {
			return;
		}
		// The && binds tighter, so the overlay check applies only when attached. Escape is taken
		// when a close listener exists or the window sits in an overlay.
		if (isHandled(CLOSE) || isHandled(CLOSED) || isAttached() && ui.overlays().of(this).isPresent()) {
			event.consume();
			// A window that can't close still swallows Escape.
			if (!closable) return;
			// Escape first goes to a dialog button only when no modifier is held and a host root
			// exists. If nothing takes it, the user-driven close runs.
			if (!event.modifiers().isEmpty() || hostRoot() == null || !hostRoot().pressDialogButton(node(), true)) {
				userClose();
			}
		}
	}

	@Override
	public float offsetX() {
		return super.offsetX();
	}

	@Override
	public float offsetY() {
		return super.offsetY();
	}

	@Override
	public Window setOffset(float offsetX, float offsetY) {
		// Setting the offset from outside clears userPlaced, so the window is not clamped back
		// into its slot as if it had been dragged. Internal moves call super to keep the flag.
		userPlaced = false;
		return super.setOffset(offsetX, offsetY);
	}

	/** Clamps an offset so the span of the given length at base + offset stays within start..end, start winning. */
	private float keptInside(float offset, float base, float length, float start, float end) {
		// The max is applied last, so the start edge wins when the span is longer than start..end.
		// Example: a slot of 0..100, base 10 and length 50 give offsets between -10 and 40, and an
		// offset of 60 becomes 40. With length 150 the upper bound is -60, and the result is -10,
		// which keeps the left edge on the slot.
		return Math.max(start - base, Math.min(offset, end - length - base));
	}
}
