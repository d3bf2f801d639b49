package org.renvebex.strata.core.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.renvebex.strata.api.animation.Easing;
import org.renvebex.strata.api.animation.Interpolator;
import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.command.Shortcuts;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.attribute.popup.Closable;
import org.renvebex.strata.api.control.attribute.popup.Popup;
import org.renvebex.strata.api.control.window.Window;
import org.renvebex.strata.api.event.Event;
import org.renvebex.strata.api.event.EventHandler;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.event.cause.Cause;
import org.renvebex.strata.api.event.cause.CauseFrame;
import org.renvebex.strata.api.event.cause.CauseKeys;
import org.renvebex.strata.api.event.cause.Device;
import org.renvebex.strata.api.event.cause.Origin;
import org.renvebex.strata.api.event.input.FocusReason;
import org.renvebex.strata.api.event.input.InputEvents;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.Modifier;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.input.ScrollKind;
import org.renvebex.strata.api.layout.FlowDirection;
import org.renvebex.strata.api.overlay.Overlay;
import org.renvebex.strata.api.overlay.Overlays;
import org.renvebex.strata.api.screen.Screen;
import org.renvebex.strata.api.state.Source;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.theme.ThemeException;
import org.renvebex.strata.api.transfer.DropEffect;
import org.renvebex.strata.api.transfer.Transfer;
import org.renvebex.strata.core.animation.AnimatorImpl;
import org.renvebex.strata.core.control.Commands;
import org.renvebex.strata.core.event.CharEventImpl;
import org.renvebex.strata.core.event.ControlEventImpl;
import org.renvebex.strata.core.event.DragEventImpl;
import org.renvebex.strata.core.event.EventDispatcher;
import org.renvebex.strata.core.event.FocusEventImpl;
import org.renvebex.strata.core.event.KeyEventImpl;
import org.renvebex.strata.core.event.ModifiersEventImpl;
import org.renvebex.strata.core.event.PointerButtonEventImpl;
import org.renvebex.strata.core.event.PointerEventImpl;
import org.renvebex.strata.core.event.ScrollEventImpl;
import org.renvebex.strata.core.frame.FrameRequests;
import org.renvebex.strata.core.frame.UiThreadImpl;
import org.renvebex.strata.core.input.ClickCounter;
import org.renvebex.strata.core.input.HoldRepeater;
import org.renvebex.strata.core.input.KeyRepeater;
import org.renvebex.strata.core.paint.CanvasPainter;
import org.renvebex.strata.core.state.Binding;
import org.renvebex.strata.core.state.BindingQueue;
import org.renvebex.strata.core.state.Watch;
import org.renvebex.strata.core.text.InlineMetrics;
import org.renvebex.strata.core.text.Mnemonics;
import org.renvebex.strata.core.text.Translations;
import org.renvebex.strata.spi.Canvas;
import org.renvebex.strata.spi.InputContext;
import org.renvebex.strata.spi.Platform;
import org.renvebex.strata.spi.SpriteSizes;

/**
 * The root of one surface: the content tree and the overlay stack above it,
 * with their layout, painting and input dispatch.
 *
 * <p>Painting runs content first, then the layers in stack order, a modal
 * layer over the theme's backdrop.</p>
 */
public final class Root {

  private static volatile FlowDirection languageFlow;
  private static volatile long languageFlowVersion;

  /**
   * How far a press must move before it becomes a drag, in units.
   */
  public static final float DRAG_THRESHOLD = 4;

  /** The fallback fixed offset of a tooltip's top-left from the pointer, in units. */
  public static final float TOOLTIP_OFFSET = 12;

  /** The fallback offset of a drag image from the pointer, in units. */
  public static final float DRAG_IMAGE_OFFSET = 8;

  /** How long a touch must rest still to become a long press, in milliseconds. */
  public static final long LONG_PRESS_MILLIS = 500;

  /** How far a two-finger gesture must move to scroll by a single unit, in units. */
  public static final float TOUCH_SCROLL_UNITS = 10;

  private final Platform platform;
  private final ComponentFactoryImpl ui;
  /** The content and every layer share one pass and one painter. */
  private final LayoutPass layoutPass;
  private final CanvasPainter painter;
  private final Map<Integer, ClickCounter> clickCounters;
  /** Repeats keys for back-ends that report only the first press of a hold. */
  private final KeyRepeater keyRepeater;
  /** Repeats the action of a held press at its own cadence. */
  private final HoldRepeater holdRepeater;
  /** Presses in flight, keyed by pointer and button. */
  private final Map<PressKey, Press> presses;
  /** Releases to consume silently because their press was swallowed. */
  private final Set<PressKey> swallowedReleases;
  /** The pointer tagging events while this root dispatches — the mouse unless
   *  another pointer is in hand; saved and restored around each dispatch. */
  private InputContext pointerContext = InputContext.MOUSE;
  /** Fingers down on a touch surface, by pointer id — their positions give
   *  the midpoint a touch scroll follows. */
  private final Map<Integer, float[]> touches;
  /** A second finger has turned the gesture into a scroll. */
  private boolean touchScroll;

  /** Every open layer, oldest first; the last one is on top. */
  private final List<Layer> layers;
  /** Scratch for layer painting — reused so painting does not allocate every frame. */
  private final List<Layer> paintLayers;
  /**
   * Nodes waiting for a fresh arrangement, and nodes waiting for a fresh
   * measure. Emptied each pass.
   */
  private final List<Node> arrangeRequests;
  private final List<Node> measureRequests;
  private final OverlaysImpl overlays;
  private final BindingQueue bindingQueue;
  /** Bindings attached since the last attach, evaluated once the tree is attached. */
  private final List<Binding<?>> attachedBindings;
  private final List<Watch<?>> watches;

  private final Origin.User user;

  /**
   * The thread that owns this root.
   */
  private final UiThreadImpl uiThread;

  /** The frame gate — owned here so layout and every animator can reach it. */
  private final FrameRequests frames;
  /** The motion engine behind explicit animations. */
  private final AnimatorImpl animator;
  /** The shortcut registry this root dispatches. */
  private final ShortcutsImpl shortcuts;
  /**
   * Command sources of the current scope — cached by scope, dropped on the
   * same marks as the tab order — and scratch for the commands they collect.
   */
  private List<Node> commandSources;
  private Node commandSourceScope;
  private final List<Command> commandScratch;

  /** The node a key grab routes keys to — typically a popup that must own the
   * keys without taking the focus; the listener runs when the grab ends. */
  private Node keyGrab;
  private Runnable keyGrabEnded;

  /** Whether Alt was pressed with nothing else — released alone, it enters
   * the menu bar. */
  private boolean altAlone;

  private Screen screen;
  private Theme theme;
  private Node content;

  private float width;
  private float height;
  private float pixelsPerUnit = 1;
  /** The full surface as a rect, rebuilt on resize. */
  private Rect area = Rect.ZERO;
  private boolean layoutRequested;

  /** The deepest node under the pointer. {@link #hoverLive} records whether
   * {@code POINTER_ENTER} was delivered for it, so enter and exit stay paired. */
  private Node hovered;
  private boolean hoverLive;
  /** The hover was invalidated by a tree change. */
  private boolean hoverStale;
  private boolean pointerInside;
  /** The node holding keyboard focus, if any. */
  private Node focused;
  /** The node receiving focus inside {@code changeFocus} — its gain events
   * are still pending there. */
  private Node focusArriving;
  /** Cached tab order, recomputed when the tree changes. */
  private List<Node> tabOrder;

  private float pointerX;
  private float pointerY;
  /** Updated from every key and pointer event. */
  private Modifiers modifiers;

  /** The component whose tooltip is showing, with the exact tooltip shown —
   * a different one on the next pass means the tooltip changed. */
  private Node tooltipOwner;
  private Tooltip tooltipShown;
  /** The running tooltip's own node, outside every container. */
  private Node tooltipNode;
  /** The hover delay in milliseconds — negative defers to the theme. */
  private long tooltipDelay;
  /** The hovered component whose tooltip waits out its delay. */
  private Node tooltipPending;
  /** When the pending tooltip's wait began. */
  private long tooltipPendingSince;
  /** Set while a pointer press drives focus, so the focus change reports a
   * pointer reason — a click reveals no ring. */
  private boolean focusFromPress;
  /** Whether the focus ring shows — on for keyboard focus, off for pointer focus. */
  private boolean focusVisible;
  private boolean pointerLast;
  /** A forced focus reason — set under an activation change so parking and
   * restoring focus reports {@link FocusReason#ACTIVATION}. */
  private FocusReason forcedReason;

  /** Whether this surface is active. An inactive root parks its focus until
   * it is activated again. */
  private boolean active = true;
  /** The focus parked at inactivation, restored on activation if it can
   * still take focus. */
  private Node inactiveFocus;
  /** The ring state parked at inactivation, restored with the focus. */
  private boolean inactiveFocusVisible;

  /** Sprite sizes for inline glyphs, set by the host; none until then. */
  private SpriteSizes spriteSizes = SpriteSizes.NONE;

  /** The running transfer drag, internal or external, if any. */
  private TransferDrag transferDrag;

  /**
   * The root over {@code platform}, themed by {@code theme}; it binds itself
   * to {@code ui} as it is built.
   */
  public Root(final Platform platform, final Theme theme, final ComponentFactoryImpl ui) {
    this.platform = Objects.requireNonNull(platform, "platform");
    this.theme = Objects.requireNonNull(theme, "theme");
    this.ui = Objects.requireNonNull(ui, "ui");
    final InlineMetrics metrics = InlineMetrics.of(platform.textMetrics());
    this.layoutPass = new LayoutPass(ui, metrics);
    this.painter = new CanvasPainter(metrics);
    this.clickCounters = new HashMap<>();
    this.keyRepeater = new KeyRepeater();
    this.holdRepeater = new HoldRepeater();
    this.presses = new LinkedHashMap<>();
    this.swallowedReleases = new HashSet<>();
    this.touches = new LinkedHashMap<>();
    this.layers = new ArrayList<>();
    this.paintLayers = new ArrayList<>();
    this.arrangeRequests = new ArrayList<>();
    this.measureRequests = new ArrayList<>();
    this.overlays = new OverlaysImpl();
    this.user = new Origin.User(platform.user().orElse(null));
    // The root's gate and animator are the root's own.
    this.uiThread = ui.uiThread();
    this.frames = new FrameRequests();
    this.uiThread.register(this.frames);
    this.bindingQueue = new BindingQueue(frames::request);
    this.animator =
        new AnimatorImpl(
            platform::clock, ui::causes, this.frames, this.uiThread);
    this.attachedBindings = new ArrayList<>();
    this.watches = new ArrayList<>();
    this.shortcuts = new ShortcutsImpl(ui);
    this.commandScratch = new ArrayList<>();
    this.modifiers = Modifiers.NONE;
    // Nothing is laid out yet.
    this.layoutRequested = true;
    this.tooltipDelay = -1;
    ui.bindRoot(this);
  }

  /**
   * The thread this root belongs to.
   */
  public UiThreadImpl uiThread() {
    return this.uiThread;
  }

  /** The factory this root builds through. */
  ComponentFactoryImpl factory() {
    return this.ui;
  }

  /** Marks {@code event} with the pointer in hand, pressure included. */
  <E extends PointerEventImpl> E at(final E event) {
    event.setPointer(this.pointerContext.pointerId(), this.pointerContext.pressure());
    return event;
  }

  /**
   * Whether a pointer hovers — mice and pens move without a press; a finger
   * exists only while it touches, so its motion never means hover.
   */
  private static boolean hovers(final InputContext context) {
    return context.device() != Device.TOUCH;
  }

  /** The motion engine behind explicit animations. */
  public AnimatorImpl animator() {
    return animator;
  }

  /** The frame gate of this root. */
  public FrameRequests frames() {
    return frames;
  }

  /**
   * Fails unless called on this root's UI thread.
   */
  void checkThread() {
    uiThread.checkCurrent();
  }

  /**
   * Requests a frame.
   */
  void repaint() {
    frames.request();
  }

  /**
   * Requests a frame: from another thread right away, on the UI thread at the
   * next frame boundary.
   */
  void repaintNextFrame() {
    if (uiThread.isElsewhere()) {
      frames.request();
    } else {
      frames.atNextFrame(platform.clock().nanoTime());
    }
  }

  /**
   * Sets the frame rate of this surface and requests a frame.
   */
  public void setFrameRate(final int framesPerSecond) {
    frames.setRate(framesPerSecond);
    frames.request();
  }

  /**
   * Requests a frame for the first boundary at or after the given clock time.
   */
  void repaintAt(final long nanos) {
    frames.at(nanos);
  }

  /**
   * The platform clock's time in nanoseconds.
   */
  long nanoTime() {
    return platform.clock().nanoTime();
  }

  /**
   * When the next frame is due, in clock nanoseconds, or
   * {@link Long#MAX_VALUE} when nothing is pending.
   */
  public long nextFrameNanos() {
    final long next = nextChange();
    // A frame never comes before the gate allows it.
    return next == Long.MAX_VALUE
        ? next
        : Math.max(next, frames.earliestAllowed());
  }

  /**
   * Whether {@link #render} at {@code now} has work to do.
   */
  public boolean needsRender(final long now) {
    return frames.needsFrame() || frames.isMoving() || nextChange() <= now;
  }

  /** The next change this root's pending state can cause, in clock nanoseconds. */
  private long nextChange() {
    long next = frames.earliest();
    for (int i = 0; i < layers.size(); i++) {
      final Layer layer = layers.get(i);
      if (layer.isToast() && !layer.fadingOut) {
        // Toast times are platform milliseconds. They are scaled to nanoseconds to compare with
        // the frame gate.
        next = Math.min(next, layer.fadeOutAt() * 1_000_000L);
      }
    }
    // A pending tooltip is due once its delay has run out.
    if (tooltipPending != null) {
      // Example: a wait that began at 10000 ms with a 500 ms delay is due at 10500 ms, which is
      // 10,500,000,000 ns.
      next = Math.min(next, (tooltipPendingSince + tooltipDelay()) * 1_000_000L);
    }
    // No platform key repeat means the repeater fires at its own
    // cadence — a hold must paint as it goes.
    if (!platform.capabilities().sendsKeyRepeat()) {
      final long repeat = keyRepeater.nextFire();
      if (repeat != Long.MAX_VALUE) {
        next = Math.min(next, repeat * 1_000_000L);
      }
    }
    // A held press must wake a motionless surface when it is due.
    final long hold = holdRepeater.nextFire();
    if (hold != Long.MAX_VALUE) {
      next = Math.min(next, hold * 1_000_000L);
    }
    return next;
  }

  public Theme theme() {
    return theme;
  }

  public Node content() {
    return content;
  }

  public Overlays overlays() {
    return overlays;
  }

  /** The current modifier state. */
  public Modifiers modifiers() {
    return modifiers;
  }

  /** The delay a hovered component waits before its tooltip appears, in
   * milliseconds — the theme's {@code tooltip.delay} metric (500 if unset),
   * unless overridden for this root. */
  public long tooltipDelay() {
    if (tooltipDelay >= 0) {
      return tooltipDelay;
    }
    final Theme theme = theme();
    return theme == null
        ? 500
        : Math.max(0, (long) theme.metricOr("tooltip.delay", 500));
  }

  /**
   * Overrides the tooltip delay for this root, in milliseconds.
   *
   * @throws IllegalArgumentException if {@code millis} is negative
   */
  public void setTooltipDelay(final long millis) {
    if (millis < 0) {
      throw new IllegalArgumentException(
          "Tooltip delay must not be negative: " + millis);
    }
    this.tooltipDelay = millis;
  }

  /** Whether the platform convention acts on press rather than on release. */
  public boolean activatesOnPress() {
    return platform.conventions().activateOnPress();
  }

  /**
   * Whether the focus is being moved by a pointer press right now.
   */
  public boolean isFocusFromPress() {
    return focusFromPress;
  }

  /** Whether the focus ring shows — off when a click put the focus there. */
  public boolean isFocusVisible() {
    return focusVisible;
  }

  /**
   * Sets the ring visibility, repainting when the state actually flips —
   * keys raise it, pointer activity lowers it.
   */
  private void showFocus(final boolean visible) {
    if (focusVisible != visible) {
      focusVisible = visible;
      if (focused != null) {
        frames.request();
      }
    }
  }

  /**
   * Sets whether this surface is active. Inactivation parks the focus;
   * activation restores it if it can still take focus.
   */
  public void setActive(final boolean active) {
    if (this.active == active) {
      return;
    }
    this.active = active;
    // Focus changes here report the transition.
    forcedReason = FocusReason.ACTIVATION;
    try {
      if (!active) {
        inactiveFocus = focused;
        inactiveFocusVisible = focusVisible;
        changeFocus(null);
      } else {
        final Node back = inactiveFocus;
        inactiveFocus = null;
        if (back != null && focused == null && canFocus(back)) {
          focusVisible = inactiveFocusVisible;
          changeFocus(back);
        }
      }
    } finally {
      forcedReason = null;
    }
  }

  /** Whether this surface is active. */
  public boolean isActive() {
    return active;
  }

  /**
   * Why the focus is changing now: a forced reason first, then a pointer
   * press; under a user cause, pointer devices give pointer focus and
   * keyboard-like devices keyboard focus; anything else is code.
   */
  private FocusReason focusReason() {
    if (forcedReason != null) {
      return forcedReason;
    }
    if (focusFromPress) {
      return FocusReason.POINTER;
    }
    final Cause cause = ui.causes().current();
    if (cause.origin() instanceof Origin.User) {
      final Device device = cause.context(CauseKeys.DEVICE).orElse(null);
      if (device != null) {
        return switch (device) {
          case MOUSE, TOUCH, PEN -> FocusReason.POINTER;
          case KEYBOARD, CONTROLLER, NARRATOR -> FocusReason.KEYBOARD;
        };
      }
    }
    return FocusReason.CODE;
  }

  /**
   * Replaces the content. A subtree already in a tree, or missing a style
   * key, is rejected before anything changes.
   */
  public void setContent(final Node content) {
    if (content != null) {
      if (content.parentNode() != null || content.root() != null) {
        throw new IllegalArgumentException(
            content.facade() + " is already part of another tree");
      }
      validateTheme(theme, content);
    }
    // Overlays and the tooltip close before the old content detaches.
    overlays.closeAll();
    closeTooltip();
    tooltipPending = null;
    final Node previous = this.content;
    try {
      if (previous != null) {
        detachTree(previous);
      }
    } finally {
      this.content = content;
      try {
        if (content != null) {
          attachTree(content);
        }
      } finally {
        if (previous != null) {
          release(previous);
        }
        requestLayout();
      }
    }
  }

  /**
   * Applies a new theme to every tree of this root and lays out again.
   */
  public void setTheme(final Theme theme) {
    checkTheme(theme);
    this.theme = theme;
    for (final Node top : tops()) {
      visit(top, node -> node.applyTheme(theme));
    }
    requestLayout();
  }

  /**
   * Fails if {@code theme} misses a style key any node of this root —
   * content, layers, running tooltip, drag image — requires.
   *
   * @throws ThemeException if styles are missing
   */
  public void checkTheme(final Theme theme) {
    Objects.requireNonNull(theme, "theme");
    for (final Node top : tops()) {
      validateTheme(theme, top);
    }
  }

  void checkTheme(final Node subtree) {
    validateTheme(theme, subtree);
  }

  public FlowDirection flowDirection() {
    final Node top = this.content;
    if (top != null && top.ownFlowDirection() != null) {
      return top.ownFlowDirection();
    }
    return languageDirection();
  }

  public static FlowDirection languageDirection() {
    final long version = Translations.version();
    final FlowDirection known = languageFlow;
    // The cached direction is reused only while the translations version matches the one it was
    // computed for. A locale change bumps the version and forces a recompute.
    if (known != null && languageFlowVersion == version) {
      return known;
    }
    final Locale locale = Translations.translator().locale();
    // A translator without a locale falls back to left-to-right.
    final FlowDirection direction = locale == null
        ? FlowDirection.LEFT_TO_RIGHT
        : FlowDirection.of(locale);
    languageFlowVersion = version;
    languageFlow = direction;
    return direction;
  }

  /**
   * Drops the cached layout of every node, so text measures again on the
   * next layout.
   */
  public void invalidateText() {
    for (final Node top : tops()) {
      visit(top, Node::invalidateLayout);
    }
  }

  /** Every live tree of this root: content, layers, running tooltip, drag image. */
  private List<Node> tops() {
    final List<Node> tops = new ArrayList<>();
    if (content != null) {
      tops.add(content);
    }
    for (final Layer layer : layers) {
      tops.add(layer.node);
    }
    if (tooltipNode != null) {
      tops.add(tooltipNode);
    }
    if (transferDrag != null && transferDrag.image() != null) {
      tops.add(transferDrag.image());
    }
    return tops;
  }

  /**
   * Attaches a subtree to this root, evaluates the bindings attached meanwhile,
   * then fires {@link Node#fireAttached()} on each node still attached here.
   */
  void attachTree(final Node subtree) {
    // Rejected before any node binds — a refused subtree attaches nothing.
    validateTheme(theme, subtree);
    visit(subtree, node -> node.attach(this));
    treeChanged();
    evaluateAttachedBindings();
    // A one-element array lets the lambda record the first failure. Later failures are added as
    // suppressed.
    final RuntimeException[] failure = new RuntimeException[1];
    visit(subtree, node -> {
      // A listener may detach part of the subtree. Nodes that left this root get no attached
      // callback.
      if (node.root() == this) {
        collect(failure, node::fireAttached);
      }
    });
    // Rethrown after the walk finished, so the tree attached completely.
    if (failure[0] != null) {
      throw failure[0];
    }
  }

  /** Runs one listener, holding a failure to finish the walk. */
  private static void collect(
      final RuntimeException[] failure, final Runnable action) {
    try {
      action.run();
    } catch (final RuntimeException e) {
      if (failure[0] == null) {
        failure[0] = e;
      } else {
        failure[0].addSuppressed(e);
      }
    }
  }

  /** The queue this root's binding evaluations go through. */
  BindingQueue bindingQueue() {
    return bindingQueue;
  }

  /** Queues a freshly attached binding for its initial evaluation at the end
   * of the attach. */
  void bindingAttached(final Binding<?> binding) {
    attachedBindings.add(binding);
  }

  private void evaluateAttachedBindings() {
    if (attachedBindings.isEmpty()) {
      return;
    }
    // Copied and cleared first, so bindings attached while evaluating queue for the next attach
    // instead of changing this loop.
    final List<Binding<?>> attached = List.copyOf(attachedBindings);
    attachedBindings.clear();
    for (final Binding<?> binding : attached) {
      binding.evaluate();
    }
  }

  /** Flushes queued binding evaluations. */
  public boolean flushBindings() {
    return bindingQueue.flush();
  }

  /**
   * Calls {@code listener} on the UI thread whenever the source's value
   * changes, until the returned subscription is cancelled.
   */
  public <T> Subscription watch(final Source<T> source, final Consumer<? super T> listener) {
    checkThread();
    final Watch<T> watch = new Watch<>(source, listener);
    watches.add(watch);
    boolean started = false;
    try {
      // Registered before start, so a listener fired during start finds the watch in the list.
      watch.start(bindingQueue);
      started = true;
    } finally {
      if (!started) {
        // Start failed: unwind whatever it tracked, never leave it registered.
        watch.stop();
        watches.remove(watch);
      }
    }
    return () -> {
      watch.stop();
      watches.remove(watch);
    };
  }

  /**
   * Removes and returns the registered watches without stopping them.
   */
  public List<Watch<?>> takeWatches() {
    final List<Watch<?>> taken = List.copyOf(watches);
    watches.clear();
    return taken;
  }

  /** Stops every running watch and forgets it. */
  public void stopWatches() {
    for (final Watch<?> watch : takeWatches()) {
      watch.stop();
    }
  }

  /**
   * Unbinds a subtree from this root. Detach callbacks run children before
   * parent, so descendant callbacks can read ancestor state intact.
   */
  void detachTree(final Node subtree) {
    final RuntimeException[] failure = new RuntimeException[1];
    // Callbacks run before any node is unbound.
    visitChildrenFirst(subtree, node -> collect(failure, node::fireDetached));
    visit(subtree, node -> {
      if (node == hovered) {
        hovered = null;
        hoverLive = false;
      }
      if (node == focused) {
        // Focus moves off before the node detaches.
        collect(failure, () -> changeFocus(null));
      }
      if (node == tooltipOwner) {
        tooltipOwner = null;
      }
      if (node == tooltipPending) {
        tooltipPending = null;
      }
      if (node == keyGrab) {
        endKeyGrab();
      }
      if (transferDrag != null) {
        transferDrag.detached(node);
      }
      // Presses on a detaching node end here. A press driving a transfer abandons it rather than
      // cancelling mid-walk.
      presses.values().removeIf(press -> {
        if (press.target != node) {
          return false;
        }
        if (press.transfer != null) {
          press.transfer.abandon();
        }
        return true;
      });
      node.detach();
    });
    // An abandoned transfer ends once the walk is done.
    if (transferDrag != null && transferDrag.isAbandoned()) {
      transferDrag.endAbandoned();
    }
    // A tooltip whose owner detached closes, unless the tooltip itself is
    // what detaches.
    if (tooltipOwner == null && tooltipNode != null && tooltipNode != subtree) {
      closeTooltip();
    }
    treeChanged();
    // Failures rethrow once the detach has finished.
    if (failure[0] != null) {
      throw failure[0];
    }
  }

  /**
   * The tree changed: cached orders drop, the hover is re-checked on the next
   * frame, and a focus that can no longer be taken is cleared.
   */
  void treeChanged() {
    frames.request();
    tabOrder = null;
    commandSources = null;
    hoverStale = true;
    // A node that is now hidden, disabled or below a new dialog loses the focus here.
    if (focused != null && !canFocus(focused)) {
      changeFocus(null);
    }
  }

  /** Every style key this subtree demands, checked against {@code theme} —
   * a violation fails at the attach, never at the first paint. */
  private void validateTheme(final Theme theme, final Node subtree) {
    final Set<String> required = new LinkedHashSet<>();
    visit(subtree, node -> required.addAll(node.requiredStyleKeys()));
    final Set<String> missing = theme.missing(required);
    if (!missing.isEmpty()) {
      throw new ThemeException(theme, missing);
    }
  }

  /**
   * Releases the nodes of a subtree that ended up in no root.
   */
  static void release(final Node subtree) {
    visit(subtree, node -> {
      if (node.root() == null) {
        node.released();
      }
    });
  }

  /** Visits every node of a subtree, the node itself first. */
  private static void visit(final Node node, final Consumer<Node> action) {
    action.accept(node);
    if (node instanceof final ContainerNode container) {
      // Copied, so an action that adds or removes children does not disturb the walk.
      for (final Node child : List.copyOf(container.childNodes())) {
        visit(child, action);
      }
    }
  }

  /** Visits children before their node — the teardown order detach needs. */
  private static void visitChildrenFirst(final Node node, final Consumer<Node> action) {
    if (node instanceof final ContainerNode container) {
      for (final Node child : List.copyOf(container.childNodes())) {
        visitChildrenFirst(child, action);
      }
    }
    action.accept(node);
  }

  /** The top ancestor of a node. */
  private static Node topOf(final Node node) {
    Node top = node;
    while (top.parentNode() != null) {
      top = top.parentNode();
    }
    return top;
  }

  /** The layer a node sits in: {@code -1} for the content, {@code >= 0} for
   * an open layer, {@code Integer.MIN_VALUE} for neither. */
  private int layerOf(final Node node) {
    final Node top = topOf(node);
    if (top == content) {
      return -1;
    }
    for (int i = 0; i < layers.size(); i++) {
      if (layers.get(i).node == top) {
        return i;
      }
    }
    return Integer.MIN_VALUE;
  }

  /** The topmost modal layer — the focus scope while it is open. */
  private Layer topDialog() {
    for (int i = layers.size() - 1; i >= 0; i--) {
      if (layers.get(i).modal) {
        return layers.get(i);
      }
    }
    return null;
  }

  /** The index of the topmost modal layer, {@code -1} when none is open. */
  private int topDialogIndex() {
    for (int i = layers.size() - 1; i >= 0; i--) {
      if (layers.get(i).modal) {
        return i;
      }
    }
    return -1;
  }

  /** Updates the surface size, laying out again when it changed. */
  public void resize(final float width, final float height) {
    if (this.width != width || this.height != height) {
      this.width = width;
      this.height = height;
      this.area = new Rect(0, 0, width, height);
      requestLayout();
    }
  }

  /**
   * The units-to-pixels scale in force for painting.
   */
  public float pixelsPerUnit() {
    return pixelsPerUnit;
  }

  /**
   * Sets the scale in force for painting; a changed value re-measures
   * everything.
   */
  public void setPixelsPerUnit(final float pixelsPerUnit) {
    checkPixelsPerUnit(pixelsPerUnit);
    if (pixelsPerUnit != this.pixelsPerUnit) {
      this.pixelsPerUnit = pixelsPerUnit;
      invalidateText();
      requestLayout();
    }
  }

  /** Feeds inline glyphs the host's sprite sizes; glyph advances change with
   * them, so layout remeasures. */
  public void setSpriteSizes(final SpriteSizes sizes) {
    this.spriteSizes = Objects.requireNonNull(sizes, "sizes");
    invalidateText();
    requestLayout();
  }

  /** The size of a registered sprite in units, if the host knows it. */
  public Optional<Size> spriteSize(final SpriteId sprite) {
    return spriteSizes.size(sprite);
  }

  /**
   * Fails unless the scale is greater than 0 and not infinite.
   *
   * @throws IllegalArgumentException if the scale is rejected
   */
  public static void checkPixelsPerUnit(final float pixelsPerUnit) {
    // The negated comparison rejects NaN as well as zero and negatives.
    if (!(pixelsPerUnit > 0) || Float.isInfinite(pixelsPerUnit)) {
      throw new IllegalArgumentException(
          "Pixels per unit must be finite and greater than 0: " + pixelsPerUnit);
    }
  }

  /**
   * The size the content would occupy inside the space offered — a measure
   * pass without arrangement.
   */
  public Size preferredSize(final float availableWidth, final float availableHeight) {
    // The negated comparisons also reject NaN, which fails every comparison.
    if (!(availableWidth >= 0) || !(availableHeight >= 0)) {
      throw new IllegalArgumentException(
          "The space offered must not be negative or NaN: "
              + availableWidth + " by " + availableHeight);
    }
    if (content == null) {
      return Size.ZERO;
    }
    // The probe leaves the content measured for other space, so a real
    // layout must follow.
    requestLayout();
    content.measure(layoutPass, availableWidth, availableHeight);
    return new Size(content.outerWidth(), content.outerHeight());
  }

  void requestLayout() {
    layoutRequested = true;
    frames.request();
  }

  /** Schedules a fresh measure of one node. */
  void requestMeasure(final Node node) {
    measureRequests.add(node);
    layoutRequested = true;
    frames.request();
  }

  /** Schedules a fresh arrangement of one node. */
  void requestArrangement(final Node node) {
    arrangeRequests.add(node);
    layoutRequested = true;
    frames.request();
  }

  /** Re-measures and arranges if something changed since the last layout. */
  public void layout() {
    if (!layoutRequested) {
      return;
    }
    // Cleared before the pass, so requests raised during layout set it again and are not lost.
    layoutRequested = false;
    boolean done = false;
    try {
      layoutLayers();
      done = true;
    } finally {
      // A pass that throws stays requested.
      if (!done) {
        layoutRequested = true;
      }
    }
  }

  private void layoutLayers() {
    final Rect area = this.area;
    // Requested measures run first, until none are left.
    while (!measureRequests.isEmpty()) {
      final List<Node> requests = List.copyOf(measureRequests);
      measureRequests.clear();
      for (final Node node : requests) {
        // Nodes detached since they asked are skipped.
        if (node.root() == this) {
          node.remeasure(layoutPass);
        }
      }
    }
    if (content != null) {
      content.measure(layoutPass, width, height);
      content.arrange(layoutPass, area);
    }
    // Toasts stack down from the top edge, spaced by the theme's margin.
    final Theme toastTheme = theme();
    final float toastMargin =
        toastTheme == null ? 4 : Math.max(0, toastTheme.metricOr("toast.margin", 4));
    // Example with margin 4 and toast heights 30 and 20: the first toast sits at y 4 and the
    // second at y 38.
    float toastY = toastMargin;
    // Copied: layout may change the stack.
    for (final Layer layer : List.copyOf(layers)) {
      if (layer.isToast()) {
        toastY = layer.layoutToast(area, toastY, toastMargin);
      } else {
        layer.layout(area);
      }
    }
    if (tooltipNode != null) {
      layoutTooltip();
    }
    if (transferDrag != null && transferDrag.image() != null) {
      layoutDragImage(transferDrag);
    }
    // Requested arrangements run last, until none are left.
    while (!arrangeRequests.isEmpty()) {
      final List<Node> requests = List.copyOf(arrangeRequests);
      arrangeRequests.clear();
      for (final Node node : requests) {
        if (node.root() == this) {
          node.rearrange(layoutPass);
        }
      }
    }
  }

  /** Places the running tooltip at the theme's offset from the pointer,
   * flipped to the left at the right edge and clamped onto the surface. */
  private void layoutTooltip() {
    final Node node = tooltipNode;
    node.measure(layoutPass, width, height);
    final float tooltipWidth = node.outerWidth();
    final float tooltipHeight = node.outerHeight();
    final Theme theme = theme();
    final float offsetX =
        theme == null ? TOOLTIP_OFFSET : theme.metricOr("tooltip.offset.x", TOOLTIP_OFFSET);
    final float offsetY =
        theme == null ? -TOOLTIP_OFFSET : theme.metricOr("tooltip.offset.y", -TOOLTIP_OFFSET);
    // Whole pixels keep the edge flip from chattering with a moving pointer.
    final float pointerX = (float) Math.floor(this.pointerX);
    final float pointerY = (float) Math.floor(this.pointerY);
    float x = pointerX + offsetX;
    // Past the right edge, the tooltip moves to the pointer's left by the same offset.
    if (x + tooltipWidth > width) {
      x = pointerX - offsetX - tooltipWidth;
    }
    float y = pointerY + offsetY;
    final Node owner = tooltipOwner;
    // With tooltip.below set, the tooltip sits below (or above) the owner.
    if (theme != null && owner != null && theme.metricOr("tooltip.below", 0) != 0) {
      y =
          belowOwner(
              owner.bounds(),
              pointerY,
              tooltipHeight,
              height,
              theme.metricOr("tooltip.below.overlap", 3),
              theme.metricOr("tooltip.below.gap", 5));
    }
    // A tooltip wider than the surface gets x 0, since the max runs after the min.
    x = Math.max(0, Math.min(x, width - tooltipWidth));
    y = Math.max(0, Math.min(y, height - tooltipHeight));
    node.arrange(layoutPass, new Rect(x, y, tooltipWidth, tooltipHeight));
  }

  /** Places the drag image beside the drag position, mirrored for
   * right-to-left and clamped onto the surface. */
  private void layoutDragImage(final TransferDrag drag) {
    final Node node = drag.image();
    node.measure(layoutPass, width, height);
    final float imageWidth = node.outerWidth();
    final float imageHeight = node.outerHeight();
    final float wanted = node.flowDirection() == FlowDirection.RIGHT_TO_LEFT
        ? drag.x() - DRAG_IMAGE_OFFSET - imageWidth
        : drag.x() + DRAG_IMAGE_OFFSET;
    // Clamped onto the surface. An image wider than the surface lands at x 0.
    final float x = Math.max(0, Math.min(wanted, width - imageWidth));
    final float y = Math.max(0, Math.min(drag.y() + DRAG_IMAGE_OFFSET, height - imageHeight));
    node.arrange(layoutPass, new Rect(x, y, imageWidth, imageHeight));
  }

  /**
   * Where a below-the-owner tooltip's top edge lands: below the pointer when
   * there is room under the owner, otherwise above it, eased by the pointer's
   * distance from the owner's edge. Clamping belongs to the caller.
   *
   * @param owner      the owner's bounds
   * @param pointerY   the pointer's vertical position, floored to the pixel
   * @param boxHeight  the measured tooltip height
   * @param hostHeight the surface height
   * @param overlap    the theme's overlap metric
   * @param gap        the theme's gap metric
   */
  private static float belowOwner(final Rect owner, final float pointerY,
      final float boxHeight, final float hostHeight,
      final float overlap, final float gap) {
    final float height = owner.height();
    // A degenerate owner has no band to ease inside: rest beneath it.
    if (!(height > 0)) {
      return owner.bottom() + gap;
    }
    // There is room below when the owner's height repeated under its bottom, plus the tooltip,
    // still ends a gap short of the surface bottom. Otherwise the tooltip goes above the pointer.
    if (owner.bottom() + height + boxHeight <= hostHeight - gap) {
      return pointerY + ease(Math.abs(pointerY + overlap - owner.y()), height, overlap, gap);
    }
    return pointerY - boxHeight
        - ease(Math.abs(pointerY + overlap - owner.bottom()), height, overlap, gap);
  }

  /**
   * Interpolates from {@code height - overlap} at distance 0 to {@code gap}
   * at the owner's full height, rounded.
   */
  private static float ease(final float distance, final float height,
      final float overlap, final float gap) {
    // Worked numbers for height 20, overlap 3 and gap 5: distance 0 gives 17, distance 10 gives 17
    // + 0.5 × (5 − 17) = 11, and distance 20 or more gives 5. The distance is capped at the
    // height, so t stays in 0..1.
    final float t = Math.min(distance, height) / height;
    return Math.round(height - overlap + t * (gap - (height - overlap)));
  }

  /**
   * Runs the due timers, lays out, then paints the content, each open layer
   * (a modal one over the backdrop), the tooltip and the drag image, and
   * requests the hover cursor.
   */
  public void render(final Canvas canvas) {
    final long now = platform.clock().nanoTime();
    frames.frameStarted(now);
    frames.prune(now);
    pumpKeyRepeat();
    pumpLongPress();
    pumpHoldRepeat();
    expireToasts();
    showPendingTooltip();
    // A drag resting at a scrollable edge scrolls once per frame.
    if (transferDrag != null) {
      edgeScroll(transferDrag);
    }
    layout();
    // Content may have moved under a still pointer: re-check the hover.
    if (hoverStale && pointerInside) {
      updateHover(pointerX, pointerY, modifiers);
      updateTooltip();
      layout();
    }
    hoverStale = false;
    // Cleared only after layout and hover work, so requests made during them are discarded. The
    // check below reopens the next frame for work still left.
    frames.clear();
    // Work left over opens the next frame.
    if (layoutRequested || !bindingQueue.isEmpty() || uiThread.hasQueued()) {
      frames.request();
    }
    final CanvasPainter frame =
        painter.begin(canvas, platform.capabilities(), pixelsPerUnit);
    if (content != null) {
      content.paint(frame);
    }
    if (!layers.isEmpty()) {
      final Rect area = this.area;
      final Paint backdrop = theme.paintOr("overlay.backdrop", Paint.NONE);
      // Painted over a stable copy in the reused scratch list.
      final List<Layer> painting = paintLayers;
      for (int i = 0; i < layers.size(); i++) {
        painting.add(layers.get(i));
      }
      try {
        for (int i = 0; i < painting.size(); i++) {
          final Layer layer = painting.get(i);
          if (layer.open) {
            canvas.nextLayer();
            if (layer.modal) {
              backdrop.paint(frame, area);
            }
            // A clipped popup is clipped to its area intersected with the surface.
            if (layer.clipped && layer.area != null) {
              canvas.pushClip(layer.area.intersect(area));
              try {
                layer.node.paint(frame);
              } finally {
                canvas.popClip();
              }
            } else {
              layer.node.paint(frame);
            }
          }
        }
      } finally {
        painting.clear();
      }
    }
    // The tooltip paints on its own layer above everything open.
    if (tooltipNode != null) {
      canvas.nextLayer();
      tooltipNode.paint(frame);
    }
    // The drag image paints on top of all.
    final Node image = transferDrag == null ? null : transferDrag.image();
    if (image != null) {
      canvas.nextLayer();
      image.paint(frame);
    }
    requestHoverCursor(canvas);
  }

  /** Lets the node under a transfer drag scroll when the drag rests at its
   * edge; the first node that scrolls moves the drag again and keeps frames
   * coming. */
  private void edgeScroll(final TransferDrag drag) {
    layout();
    for (Node node = hitTest(drag.x(), drag.y()); node != null; node = node.parentNode()) {
      if (node.hooks().edgeScroll(drag.x(), drag.y())) {
        // A drag resting at an edge asks for the next frame so scrolling continues without motion.
        frames.atNextFrame(platform.clock().nanoTime());
        try (CauseFrame frame = inputFrame(Device.MOUSE, modifiers)) {
          drag.moved(drag.x(), drag.y(), modifiers);
        }
        return;
      }
    }
  }

  /** Ends every toast whose time ran out: a toast with a fade animates its
   * opacity to zero over the time left and closes when that finishes; the
   * rest close at once. */
  private void expireToasts() {
    if (layers.isEmpty()) {
      return;
    }
    final long now = platform.clock().millis();
    boolean due = false;
    // A cheap scan first. The copy and the loop below run only when some toast is due.
    for (int i = 0; i < layers.size() && !due; i++) {
      final Layer layer = layers.get(i);
      due = layer.isToast() && !layer.fadingOut && now >= layer.fadeOutAt();
    }
    if (!due) {
      return;
    }
    // Copied: closing changes the stack.
    for (final Layer layer : List.copyOf(layers)) {
      // A toast already fading is skipped, so its fade starts only once.
      if (!layer.isToast() || layer.fadingOut || now < layer.fadeOutAt()) {
        continue;
      }
      if (layer.fadeMillis > 0) {
        layer.fadingOut = true;
        animator
            .animate(
                layer.node.facade(),
                Component.OPACITY,
                0f,
                Math.max(0, layer.expiresAt - now),
                Easing.EASE_IN,
                Interpolator.FLOAT)
            .onFinished(layer::close);
      } else {
        layer.close();
      }
    }
  }

  /**
   * Requests the cursor: an internal drag's own, else the cursor of the
   * nearest usable hovered node or ancestor that sets one, else the arrow
   * while anything is hovered.
   */
  private void requestHoverCursor(final Canvas canvas) {
    if (transferDrag != null && transferDrag.isInternal()) {
      requestCursor(canvas, transferDrag.cursor());
      return;
    }
    for (Node node = usableAncestor(hovered); node != null; node = node.parentNode()) {
      if (node.cursor() != null) {
        requestCursor(canvas, node.cursor());
        return;
      }
    }
    if (hovered != null) {
      canvas.requestCursor(CursorKind.ARROW);
    }
  }

  /**
   * Requests the most specific cursor of the fallback chain this canvas can
   * show, down to the arrow.
   */
  private static void requestCursor(final Canvas canvas, final CursorKind cursor) {
    var kind = cursor;
    // Steps down the fallback chain until the canvas can show a kind. The arrow always ends the
    // chain.
    while (kind != CursorKind.ARROW && !canvas.showsCursor(kind)) {
      kind = kind.fallback();
    }
    canvas.requestCursor(kind);
  }

  /**
   * Starts repeating {@code action} for a held press on {@code node}.
   */
  public void startHoldRepeat(final Node node, final Runnable action) {
    holdRepeater.start(node, action, platform.clock().millis());
    // The surface must wake for the repeats with nothing else happening.
    frames.request();
  }

  /**
   * Stops the hold repeat of {@code node}.
   */
  public void stopHoldRepeat(final Node node) {
    holdRepeater.stop(node);
  }

  /**
   * Runs the held action when due; an owner that left this root or became
   * unusable ends the hold.
   */
  private void pumpHoldRepeat() {
    final Object owner = holdRepeater.owner();
    if (owner == null) {
      return;
    }
    final Node node = (Node) owner;
    // A holder that detached or became unusable stops the repeat before its action runs again.
    if (node.root() != this || !isUsable(node)) {
      holdRepeater.stop(node);
      return;
    }
    final Runnable action = holdRepeater.poll(platform.clock().millis());
    if (action != null) {
      try (CauseFrame frame = inputFrame(Device.MOUSE, modifiers)) {
        action.run();
      }
    }
  }

  /**
   * Dispatches a repeat of a held key when due, for platforms that send none.
   */
  private void pumpKeyRepeat() {
    if (platform.capabilities().sendsKeyRepeat()) {
      return;
    }
    final Key key = keyRepeater.poll(platform.clock().millis());
    if (key != null) {
      // Repeats carry the modifiers captured when the key went down, not the current state.
      try (CauseFrame frame = inputFrame(Device.KEYBOARD, keyRepeater.modifiers())) {
        dispatchKey(key, KeyAction.REPEAT, keyRepeater.modifiers());
      }
    }
  }

  /**
   * Binds the screen that this root's input causes name.
   */
  public void setScreen(final Screen screen) {
    this.screen = screen;
  }

  /**
   * Opens a user input cause frame: origin, device, modifiers, and the
   * screen if one is bound.
   */
  private CauseFrame inputFrame(final Device device, final Modifiers modifiers) {
    final CauseFrame frame =
        ui.causes()
            .pushFrame()
            .put(CauseKeys.ORIGIN, user)
            .put(CauseKeys.DEVICE, device)
            .put(CauseKeys.MODIFIERS, modifiers);
    if (screen != null) {
      frame.put(CauseKeys.SCREEN, screen);
    }
    return frame;
  }

  /**
   * Routes mouse motion. Returns whether the pointer is over content or
   * drives a drag.
   */
  public boolean pointerMoved(final float x, final float y, final Modifiers modifiers) {
    return pointerMoved(x, y, modifiers, InputContext.MOUSE);
  }

  /**
   * Routes motion of the given pointer.
   */
  public boolean pointerMoved(
      final float x, final float y, final Modifiers modifiers, final InputContext context) {
    frames.request();
    // The previous context is restored in finally, so nested dispatch from handlers keeps its own
    // pointer.
    final InputContext previous = this.pointerContext;
    this.pointerContext = context;
    try (CauseFrame frame = inputFrame(context.device(), modifiers)) {
      return handlePointerMoved(x, y, modifiers);
    } finally {
      this.pointerContext = previous;
    }
  }

  private boolean handlePointerMoved(
      final float x, final float y, final Modifiers modifiers) {
    final InputContext context = this.pointerContext;
    final boolean hovers = hovers(context);
    pointerX = x;
    pointerY = y;
    if (hovers) {
      pointerInside = true;
    }
    updateModifiers(modifiers, null, null);
    if (!hovers && touchMoved(x, y, modifiers, context.pointerId())) {
      return true;
    }
    boolean dragging = false;
    boolean scrollStarts = false;
    for (final Map.Entry<PressKey, Press> entry : presses.entrySet()) {
      // Only this pointer's presses move.
      if (entry.getKey().pointer() != context.pointerId()) {
        continue;
      }
      final MouseButton button = entry.getKey().button();
      final Press press = entry.getValue();
      final Node target = press.target;
      try (CauseFrame frame = ui.causes().pushFrame()
          .put(CauseKeys.BUTTON, button).put(CauseKeys.CLICKS, press.clicks)) {
        if (!press.dragging
            && (Math.abs(x - press.startX) > DRAG_THRESHOLD
            || Math.abs(y - press.startY) > DRAG_THRESHOLD)) {
          // Two fingers read as a scroll, not a drag.
          if (press.touch && touches.size() > 1) {
            // Leaves the loop before any drag starts. startTouchScroll then ends every touch
            // press, including ones later in the map.
            scrollStarts = true;
            break;
          }
          // A moved touch is no long press.
          press.longPressAt = -1;
          press.dragging = true;
          final DragEventImpl start =
              at(new DragEventImpl(
                  target.facade(),
                  press.startX,
                  press.startY,
                  modifiers,
                  button,
                  press.clicks,
                  press.startX,
                  press.startY,
                  0,
                  0));
          // One transfer drag at a time.
          if (transferDrag == null) {
            // Only the first drag may request a transfer while none runs.
            start.allowTransfer();
          }
          target.fire(InputEvents.DRAG_START, start);
          // Rechecked because a DRAG_START handler may have started a transfer elsewhere.
          if (start.transferRequest() != null && transferDrag == null) {
            startTransfer(press, start.transferRequest());
          }
        }
        if (press.transfer != null) {
          press.transfer.moved(x, y, modifiers);
          dragging = true;
        } else if (press.dragging && target.root() == this) {
          target.fire(
              InputEvents.DRAG,
              at(new DragEventImpl(
                  target.facade(),
                  x,
                  y,
                  modifiers,
                  button,
                  press.clicks,
                  press.startX,
                  press.startY,
                  x - press.lastX,
                  y - press.lastY)));
          dragging = true;
        }
      }
      // Updated for every press of this pointer, dragging or not, so the first DRAG delta is
      // measured from the latest motion.
      press.lastX = x;
      press.lastY = y;
    }
    if (scrollStarts) {
      startTouchScroll(modifiers);
      // Measured from where the fingers stand now, by the normal move path.
      touchMoved(x, y, modifiers, context.pointerId());
      return true;
    }
    // Tracks this finger's position.
    final float[] touch = hovers ? null : touches.get(context.pointerId());
    if (touch != null) {
      touch[0] = x;
      touch[1] = y;
    }
    if (!hovers) {
      // Touch does not hover.
      return dragging || hitTest(x, y) != null;
    }
    updateHover(x, y, modifiers);
    if (hovered != null && hoverLive) {
      hovered.fire(
          InputEvents.POINTER_MOVE,
          at(new PointerEventImpl(hovered.facade(), x, y, modifiers)));
    }
    updateTooltip();
    return dragging || hovered != null;
  }

  /** Scrolls by the motion of the fingers' midpoint while a touch scroll
   * runs — {@code true} keeps the motion out of hover. */
  private boolean touchMoved(
      final float x, final float y, final Modifiers modifiers, final int pointer) {
    final float[] at = touches.get(pointer);
    if (at == null || !touchScroll) {
      return false;
    }
    final float fromX = touchMidX();
    final float fromY = touchMidY();
    at[0] = x;
    at[1] = y;
    final float toX = touchMidX();
    final float toY = touchMidY();
    if (fromX != toX || fromY != toY) {
      // Example: a midpoint moving 25 units down scrolls 2.5 units.
      handleScroll(toX, toY, (toX - fromX) / TOUCH_SCROLL_UNITS,
          (toY - fromY) / TOUCH_SCROLL_UNITS, ScrollKind.PRECISE, modifiers, false);
    }
    return true;
  }

  /** The horizontal midpoint of the first two fingers. */
  private float touchMidX() {
    float sum = 0;
    int count = 0;
    for (final float[] at : touches.values()) {
      sum += at[0];
      // Only the first two fingers in insertion order count. A third finger never moves the
      // midpoint.
      if (++count == 2) {
        return sum / 2;
      }
    }
    // With a single finger down its own coordinate comes back as the "midpoint". With no fingers
    // the result is 0.
    return count == 0 ? 0 : sum;
  }

  /** The vertical midpoint, per {@link #touchMidX()}. */
  private float touchMidY() {
    float sum = 0;
    int count = 0;
    for (final float[] at : touches.values()) {
      sum += at[1];
      if (++count == 2) {
        return sum / 2;
      }
    }
    return count == 0 ? 0 : sum;
  }

  /** Ends every touch press without a click — its gesture scrolls now, and
   * its release is swallowed. */
  private void startTouchScroll(final Modifiers modifiers) {
    touchScroll = true;
    for (final Map.Entry<PressKey, Press> entry : List.copyOf(presses.entrySet())) {
      final Press press = entry.getValue();
      if (!press.touch) {
        continue;
      }
      presses.remove(entry.getKey());
      swallowedReleases.add(entry.getKey());
      endPress(press, entry.getKey().button(), press.lastX, press.lastY, modifiers, false);
    }
  }

  /**
   * Opens the context menu of touch presses that rested still past the
   * long-press time, at the press point.
   */
  private void pumpLongPress() {
    if (presses.isEmpty()) {
      return;
    }
    final long now = platform.clock().millis();
    for (final Map.Entry<PressKey, Press> entry : List.copyOf(presses.entrySet())) {
      final Press press = entry.getValue();
      // Spent timers are -1. Dragging presses and presses not yet due are skipped.
      if (press.longPressAt < 0 || press.dragging || now < press.longPressAt) {
        continue;
      }
      // Disarmed before opening, so a press fires its long press at most once.
      press.longPressAt = -1;
      if (press.target.root() != this) {
        continue;
      }
      // The menu opens under this finger's pointer.
      final InputContext previous = this.pointerContext;
      this.pointerContext = InputContext.touch(entry.getKey().pointer());
      try (CauseFrame frame = inputFrame(Device.TOUCH, modifiers)) {
        // Only a menu that was actually requested marks the press, so its release does not click.
        if (openContextMenu(press.target, press.startX, press.startY, true)) {
          press.longPressed = true;
        }
      } finally {
        this.pointerContext = previous;
      }
    }
  }

  /** Turns an accepted transfer request into a running internal drag; the
   * press moves to the request's source. */
  private void startTransfer(final Press press, final DragEventImpl.TransferRequest request) {
    final Node source = ui.nodeOf(request.source());
    // A source outside this root starts nothing. The press keeps dragging normally.
    if (source.root() != this) {
      return;
    }
    final TransferDrag drag = TransferDrag.internal(this, source, request);
    transferDrag = drag;
    press.transfer = drag;
    final Node pressed = press.target;
    if (pressed != source) {
      press.target = source;
      // The originally pressed node loses its pressed mark unless another press still targets it.
      if (presses.values().stream().noneMatch(other -> other.target == pressed)) {
        pressed.setPressed(false);
      }
    }
    requestLayout();
  }

  /** Forgets a finished transfer drag. */
  void transferEnded(final TransferDrag drag) {
    if (transferDrag == drag) {
      transferDrag = null;
    }
    // Presses no longer drive it.
    for (final Press press : presses.values()) {
      if (press.transfer == drag) {
        press.transfer = null;
      }
    }
    requestLayout();
  }

  /**
   * Routes a mouse button press or release. Returns whether the surface
   * used it.
   */
  public boolean pointerButton(
      final float x,
      final float y,
      final MouseButton button,
      final boolean pressed,
      final Modifiers modifiers) {
    return pointerButton(x, y, button, pressed, modifiers, InputContext.MOUSE);
  }

  /** Routes a button press or release of the given pointer. */
  public boolean pointerButton(
      final float x,
      final float y,
      final MouseButton button,
      final boolean pressed,
      final Modifiers modifiers,
      final InputContext context) {
    frames.request();
    final InputContext previous = this.pointerContext;
    this.pointerContext = context;
    try (CauseFrame frame = inputFrame(context.device(), modifiers).put(CauseKeys.BUTTON, button)) {
      return handlePointerButton(x, y, button, pressed, modifiers);
    } finally {
      this.pointerContext = previous;
    }
  }

  private boolean handlePointerButton(
      final float x,
      final float y,
      final MouseButton button,
      final boolean pressed,
      final Modifiers modifiers) {
    updateModifiers(modifiers, null, null);
    final boolean used = pressed
        ? pointerPressed(x, y, button, modifiers)
        : pointerReleased(x, y, button, modifiers);
    updateTooltip();
    return used;
  }

  /** @return whether the press was used by the surface */
  private boolean pointerPressed(
      final float x,
      final float y,
      final MouseButton button,
      final Modifiers modifiers) {
    final InputContext context = this.pointerContext;
    final boolean hovers = hovers(context);
    final PressKey key = new PressKey(context.pointerId(), button);
    pointerX = x;
    pointerY = y;
    if (hovers) {
      pointerInside = true;
    }
    altAlone = false;
    endKeyGrab();
    // A previous press whose release never arrived ends first.
    swallowedReleases.remove(key);
    // A press still registered for this key lost its release. It is ended without a click so the
    // pressed state and any transfer settle.
    final Press stale = presses.remove(key);
    if (stale != null) {
      endPress(stale, button, stale.lastX, stale.lastY, modifiers, false);
    }
    if (!hovers) {
      touches.put(context.pointerId(), new float[] {x, y});
      // A gesture already scrolling swallows further fingers.
      if (touchScroll) {
        swallowedReleases.add(key);
        return true;
      }
    }
    // A press hides the focus ring.
    pointerLast = true;
    showFocus(false);
    // A touch has no hover: hit-test where it lands.
    final Node target;
    if (hovers) {
      updateHover(x, y, modifiers);
      target = hovered;
    } else {
      layout();
      target = hitTest(x, y);
    }
    // Light-dismiss layers above the target close, swallowing the press; a
    // modal layer stops the walk.
    final int pressedLayer = target == null ? -1 : layerOf(target);
    boolean dismissed = false;
    // Copied: a close runs callbacks, and the list must not shift under the walk.
    final List<Layer> layers = List.copyOf(this.layers);
    // Only layers above the pressed one are walked. A press on content (-1) or on nothing walks
    // every layer down to index 0.
    for (int i = layers.size() - 1; i > pressedLayer; i--) {
      final Layer layer = layers.get(i);
      if (layer.modal) {
        break;
      }
      // Closed layers, toasts and layers without light dismiss are stepped over, but they do not
      // stop the walk.
      if (!layer.open || layer.isToast() || !layer.lightDismiss) {
        continue;
      }
      // Set before asking, so even a refused close swallows the press.
      dismissed = true;
      // A refused close keeps the layer open and stops the walk.
      if (!mayDismiss(layer)) {
        break;
      }
      layer.close();
    }
    if (dismissed) {
      // The dismissing press is swallowed whole.
      swallowedReleases.add(key);
      if (hovers) {
        updateHover(x, y, modifiers);
      }
      return true;
    }
    if (target == null) {
      // A modal backdrop swallows the press; otherwise a press on nothing
      // clears the focus.
      if (topDialog() != null) {
        swallowedReleases.add(key);
        return true;
      }
      changeFocus(null);
      return false;
    }
    // Hidden and disabled components answer no presses.
    if (!isUsable(target)) {
      swallowedReleases.add(key);
      return true;
    }
    // Every press moves the focus to the nearest focusable ancestor.
    focusFromPress = true;
    try {
      changeFocus(focusableAncestor(target));
    } finally {
      focusFromPress = false;
    }
    // Every ancestor hears of the press within it.
    for (Node node = target; node != null; node = node.parentNode()) {
      node.hooks().pressedWithin(target.facade());
    }
    final long now = platform.clock().millis();
    // One click counter per pointer.
    final int clicks = clickCounters
        .computeIfAbsent(context.pointerId(), id -> new ClickCounter())
        .press(target, button, x, y, now);
    final Press press = new Press(target, clicks, x, y);
    if (!hovers) {
      press.touch = true;
      // Only the first touch down arms a long press.
      if (presses.values().stream().noneMatch(other -> other.touch)) {
        press.longPressAt = now + LONG_PRESS_MILLIS;
        // Schedules a frame at the long-press moment so pumpLongPress runs even on a still
        // surface.
        frames.at(platform.clock().nanoTime() + LONG_PRESS_MILLIS * 1_000_000L);
      }
    }
    presses.put(key, press);
    target.setPressed(true);
    final boolean handled;
    try (CauseFrame frame = ui.causes().pushFrame().put(CauseKeys.CLICKS, clicks)) {
      handled =
          target
              .fire(
                  InputEvents.POINTER_PRESS,
                  at(new PointerButtonEventImpl(target.facade(), x, y, modifiers, button, clicks)))
              .isHandled();
    }
    // Where the platform acts on press, an unhandled right press opens the
    // context menu.
    if (button == MouseButton.RIGHT && !handled && activatesOnPress() && target.root() == this) {
      openContextMenu(target, x, y, true);
    }
    return true;
  }

  /** @return whether the release was used by the surface */
  private boolean pointerReleased(
      final float x,
      final float y,
      final MouseButton button,
      final Modifiers modifiers) {
    final InputContext context = this.pointerContext;
    final boolean hovers = hovers(context);
    final PressKey key = new PressKey(context.pointerId(), button);
    pointerX = x;
    pointerY = y;
    if (hovers) {
      pointerInside = true;
    } else {
      // A touch release drops its finger. The scroll gesture ends only when the last finger lifts.
      touches.remove(context.pointerId());
      if (touches.isEmpty()) {
        touchScroll = false;
      }
    }
    final Press press = presses.remove(key);
    if (press == null) {
      // A swallowed release is consumed exactly once.
      return swallowedReleases.remove(key);
    }
    // A press that opened a menu by long press does not click.
    final boolean clicked = endPress(press, button, x, y, modifiers, !press.longPressed);
    // Where the platform acts on release, an unhandled right click opens the
    // context menu.
    if (clicked && button == MouseButton.RIGHT && !activatesOnPress()) {
      openContextMenu(press.target, x, y, true);
    }
    // Content may have moved under the pointer during the press.
    if (hovers) {
      updateHover(x, y, modifiers);
    }
    return true;
  }

  /**
   * Ends a press at {@code (x, y)}: clears the pressed state, fires the
   * release, settles a transfer drag, ends a drag, or fires a click when
   * {@code mayClick} allows and the release lands on the usable target.
   *
   * @return whether a {@code CLICK} was delivered and left unhandled
   */
  private boolean endPress(
      final Press press,
      final MouseButton button,
      final float x,
      final float y,
      final Modifiers modifiers,
      final boolean mayClick) {
    final Node target = press.target;
    // Another press on the same node keeps it pressed.
    if (presses.values().stream().noneMatch(other -> other.target == target)) {
      target.setPressed(false);
    }
    // A press orphaned by a tree change settles without callbacks.
    if (target.root() != this) {
      if (press.transfer != null) {
        press.transfer.cancel();
      }
      return false;
    }
    try (CauseFrame frame = ui.causes().pushFrame().put(CauseKeys.CLICKS, press.clicks)) {
      target.fire(
          InputEvents.POINTER_RELEASE,
          at(new PointerButtonEventImpl(target.facade(), x, y, modifiers, button, press.clicks)));
      final TransferDrag drag = press.transfer;
      if (drag != null) {
        // A release that may click drops; otherwise the transfer cancels.
        if (mayClick) {
          drag.release(x, y, modifiers, false);
        } else {
          drag.cancel();
        }
      }
      if (press.dragging && target.root() == this) {
        target.fire(
            InputEvents.DRAG_END,
            at(new DragEventImpl(
                target.facade(),
                x,
                y,
                modifiers,
                button,
                press.clicks,
                press.startX,
                press.startY,
                x - press.lastX,
                y - press.lastY)));
        return false;
      }
      // A detached tree takes its clicks with it.
      if (!mayClick || target.root() != this) {
        return false;
      }
      // A release that slid off the target, or a target that became unusable during the press,
      // gives no click.
      if (!isUsable(target) || !target.bounds().contains(x, y)) {
        return false;
      }
      // The click's handlers may detach the target.
      return !target
              .fire(InputEvents.CLICK
              , at(new PointerButtonEventImpl(target.facade(), x, y, modifiers, button, press.clicks)))
              .isHandled()
          && target.root() == this;
    }
  }

  /**
   * Opens the context menu of {@code from} or its nearest ancestor that
   * declares one — at the pointer, or at the owner's bounds. The owner's
   * {@code SHOW_CONTEXT_MENU} request decides which popup opens, if any.
   *
   * @return whether a context menu was requested
   */
  private boolean openContextMenu(
      final Node from, final float x, final float y, final boolean atPointer) {
    for (Node node = usableAncestor(from); node != null; node = node.parentNode()) {
      final Popup<?> popup = node.contextMenu();
      if (popup == null) {
        continue;
      }
      final Node owner = node;
      owner.request(
          HasContextMenu.SHOW_CONTEXT_MENU,
          popup,
          chosen -> {
            if (chosen == null || chosen.isOpen()) {
              return;
            }
            if (atPointer) {
              chosen.openAt(x, y);
            } else {
              chosen.open(owner.bounds());
            }
          });
      return true;
    }
    return false;
  }

  /** Whether a node and its ancestors are all visible and enabled. */
  private static boolean isUsable(final Node node) {
    for (Node candidate = node; candidate != null; candidate = candidate.parentNode()) {
      if (!candidate.isVisible() || !candidate.isEnabled()) {
        return false;
      }
    }
    return true;
  }

  /** The nearest ancestor (or {@code node} itself) above every hidden or
   * disabled node of the chain. */
  static Node usableAncestor(final Node node) {
    Node usable = node;
    for (Node candidate = node; candidate != null; candidate = candidate.parentNode()) {
      if (!candidate.isVisible() || !candidate.isEnabled()) {
        // Each hidden or disabled node moves the answer to its parent. After the walk, the answer
        // sits just above the outermost unusable node. For a chain button → panel(disabled) →
        // root, the result is root. A null node gives null.
        usable = candidate.parentNode();
      }
    }
    return usable;
  }

  /**
   * Routes a mouse scroll. Returns whether a handler claimed it.
   */
  public boolean scroll(
      final float x,
      final float y,
      final float scrollX,
      final float scrollY,
      final ScrollKind kind,
      final Modifiers modifiers) {
    return scroll(x, y, scrollX, scrollY, kind, modifiers, InputContext.MOUSE);
  }

  /** Routes a scroll of the given pointer; pointers that do not hover
   * scroll without moving the hover. */
  public boolean scroll(
      final float x,
      final float y,
      final float scrollX,
      final float scrollY,
      final ScrollKind kind,
      final Modifiers modifiers,
      final InputContext context) {
    frames.request();
    final InputContext previous = this.pointerContext;
    this.pointerContext = context;
    try (CauseFrame frame = inputFrame(context.device(), modifiers)) {
      return handleScroll(x, y, scrollX, scrollY, kind, modifiers, hovers(context));
    } finally {
      this.pointerContext = previous;
    }
  }

  private boolean handleScroll(
      final float x, final float y, final float scrollX, final float scrollY,
      final ScrollKind kind, final Modifiers modifiers, final boolean hovers) {
    pointerX = x;
    pointerY = y;
    updateModifiers(modifiers, null, null);
    // Hidden and disabled nodes pass the scroll to their usable ancestor.
    final Node target;
    if (hovers) {
      pointerInside = true;
      updateHover(x, y, modifiers);
      // A hovered node inside a hidden or disabled subtree hands the scroll up to its usable
      // ancestor.
      target = usableAncestor(hovered);
    } else {
      layout();
      target = usableAncestor(hitTest(x, y));
    }
    if (target == null) {
      return false;
    }
    final boolean handled =
        target
            .fire(
                InputEvents.SCROLL,
                at(new ScrollEventImpl(target.facade(), x, y, modifiers, scrollX, scrollY, kind)))
            .isHandled();
    // The scroll may have moved the content under the pointer.
    if (handled && hovers) {
      layout();
      updateHover(x, y, modifiers);
      updateTooltip();
    }
    return handled;
  }

  /**
   * The mouse left the surface: the hover and the tooltip clear; an internal
   * drag is told it left.
   */
  public void pointerLeft() {
    frames.request();
    try (CauseFrame frame = inputFrame(Device.MOUSE, modifiers)) {
      handlePointerLeft();
    }
  }

  /**
   * An external drag entered the surface. Returns the drop effect at the
   * position, if any; empty while an internal drag runs.
   */
  public Optional<DropEffect> dragEntered(
      final float x,
      final float y,
      final Transfer transfer,
      final Set<DropEffect> allowed,
      final Modifiers modifiers) {
    Objects.requireNonNull(transfer, "transfer");
    if (allowed.isEmpty()) {
      throw new IllegalArgumentException("A drag must allow at least one drop effect");
    }
    frames.request();
    try (CauseFrame frame = inputFrame(Device.MOUSE, modifiers)) {
      // A running internal drag is left alone.
      if (transferDrag != null) {
        if (transferDrag.isInternal()) {
          return Optional.empty();
        }
        // A new enter ends the previous external drag.
        transferDrag.cancel();
      }
      // The allowed set is copied, so later changes to the caller's set have no effect.
      // EnumSet.copyOf of an empty set would throw, so the check above keeps it non-empty.
      transferDrag =
          TransferDrag.external(
              this, transfer, Collections.unmodifiableSet(EnumSet.copyOf(allowed)));
      return externalMoved(x, y, modifiers);
    }
  }

  /**
   * An external drag moved within the surface. Returns the drop effect at
   * the position; empty when no external drag runs.
   */
  public Optional<DropEffect> dragMoved(
      final float x, final float y, final Modifiers modifiers) {
    if (transferDrag == null || transferDrag.isInternal()) {
      return Optional.empty();
    }
    frames.request();
    try (CauseFrame frame = inputFrame(Device.MOUSE, modifiers)) {
      return externalMoved(x, y, modifiers);
    }
  }

  /** Syncs the pointer and modifiers, moves the external drag, and reads
   * its drop effect. */
  private Optional<DropEffect> externalMoved(
      final float x, final float y, final Modifiers modifiers) {
    pointerX = x;
    pointerY = y;
    updateModifiers(modifiers, null, null);
    transferDrag.moved(x, y, modifiers);
    // The drag may end during moved and clear transferDrag, so it is read again here.
    return Optional.ofNullable(transferDrag == null ? null : transferDrag.effect());
  }

  /**
   * An external drag left the surface without dropping — it is cancelled.
   */
  public void dragExited() {
    if (transferDrag == null || transferDrag.isInternal()) {
      return;
    }
    frames.request();
    try (CauseFrame frame = inputFrame(Device.MOUSE, modifiers)) {
      transferDrag.cancel();
    }
  }

  /**
   * An external payload was dropped on the surface. Returns the effect of the
   * drop, empty when nobody accepted it or while an internal drag runs.
   */
  public Optional<DropEffect> dropped(
      final float x, final float y, final Transfer transfer, final Modifiers modifiers) {
    Objects.requireNonNull(transfer, "transfer");
    if (transferDrag != null && transferDrag.isInternal()) {
      return Optional.empty();
    }
    frames.request();
    try (CauseFrame frame = inputFrame(Device.MOUSE, modifiers)) {
      if (transferDrag == null) {
        transferDrag =
            TransferDrag.external(
                this,
                transfer,
                Collections.unmodifiableSet(EnumSet.allOf(DropEffect.class)));
      } else {
        transferDrag.setTransfer(transfer);
      }
      pointerX = x;
      pointerY = y;
      updateModifiers(modifiers, null, null);
      return Optional.ofNullable(transferDrag.release(x, y, modifiers, true));
    }
  }

  /** The last reported pointer position, in surface coordinates. */
  public float pointerX() {
    return pointerX;
  }

  /** The last reported pointer position, in surface coordinates. */
  public float pointerY() {
    return pointerY;
  }

  private void handlePointerLeft() {
    pointerInside = false;
    // Only an internal drag is told. An external drag leaves through dragExited.
    if (transferDrag != null && transferDrag.isInternal()) {
      transferDrag.left();
    }
    if (hovered != null) {
      final Node old = hovered;
      final boolean live = hoverLive;
      hovered = null;
      hoverLive = false;
      // An exit fires only when the enter was delivered.
      if (live) {
        old.setHovered(false);
        old.fire(
            InputEvents.POINTER_EXIT,
            at(new PointerEventImpl(old.facade(), pointerX, pointerY, modifiers)));
      }
    }
    updateTooltip();
  }

  /**
   * The hovered node, the deepest node under the last pointer position.
   */
  public Node hovered() {
    return hovered;
  }

  /** Whether the hovered node is this node or one of its descendants. */
  public boolean isHoverWithin(final Node node) {
    for (Node candidate = hovered; candidate != null; candidate = candidate.parentNode()) {
      if (candidate == node) {
        return true;
      }
    }
    return false;
  }

  /** The deepest node under the surface coordinates in the current layout,
   * or {@code null}; nothing below a modal layer answers. */
  public Node hitTest(final float x, final float y) {
    for (int i = layers.size() - 1; i >= 0; i--) {
      final Layer layer = layers.get(i);
      final Node hit = layer.node.hitTest(x, y);
      if (hit != null) {
        return hit;
      }
      if (layer.modal) {
        return null;
      }
    }
    return content == null ? null : content.hitTest(x, y);
  }

  /** The component under the surface coordinates, laying out first if needed. */
  public Optional<Component<?>> componentAt(
      final float x, final float y) {
    checkThread();
    layout();
    return Optional.ofNullable(hitTest(x, y)).map(Node::facade);
  }

  private void updateHover(
      final float x,
      final float y,
      final Modifiers modifiers) {
    // Hit-test against the current layout.
    layout();
    hoverStale = false;
    final Node next = hitTest(x, y);
    // A hovered but unusable node is tracked without enter or exit. Becoming usable later fires
    // the enter.
    final boolean live = next != null && isUsable(next);
    if (next == hovered && live == hoverLive) {
      return;
    }
    final Node previous = hovered;
    final boolean wasLive = hoverLive;
    hovered = next;
    hoverLive = live;
    if (previous != null && wasLive) {
      previous.setHovered(false);
      previous.fire(
          InputEvents.POINTER_EXIT,
          at(new PointerEventImpl(previous.facade(), x, y, modifiers)));
    }
    if (live) {
      next.setHovered(true);
      next.fire(
          InputEvents.POINTER_ENTER,
          at(new PointerEventImpl(next.facade(), x, y, modifiers)));
    }
  }

  void tooltipChanged(final Node node) {
    if (node == tooltipOwner || isHoverWithin(node)) {
      updateTooltip();
    }
  }

  /**
   * Reconciles the tooltip with the hovered chain — showing, swapping or
   * closing it; no tooltip shows while a press drags. A new tooltip waits out
   * its delay unless one was already showing.
   */
  private void updateTooltip() {
    Node owner = null;
    // While any press drags, owner stays null and any showing tooltip closes.
    if (presses.values().stream().noneMatch(press -> press.dragging)) {
      for (Node node = hovered; node != null; node = node.parentNode()) {
        if (node.shownTooltip() != null) {
          owner = node;
          break;
        }
      }
    }
    // The same owner with the same tooltip object keeps the one showing. Only its position is
    // relaid.
    if (owner == tooltipOwner
        && (owner == null || owner.shownTooltip() == tooltipShown)) {
      if (tooltipNode != null) {
        requestLayout();
      }
      if (owner == null) {
        tooltipPending = null;
      }
      return;
    }
    final boolean warm = tooltipNode != null;
    closeTooltip();
    if (owner == null) {
      tooltipPending = null;
      return;
    }
    // When a tooltip was already showing, the new one replaces it at once without waiting.
    if (warm || tooltipDelay() <= 0) {
      showTooltip(owner);
    } else if (owner != tooltipPending) {
      // Staying on the same owner keeps the timer running.
      tooltipPending = owner;
      tooltipPendingSince = platform.clock().millis();
    }
  }

  /** Shows a pending tooltip once its delay has run out. */
  private void showPendingTooltip() {
    final Node owner = tooltipPending;
    // An owner whose tooltip went away meanwhile shows nothing. The pending mark stays until
    // updateTooltip clears it.
    if (owner == null || owner.shownTooltip() == null) {
      return;
    }
    if (platform.clock().millis() - tooltipPendingSince >= tooltipDelay()) {
      showTooltip(owner);
    }
  }

  private void showTooltip(final Node owner) {
    tooltipPending = null;
    final Tooltip tooltip = owner.shownTooltip();
    // Built fresh for each display.
    final Node node = switch (tooltip) {
      case Tooltip.Lines lines -> ui.nodeOf(new TooltipView(ui, lines));
      case Tooltip.Custom custom ->
          ui.nodeOf(custom.builder().apply(ui));
    };
    // Rejects a builder that hands back a node already placed, before any state changes.
    if (node.parentNode() != null || node.root() != null) {
      throw new IllegalArgumentException(
          "A tooltip builder must return a new component, not one already in a tree");
    }
    // A theme missing the tooltip's styles fails here, not at paint.
    validateTheme(theme, node);
    tooltipOwner = owner;
    tooltipShown = tooltip;
    tooltipNode = node;
    attachTree(node);
    requestLayout();
  }

  private void closeTooltip() {
    final Node node = tooltipNode;
    // Fields are cleared before detaching, so the detach walk does not close the tooltip again.
    tooltipNode = null;
    tooltipOwner = null;
    tooltipShown = null;
    if (node != null) {
      detachTree(node);
    }
  }

  /**
   * The image component travelling with the transfer drag, if any.
   */
  public Optional<Component<?>> dragImage() {
    return Optional.ofNullable(transferDrag == null ? null : transferDrag.image()).map(Node::facade);
  }

  /**
   * The component of the tooltip showing now, if any — it sits in no
   * container, so a reader of the tree must ask here.
   */
  public Optional<Component<?>> tooltip() {
    return Optional.ofNullable(tooltipNode).map(Node::facade);
  }

  /**
   * Routes a keyboard key press, repeat or release. Returns whether it was used.
   */
  public boolean key(final Key key, final KeyAction action, final Modifiers modifiers) {
    return key(key, action, modifiers, InputContext.KEYBOARD);
  }

  /** Routes a key action from the given input device. */
  public boolean key(
      final Key key,
      final KeyAction action,
      final Modifiers modifiers,
      final InputContext context) {
    frames.request();
    try (CauseFrame frame = inputFrame(context.device(), modifiers)) {
      updateModifiers(modifiers, key, action);
      // The cause frame carries the state adjusted for this key's own modifier, not the raw
      // report.
      frame.put(CauseKeys.MODIFIERS, this.modifiers);
      // A non-modifier key press shows the focus ring.
      if (action == KeyAction.PRESS && !key.isModifier()) {
        pointerLast = false;
        showFocus(true);
      }
      return handleKey(key, action, this.modifiers);
    }
  }

  private boolean handleKey(
      final Key key, final KeyAction action, final Modifiers modifiers) {
    // Escape cancels a transfer drag first.
    if (transferDrag != null && key == Key.ESCAPE && action == KeyAction.PRESS) {
      // Escape cancels the drag and goes no further.
      transferDrag.cancel();
      return true;
    }
    // Without platform repeat, the repeater tracks held keys.
    if (!platform.capabilities().sendsKeyRepeat()) {
      keyRepeater.onKey(key, action, modifiers, platform.clock().millis());
    }
    // A bare Alt tap — pressed and released with nothing between — enters
    // the menu bar, or ends a key grab.
    if (key == Key.LEFT_ALT || key == Key.RIGHT_ALT) {
      if (action == KeyAction.PRESS) {
        // True only when Alt is the sole modifier held at its press.
        altAlone = modifiers.equals(Modifiers.of(Modifier.ALT));
      }
      final boolean used = dispatchKey(key, action, modifiers);
      // The tap counts only when no other key was pressed between Alt's press and release.
      if (action == KeyAction.RELEASE && altAlone) {
        altAlone = false;
        // Without mnemonics the tap does nothing more.
        if (!mnemonicsOn()) {
          return used;
        }
        if (keyGrab != null) {
          endKeyGrab();
          return true;
        }
        return enterMenuBar() || used;
      }
      return used;
    }
    // Any other key press breaks the tap.
    if (action == KeyAction.PRESS) {
      altAlone = false;
    }
    return dispatchKey(key, action, modifiers);
  }

  private boolean dispatchKey(
      final Key key, final KeyAction action, final Modifiers modifiers) {
    // Keys go to the focused node, else the topmost modal layer, else the
    // content.
    final Layer dialog = topDialog();
    Node target = focused != null ? focused : (dialog != null ? dialog.node : content);
    // A key grab takes precedence while its node is usable.
    if (keyGrab != null) {
      // A grab whose node left or became unusable ends, and the key goes to the normal target.
      if (keyGrab.root() == this && isUsable(keyGrab)) {
        target = keyGrab;
      } else {
        endKeyGrab();
      }
    }
    if (target == null) {
      return false;
    }
    if (target
        .fire(
            InputEvents.KEY,
            new KeyEventImpl(target.facade(), key, action, modifiers, shortcutModifier()))
        .isHandled()) {
      return true;
    }
    // Shortcuts run on presses and repeats.
    if (action.isDown() && runShortcut(target, key, modifiers)) {
      return true;
    }
    // Alt+letter mnemonics, and F10 to enter the menu bar.
    if (action == KeyAction.PRESS && mnemonicsOn()) {
      final int mnemonic = Mnemonics.of(key);
      // Mnemonics need Alt without Control or Super. Shift is allowed.
      if (mnemonic != -1 && modifiers.alt()
          && !modifiers.control() && !modifiers.superKey()) {
        if (runMnemonic(mnemonic)) {
          return true;
        }
      }
      if (key == Key.F10 && modifiers.isEmpty() && keyGrab == null) {
        if (enterMenuBar()) {
          return true;
        }
      }
    }
    // The Menu key or Shift+F10 opens the context menu.
    if (action == KeyAction.PRESS
        && (((key == Key.MENU && modifiers.isEmpty())
        || (key == Key.F10 && modifiers.equals(Modifiers.of(Modifier.SHIFT))))
        && openContextMenu(target, 0, 0, false))) {
      return true;
    }
    if (action == KeyAction.PRESS && modifiers.isEmpty()
        && (key.isEnter() || key == Key.ESCAPE)) {
      if (pressDialogButton(target, key == Key.ESCAPE)) {
        return true;
      }
    }
    if (key == Key.ESCAPE && action == KeyAction.PRESS) {
      // Dismisses the topmost layer, light or not; toasts answer no keys.
      for (int i = layers.size() - 1; i >= 0; i--) {
        final Layer layer = layers.get(i);
        if (!layer.isToast()) {
          // A refused close still consumes the key.
          if (mayDismiss(layer)) {
            layer.close();
          }
          return true;
        }
      }
    }
    // Tab cycles the focus; shift reverses. Ctrl/Alt modifications pass through.
    if (key == Key.TAB && action.isDown() && !modifiers.control() && !modifiers.alt()) {
      return moveFocus(modifiers.shift());
    }
    return false;
  }

  /** The shortcuts registered on this root. */
  public Shortcuts shortcuts() {
    return shortcuts;
  }

  /** The platform's primary shortcut modifier. */
  public Modifier shortcutModifier() {
    return platform.conventions().shortcutModifier();
  }

  /** Runs the first command matching the key: scoped to the target, then
   * host-wide while no dialog is open, then from the command sources of the
   * current scope. */
  private boolean runShortcut(final Node target, final Key key, final Modifiers modifiers) {
    // Bare modifiers never run.
    if (key.isModifier()) {
      return false;
    }
    final Modifier shortcutModifier = shortcutModifier();
    final Layer dialog = topDialog();
    var command = shortcuts.matchScoped(target, key, modifiers, shortcutModifier);
    // Host-wide shortcuts are skipped while a dialog is open.
    if (command == null && dialog == null) {
      command = shortcuts.matchHost(key, modifiers, shortcutModifier);
    }
    if (command == null) {
      command = matchCommandSources(dialog != null ? dialog.node : content, key, modifiers, shortcutModifier);
    }
    if (command == null) {
      return false;
    }
    Commands.run(ui.causes(), command);
    return true;
  }

  /** Presses the default (or, with {@code cancel}, the cancel) button of the
   * window enclosing {@code from}, or of the top of its tree. */
  public boolean pressDialogButton(final Node from, final boolean cancel) {
    Node scope = from;
    // The walk stops at the first enclosing Window, or at the top of the tree.
    while (!(scope.facade() instanceof Window) && scope.parentNode() != null) {
      scope = scope.parentNode();
    }
    final Node button = findDialogButton(scope, scope, cancel);
    if (button == null) {
      return false;
    }
    ((DialogButton) button.facade()).pressForUser();
    return true;
  }

  /** The first usable dialog button with the wanted role in tree order,
   * not descending into windows nested below {@code root}. */
  private static Node findDialogButton(final Node node, final Node root, final boolean cancel) {
    // A nested Window is not entered, so its buttons answer only its own scope.
    if (!node.isVisible() || !node.isEnabled() || (node != root && node.facade() instanceof Window)) {
      return null;
    }
    if (node.facade() instanceof final DialogButton button
        && (cancel ? button.isCancel() : button.isDefault()) && isUsable(node)) {
      return node;
    }
    if (node instanceof final ContainerNode container) {
      for (final Node child : container.childNodes()) {
        final Node found = findDialogButton(child, root, cancel);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Whether the platform uses mnemonics. */
  private boolean mnemonicsOn() {
    return platform.conventions().mnemonics();
  }

  /** Whether mnemonic underlines show now — Alt held or a key grab active. */
  public boolean showsMnemonics() {
    return mnemonicsOn() && (modifiers.alt() || keyGrab != null);
  }

  /** Routes keys to {@code node} until the grab ends, then runs {@code ended}.
   * A newer grab, a pointer press, a focus change or a bare Alt tap end it. */
  public void grabKeys(final Node node, final Runnable ended) {
    Objects.requireNonNull(node, "node");
    Objects.requireNonNull(ended, "ended");
    // A previous grab ends first, and its listener runs before the new grab is set.
    endKeyGrab();
    keyGrab = node;
    keyGrabEnded = ended;
  }

  /** Releases a grab held by {@code node}; a grab held by another node stays. */
  public void releaseKeys(final Node node) {
    if (keyGrab == node) {
      endKeyGrab();
    }
  }

  private void endKeyGrab() {
    // Fields are cleared before the listener runs, so a listener that grabs again is not undone.
    final Runnable ended = keyGrabEnded;
    keyGrab = null;
    keyGrabEnded = null;
    if (ended != null) {
      ended.run();
    }
  }

  /** Acts on the mnemonic {@code code} in the topmost layer that has a match,
   * down to the content; a modal layer ends the search. */
  private boolean runMnemonic(final int code) {
    layout();
    // Toasts and closed layers are skipped.
    for (int i = layers.size() - 1; i >= -1; i--) {
      boolean modal = false;
      final Node top;
      if (i >= 0) {
        final Layer layer = layers.get(i);
        if (layer.isToast() || !layer.open) {
          continue;
        }
        top = layer.node;
        modal = layer.modal;
      } else {
        top = content;
      }
      if (top != null) {
        final List<Node> matches = new ArrayList<>();
        collectMnemonics(top, code, matches);
        if (!matches.isEmpty()) {
          actOnMnemonic(matches, code);
          return true;
        }
      }
      if (modal) {
        return false;
      }
    }
    return false;
  }

  /** Every visible, enabled node beneath {@code node} that has the
   * mnemonic, in tree order. */
  private static void collectMnemonics(final Node node, final int code, final List<Node> out) {
    if (!node.isVisible() || !node.isEnabled()) {
      return;
    }
    if (node.facade() instanceof final MnemonicTarget target && target.hasMnemonic(code)) {
      out.add(node);
    }
    if (node instanceof final ContainerNode container) {
      for (final Node child : container.childNodes()) {
        collectMnemonics(child, code, out);
      }
    }
  }

  private void actOnMnemonic(final List<Node> matches, final int code) {
    if (matches.size() == 1) {
      final Node only = matches.getFirst();
      if (canFocus(only)) {
        changeFocus(only);
      }
      ((MnemonicTarget) only.facade()).activateMnemonic(code);
      return;
    }
    // Several matches: the focus moves to the next focusable match after
    // the focused one; if none can take focus, the next one is activated.
    int at = -1;
    for (int i = 0; i < matches.size(); i++) {
      if (matches.get(i) == focused) {
        at = i;
      }
    }
    for (int step = 1; step <= matches.size(); step++) {
      // When the focused node is not one of the matches, at stays -1, so the search starts at
      // match 0. The modulo wraps past the end, and the last step reaches the focused match
      // itself.
      final Node next = matches.get((at + step) % matches.size());
      if (canFocus(next)) {
        changeFocus(next);
        return;
      }
    }
    ((MnemonicTarget) matches.get((at + 1) % matches.size()).facade())
        .activateMnemonic(code);
  }

  /** Offers keyboard entry to the usable menu bars of the current scope;
   * the first one to accept wins. */
  private boolean enterMenuBar() {
    final Layer dialog = topDialog();
    final Node scope = dialog != null ? dialog.node : content;
    if (scope == null) {
      return false;
    }
    layout();
    final List<Node> bars = new ArrayList<>();
    visit(scope, node -> {
      if (node.facade() instanceof KeyboardMenu && isUsable(node)) {
        bars.add(node);
      }
    });
    for (final Node bar : bars) {
      if (((KeyboardMenu) bar.facade()).enterKeyboard()) {
        return true;
      }
    }
    return false;
  }

  /** Matches the key against the commands of the scope's usable command
   * sources, in tree order. */
  private Command matchCommandSources(final Node scope, final Key key, final Modifiers modifiers,
                                      final Modifier shortcutModifier) {
    if (scope == null) {
      return null;
    }
    // The list is rebuilt when the tree changed or the scope moved between content and a dialog.
    if (commandSources == null || commandSourceScope != scope) {
      final List<Node> sources = new ArrayList<>();
      visit(scope, node -> {
        if (node.facade() instanceof CommandSource) {
          sources.add(node);
        }
      });
      commandSources = sources;
      commandSourceScope = scope;
    }
    for (final Node source : commandSources) {
      if (!isUsable(source)) {
        continue;
      }
      final List<Command> commands = commandScratch;
      commands.clear();
      // The shared scratch list is emptied before and after each source, even when collecting
      // throws.
      try {
        ((CommandSource) source.facade()).collectCommands(commands);
        for (final Command command : commands) {
          if (ShortcutsImpl.matches(command, key, modifiers, shortcutModifier)) {
            return command;
          }
        }
      } finally {
        commands.clear();
      }
    }
    return null;
  }

  /**
   * Routes a typed code point to the focused node. Invalid code points and
   * surrogates are ignored.
   */
  public boolean charTyped(final int codePoint, final Modifiers modifiers) {
    return charTyped(codePoint, modifiers, InputContext.KEYBOARD);
  }

  /** Routes a typed code point from the given input device. */
  public boolean charTyped(final int codePoint, final Modifiers modifiers,
                           final InputContext context) {
    frames.request();
    try (CauseFrame frame = inputFrame(context.device(), modifiers)) {
      return handleCharTyped(codePoint, modifiers);
    }
  }

  private boolean handleCharTyped(final int codePoint, final Modifiers modifiers) {
    if (focused != null && Character.isValidCodePoint(codePoint)
        && (codePoint < Character.MIN_SURROGATE || codePoint > Character.MAX_SURROGATE)) {
      return focused
          .fire(InputEvents.CHAR,
              new CharEventImpl(focused.facade(), codePoint, modifiers))
          .isHandled();
    }
    return false;
  }

  /**
   * Takes the reported modifiers, adjusted by a modifier key's own action,
   * and fires {@code MODIFIERS_CHANGED} on every tree but the tooltip when
   * the state changed.
   */
  private void updateModifiers(
      final Modifiers reported, final Key key, final KeyAction action) {
    Modifiers next = reported;
    final Modifier own =
        key == null
            ? null
            : switch (key) {
              case LEFT_SHIFT, RIGHT_SHIFT -> Modifier.SHIFT;
              case LEFT_CONTROL, RIGHT_CONTROL -> Modifier.CONTROL;
              case LEFT_ALT, RIGHT_ALT -> Modifier.ALT;
              case LEFT_SUPER, RIGHT_SUPER -> Modifier.SUPER;
              default -> null;
            };
    if (own != null) {
      // A modifier key's own press or release is applied on top of the report.
      next = action.isDown() ? next.with(own) : next.without(own);
    }
    if (next.equals(modifiers)) {
      return;
    }
    modifiers = next;
    for (final Node top : tops()) {
      // The tooltip node hears no modifier changes.
      if (top == tooltipNode) {
        continue;
      }
      top.fire(InputEvents.MODIFIERS_CHANGED, new ModifiersEventImpl(top.facade(), next));
    }
  }

  /** The node holding keyboard focus, if any. */
  public Node focused() {
    return focused;
  }

  /**
   * Moves focus to {@code node}, or clears it with {@code null}. Returns
   * {@code false}, changing nothing, when the node cannot take focus.
   */
  boolean requestFocus(final Node node) {
    // A null node is allowed and clears the focus.
    if (node != null && !canFocus(node)) {
      return false;
    }
    changeFocus(node);
    return true;
  }

  /** Clears the focus. */
  public void clearFocus() {
    changeFocus(null);
  }

  /**
   * Moves the focus one step along the tab order, wrapping around. A focus
   * outside the order continues from where it would sit in it.
   */
  public boolean moveFocus(final boolean backwards) {
    final List<Node> order = tabOrder();
    if (order.isEmpty()) {
      return false;
    }
    final int index = focused == null ? -1 : order.indexOf(focused);
    final int next;
    if (index >= 0) {
      // For example, index 0 moving backwards over 5 stops gives floorMod(-1, 5) = 4.
      next = Math.floorMod(index + (backwards ? -1 : 1), order.size());
    } else {
      final int place = focused == null ? -1 : placeInOrder(order, focused);
      if (place < 0) {
        // A focus outside the current scope starts over at the first stop, or at the last one
        // going backwards.
        next = backwards ? order.size() - 1 : 0;
      } else {
        // Here place counts the stops that sort before the focus, so forward takes the stop at
        // place. For example, with 4 stops and place 4, forward wraps to 0 and backward gives 3.
        next = backwards ? Math.floorMod(place - 1, order.size()) : place % order.size();
      }
    }
    changeFocus(order.get(next));
    return true;
  }

  /** Moves the focus to the tab stop following {@code node}, wrapping around. */
  public boolean focusNextAfter(final Node node) {
    final List<Node> order = tabOrder();
    if (order.isEmpty()) {
      return false;
    }
    final int index = order.indexOf(node);
    // A node already in the order continues from the stop after itself. The modulo below wraps the
    // last stop to the first.
    final int place = index >= 0 ? index + 1 : placeInOrder(order, node);
    if (place < 0) {
      return false;
    }
    changeFocus(order.get(place % order.size()));
    return true;
  }

  /** Where {@code node} would sit in {@code order}: the number of entries
   * before it by tab index, then tree order; {@code -1} outside the scope. */
  private int placeInOrder(final List<Node> order, final Node node) {
    final Layer dialog = topDialog();
    final Node scope = dialog != null ? dialog.node : content;
    if (scope == null) {
      return -1;
    }
    final Map<Node, Integer> treeOrder = new IdentityHashMap<>();
    // The map's size before each put is the pre-order position. The scope's top gets 0, its first
    // child 1, and so on.
    visit(scope, candidate -> treeOrder.put(candidate, treeOrder.size()));
    final Integer position = treeOrder.get(node);
    if (position == null) {
      return -1;
    }
    int place = 0;
    for (final Node candidate : order) {
      final int byIndex = Integer.compare(candidate.tabIndex(), node.tabIndex());
      // Counts the stops before the node: those with a lower tab index, and equal-index stops
      // earlier in the tree.
      if (byIndex < 0 || (byIndex == 0 && treeOrder.get(candidate) < position)) {
        place++;
      }
    }
    return place;
  }

  private void changeFocus(final Node next) {
    if (next == focused) {
      return;
    }
    frames.request();
    endKeyGrab();
    final FocusReason reason = focusReason();
    // Pointer focus hides the ring, keyboard focus shows it, code focus
    // follows the last input.
    if (next != null) {
      // Clearing the focus leaves the ring flag as it was.
      switch (reason) {
        case POINTER -> focusVisible = false;
        case KEYBOARD -> focusVisible = true;
        case CODE -> focusVisible = !pointerLast;
      }
    }
    final Node previous = focused;
    // A previous node that is still arriving never received its gain events. It gets no loss
    // events either, so gain and loss stay paired for listeners.
    final Node lost = previous == focusArriving ? null : previous;
    // Listeners of the loss may move the focus again; the gain below only
    // runs while the focus is still where this change put it.
    focused = next;
    focusArriving = next;
    try {
      if (lost != null) {
        lost.setFocused(false);
        if (lost.acceptsTextInput() && (next == null || !next.acceptsTextInput())) {
          platform.textInput().stop();
        }
        lost.fire(Focusable.FOCUS_LOST,
            new FocusEventImpl(lost.facade(), next == null ? null : next.facade(), reason));
        final Node owner = lost.focusOwner();
        if (owner != null) {
          owner.fire(Focusable.FOCUS_LOST,
              new FocusEventImpl(owner.facade(), next == null ? null : next.facade(), reason));
        }
        focusExits(lost, focused, reason);
      }
    } finally {
      // The gain runs only if no loss listener moved the focus elsewhere. Otherwise the nested
      // change already delivered its own events.
      if (focused == next) {
        focusArriving = null;
        if (next != null) {
          focusGained(next, lost, reason);
        }
      }
    }
  }

  /** Gives {@code next} the focus: the mark, text input, the enter events,
   * its gain event and its owner's, then the ancestors' descendant hook —
   * each step only while the focus stays on {@code next}. */
  private void focusGained(final Node next, final Node lost, final FocusReason reason) {
    next.setFocused(true);
    if (next.acceptsTextInput()) {
      platform.textInput().start(next.bounds(), next.textInputKind());
    }
    focusEnters(next, lost, reason);
    if (focused != next) {
      return;
    }
    next.fire(Focusable.FOCUS_GAINED,
        new FocusEventImpl(next.facade(), lost == null ? null : lost.facade(), reason));
    final Node owner = next.focusOwner();
    if (owner != null && focused == next) {
      owner.fire(Focusable.FOCUS_GAINED,
          new FocusEventImpl(owner.facade(), lost == null ? null : lost.facade(), reason));
    }
    for (Node ancestor = next.parentNode();
         ancestor != null && focused == next; ancestor = ancestor.parentNode()) {
      ancestor.hooks().descendantFocused(next.facade());
    }
  }

  /** Fires {@code FOCUS_EXIT} on the ancestors of {@code lost}, innermost
   * first, up to the first one that also contains {@code now}. */
  private void focusExits(final Node lost, final Node now, final FocusReason reason) {
    for (Node ancestor = lost.parentNode(); ancestor != null; ancestor = ancestor.parentNode()) {
      // Stops at the first common ancestor, which neither loses nor gains the focus within it.
      if (now != null && isAncestorOrSelf(ancestor, now)) {
        break;
      }
      if (ancestor.isHandled(InputEvents.FOCUS_EXIT)) {
        ancestor.fire(InputEvents.FOCUS_EXIT,
            new FocusEventImpl(ancestor.facade(), now == null ? null : now.facade(), reason));
      }
    }
  }

  /** Fires {@code FOCUS_ENTER} on the ancestors of {@code next} that do not
   * contain {@code lost}, outermost first — collected before any fires. */
  private void focusEnters(final Node next, final Node lost, final FocusReason reason) {
    List<Node> entered = null;
    for (Node ancestor = next.parentNode();
         ancestor != null && (lost == null || !isAncestorOrSelf(ancestor, lost));
         ancestor = ancestor.parentNode()) {
      // Only ancestors with a FOCUS_ENTER handler are collected.
      if (ancestor.isHandled(InputEvents.FOCUS_ENTER)) {
        if (entered == null) {
          entered = new ArrayList<>();
        }
        entered.add(ancestor);
      }
    }
    if (entered == null) {
      return;
    }
    // Collected innermost first, so walking backwards fires outermost first. The loop stops if a
    // handler moves the focus.
    for (int i = entered.size() - 1; i >= 0 && focused == next; i--) {
      final Node ancestor = entered.get(i);
      ancestor.fire(InputEvents.FOCUS_ENTER,
          new FocusEventImpl(ancestor.facade(), lost == null ? null : lost.facade(), reason));
    }
  }

  /**
   * Whether {@code ancestor} is {@code node} or one of its ancestors.
   */
  private static boolean isAncestorOrSelf(final Node ancestor, final Node node) {
    for (Node candidate = node; candidate != null; candidate = candidate.parentNode()) {
      if (candidate == ancestor) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether {@code node} is the focused node or one of its ancestors.
   */
  public boolean isFocusWithin(final Node node) {
    return focused != null && isAncestorOrSelf(node, focused);
  }

  /** Stops text input for the focused node without clearing the focus. */
  public void suspendTextInput() {
    if (focused != null && focused.acceptsTextInput()) {
      platform.textInput().stop();
    }
  }

  /** Starts text input again for the focused node. */
  public void resumeTextInput() {
    if (focused != null && focused.acceptsTextInput()) {
      platform.textInput().start(focused.bounds(), focused.textInputKind());
    }
  }

  /**
   * Opens {@code content} as a popup at {@code anchor}, closed by a press
   * outside when {@code lightDismiss} is set.
   */
  public Overlay popup(
      final Component<?> content,
      final Rect anchor,
      final boolean lightDismiss) {
    final Layer layer = open(content, Objects.requireNonNull(anchor, "anchor"), false);
    layer.lightDismiss = lightDismiss;
    return layer;
  }

  /**
   * Opens {@code content} as a popup filling {@code area}.
   */
  public Overlay popupIn(
      final Component<?> content,
      final Rect area,
      final boolean lightDismiss) {
    Objects.requireNonNull(area, "area");
    final Layer layer = open(content, null, false);
    layer.area = area;
    layer.lightDismiss = lightDismiss;
    return layer;
  }

  /**
   * Moves a popup opened through {@link #popupIn} to another area.
   *
   * @throws IllegalArgumentException if this popup was not opened in an area
   */
  public void setPopupArea(final Overlay overlay, final Rect area) {
    Objects.requireNonNull(area, "area");
    if (!(overlay instanceof final Layer layer)
        || layer.root() != this || layer.area == null) {
      throw new IllegalArgumentException(
          overlay + " is not a popup this root opened in an area");
    }
    if (!layer.area.equals(area)) {
      layer.area = area;
      requestLayout();
    }
  }

  /**
   * Sets whether an area popup is clipped to its area when painted.
   *
   * @throws IllegalArgumentException if this popup was not opened in an area
   */
  public void setPopupClipped(final Overlay overlay, final boolean clipped) {
    if (!(overlay instanceof final Layer layer)
        || layer.root() != this || layer.area == null) {
      throw new IllegalArgumentException(
          overlay + " is not a popup this root opened in an area");
    }
    if (layer.clipped != clipped) {
      layer.clipped = clipped;
      // Paint-only: a clip toggle moves no geometry.
      frames.request();
    }
  }

  /** Sets whether {@code overlay} closes on a press outside. */
  public void setLightDismiss(final Overlay overlay, final boolean lightDismiss) {
    if (!(overlay instanceof final Layer layer) || layer.root() != this) {
      throw new IllegalArgumentException(overlay + " is not an overlay of this root");
    }
    layer.lightDismiss = lightDismiss;
  }

  /**
   * Names the node whose {@link Closable} {@code CLOSE} request decides
   * whether a dismissal closes the layer. Unset, a layer whose content is
   * {@code Closable} asks itself, and any other layer closes freely.
   */
  public void setCloseTarget(final Overlay overlay, final Node target) {
    if (!(overlay instanceof final Layer layer) || layer.root() != this) {
      throw new IllegalArgumentException(overlay + " is not an overlay of this root");
    }
    layer.closeTarget = target;
  }

  /** Whether the layer's close target agrees to a dismissal. */
  private boolean mayDismiss(final Layer layer) {
    Node target = layer.closeTarget;
    if (target == null && layer.node.facade() instanceof Closable) {
      target = layer.node;
    }
    if (target == null) {
      return true;
    }
    return target.request(Closable.CLOSE);
  }

  /** Opens a popup or dialog layer. */
  private Layer open(
      final Component<?> content,
      final Rect anchor,
      final boolean modal) {
    return open(content, anchor, modal, false, 0);
  }

  private Layer open(
      final Component<?> content,
      final Rect anchor,
      final boolean modal,
      final boolean toast,
      final long expiresAt) {
    checkThread();
    final Node node = ui.nodeOf(content);
    if (node.parentNode() != null || node.root() != null) {
      throw new IllegalArgumentException(content + " is already part of a tree");
    }
    // A theme missing the layer's styles fails here, not at paint.
    validateTheme(theme, node);
    final Layer layer = new Layer(node, anchor, modal, toast, expiresAt);
    // Only a dialog remembers the focus it displaced.
    layer.previousFocus = modal ? focused : null;
    try {
      attachTree(node);
    } finally {
      // The layer joins the stack even when attach throws, so it can still be closed.
      layers.add(layer);
      treeChanged();
      requestLayout();
    }
    if (modal) {
      // Laid out before the tab order is read, so the dialog's nodes are measured when focus
      // lands.
      layout();
      // A dialog takes the focus: its declared initial focus if that can take
      // it, else the first node in tab order.
      final List<Node> order = tabOrder();
      Node first = order.isEmpty() ? null : order.getFirst();
      if (node.facade() instanceof final InitialFocus initial
          && initial.initialFocus() != null) {
        final Node named = ui.nodeOf(initial.initialFocus());
        if (canFocus(named)) {
          first = named;
        }
      }
      // A dialog with no focusable node clears the focus.
      changeFocus(first);
    }
    return layer;
  }

  /**
   * Cached tab order of the current scope: every visible, enabled, tabbable
   * focusable — skipping hidden and disabled subtrees — ordered by tab index,
   * ties in tree order.
   */
  public List<Node> tabOrder() {
    if (tabOrder == null) {
      final List<Node> order = new ArrayList<>();
      final Layer dialog = topDialog();
      final Node scope = dialog != null ? dialog.node : content;
      if (scope != null) {
        collectTabbable(scope, order);
      }
      // Stable sort preserves tree order among equal tab indices.
      order.sort(Comparator.comparingInt(Node::tabIndex));
      tabOrder = List.copyOf(order);
    }
    return tabOrder;
  }

  /** The tab order inside {@code scope}'s subtree alone. */
  public List<Node> tabOrderWithin(final Node scope) {
    final List<Node> order = new ArrayList<>();
    collectTabbable(scope, order);
    order.sort(Comparator.comparingInt(Node::tabIndex));
    return order;
  }

  /** Collects tabbable focusable nodes in tree order. */
  private void collectTabbable(final Node node, final List<Node> out) {
    if (!node.isVisible() || !node.isEnabled()) {
      return;
    }
    if (node.isFocusable() && node.isTabbable()) {
      out.add(node);
    }
    if (node instanceof final ContainerNode container) {
      for (final Node child : container.childNodes()) {
        collectTabbable(child, out);
      }
    }
  }

  /**
   * The nearest node from {@code node} upward that can take focus, or the
   * focus delegate of one; {@code null} if none.
   */
  private Node focusableAncestor(final Node node) {
    for (Node candidate = node; candidate != null; candidate = candidate.parentNode()) {
      if (canFocus(candidate)) {
        return candidate;
      }
      final Node delegate = candidate.focusDelegate();
      if (delegate != null && canFocus(delegate)) {
        return delegate;
      }
    }
    return null;
  }

  /** Whether the node can take the keyboard: attached here, focusable, its
   * whole chain visible and enabled, and not below the topmost modal layer. */
  private boolean canFocus(final Node node) {
    if (node.root() != this || !node.isFocusable()) {
      return false;
    }
    for (Node candidate = node; candidate != null; candidate = candidate.parentNode()) {
      if (!candidate.isVisible() || !candidate.isEnabled()) {
        return false;
      }
    }
    final int layer = layerOf(node);
    // The content reports -1. With no dialog open, topDialogIndex is also -1, so content nodes
    // pass. With a dialog at index 2, only layers 2 and up can take focus.
    return layer != Integer.MIN_VALUE && layer >= topDialogIndex();
  }

  /** A popup, dialog or toast layer over the content. */
  private final class Layer implements Overlay {

    final Node node;
    final Rect anchor;
    final boolean modal;
    final boolean toast;
    /** The instant a toast closes, in platform clock milliseconds; 0 on others. */
    final long expiresAt;
    final EventDispatcher handlers;
    Node previousFocus;
    boolean open;
    /** Whether a press outside closes the layer. */
    boolean lightDismiss;
    /** The node whose {@code CLOSE} request decides a dismissal, if set. */
    Node closeTarget;
    /** The area a popup is pinned to, if it was opened in one. */
    Rect area;
    /** Whether the popup is clipped to its area when painted. */
    boolean clipped;
    /** The length of a toast's fade in and out, in milliseconds. */
    long fadeMillis;
    /** Whether a toast's fade out has begun. */
    boolean fadingOut;

    Root root() {
      return Root.this;
    }

    Layer(
        final Node node,
        final Rect anchor,
        final boolean modal,
        final boolean toast,
        final long expiresAt) {
      this.node = node;
      this.anchor = anchor;
      this.modal = modal;
      this.toast = toast;
      this.expiresAt = expiresAt;
      this.handlers = new EventDispatcher();
      this.open = true;
      this.lightDismiss = true;
    }

    /** Sizes and positions the layer: a pinned area as given; without an
     * anchor the whole surface; else below the anchor's start corner, flipped
     * above when it does not fit below and above has more room, clamped into
     * the surface. */
    void layout(final Rect area) {
      final LayoutPass pass = Root.this.layoutPass;
      if (this.area != null) {
        // An area partly off the surface is cut to the visible part.
        final Rect inside = this.area.intersect(area);
        node.measure(pass, inside.width(), inside.height());
        node.arrange(pass, inside);
      } else {
        node.measure(pass, area.width(), area.height());
        if (anchor == null) {
          node.arrange(pass, area);
          return;
        }
        // Right-to-left popups grow leftward from the anchor's right edge.
        final float popupWidth = node.outerWidth();
        final float popupHeight = node.outerHeight();
        // Right-to-left popups line up their right edge with the anchor's right edge.
        final float wanted = node.flowDirection() == FlowDirection.RIGHT_TO_LEFT
            ? anchor.right() - popupWidth : anchor.x();
        // A popup wider than the surface lands at x 0.
        final float x = Math.max(0, Math.min(wanted, area.width() - popupWidth));
        final float below = area.height() - anchor.bottom();
        final float above = anchor.y();
        final float y;
        // The popup stays below when it fits there, or when below has at least as much room as
        // above. Otherwise it goes above. For example, 100 units below, 300 above and a 150-unit
        // popup place it above.
        if (popupHeight <= below || below >= above) {
          y = Math.max(0, Math.min(anchor.bottom(), area.height() - popupHeight));
        } else {
          // Above the anchor, only the top is clamped. A popup taller than the room above starts
          // at 0.
          y = Math.max(0, anchor.y() - popupHeight);
        }
        node.arrange(pass, new Rect(x, y, popupWidth, popupHeight));
      }
    }

    boolean isToast() {
      return toast;
    }

    /** When a toast's fade out starts: its fade length before it expires. */
    long fadeOutAt() {
      return expiresAt - fadeMillis;
    }

    /** Places the toast at {@code y} in the top end corner, a margin from the
     * edge; returns the {@code y} for the next toast. */
    float layoutToast(final Rect area, final float y, final float margin) {
      final LayoutPass pass = Root.this.layoutPass;
      node.measure(pass, area.width(), area.height());
      final float toastWidth = node.outerWidth();
      final float toastHeight = node.outerHeight();
      // Left-to-right toasts sit at the right edge, a margin in. Right-to-left toasts sit at the
      // left, a margin in but no further than fits.
      final float x = node.flowDirection() == FlowDirection.RIGHT_TO_LEFT
          ? Math.min(margin, Math.max(0, area.width() - toastWidth))
          : Math.max(0, area.width() - margin - toastWidth);
      node.arrange(pass, new Rect(x, y, toastWidth, toastHeight));
      // Example: margin 4 and a 30-unit toast at y 4 put the next toast at y 38.
      return y + toastHeight + margin;
    }

    public Component<?> content() {
      return node.facade();
    }

    public boolean isModal() {
      return modal;
    }

    @Override
    public boolean isOpen() {
      return open;
    }

    /** Lifts an open non-modal layer above its peers, up to just below the
     * next modal layer. */
    public Overlay raise() {
      if (!open || modal) {
        return this;
      }
      final List<Layer> layers = Root.this.layers;
      int from = layers.indexOf(this);
      int to = from;
      // The layer moves up past non-modal peers and stops below the first modal layer above it.
      while (to + 1 < layers.size() && !layers.get(to + 1).modal) {
        to++;
      }
      if (to != from) {
        layers.remove(from);
        layers.add(to, this);
        // Toast placement follows stack order.
        if (layers.stream().anyMatch(Layer::isToast)) {
          requestLayout();
        }
      }
      return this;
    }

    /** Closes this layer: detaches it, restores a dialog's previous focus and
     * fires {@code CLOSED}, running the teardown even when a listener throws. */
    @Override
    public Overlay close() {
      if (!open) {
        return this;
      }
      checkThread();
      // Marked closed and removed first, so a re-entrant close from a detach callback returns at
      // once.
      open = false;
      layers.remove(this);
      try {
        detachTree(node);
      } finally {
        // Released even when detach throws, so the nodes do not stay bound.
        Root.release(node);
        requestLayout();
        try {
          if (modal && previousFocus != null && canFocus(previousFocus)) {
            changeFocus(previousFocus);
          }
          if (handlers.hasHandlers(Overlay.CLOSED)) {
            final ControlEventImpl<Closable<?>> event =
                new ControlEventImpl<>(node.facade(), this);
            event.setCauses(ui.causes());
            handlers.fire(Overlay.CLOSED, event);
          }
        } finally {
          // Handlers are cleared even when a CLOSED listener throws. A closed layer fires nothing
          // again.
          handlers.clear();
        }
      }
      return this;
    }

    @Override
    public <E extends Event> Overlay onEvent(
        final EventType<E> type, final int priority, final EventHandler<? super E> handler) {
      subscribe(type, priority, handler);
      return this;
    }

    public <E extends Event> Subscription subscribe(
        final EventType<E> type, final int priority, final EventHandler<? super E> handler) {
      checkThread();
      return handlers.subscribe(type, priority, handler);
    }
  }

  private final class OverlaysImpl implements Overlays {

    @Override
    public Overlay popup(
        final Component<?> content, final Rect anchor) {
      return Root.this.open(content, Objects.requireNonNull(anchor, "anchor"), false);
    }

    public Overlay popupIn(
        final Component<?> content, final Rect area) {
      return Root.this.popupIn(content, area, true);
    }

    public Overlay dialog(final Component<?> content) {
      return Root.this.open(content, null, true);
    }

    public Overlay toast(final Text message) {
      return toast(
          new ToastView(ui, Objects.requireNonNull(message, "message")), 3_000);
    }

    public Overlay toast(
        final Component<?> content, final long millis) {
      if (millis <= 0) {
        throw new IllegalArgumentException("A toast must show for some time: " + millis);
      }
      final long now = platform.clock().millis();
      final Layer layer = Root.this.open(content, null, false, true, now + millis);
      // The theme's fade length, at most half the showing time.
      final Theme theme = theme();
      final long fade =
          Math.min(millis / 2, Math.max(0, (long) theme.metricOr("toast.fade", 0)));
      if (fade > 0) {
        layer.fadeMillis = fade;
        // Fades in from zero opacity.
        content.setOpacity(0);
        animator
            .animate(
                content,
                Component.OPACITY,
                1f,
                fade,
                Easing.EASE_OUT,
                Interpolator.FLOAT);
      }
      // A click closes the toast unless a handler cancelled it.
      content.<PointerButtonEvent>onEvent(
          InputEvents.CLICK,
          Integer.MAX_VALUE,
          event -> {
            // A handler that cancelled the click keeps the toast open.
            if (!event.isCancelled()) {
              layer.close();
            }
          });
      return layer;
    }

    /**
     * The open layer holding {@code component}, if any.
     */
    @Override
    public Optional<Overlay> of(final Component<?> component) {
      final Node top = Root.topOf(ui.nodeOf(component));
      for (final Layer layer : layers) {
        if (layer.node == top) {
          return Optional.of(layer);
        }
      }
      return Optional.empty();
    }

    public List<Overlay> open() {
      return List.copyOf(layers);
    }

    public void closeAll() {
      while (!layers.isEmpty()) {
        // close removes the layer from the list, so the loop ends once the stack is empty.
        layers.getLast().close();
      }
    }
  }

  /** Identifies one press: which pointer, which button. */
  private record PressKey(int pointer, MouseButton button) {
  }

  /**
   * A press in flight: its target, the click count claimed at press time,
   * and the positions that detect a drag.
   */
  private static final class Press {

    Node target;
    /** The transfer drag this press drives, if any. */
    TransferDrag transfer;
    /** A touch press — its movement may scroll and its rest opens menus. */
    boolean touch;
    /** When a long press fires, in clock milliseconds; {@code -1} when
     * spent or cancelled by motion. */
    long longPressAt = -1;
    /** Set once the long press opened a menu: the release does not click. */
    boolean longPressed;
    final int clicks;
    final float startX;
    final float startY;
    float lastX;
    float lastY;
    boolean dragging;

    Press(final Node target, final int clicks, final float startX, final float startY) {
      this.target = target;
      this.clicks = clicks;
      this.startX = startX;
      this.startY = startY;
      this.lastX = startX;
      this.lastY = startY;
    }
  }
}
