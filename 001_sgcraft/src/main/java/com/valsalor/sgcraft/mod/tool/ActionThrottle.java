package com.valsalor.sgcraft.mod.tool;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/// How often the server answers a player's tool screens: a screen's refresh once every so many ticks, never twice in
/// a tick, and a few button presses within any second. What a throttle counted of a player it forgets, with every
/// other throttle, when the player leaves.
public final class ActionThrottle {

    /**
     * Game ticks in a second; the refresh spacing and the one-second press window are both counted
     * in ticks.
     */
    private static final int TICKS_PER_SECOND = 20;
    /// Each player's counts, by throttle.
    private static final Map<UUID, Map<ActionThrottle, Counts>> COUNTS = new ConcurrentHashMap<>();

    private final int refreshTicks;
    private final int presses;

    /// Answers `refreshes` refreshes and `presses` button presses a second.
    /// @throws IllegalArgumentException unless both are at least 1, and refreshes at most one a tick
    public ActionThrottle(final int refreshes, final int presses) {
        if (refreshes < 1 || refreshes > TICKS_PER_SECOND || presses < 1) {
            throw new IllegalArgumentException("A throttle answers " + refreshes + " refreshes and " + presses + " presses a second");
        }
        // Integer division: 4 refreshes a second gives one refresh every 5 ticks.
        this.refreshTicks = TICKS_PER_SECOND / refreshes;
        this.presses = presses;
    }

    /// Forgets what every throttle counted of the player.
    public static void forget(final UUID player) {
        COUNTS.remove(player);
    }

    /// Whether to answer the player's refresh, or button press, now; an answered one counts.
    public boolean allows(final ServerPlayer player, final boolean refresh) {
        return this.allows(player.getUUID(), player.level().getGameTime(), refresh);
    }

    /// Whether to answer the player at game tick `tick`.
    boolean allows(final UUID player, final long tick, final boolean refresh) {
        // The concurrent maps only guard adding a player's or throttle's entry; the counts inside
        // are guarded by the lock below.
        final Counts counts = COUNTS.computeIfAbsent(player, key -> new ConcurrentHashMap<>())
                .computeIfAbsent(this, key -> new Counts());
        synchronized (counts) {
            if (refresh) {
                // The sentinel lets the first refresh through, and keeps `tick - refreshed` from
                // overflowing before any refresh.
                if (counts.refreshed != Long.MIN_VALUE && tick - counts.refreshed < this.refreshTicks) {
                    return false;
                }
                counts.refreshed = tick;
                return true;
            }
            // Sliding window: a press at tick 100 stops counting at tick 120.
            while (!counts.pressed.isEmpty() && tick - counts.pressed.peekFirst() >= TICKS_PER_SECOND) {
                counts.pressed.removeFirst();
            }
            // A refused press is not recorded, so pressing on while refused does not push the
            // window out.
            if (counts.pressed.size() >= this.presses) {
                return false;
            }
            counts.pressed.addLast(tick);
            return true;
        }
    }

    /// When a player's refresh was last answered, and the presses answered within the last second.
    private static final class Counts {

        /**
         * Long.MIN_VALUE means no refresh answered yet.
         */
        private long refreshed = Long.MIN_VALUE;
        private final Deque<Long> pressed = new ArrayDeque<>();
    }
}
