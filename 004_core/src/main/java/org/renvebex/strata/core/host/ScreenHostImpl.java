/*
 * Hosts one screen at a time on a render tree. Every entry point first calls the UI thread's
 * record, then forwards to the root. The frame calls (preferredSize, layout, render) refresh the
 * theme and text if their versions moved, then flush: queued UI work, any pending rebuild,
 * animation and bindings, in that order. The inner Handle is the screen's view of the host. Each
 * of its calls acts only while it is the host's current handle, so a handle kept after close or
 * replacement is inert. Tracked themes are re-resolved when the source or registry version
 * changes.
 */
package org.renvebex.strata.core.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.input.ScrollKind;
import org.renvebex.strata.api.screen.Screen;
import org.renvebex.strata.api.screen.ScreenController;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.theme.ThemeException;
import org.renvebex.strata.api.theme.ThemeRef;
import org.renvebex.strata.api.transfer.DropEffect;
import org.renvebex.strata.api.transfer.Transfer;
import org.renvebex.strata.core.frame.UiThreadImpl;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.Node;
import org.renvebex.strata.core.node.Root;
import org.renvebex.strata.core.state.Watch;
import org.renvebex.strata.core.text.Translations;
import org.renvebex.strata.core.theme.ThemeRegistryImpl;
import org.renvebex.strata.core.theme.ThemeResolver;
import org.renvebex.strata.spi.Canvas;
import org.renvebex.strata.spi.InputContext;
import org.renvebex.strata.spi.Platform;
import org.renvebex.strata.spi.ScreenHost;
import org.renvebex.strata.spi.SpriteSizes;
import org.renvebex.strata.spi.ThemeSource;

/// Hosts exactly one screen as a render tree, forwards input into it, and
/// hands the screen a [ScreenHandle] for its rebuilds, tasks and opened screens.
public final class ScreenHostImpl implements ScreenHost {

    private static final System.Logger LOGGER = System.getLogger(ScreenHostImpl.class.getName());

    private final Platform platform;
    private final ComponentFactoryImpl ui;
    private final Root root;

    private final Runnable closeRequested;
    private final UiThreadImpl uiThread;
    private final ThemeSource themes;
    private final ThemeResolver resolver;
    private Theme theme;
    private ThemeRef themeRef;
    private long themeVersion;
    private long registryVersion;
    private long textVersion;
    private long metricsVersion;
    private Screen screen;
    private Handle handle;
    private Text title = Text.empty();
    private ScreenController opener;
    private boolean rebuild;

    public ScreenHostImpl(
            final Platform platform,
            final Theme theme,
            final Runnable closeRequested) {
        // The theme is stored before the factory and root are built because the factory's supplier
        // reads this field. Text and metric versions are taken now, so the first refreshText only
        // invalidates after a real change.
        this.theme = Objects.requireNonNull(theme, "theme");
        this.platform = platform;
        this.textVersion = Translations.version();
        this.metricsVersion = platform.textMetrics().version();
        this.themes = platform.themes();
        this.resolver = new ThemeResolver(this.themes);
        this.ui = new ComponentFactoryImpl(() -> this.theme, platform);
        this.root = new Root(platform, theme, this.ui);
        this.uiThread = this.ui.uiThread();
        // Without a hook, a close asked by the screen closes this host directly. An embedder can
        // pass its own hook to remove the host as well.
        this.closeRequested = closeRequested == null ? this::close : closeRequested;
    }

    public ScreenHostImpl(
            final Platform platform,
            final ThemeRef theme,
            final Runnable closeRequested) {
        // Resolves the ref once up front, so a ref that cannot resolve makes construction throw
        // before any host exists.
        this(platform, Resolution.of(new ThemeResolver(platform.themes()), platform.themes(), theme), closeRequested);
    }

    private ScreenHostImpl(
            final Platform platform,
            final Resolution resolution,
            final Runnable closeRequested) {
        // The Theme constructor leaves themeRef null (untracked); setting it here after the fact
        // is what makes a host built from a ref follow reloads.
        this(platform, resolution.theme(), closeRequested);
        this.themeRef = resolution.ref();
        this.themeVersion = resolution.sourceVersion();
        this.registryVersion = resolution.registryVersion();
    }

    public Root root() {
        return this.root;
    }

    @Override
    public ComponentFactory factory() {
        return this.ui;
    }

    @Override
    public void open(final Screen screen) {
        this.openScreen(screen);
    }

    public ScreenHandle openScreen(final Screen screen) {
        Objects.requireNonNull(screen, "screen");
        // The previous screen is fully closed before the new one builds. If build throws, the host
        // is left empty rather than still showing the old screen.
        this.close();
        this.root.setContent(this.ui.nodeOf(screen.build(this.ui)));
        final Handle opened = new Handle(screen);
        this.screen = screen;
        // The handle is installed before opened() runs, so calls the screen makes from opened()
        // already count as current.
        this.handle = opened;
        final Text title = screen.title();
        this.title = title != null ? title : Text.empty();
        this.root.setScreen(screen);
        // The content was just built fresh, so an invalidate left over from the previous screen
        // must not trigger a second build.
        this.rebuild = false;
        screen.opened(opened);
        return opened;
    }

    @Override
    public void close() {
        if (this.screen == null) {
            return;
        }
        final Screen closing = this.screen;
        // Fields are cleared before closed() runs. Handle calls made from inside closed() (close,
        // invalidate, every, open) therefore see a non-current handle and do nothing or throw.
        this.screen = null;
        final Handle ending = this.handle;
        this.handle = null;
        this.title = Text.empty();
        this.root.animator().stopAll();
        // Tasks stop before closed() so no task runs between the screen's close and its teardown.
        ending.stopTasks();
        try {
            closing.closed();
        } finally {
            // The nested finally blocks ensure the tree is detached and its watches stopped even
            // when closed() or setContent throws.
            try {
                this.root.setContent(null);
                this.root.setScreen(null);
            } finally {
                this.root.stopWatches();
            }
        }
    }

    @Override
    public boolean requestClose() {
        final Handle asked = this.handle;
        if (asked == null) {
            return true; // Nothing open; nothing to keep open
        }
        // The screen's own hook may veto; a false answer keeps everything open.
        if (!asked.owner.closeRequested(asked)) {
            return false;
        }
        if (this.handle == asked) { // unless the hook already closed - or replaced - it
            this.close();
        }
        return true;
    }

    @Override
    public Text title() {
        return this.title;
    }

    @Override
    public Optional<Screen> screen() {
        return Optional.ofNullable(this.screen);
    }

    /// Whether the hosted screen hides what is behind it.
    boolean hidesBackground() {
        return this.screen != null && this.screen.hidesBackground();
    }

    @Override
    public Optional<ScreenHandle> handle() {
        return Optional.ofNullable(this.handle);
    }

    @Override
    public void setOpener(final ScreenController opener) {
        this.opener = opener;
    }

    public Theme theme() {
        return this.theme;
    }

    @Override
    public void setTheme(final Theme theme) {
        // If applyTheme throws, themeRef stays as it was, so a failed fixed theme does not stop
        // tracking the previous ref.
        this.applyTheme(theme);
        this.themeRef = null; // a fixed theme is not tracked; apply a ref to track one
    }

    @Override
    public void setTheme(final ThemeRef theme) {
        // Resolution happens first. A ref that fails to resolve throws before theme, ref or
        // versions change.
        final Resolution resolution = Resolution.of(this.resolver, this.themes, Objects.requireNonNull(theme, "theme"));
        this.applyTheme(resolution.theme());
        this.themeRef = theme;
        this.themeVersion = resolution.sourceVersion();
        this.registryVersion = resolution.registryVersion();
    }

    public void checkTheme(final Theme theme) {
        this.root.checkTheme(theme);
    }

    /**
     * Swaps the theme and pushes it to the root, restoring the previous value if the root rejects
     * it. The factory then never hands out a theme the tree failed to take.
     */
    private void applyTheme(final Theme theme) {
        Objects.requireNonNull(theme, "theme");
        final Theme previous = this.theme;
        this.theme = theme;
        boolean done = false;
        try {
            this.root.setTheme(theme);
            done = true;
        } finally {
            if (!done) {
                this.theme = previous;
            }
        }
    }

    @Override
    public Optional<ThemeRef> themeRef() {
        return Optional.ofNullable(this.themeRef);
    }

    /// Re-resolve the theme when its source reloads or an override lands.
    private void refreshTheme() {
        if (this.themeRef == null) {
            return; // an untracked theme does not follow the source
        }
        final long version = this.themes.version();
        final long registry = ThemeRegistryImpl.INSTANCE.version();
        if (version == this.themeVersion && registry == this.registryVersion) {
            return;
        }
        // Versions are stored before resolving. A resolve that fails is then not retried on every
        // frame, only after the source or registry version moves again.
        this.themeVersion = version;
        this.registryVersion = registry;
        try {
            this.applyTheme(this.resolver.resolve(this.themeRef));
        } catch (final ThemeException failure) {
            // Keep showing the current theme and warn instead of throwing.
            ScreenHostImpl.LOGGER.log(System.Logger.Level.WARNING,
                    "Keeping theme " + this.theme.name() + " after a reload: " + failure.getMessage());
        }
    }

    /// Re-measure the tree once the translations or the text metrics changed.
    private void refreshText() {
        // Either a translation change or a metrics change re-measures; comparing both against
        // stored versions avoids invalidating text on every frame.
        final long version = Translations.version();
        final long metrics = this.platform.textMetrics().version();
        if (version != this.textVersion || metrics != this.metricsVersion) {
            this.textVersion = version;
            this.metricsVersion = metrics;
            this.root.invalidateText();
        }
    }

    @Override
    public void resize(final float width, final float height) {
        this.root.resize(width, height);
    }

    @Override
    public void setPixelsPerUnit(final float pixelsPerUnit) {
        this.root.setPixelsPerUnit(pixelsPerUnit);
    }

    @Override
    public void setSpriteSizes(final SpriteSizes sizes) {
        this.root.setSpriteSizes(sizes);
    }

    @Override
    public Size preferredSize(final float availableWidth, final float availableHeight) {
        // Theme and text are brought up to date and pending work flushed first, so the size is
        // measured from the tree the next frame would draw.
        this.refreshTheme();
        this.refreshText();
        this.flush();
        return this.root.preferredSize(availableWidth, availableHeight);
    }

    @Override
    public void setTooltipDelay(final long millis) {
        this.root.setTooltipDelay(millis);
    }

    /// The thread all of this host's work runs on.
    public UiThreadImpl uiThread() {
        return this.uiThread;
    }

    @Override
    public void flush() {
        this.uiThread.record();
        // Queued work runs before the rebuild check, so an invalidate issued by a queued action is
        // rebuilt in this same flush rather than the next.
        this.uiThread.runQueued();
        this.rebuildIfNeeded();
        // The animator steps after any rebuild, so animations act on the current tree before
        // bindings flush.
        this.root.animator().step();
        this.root.flushBindings();
    }

    @Override
    public void layout() {
        this.uiThread.record();
        this.refreshTheme();
        this.refreshText();
        this.flush();
        this.root.layout();
    }

    @Override
    public void render(final Canvas canvas) {
        this.uiThread.record();
        // Motion from the previous frame is dropped before anything else runs in this frame.
        this.root.frames().forgetMotion();
        this.refreshTheme();
        this.refreshText();
        this.flush();
        this.root.render(canvas);
    }

    private void rebuildIfNeeded() {
        if (this.rebuild && this.screen != null) {
            // The flag is cleared before build. An invalidate made during build sets it again and
            // causes one more rebuild on the next flush instead of being lost.
            this.rebuild = false;
            // The old tree's watches are taken out before building. The new build registers its
            // own, and the old ones are stopped in finally even if build throws.
            final List<Watch<?>> old = this.root.takeWatches();
            try {
                this.root.setContent(this.ui.nodeOf(this.screen.build(this.ui)));
            } finally {
                for (final Watch<?> watch : old) {
                    watch.stop();
                }
            }
        }
    }

    @Override
    public boolean needsFrame() {
        return this.root.frames().needsFrame();
    }

    @Override
    public long nextFrameNanos() {
        return this.root.nextFrameNanos();
    }

    @Override
    public boolean needsRender(final long nanoTime) {
        // A pending rebuild, tree work, changed text or a theme reload all need a render.
        if (this.rebuild || this.root.needsRender(nanoTime)) {
            return true;
        }
        if (Translations.version() != this.textVersion
                || this.platform.textMetrics().version() != this.metricsVersion) {
            return true;
        }
        // An untracked theme (themeRef null) never needs a render for a source or registry change.
        return this.themeRef != null
                && (this.themes.version() != this.themeVersion
                        || ThemeRegistryImpl.INSTANCE.version() != this.registryVersion);
    }

    @Override
    public void setFrameRequester(final Runnable requester) {
        this.root.frames().setRequester(requester);
    }

    @Override
    public void setFrameRate(final int framesPerSecond) {
        this.root.setFrameRate(framesPerSecond);
    }

    @Override
    public int frameRate() {
        return this.root.frames().rate();
    }

    /// The minimum nanoseconds between frames.
    public long frameIntervalNanos() {
        return this.root.frames().intervalNanos();
    }

    @Override
    public Optional<Component<?>> focused() {
        return Optional.ofNullable(this.root.focused()).map(Node::facade);
    }

    @Override
    public Optional<Component<?>> hovered() {
        return Optional.ofNullable(this.root.hovered()).map(Node::facade);
    }

    @Override
    public boolean pointerMoved(final float x, final float y, final Modifiers modifiers) {
        // Pointer and scroll overloads without a context default to the mouse; the key and char
        // overloads below default to the keyboard.
        return this.pointerMoved(x, y, modifiers, InputContext.MOUSE);
    }

    @Override
    public boolean pointerMoved(final float x, final float y, final Modifiers modifiers, final InputContext context) {
        this.uiThread.record();
        return this.root.pointerMoved(x, y, modifiers, context);
    }

    @Override
    public boolean pointerButton(final float x, final float y, final MouseButton button, final boolean pressed, final Modifiers modifiers) {
        return this.pointerButton(x, y, button, pressed, modifiers, InputContext.MOUSE);
    }

    @Override
    public boolean pointerButton(final float x, final float y, final MouseButton button, final boolean pressed, final Modifiers modifiers, final InputContext context) {
        this.uiThread.record();
        return this.root.pointerButton(x, y, button, pressed, modifiers, context);
    }

    @Override
    public boolean scroll(final float x, final float y, final float scrollX, final float scrollY, final ScrollKind kind, final Modifiers modifiers) {
        return this.scroll(x, y, scrollX, scrollY, kind, modifiers, InputContext.MOUSE);
    }

    @Override
    public boolean scroll(final float x, final float y, final float scrollX, final float scrollY, final ScrollKind kind, final Modifiers modifiers, final InputContext context) {
        this.uiThread.record();
        return this.root.scroll(x, y, scrollX, scrollY, kind, modifiers, context);
    }

    @Override
    public void pointerLeft() {
        this.uiThread.record();
        this.root.pointerLeft();
    }

    @Override
    public void activeChanged(final boolean active) {
        this.uiThread.record();
        this.root.setActive(active);
    }

    @Override
    public boolean key(final Key key, final KeyAction action, final Modifiers modifiers) {
        return this.key(key, action, modifiers, InputContext.KEYBOARD);
    }

    @Override
    public boolean key(final Key key, final KeyAction action, final Modifiers modifiers, final InputContext context) {
        this.uiThread.record();
        return this.root.key(key, action, modifiers, context);
    }

    @Override
    public boolean charTyped(final int codePoint, final Modifiers modifiers) {
        return this.charTyped(codePoint, modifiers, InputContext.KEYBOARD);
    }

    @Override
    public boolean charTyped(final int codePoint, final Modifiers modifiers, final InputContext context) {
        this.uiThread.record();
        return this.root.charTyped(codePoint, modifiers, context);
    }

    @Override
    public Optional<DropEffect> dragEntered(final float x, final float y, final Transfer transfer, final Set<DropEffect> allowed, final Modifiers modifiers) {
        this.uiThread.record();
        return this.root.dragEntered(x, y, transfer, allowed, modifiers);
    }

    @Override
    public Optional<DropEffect> dragMoved(final float x, final float y, final Modifiers modifiers) {
        this.uiThread.record();
        return this.root.dragMoved(x, y, modifiers);
    }

    @Override
    public void dragExited() {
        this.uiThread.record();
        this.root.dragExited();
    }

    @Override
    public Optional<DropEffect> dropped(final float x, final float y, final Transfer transfer, final Modifiers modifiers) {
        this.uiThread.record();
        return this.root.dropped(x, y, transfer, modifiers);
    }

    /// What the host hands out as its hosted screen's [ScreenHandle]; only the
    /// currently hosted screen's handle does anything, so a request that lands
    /// after its screen closed touches nothing.
    private final class Handle implements ScreenHandle {

        private final Screen owner;
        /**
         * Tasks started through this handle, so close can stop them; each ScreenTask removes
         * itself here when unsubscribed.
         */
        private final List<ScreenTask> tasks = new ArrayList<>();

        Handle(final Screen owner) {
            this.owner = owner;
        }

        void stopTasks() {
            // Iterates a copy because each unsubscribe removes its task from this list.
            for (final ScreenTask task : List.copyOf(this.tasks)) {
                task.unsubscribe();
            }
        }

        private boolean current() {
            // Identity, not equality: a new Handle is made on every open, so even reopening the
            // same Screen leaves older handles non-current.
            return ScreenHostImpl.this.handle == this;
        }

        @Override
        public void invalidate() {
            if (this.current()) {
                // Only marks the rebuild; the build itself happens on the next flush.
                ScreenHostImpl.this.rebuild = true;
            }
        }

        @Override
        public void close() {
            if (this.current()) {
                // Goes through the closeRequested hook, not the host's close, so an embedder's
                // hook decides what closing means.
                ScreenHostImpl.this.closeRequested.run();
            }
        }

        @Override
        public boolean requestClose() {
            // Checks current before asking the screen, so a stale handle never consults the
            // screen's hook.
            if (this.current() && this.owner.closeRequested(this)) {
                // The hook may have closed or replaced the screen itself; running closeRequested
                // then would close whatever screen now holds the host.
                if (this.current()) { // unless the hook already closed - or replaced - it
                    ScreenHostImpl.this.closeRequested.run();
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean isOpen() {
            return this.current();
        }

        @Override
        public ScreenHandle setTitle(final Text title) {
            Objects.requireNonNull(title, "title");
            if (this.current()) {
                ScreenHostImpl.this.title = title;
            }
            return this;
        }

        @Override
        public Subscription every(final long millis, final Runnable task) {
            Objects.requireNonNull(task, "task");
            if (millis <= 0L) {
                throw new IllegalArgumentException("A task's interval must be above 0 ms: " + millis);
            }
            // A stale handle gets a no-op subscription rather than an error, so callers can
            // unsubscribe it uniformly.
            if (!this.current()) {
                return () -> {
                };
            }
            final ScreenTask scheduled = new ScreenTask(this, task);
            // The task is added before scheduling so stopTasks finds it. engine is set only after
            // scheduler().every returns, which is why unsubscribe checks it for null.
            this.tasks.add(scheduled);
            scheduled.engine = ScreenHostImpl.this.platform.scheduler().every(millis, scheduled::run);
            return scheduled;
        }

        @Override
        public ComponentFactory factory() {
            return ScreenHostImpl.this.ui;
        }

        /// Delegates to the host's own opener or, failing that, the
        /// process-wide screen controller.
        @Override
        public ScreenHandle open(final Screen screen, final ThemeRef theme) {
            Objects.requireNonNull(screen, "screen");
            Objects.requireNonNull(theme, "theme");
            if (!this.current()) {
                throw new IllegalStateException("Screen " + this.owner + " has closed and cannot open another");
            }
            final ScreenController above = ScreenHostImpl.this.opener;
            // The host's opener, if set, takes precedence; otherwise PlatformScreens.get() throws
            // when no controller has been set.
            return (above != null ? above : PlatformScreens.get()).open(screen, theme);
        }
    }

    /// A task registered through the handle - stopped by its own unsubscribe
    /// and, in any case, when the screen's tasks stop at close.
    private static final class ScreenTask implements Subscription {

        private final Handle handle;
        private final Runnable task;

        private Subscription engine;
        private boolean closed;

        ScreenTask(final Handle handle, final Runnable task) {
            this.handle = handle;
            this.task = task;
        }

        void run() {
            // A tick that arrives after unsubscribe, or after the screen closed or was replaced,
            // does nothing, whether or not the engine subscription has stopped yet.
            if (!this.closed && this.handle.current()) {
                this.task.run();
            }
        }

        @Override
        public void unsubscribe() {
            // Idempotent: a second unsubscribe, such as stopTasks after a manual one, returns at
            // once.
            if (this.closed) {
                return;
            }
            this.closed = true;
            this.handle.tasks.remove(this);
            if (this.engine != null) {
                this.engine.unsubscribe();
            }
        }
    }

    /// One resolution of a tracked theme, with the source and registry versions
    /// read before it was resolved.
    private record Resolution(ThemeRef ref, Theme theme, long sourceVersion, long registryVersion) {

        private static Resolution of(final ThemeResolver resolver, final ThemeSource source, final ThemeRef ref) {
            // Versions are read before resolving. A reload that lands mid-resolve leaves the older
            // versions recorded, so the next refresh sees a difference and resolves again. For
            // example, if the source reads version 4, then reloads to 5 during resolve, version 4
            // is kept and the next frame re-resolves.
            final long sourceVersion = source.version();
            final long registryVersion = ThemeRegistryImpl.INSTANCE.version();
            return new Resolution(ref, resolver.resolve(ref), sourceVersion, registryVersion);
        }
    }
}
