package org.renvebex.strata.minecraft;

import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.InputQuirks;
import net.minecraft.util.thread.BlockableEventLoop;

import org.renvebex.strata.api.event.cause.CauseStack;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.input.Modifier;
import org.renvebex.strata.spi.Capabilities;
import org.renvebex.strata.spi.Clipboard;
import org.renvebex.strata.spi.Clock;
import org.renvebex.strata.spi.Conventions;
import org.renvebex.strata.spi.Platform;
import org.renvebex.strata.spi.Scheduler;
import org.renvebex.strata.spi.TextInputSink;
import org.renvebex.strata.spi.ThemeSource;

/**
 * The {@link Platform} a Minecraft screen runs on.
 */
public final class MinecraftPlatform implements Platform {

    /**
     * These are built once when the class loads and are shared by every platform instance.
     */
    private static final Capabilities CAPABILITIES = new Capabilities(true, false, true);
    /**
     * The quirk flag is read at class load, so the primary shortcut modifier is fixed for the life
     * of the process.
     */
    private static final Conventions CONVENTIONS = new Conventions(
        true,
        InputQuirks.REPLACE_CTRL_KEY_WITH_CMD_KEY ? Modifier.SUPER : Modifier.CONTROL,
        true
    );

    private final Minecraft minecraft;
    private final MinecraftTextMetrics textMetrics;
    private final Clipboard clipboard;
    private final TextInputSink textInput;

    /**
     * A platform for one screen.
     *
     * @param minecraft The game
     * @param textMetrics The text metrics
     * @param listener The screen receiving text input
     */
    public MinecraftPlatform(final Minecraft minecraft, final MinecraftTextMetrics textMetrics, final GuiEventListener listener) {
        // Both installs run before any field is set, and they run again on every construction.
        MinecraftTranslator.install();
        MinecraftAppearances.install();
        this.minecraft = minecraft;
        this.textMetrics = textMetrics;
        this.clipboard = new Clipboard() {
            @Override
            public Optional<String> get() {
                final var text = minecraft.keyboardHandler.getClipboard();
                // Null and empty clipboard text both become empty, so callers never receive "".
                return text == null || text.isEmpty() ? Optional.empty() : Optional.of(text);
            }

            @Override
            public void set(final String text) {
                minecraft.keyboardHandler.setClipboard(text);
            }
        };
        this.textInput = new TextInputSink() {
            @Override
            public void start(final Rect caretArea) {
                // The caret area is not used here. Only the focus of the listener given at
                // construction is toggled.
                minecraft.onTextInputFocusChange(listener, true);
            }

            @Override
            public void stop() {
                minecraft.onTextInputFocusChange(listener, false);
            }
        };
    }

    public Minecraft minecraft() {
        return this.minecraft;
    }

    @Override
    public MinecraftTextMetrics textMetrics() {
        return this.textMetrics;
    }

    @Override
    public Scheduler scheduler() {
        return StrataMinecraft.scheduler();
    }

    @Override
    public Clipboard clipboard() {
        return this.clipboard;
    }

    @Override
    public Clock clock() {
        return Clock.SYSTEM;
    }

    @Override
    public TextInputSink textInput() {
        return this.textInput;
    }

    @Override
    public Capabilities capabilities() {
        return CAPABILITIES;
    }

    @Override
    public Conventions conventions() {
        return CONVENTIONS;
    }

    @Override
    public ThemeSource themes() {
        return MinecraftThemeSource.get(this.minecraft);
    }

    /**
     * The cause of the event being handled now, if one is tracked.
     */
    @Override
    public Optional<CauseStack> causes() {
        return StrataMinecraft.causes();
    }

    /**
     * The player's game profile, if there is one. Minecraft's own player record is the identity,
     * so an event needs no synthesised one.
     */
    @Override
    public Optional<Object> user() {
        // This is empty whenever the game reports no profile.
        return Optional.ofNullable(this.minecraft.getGameProfile());
    }

    @Override
    public Optional<Executor> uiExecutor() {
        return Optional.of(uiExecutor(this.minecraft));
    }

    @Override
    public Optional<BooleanSupplier> uiThreadCheck() {
        // Typing the game as a BlockableEventLoop reaches isSameThread through that type.
        final BlockableEventLoop<?> game = this.minecraft;
        return Optional.of(game::isSameThread);
    }

    /**
     * An executor that hands work to Minecraft's client thread.
     *
     * @param minecraft The game
     * @return The executor
     */
    static Executor uiExecutor(final Minecraft minecraft) {
        // A new executor is made on each call. Every task it receives goes through the game's
        // schedule.
        return minecraft::schedule;
    }

    /**
     * The factor between scaled GUI pixels and device pixels, never below 1.
     *
     * @param minecraft The game
     * @return The factor
     */
    static float pixelsPerUnit(final Minecraft minecraft) {
        // Gui scales below 1 are raised to 1, so 0 gives 1.0f, while 3 stays 3.0f.
        return (float) Math.max(1, minecraft.getWindow().getGuiScale());
    }
}
