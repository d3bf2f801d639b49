package org.renvebex.strata.core.host;

import static java.util.Objects.requireNonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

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
import org.renvebex.strata.api.theme.ThemeRef;
import org.renvebex.strata.api.transfer.DropEffect;
import org.renvebex.strata.api.transfer.Transfer;
import org.renvebex.strata.core.frame.FrameRequests;
import org.renvebex.strata.core.frame.UiThreadImpl;
import org.renvebex.strata.core.node.Root;
import org.renvebex.strata.core.theme.ThemeResolver;
import org.renvebex.strata.spi.Canvas;
import org.renvebex.strata.spi.InputContext;
import org.renvebex.strata.spi.Platform;
import org.renvebex.strata.spi.ScreenHost;
import org.renvebex.strata.spi.ScreenStack;
import org.renvebex.strata.spi.SpriteSizes;

/// The default [ScreenStack]: an ordered stack of [ScreenHostImpl]s, the top one
/// receiving input.
///
/// A screen opened with a theme of its own keeps it; every other screen follows the
/// stack's theme. Every window-level event — resize, pixels per unit, sprite sizes,
/// active change, frame rate, tooltip delay, theme — is pushed to every entry, so a
/// screen beneath catches up the moment it becomes the top again. Only the top gets
/// input; rendering starts at the topmost screen that hides its background. Closing
/// the whole stack asks each top in turn.
public final class ScreenStackImpl implements ScreenStack {

    private final Platform platform;
    private final List<Entry> entries;
    private Theme theme;
    private ThemeRef themeRef;
    private float width;
    private float height;
    private long tooltipDelay = -1L;
    private float pixelsPerUnit = 1.0F;
    private SpriteSizes spriteSizes = SpriteSizes.NONE;
    private boolean active = true;
    private int frameRate = ScreenHost.DEFAULT_FRAME_RATE;
    private final FrameRequests frames = new FrameRequests();

    /// Creates an empty stack.
    ///
    /// @param platform the platform, for the entries' hosts
    /// @param theme    the theme a screen pushed by [#push]
    ///                 adopts; always tracked by [#setTheme]
    public ScreenStackImpl(final Platform platform, final Theme theme) {
        this.platform = requireNonNull(platform, "platform");
        this.theme = requireNonNull(theme, "theme");
        this.entries = new ArrayList<>();
    }

    public UiThreadImpl uiThread() {
        return UiThreadImpl.of(this.platform);
    }

    /// Creates an empty stack whose entries follow the given theme, resolved against
    /// the platform's [Theme] registry.
    ///
    /// @param platform the platform, for the entries' hosts, and the registry to
    ///                 resolve the theme against
    /// @param theme    the reference every screen without a theme of its own adopts
    public ScreenStackImpl(final Platform platform, final ThemeRef theme) {
        this(platform, new ThemeResolver(platform.themes()).resolve(theme));
        this.themeRef = theme;
    }

    @Override
    public void push(final Screen screen) {
        requireNonNull(screen, "screen");
        final var ui = this.uiThread();
        if (ui.isElsewhere()) {
            ui.execute(() -> this.insert(this.entries.size(), screen, null));
        } else {
            this.insert(this.entries.size(), screen, null);
        }
    }

    @Override
    public ScreenHandle open(final Screen screen, final ThemeRef theme) {
        requireNonNull(screen, "screen");
        requireNonNull(theme, "theme");
        final var ui = this.uiThread();
        if (ui.isElsewhere()) {
            return new HandedOverHandle(ui, () -> this.insert(this.entries.size(), screen, theme));
        }
        return this.insert(this.entries.size(), screen, theme);
    }

    private ScreenHandle insert(final int index, final Screen screen, final ThemeRef own) {
        requireNonNull(screen, "screen");
        // A one-slot array lets the close callback refer to the host before the host exists; it is
        // filled right after construction, and the callback reads it only when the handle closes.
        final var self = new ScreenHostImpl[1];
        final var close = (Runnable) () -> this.remove(self[0]);
        final ScreenHostImpl host;
        // Theme precedence: the screen's own reference, then the stack's reference, then the
        // stack's resolved theme. Only the first marks the entry as keeping its theme.
        if (own != null) {
            host = new ScreenHostImpl(this.platform, own, close);
        } else if (this.themeRef != null) {
            host = new ScreenHostImpl(this.platform, this.themeRef, close);
        } else {
            host = new ScreenHostImpl(this.platform, this.theme, close);
        }
        self[0] = host;
        host.setOpener(new Above(host));
        host.setFrameRequester(this.frames::request);
        // catch the newcomer up with the window, so a stale state is not painted even once
        host.resize(this.width, this.height);
        host.setPixelsPerUnit(this.pixelsPerUnit);
        host.setSpriteSizes(this.spriteSizes);
        if (!this.active) {
            host.activeChanged(false);
        }
        host.setFrameRate(this.frameRate);
        if (this.tooltipDelay >= 0L) {
            host.setTooltipDelay(this.tooltipDelay);
        }
        final var entry = new Entry(host, own != null);
        // The previous top is captured before the add, because a newcomer inserted above it takes
        // input and focus away from it.
        final var covered = this.topHost();
        this.frames.request();
        this.entries.add(index, entry);
        // An entry opened above a lower screen lands mid-stack, so it does not become the top and
        // the current top keeps its pointer and text input.
        if (this.topHost() == host) {
            this.covered(covered);
        }
        try {
            return host.openScreen(screen);
        } catch (final RuntimeException e) {
            // undo the insertion; the failure propagates
            this.entries.remove(entry);
            try {
                host.close();
            } catch (final RuntimeException suppressed) {
                e.addSuppressed(suppressed);
            }
            // Only resumes the old top if it is the top again; uncovered checks that itself.
            this.uncovered(covered);
            throw e;
        }
    }

    @Override
    public Optional<Screen> pop() {
        if (this.entries.isEmpty()) {
            return Optional.empty();
        }
        // Removed before close, so a close that re-enters the stack (through its handle's remove)
        // finds nothing and does not close it twice.
        final var host = this.entries.removeLast().host();
        this.frames.request();
        final var screen = host.screen();
        try {
            host.close();
        } finally {
            // In a finally block, so the new top regains text input even when close throws.
            this.uncovered(this.topHost());
        }
        return screen;
    }

    // A host's handle closed: the host leaves the stack, whatever position it holds.
    private void remove(final ScreenHostImpl host) {
        // Taken before the removal: a host closed from below the top must not touch the top's text
        // input.
        final var wasTop = this.topHost() == host;
        // removeIf returns false for a host already gone, which makes a second close of the same
        // handle a no-op.
        if (this.entries.removeIf(entry -> entry.host() == host)) {
            this.frames.request();
            try {
                host.close();
            } finally {
                if (wasTop) {
                    this.uncovered(this.topHost());
                }
            }
        }
    }

    private ScreenHostImpl topHost() {
        return this.entries.isEmpty() ? null : this.entries.getLast().host();
    }

    // A host that is no longer the top loses the pointer and its text input.
    private void covered(final ScreenHostImpl host) {
        if (host != null) {
            host.pointerLeft();
            host.root().suspendTextInput();
        }
    }

    // A host that is the top again resumes its text input.
    private void uncovered(final ScreenHostImpl host) {
        if (host != null && this.topHost() == host) {
            host.root().resumeTextInput();
        }
    }

    // The host's position in the stack, or -1 once it has left.
    private int indexOf(final ScreenHostImpl host) {
        for (int i = 0; i < this.entries.size(); i++) {
            if (this.entries.get(i).host() == host) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Optional<Screen> top() {
        return this.entries.isEmpty()
            ? Optional.empty()
            : this.entries.getLast().host().screen();
    }

    @Override
    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    @Override
    public void clear() {
        while (!this.entries.isEmpty()) {
            this.pop();
        }
    }

    @Override
    public boolean requestClose() {
        // Asks the current top each round; the first refusal stops the loop and leaves that screen
        // and everything beneath it open.
        while (!this.entries.isEmpty()) {
            final var host = this.topHost();
            // A host without a handle is treated as agreeing to close.
            if (!host.handle().map(ScreenHandle::requestClose).orElse(true)) {
                return false;
            }
            this.remove(host);
        }
        return true;
    }

    @Override
    public Text title() {
        final var top = this.topHost();
        return top == null ? Text.empty() : top.title();
    }

    @Override
    public void setTheme(final Theme theme) {
        requireNonNull(theme, "theme");
        // a child that cannot switch bars the whole change, before anything is touched
        this.checkTheme(theme);
        this.theme = theme;
        this.themeRef = null;
        this.frames.request();
        for (final var entry : this.entries) {
            if (!entry.ownTheme()) {
                entry.host().setTheme(theme);
            }
        }
    }

    @Override
    public void setTheme(final ThemeRef theme) {
        // Resolved first so an unknown reference fails before any child is asked or switched.
        final var resolved = new ThemeResolver(this.platform.themes()).resolve(theme);
        this.checkTheme(resolved);
        // the children first, then the stack's own state
        for (final var entry : this.entries) {
            if (!entry.ownTheme()) {
                // Children get the reference, not the resolved theme, so each resolves and keeps
                // following it by name.
                entry.host().setTheme(theme);
            }
        }
        this.theme = resolved;
        this.themeRef = theme;
        this.frames.request();
    }

    // Asks ahead: no child switches before every child is known to be able to.
    private void checkTheme(final Theme theme) {
        for (final var entry : this.entries) {
            if (!entry.ownTheme()) {
                entry.host().checkTheme(theme);
            }
        }
    }

    @Override
    public void resize(final float width, final float height) {
        this.width = width;
        this.height = height;
        this.frames.request();
        for (final var entry : this.entries) {
            entry.host().resize(width, height);
        }
    }

    @Override
    public void setPixelsPerUnit(final float pixelsPerUnit) {
        // Validated once here so no entry gets a value another entry would reject.
        Root.checkPixelsPerUnit(pixelsPerUnit);
        this.pixelsPerUnit = pixelsPerUnit;
        this.frames.request();
        for (final var entry : this.entries) {
            entry.host().setPixelsPerUnit(pixelsPerUnit);
        }
    }

    @Override
    public void setSpriteSizes(final SpriteSizes sizes) {
        this.spriteSizes = requireNonNull(sizes, "sizes");
        this.frames.request();
        for (final var entry : this.entries) {
            entry.host().setSpriteSizes(sizes);
        }
    }

    @Override
    public Size preferredSize(final float availableWidth, final float availableHeight) {
        final var top = this.topHost();
        if (top == null) {
            // With no screen the answer is zero, but the argument check still applies. NaN fails
            // both comparisons and so is rejected.
            if (availableWidth >= 0.0F && availableHeight >= 0.0F) {
                return Size.ZERO;
            }
            throw new IllegalArgumentException("The space offered must not be negative or NaN: " + availableWidth
                + " by " + availableHeight);
        }
        return top.preferredSize(availableWidth, availableHeight);
    }

    @Override
    public void setTooltipDelay(final long millis) {
        // Before any set call, the stored delay stays -1, meaning hosts keep their own default;
        // insert skips passing it on.
        if (millis < 0L) {
            throw new IllegalArgumentException("Tooltip delay must not be negative: " + millis);
        }
        this.tooltipDelay = millis;
        for (final var entry : this.entries) {
            entry.host().setTooltipDelay(millis);
        }
    }

    @Override
    public void flush() {
        // A copy: a flush may close screens and so change the entry list.
        // Every entry is flushed, not only the top.
        for (final var entry : List.copyOf(this.entries)) {
            entry.host().flush();
        }
    }

    // The layer the cascade starts at: the topmost entry that hides everything below
    // it, or the bottom one if none does.
    private int firstShown() {
        // Scans from the top down. With entries [A, B hides, C], rendering starts at index 1, so A
        // is neither drawn nor asked about frames.
        for (int i = this.entries.size() - 1; i >= 0; i--) {
            if (this.entries.get(i).host().hidesBackground()) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void render(final Canvas canvas) {
        final var first = this.firstShown();
        for (int i = first; i < this.entries.size(); i++) {
            if (i > first) {
                // each screen above the first is drawn on a layer of its own
                canvas.nextLayer();
            }
            this.entries.get(i).host().render(canvas);
        }
        // only a shown host that still needs a frame requests another
        this.frames.clear();
        // firstShown is recomputed, since rendering may change which host hides the background.
        for (int i = this.firstShown(); i < this.entries.size(); i++) {
            if (this.entries.get(i).host().needsFrame()) {
                this.frames.request();
                break;
            }
        }
    }

    @Override
    public boolean needsFrame() {
        return this.frames.needsFrame();
    }

    @Override
    public boolean needsRender(final long nanoTime) {
        if (this.frames.needsFrame()) {
            return true;
        }
        for (int i = this.firstShown(); i < this.entries.size(); i++) {
            if (this.entries.get(i).host().needsRender(nanoTime)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long nextFrameNanos() {
        // Long.MAX_VALUE stays the answer when the stack is empty or no shown host schedules a
        // frame.
        var next = Long.MAX_VALUE;
        for (int i = this.firstShown(); i < this.entries.size(); i++) {
            next = Math.min(next, this.entries.get(i).host().nextFrameNanos());
        }
        return next;
    }

    @Override
    public void setFrameRequester(final Runnable requester) {
        this.frames.setRequester(requester);
    }

    @Override
    public void setFrameRate(final int framesPerSecond) {
        FrameRequests.checkRate(framesPerSecond);
        this.frameRate = framesPerSecond;
        this.frames.setRate(framesPerSecond);
        this.frames.request();
        for (final var entry : this.entries) {
            entry.host().setFrameRate(framesPerSecond);
        }
    }

    @Override
    public int frameRate() {
        return this.frameRate;
    }

    @Override
    public long frameIntervalNanos() {
        return this.frames.intervalNanos();
    }

    // Input goes to the top entry only.
    private Optional<ScreenHostImpl> input() {
        return this.entries.isEmpty() ? Optional.empty() : Optional.of(this.entries.getLast().host());
    }

    @Override
    public boolean pointerMoved(final float x, final float y, final Modifiers modifiers) {
        return this.input().map(host -> host.pointerMoved(x, y, modifiers)).orElse(false);
    }

    @Override
    public boolean pointerButton(
        final float x,
        final float y,
        final MouseButton button,
        final boolean pressed,
        final Modifiers modifiers
    ) {
        return this.input().map(host -> host.pointerButton(x, y, button, pressed, modifiers)).orElse(false);
    }

    @Override
    public boolean scroll(
        final float x,
        final float y,
        final float scrollX,
        final float scrollY,
        final ScrollKind kind,
        final Modifiers modifiers
    ) {
        return this.input().map(host -> host.scroll(x, y, scrollX, scrollY, kind, modifiers)).orElse(false);
    }

    @Override
    public void pointerLeft() {
        this.input().ifPresent(ScreenHostImpl::pointerLeft);
    }

    @Override
    public void activeChanged(final boolean active) {
        // Stored so a screen pushed later starts inactive too; insert only forwards the false
        // case.
        this.active = active;
        for (final var entry : this.entries) {
            entry.host().activeChanged(active);
        }
    }

    @Override
    public boolean key(final Key key, final KeyAction action, final Modifiers modifiers) {
        return this.input().map(host -> host.key(key, action, modifiers)).orElse(false);
    }

    @Override
    public boolean charTyped(final int codePoint, final Modifiers modifiers) {
        return this.input().map(host -> host.charTyped(codePoint, modifiers)).orElse(false);
    }

    @Override
    public boolean pointerMoved(final float x, final float y, final Modifiers modifiers, final InputContext context) {
        return this.input().map(host -> host.pointerMoved(x, y, modifiers, context)).orElse(false);
    }

    @Override
    public boolean pointerButton(
        final float x,
        final float y,
        final MouseButton button,
        final boolean pressed,
        final Modifiers modifiers,
        final InputContext context
    ) {
        return this.input().map(host -> host.pointerButton(x, y, button, pressed, modifiers, context)).orElse(false);
    }

    @Override
    public boolean scroll(
        final float x,
        final float y,
        final float scrollX,
        final float scrollY,
        final ScrollKind kind,
        final Modifiers modifiers,
        final InputContext context
    ) {
        return this.input().map(host -> host.scroll(x, y, scrollX, scrollY, kind, modifiers, context)).orElse(false);
    }

    @Override
    public boolean key(final Key key, final KeyAction action, final Modifiers modifiers, final InputContext context) {
        return this.input().map(host -> host.key(key, action, modifiers, context)).orElse(false);
    }

    @Override
    public boolean charTyped(final int codePoint, final Modifiers modifiers, final InputContext context) {
        return this.input().map(host -> host.charTyped(codePoint, modifiers, context)).orElse(false);
    }

    @Override
    public Optional<DropEffect> dragEntered(
        final float x, final float y, final Transfer transfer, final Set<DropEffect> allowed, final Modifiers modifiers
    ) {
        return this.input().flatMap(host -> host.dragEntered(x, y, transfer, allowed, modifiers));
    }

    @Override
    public Optional<DropEffect> dragMoved(final float x, final float y, final Modifiers modifiers) {
        return this.input().flatMap(host -> host.dragMoved(x, y, modifiers));
    }

    @Override
    public void dragExited() {
        this.input().ifPresent(ScreenHostImpl::dragExited);
    }

    @Override
    public Optional<DropEffect> dropped(final float x, final float y, final Transfer transfer, final Modifiers modifiers) {
        return this.input().flatMap(host -> host.dropped(x, y, transfer, modifiers));
    }

    /**
     * ownTheme marks an entry opened with its own reference, which stack-wide theme changes skip.
     */
    private record Entry(ScreenHostImpl host, boolean ownTheme) {}

    /// A controller bound to one entry: it opens above that entry, wherever that went
    /// since — a screen can hang more above itself via its `ScreenController`.
    private final class Above implements ScreenController {

        private final ScreenHostImpl host;

        Above(final ScreenHostImpl host) {
            this.host = host;
        }

        @Override
        public ScreenHandle open(final Screen screen, final ThemeRef theme) {
            final var ui = ScreenStackImpl.this.uiThread();
            if (ui.isElsewhere()) {
                // off the UI thread, the insertion is handed over to it
                return new HandedOverHandle(ui, () -> this.openNow(screen, theme));
            }
            return this.openNow(screen, theme);
        }

        private ScreenHandle openNow(final Screen screen, final ThemeRef theme) {
            // Looked up at open time, not when the controller was made, since entries below may
            // have left and shifted the index.
            final var index = ScreenStackImpl.this.indexOf(this.host);
            if (index < 0) {
                throw new IllegalStateException("The screen has left the stack and cannot open another");
            }
            // Inserting directly above the owner keeps it below its child even when other screens
            // sit higher; the child becomes top only if the owner was top.
            return ScreenStackImpl.this.insert(index + 1, screen, theme);
        }
    }
}
