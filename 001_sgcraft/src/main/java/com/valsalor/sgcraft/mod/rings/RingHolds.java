package com.valsalor.sgcraft.mod.rings;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/// The players ring platforms hold: each stays where the rings closed on them (or where they arrived), facing as
/// they were, and takes no damage, until the platform holding them lets go. A hold its platform stops keeping (its
/// chunk unloaded) lapses after [#LAPSE] ticks.
public final class RingHolds {

    /// Ticks a hold lasts without its platform keeping it.
    static final long LAPSE = 20L;

    /**
     * Keyed by player, so a player is held by at most one platform at a time.
     */
    private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();

    private RingHolds() {
    }

    /// Whether rings hold the player now.
    public static boolean held(final ServerPlayer player) {
        final Hold hold = HOLDS.get(player.getUUID());
        // Held while the last keep is at most LAPSE ticks old. For example, kept at tick 100, the
        // player is held through tick 120 and free at 121.
        return hold != null && player.level().getGameTime() - hold.kept() <= LAPSE;
    }

    /// Holds the player at `at` for the platform at `platform`, in place of any hold before.
    static void hold(final ServerPlayer player, final GlobalPos platform, final Vec3 at) {
        // Replaces any earlier hold, even one for another platform. The new hold counts as kept
        // now.
        HOLDS.put(player.getUUID(), new Hold(platform, at, player.level().getGameTime()));
    }

    /// Keeps the platform's holds: puts back each held player who moved off their spot, and stops their motion.
    /// Holds of players who left the server end.
    static void keep(final ServerLevel level, final GlobalPos platform) {
        final long now = level.getGameTime();
        // Walks every hold on the server and skips those of other platforms.
        for (final Iterator<Map.Entry<UUID, Hold>> it = HOLDS.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<UUID, Hold> entry = it.next();
            final Hold hold = entry.getValue();
            if (!hold.platform().equals(platform)) {
                continue;
            }
            final ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            // Players who left lose their hold here, only when their platform next keeps it.
            if (player == null || player.isRemoved()) {
                it.remove();
                continue;
            }
            // Puts the player back only past a small tolerance, so a player standing still isn't
            // teleported every tick. Motion is stopped every tick either way.
            if (player.position().distanceTo(hold.at()) > 0.01) {
                player.teleportTo(hold.at().x, hold.at().y, hold.at().z);
            }
            player.setDeltaMovement(Vec3.ZERO);
            // Refreshing the keep time is what stops the hold from lapsing while its platform
            // ticks.
            entry.setValue(new Hold(platform, hold.at(), now));
        }
    }

    /// Lets go of everyone the platform holds.
    static void release(final GlobalPos platform) {
        // Ends every hold of this platform, lapsed or not.
        HOLDS.values().removeIf(hold -> hold.platform().equals(platform));
    }

    /// Where a player is held, for which platform, and the game time the platform last kept the hold.
    private record Hold(GlobalPos platform, Vec3 at, long kept) {
    }
}
