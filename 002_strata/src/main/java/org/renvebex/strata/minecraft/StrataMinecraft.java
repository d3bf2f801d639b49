package org.renvebex.strata.minecraft;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.event.cause.CauseStack;
import org.renvebex.strata.core.StrataCore;
import org.renvebex.strata.spi.Scheduler;

/**
 * Strata's Minecraft entry point: installs the screen controller with
 * Strata's core and holds the host's cause stack and scheduler.
 */
public final class StrataMinecraft {

    private static final System.Logger LOGGER = System.getLogger(StrataMinecraft.class.getName());

    /**
     * Set whatever install is used, so the first install wins and later ones never change the
     * cause stack or scheduler.
     */
    private static boolean installed;
    private static volatile CauseStack causes;
    /**
     * Starts as Minecraft's scheduler so scheduler() always returns a value, even before install.
     */
    private static volatile Scheduler scheduler = MinecraftScheduler.INSTANCE;

    private StrataMinecraft() {
    }

    /**
     * Installs with no cause stack and Minecraft's own scheduler; later
     * installs do nothing.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        start();
    }

    /**
     * Installs with the host's cause stack and scheduler; later installs do
     * nothing.
     *
     * @param causes the host's cause stack
     * @param scheduler the host's scheduler
     * @throws NullPointerException when either argument is {@code null}
     */
    public static synchronized void install(final CauseStack causes, final Scheduler scheduler) {
        if (installed) {
            return;
        }
        installed = true;
        // The flag is set before the null checks, so a null argument still leaves Strata marked as
        // installed.
        StrataMinecraft.causes = Objects.requireNonNull(causes, "causes");
        StrataMinecraft.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        start();
    }

    /**
     * The host's cause stack.
     *
     * @return the host's cause stack, or empty when none was installed
     */
    public static Optional<CauseStack> causes() {
        return Optional.ofNullable(causes);
    }

    /**
     * The host's scheduler once {@link #install(CauseStack, Scheduler)} stored
     * it; {@link MinecraftScheduler} otherwise.
     *
     * @return the scheduler in use
     */
    public static Scheduler scheduler() {
        return scheduler;
    }

    /**
     * Runs the work queued on {@link MinecraftScheduler}; called from the
     * container screen's tick.
     */
    static void tick() {
        // Runs Minecraft's scheduler queue even when a host scheduler was installed.
        MinecraftScheduler.INSTANCE.tick();
    }

    /**
     * Registers Minecraft's screen controller with Strata's core and checks
     * that it took.
     */
    private static void start() {
        StrataCore.setScreenController(MinecraftScreens.INSTANCE, MinecraftScreens.PLATFORM);
        // Confirm the registration landed instead of assuming.
        try {
            // A controller other than ours means a different core answered the registration; this
            // is only logged.
            if (Strata.screens() != MinecraftScreens.INSTANCE) {
                LOGGER.log(
                        System.Logger.Level.ERROR,
                        "Strata's core answered with another screen controller; is a second copy of strata-core"
                                + " loaded?");
            }
        } catch (final IllegalStateException e) {
            // The core is missing; log and carry on.
            LOGGER.log(System.Logger.Level.ERROR, "Strata's core could not be found: " + e.getMessage());
        }
    }
}
