package org.renvebex.strata.core.host;

import java.util.Objects;

import org.renvebex.strata.api.UiThread;
import org.renvebex.strata.api.screen.ScreenController;
import org.renvebex.strata.core.frame.UiThreadImpl;
import org.renvebex.strata.spi.Platform;

/// The process-wide home for Strata's platform services: the screen controller
/// opening screens plus the UI thread everything runs on. A controller set
/// without a platform that is not a [ScreenStackImpl] leaves [#uiThread()]
/// unresolvable.
public final class PlatformScreens {

    public static final String MISSING = "No screen controller is set. The engine adapter hands one to Strata when it loads; "
            + "on Swing, mark the panel that opens screens with StrataPanel.setDefault()";
    public static final String NO_UI_THREAD = "No platform is known for Strata.uiThread(). The engine adapter names it "
            + "when it hands over its screen controller; on Swing, mark the panel that opens screens with StrataPanel.setDefault()";

    private PlatformScreens() {
    }

    private record Current(ScreenController controller, UiThread uiThread) {
    }

    // Replaced whole, so readers see the controller and its thread together.
    @SuppressWarnings("NonFinalStaticField")
    private static volatile Current current = new Current(null, null);

    /// The current screen controller, throwing until one has been set.
    public static ScreenController get() {
        final ScreenController controller = PlatformScreens.current.controller();
        if (controller == null) {
            throw new IllegalStateException(PlatformScreens.MISSING);
        }
        return controller;
    }

    /// The UI thread, throwing until it is known.
    public static UiThread uiThread() {
        final UiThread thread = PlatformScreens.current.uiThread();
        if (thread == null) {
            throw new IllegalStateException(PlatformScreens.NO_UI_THREAD);
        }
        return thread;
    }

    /// Set the screen controller, taking its UI thread when it is a
    /// [ScreenStackImpl] (any other controller has no thread to name).
    public static void set(final ScreenController controller) {
        // A null or foreign controller clears the UI thread, so uiThread() throws until a platform
        // is named again.
        PlatformScreens.current = new Current(controller, switch (controller) {
            case ScreenStackImpl stack -> stack.uiThread();
            case null, default -> null;
        });
    }

    /// Set the controller together with the UI thread derived from the platform.
    public static void set(final ScreenController controller, final Platform platform) {
        // Unlike the single-argument form, a null controller is rejected here.
        PlatformScreens.current = new Current(Objects.requireNonNull(controller, "controller"),
                UiThreadImpl.of(platform));
    }
}
