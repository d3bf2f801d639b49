package org.renvebex.strata.minecraft;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import org.renvebex.strata.api.event.cause.CauseStack;
import org.renvebex.strata.api.screen.Screen;
import org.renvebex.strata.api.screen.ScreenController;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.theme.ThemeRef;
import org.renvebex.strata.spi.Capabilities;
import org.renvebex.strata.spi.Clipboard;
import org.renvebex.strata.spi.Clock;
import org.renvebex.strata.spi.Platform;
import org.renvebex.strata.spi.Scheduler;
import org.renvebex.strata.spi.TextInputSink;
import org.renvebex.strata.spi.ThemeSource;

/**
 * The {@link ScreenController} that opens Strata screens inside Minecraft.
 *
 * <p>Opening can be asked for from any thread, but Minecraft's screens only change on the client
 * thread; a request made elsewhere is carried to it.
 */
final class MinecraftScreens implements ScreenController {

    static final MinecraftScreens INSTANCE = new MinecraftScreens();

    /** A platform that names only the client thread. */
    static final Platform PLATFORM = new ClientThread();

    private MinecraftScreens() {
    }

    @Override
    public ScreenHandle open(final Screen screen, final ThemeRef theme) {
        Objects.requireNonNull(screen, "screen");
        Objects.requireNonNull(theme, "theme");
        final var minecraft = Minecraft.getInstance();
        // Before the game starts there is no instance, so opening fails here rather than being
        // queued.
        if (minecraft == null) {
            throw new IllegalStateException("Screens cannot open before the game has started");
        }
        // The screen is built on the calling thread. Its handle is returned at once, even though a
        // request from another thread is shown only later on the client thread.
        final var opened = StrataScreen.of(minecraft, minecraft.font, screen, theme);
        if (minecraft.isSameThread()) {
            show(minecraft, opened);
        } else {
            minecraft.execute(() -> show(minecraft, opened));
        }
        return opened.handle();
    }

    /**
     * Shows a screen on the client thread.
     *
     * <p>A Strata screen already on display has the next stacked on it rather than replaced;
     * anything else is replaced outright.
     *
     * @param minecraft The game
     * @param opened The screen to show
     */
    static void show(final Minecraft minecraft, final StrataScreen opened) {
        // Only a Strata screen already on display can stack the new one. Any other screen, or
        // none, is replaced.
        if (StrataScreen.switcher.current(minecraft) instanceof final StrataScreen current) {
            current.stack(opened);
        } else {
            StrataScreen.switcher.set(minecraft, opened);
        }
    }

    /**
     * A {@link Platform} that names the client thread; the parts screens supply themselves throw.
     */
    private static final class ClientThread implements Platform {

        private static final String SCREENS_ONLY =
            "This platform only names the client thread; screens use their own";

        @Override
        public TextMetrics textMetrics() {
            throw new UnsupportedOperationException(SCREENS_ONLY);
        }

        @Override
        public Scheduler scheduler() {
            return StrataMinecraft.scheduler();
        }

        @Override
        public Clipboard clipboard() {
            throw new UnsupportedOperationException(SCREENS_ONLY);
        }

        @Override
        public Clock clock() {
            return Clock.SYSTEM;
        }

        @Override
        public TextInputSink textInput() {
            throw new UnsupportedOperationException(SCREENS_ONLY);
        }

        @Override
        public Capabilities capabilities() {
            throw new UnsupportedOperationException(SCREENS_ONLY);
        }

        @Override
        public Optional<Executor> uiExecutor() {
            // The game is looked up when each task is submitted, so PLATFORM can exist before the
            // game starts. Submitting too early throws.
            return Optional.of(task -> MinecraftPlatform.uiExecutor(game()).execute(task));
        }

        @Override
        public Optional<BooleanSupplier> uiThreadCheck() {
            return Optional.of(() -> {
                final var minecraft = Minecraft.getInstance();
                // Before the game starts this reports false rather than throwing.
                return minecraft != null && minecraft.isSameThread();
            });
        }

        @Override
        public ThemeSource themes() {
            return MinecraftThemeSource.get(game());
        }

        /**
         * The cause of the event being handled now, if one is tracked.
         */
        @Override
        public Optional<CauseStack> causes() {
            return StrataMinecraft.causes();
        }

        /**
         * The game's live instance, required to have started.
         *
         * @return The game
         */
        private static Minecraft game() {
            final var minecraft = Minecraft.getInstance();
            if (minecraft == null) {
                throw new IllegalStateException("Tasks cannot be handed to the client thread before the game has started");
            }
            return minecraft;
        }
    }
}
