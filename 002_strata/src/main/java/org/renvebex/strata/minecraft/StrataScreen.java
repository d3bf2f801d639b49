/*
 * StrataScreen shows a Strata screen inside Minecraft. It builds its canvas, platform and
 * ScreenHost the first time it is initialised, opens the content once, draws the host in each
 * render pass and passes pointer, scroll, key, character and file-drop input to it. Screens that
 * content opens are linked through parent and child, and a child opened over the shown screen
 * stacks above it so the parent's host stays alive. Closing has two steps: onClose first asks the
 * host through requestClose, and only when the closing flag is set does it return to the parent or
 * close for real. The static switcher reads and replaces the screen Minecraft shows.
 */
package org.renvebex.strata.minecraft;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.theme.ThemeRef;
import org.renvebex.strata.api.transfer.Transfer;
import org.renvebex.strata.core.StrataCore;
import org.renvebex.strata.spi.HeldKeys;
import org.renvebex.strata.spi.ScreenHost;

/**
 * The Minecraft screen that hosts a {@link ScreenHost}: the canvas is drawn into the screen's GUI pass, and
 * every Minecraft input is forwarded to the host.
 */
public class StrataScreen extends Screen {
    /**
     * Static and package-visible so every StrataScreen reads and replaces the shown screen the
     * same way; the default goes straight to the game's GUI.
     */
    static Switcher switcher = Switcher.VANILLA;
    private final org.renvebex.strata.api.screen.Screen content;
    /**
     * Exactly one of theme and themeRef is non-null, chosen by the constructor; host() uses
     * themeRef when it is present.
     */
    private final Theme theme;
    private final ThemeRef themeRef;
    /**
     * Turns each press into the KeyAction handed to the host, and is cleared in removed so keys
     * held when the screen goes away do not carry over.
     */
    private final HeldKeys heldKeys;
    /**
     * Given out to whoever opened this screen; while a host lives it forwards to the host's own
     * handle, and afterwards its methods do nothing or report false.
     */
    private final ScreenHandle handle;
    /**
     * Only of() replaces this with HostTitle(true), for screens opened from content; every
     * constructor starts with false.
     */
    private HostTitle hostTitle;
    /**
     * Canvas and host stay null until host() first runs, and closeHost sets the host back to null.
     */
    private MinecraftCanvas canvas;
    private ScreenHost host;
    private StrataScreen parent;
    private StrataScreen child;
    /**
     * Set by onClose just before it switches back to the parent, so removed unlinks the parent
     * instead of discarding it.
     */
    private boolean returning;
    /**
     * True only while closeAgreed is inside onClose, which sends onClose down its real closing
     * path.
     */
    private boolean closing;
    /**
     * Last pointer position, taken from render passes and mouse moves, because file drops carry
     * none.
     */
    private float pointerX;
    private float pointerY;

    public StrataScreen(final Component title, final org.renvebex.strata.api.screen.Screen content, final Theme theme) {
        super(title);
        this.content = Objects.requireNonNull(content, "content");
        this.theme = Objects.requireNonNull(theme, "theme");
        this.themeRef = null;
        this.heldKeys = new HeldKeys();
        this.handle = new Handle();
        // a self-constructed screen's title stands until the content speaks
        this.hostTitle = new HostTitle(false);
    }

    public StrataScreen(final Component title, final org.renvebex.strata.api.screen.Screen content, final ThemeRef theme) {
        super(title);
        this.content = Objects.requireNonNull(content, "content");
        this.theme = null;
        this.themeRef = Objects.requireNonNull(theme, "theme");
        this.heldKeys = new HeldKeys();
        this.handle = new Handle();
        this.hostTitle = new HostTitle(false);
    }

    /**
     * Takes the game and font directly rather than leaving them to Minecraft; of() is its only
     * caller here.
     */
    StrataScreen(final Minecraft minecraft, final Font font, final Component title,
            final org.renvebex.strata.api.screen.Screen content, final ThemeRef theme) {
        super(minecraft, font, title);
        this.content = Objects.requireNonNull(content, "content");
        this.theme = null;
        this.themeRef = Objects.requireNonNull(theme, "theme");
        this.heldKeys = new HeldKeys();
        this.handle = new Handle();
        this.hostTitle = new HostTitle(false);
    }

    static StrataScreen of(final Minecraft minecraft, final Font font,
            final org.renvebex.strata.api.screen.Screen content, final ThemeRef theme) {
        // The Minecraft title comes from the content's own title, converted through MinecraftText.
        final StrataScreen screen = new StrataScreen(minecraft, font, MinecraftText.component(content.title()),
                content, theme);
        screen.hostTitle = new HostTitle(true);
        return screen;
    }

    public org.renvebex.strata.api.screen.Screen content() {
        return this.content;
    }

    ScreenHandle handle() {
        return this.handle;
    }

    StrataScreen parent() {
        return this.parent;
    }

    StrataScreen child() {
        return this.child;
    }

    // The canvas needs the font, so the host is created on first use rather than with the screen
    ScreenHost host() {
        if (this.host == null) {
            // The canvas comes first because the platform needs its text metrics.
            this.canvas = new MinecraftCanvas(this.font);
            final MinecraftPlatform platform = new MinecraftPlatform(this.minecraft, this.canvas.textMetrics(), this);
            this.host = this.themeRef != null
                    ? StrataCore.createScreenHost(platform, this.themeRef, this::closeFromHandle)
                    : StrataCore.createScreenHost(platform, this.theme, this::closeFromHandle);
            // Routes every screen the content opens into openAbove, so new screens join this
            // screen's stack.
            this.host.setOpener(this::openAbove);
            this.host.setSpriteSizes(new MinecraftSpriteSizes(this.minecraft));
        }
        return this.host;
    }

    boolean isOpen() {
        return this.host != null && this.host.screen().isPresent();
    }

    protected void init() {
        // init runs again when this screen is shown after a child returns, so nothing stands above
        // it any more.
        this.child = null;
        final ScreenHost current = this.host();
        // Scale and size are refreshed on every init so a resize reaches the host.
        current.setPixelsPerUnit(MinecraftPlatform.pixelsPerUnit(this.minecraft));
        current.resize(this.width, this.height);
        // The content is opened only once; later inits find the host's screen already present and
        // keep its state.
        if (current.screen().isEmpty()) {
            current.open(this.content);
            this.hostTitle.opened(current);
        }
    }

    @Override
    public Component getTitle() {
        // The host may be null here, so HostTitle gets it together with Minecraft's own title to
        // fall back on.
        return this.hostTitle.get(this.host, super.getTitle());
    }

    @Override
    public void tick() {
        super.tick();
        StrataMinecraft.tick();
    }

    @Override
    public void removed() {
        // Any key still held when the screen leaves is forgotten.
        this.heldKeys.clear();
        // A screen buried under a stacked child keeps its host; the host closes only when nothing stands above it
        if (this.child == null) {
            this.closeHost();
            if (this.parent != null) {
                // The exchange that puts a parent back sets `returning` first
                if (this.returning) {
                    // The parent is coming back, so only its link to this child is dropped and its
                    // host stays.
                    this.parent.child = null;
                } else if (this.parent.child == this) {
                    // Another screen replaced this one while it was still its parent's child, so
                    // the parent's hidden chain is discarded too.
                    this.parent.discard();
                }
            }
        }
        this.returning = false;
        super.removed();
    }

    @Override
    public void onClose() {
        // Closing goes through the host's close request first
        if (!this.closing) {
            this.askToClose();
            return;
        }
        // returning is set before the switch because the switch calls removed on this screen.
        if (this.parent != null) {
            this.returning = true;
            switcher.set(this.minecraft, this.parent);
        } else {
            super.onClose();
        }
    }

    void stack(final StrataScreen opened) {
        // Links are set before switching, so removed on this screen sees a child and keeps its
        // host open.
        opened.parent = this;
        this.child = opened;
        switcher.set(this.minecraft, opened);
    }

    private ScreenHandle openAbove(final org.renvebex.strata.api.screen.Screen screen, final ThemeRef theme) {
        final StrataScreen opened = of(this.minecraft, this.font, screen, theme);
        // An open above the shown host keeps it standing beneath the child
        if (switcher.current(this.minecraft) == this) {
            this.stack(opened);
        } else {
            // Opened elsewhere than the shown screen, the new screen is shown on its own with no
            // parent link.
            MinecraftScreens.show(this.minecraft, opened);
        }
        return opened.handle;
    }

    private void askToClose() {
        // Without a host there is nothing to ask, so closing goes ahead.
        if (this.host == null || this.host.requestClose()) {
            this.closeAgreed();
        }
    }

    private void closeAgreed() {
        // The finally clears the flag even if switching throws, so the next onClose asks the host
        // again.
        this.closing = true;
        try {
            this.onClose();
        } finally {
            this.closing = false;
        }
    }

    // Closes this screen when it is shown; otherwise collapses the stack above it onto its top screen
    private void closeFromHandle() {
        // Example with A→B→C, C shown and A closed by its handle: top is C, the loop closes A and
        // B, C's parent becomes A's (null), and because C is shown, C.closeAgreed finally closes
        // the Minecraft screen.
        final Screen shown = switcher.current(this.minecraft);
        if (shown == this) {
            this.closeAgreed();
            return;
        }
        if (this.child == null) {
            // Neither shown nor below anything: only the host closes, and Minecraft's screen is
            // left untouched.
            this.closeHost();
            return;
        }
        StrataScreen top = this.child;
        while (top.child != null) {
            top = top.child;
        }
        // Everything from this screen up to the top closes, each unlinked from its child
        StrataScreen screen = this;
        while (screen != top) {
            final StrataScreen next = screen.child;
            screen.child = null;
            screen.closeHost();
            screen = next;
        }
        if (this.parent != null) {
            // top takes this screen's place under this screen's parent.
            this.parent.child = top;
        }
        top.parent = this.parent;
        if (shown == top) {
            top.closeAgreed();
        } else {
            // top is not shown either, so its host closes and the now-hidden chain beneath it is
            // discarded.
            top.closeHost();
            if (top.parent != null) {
                top.parent.discard();
            }
        }
    }

    // Forgets the stack from here down, closing each host and walking to parents that still point here
    private void discard() {
        this.child = null;
        this.closeHost();
        // The walk stops at any parent whose child is now another screen.
        if (this.parent != null && this.parent.child == this) {
            this.parent.discard();
        }
    }

    private void closeHost() {
        if (this.host != null) {
            final ScreenHost closing = this.host;
            // The field is cleared before close so any call back into this screen during closing
            // finds no host.
            this.host = null;
            closing.close();
            this.canvas.releaseTextures();
        }
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float a) {
        // The pointer is recorded on each frame, so file drops have a position even without mouse
        // moves.
        this.pointerX = mouseX;
        this.pointerY = mouseY;
        super.extractRenderState(graphics, mouseX, mouseY, a);
        // Window activity is passed on every frame, before the canvas is set up at the current
        // scale and the host draws.
        this.host.activeChanged(this.minecraft.isWindowActive());
        this.canvas.begin(graphics, MinecraftPlatform.pixelsPerUnit(this.minecraft));
        this.host.render(this.canvas);
    }

    public void mouseMoved(final double x, final double y) {
        this.pointerX = (float) x;
        this.pointerY = (float) y;
        this.host.pointerMoved((float) x, (float) y, MinecraftInput.held(this.minecraft));
    }

    // Dropped files carry no position of their own, so the last known pointer position stands in for it
    public void onFilesDrop(final List<Path> files) {
        // An empty list, or a screen whose host has closed, drops nothing.
        if (!files.isEmpty() && this.host != null) {
            this.host.dropped(this.pointerX, this.pointerY, Transfer.files(files), MinecraftInput.held(this.minecraft));
        }
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // The host gets the click first; Minecraft's default handling runs only if the host does
        // not consume it.
        return this.host.pointerButton((float) event.x(), (float) event.y(), MinecraftInput.button(event.button()), true,
                MinecraftInput.modifiers(event)) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        return this.host.pointerButton((float) event.x(), (float) event.y(), MinecraftInput.button(event.button()), false,
                MinecraftInput.modifiers(event)) || super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double scrollX, final double scrollY) {
        // Horizontal scroll goes through MinecraftInput, while vertical scroll is only cast; the
        // kind is judged from both.
        return this.host.scroll((float) x, (float) y, MinecraftInput.scrollX(scrollX), (float) scrollY,
                MinecraftInput.scrollKind(scrollX, scrollY), MinecraftInput.held(this.minecraft))
                || super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        final Key key = MinecraftInput.key(event.key());
        // The press is recorded before the host sees the key, so the action reflects what was
        // already held.
        final KeyAction action = this.heldKeys.press(key);
        if (this.host.key(key, action, MinecraftInput.modifiers(event))) {
            return true;
        }
        // Escape reaches the close logic only if the host did not consume it, and it goes through
        // the host's close request.
        if (event.isEscape() && this.shouldCloseOnEsc()) {
            this.askToClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(final KeyEvent event) {
        final Key key = MinecraftInput.key(event.key());
        // The release is recorded even when the host does not consume it, so the held set stays
        // accurate.
        this.heldKeys.release(key);
        return this.host.key(key, KeyAction.RELEASE, MinecraftInput.modifiers(event)) || super.keyReleased(event);
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        // Character events are passed with no modifiers.
        return this.host.charTyped(event.codepoint(), Modifiers.NONE) || super.charTyped(event);
    }

    // Reads and replaces the screen Minecraft shows
    interface Switcher {
        Switcher VANILLA = new Switcher() {
            @Override
            public Screen current(final Minecraft minecraft) {
                return minecraft.gui.screen();
            }

            @Override
            public void set(final Minecraft minecraft, final Screen screen) {
                minecraft.gui.setScreen(screen);
            }
        };

        Screen current(Minecraft minecraft);

        void set(Minecraft minecraft, Screen screen);
    }

    /**
     * Each method reads the outer host when it is called, so after closeHost they act on no host.
     */
    private final class Handle implements ScreenHandle {
        @Override
        public void invalidate() {
            if (host != null) {
                host.handle().ifPresent(ScreenHandle::invalidate);
            }
        }

        public void close() {
            closeFromHandle();
        }

        @Override
        public boolean requestClose() {
            return host != null && host.handle().map(ScreenHandle::requestClose).orElse(false);
        }

        public boolean isOpen() {
            return host != null && host.handle().isPresent();
        }

        @Override
        public ScreenHandle setTitle(final Text title) {
            Objects.requireNonNull(title, "title");
            if (host != null) {
                host.handle().ifPresent(handle -> handle.setTitle(title));
            }
            return this;
        }

        @Override
        public Subscription every(final long millis, final Runnable task) {
            Objects.requireNonNull(task, "task");
            // The interval is checked before the host, so a bad interval throws even on a closed
            // screen.
            if (millis <= 0L) {
                throw new IllegalArgumentException("A task's interval must be above 0 ms: " + millis);
            }
            if (host == null) {
                // With no host, the task is never scheduled and a do-nothing subscription comes
                // back.
                return () -> {};
            }
            return host.handle().map(handle -> handle.every(millis, task)).orElse(() -> {});
        }

        public ComponentFactory factory() {
            // This goes through host(), so it builds a host if none exists.
            return host().factory();
        }

        public ScreenHandle open(final org.renvebex.strata.api.screen.Screen screen, final ThemeRef theme) {
            Objects.requireNonNull(screen, "screen");
            Objects.requireNonNull(theme, "theme");
            // Screens opened through the handle follow the same stacking rules as screens the
            // content opens.
            return openAbove(screen, theme);
        }
    }
}
