package com.valsalor.sgcraft.mod.rings;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/// Linking ring platforms in pairs and sending them on trips.
public final class Rings {

    /// The platform each player chose first, waiting for the second of a pair.
    private static final Map<UUID, GlobalPos> CHOSEN = new ConcurrentHashMap<>();

    private Rings() {
    }

    /// Links platforms for a player, one at a time: the first call chooses a platform, the next links it with
    /// another; choosing the same platform again drops the choice. Only those who may configure both platforms link
    /// them.
    public static void link(final ServerPlayer player, final RingPlatformBlockEntity platform) {
        if (!platform.mayConfigure(player)) {
            player.sendSystemMessage(Component.literal("These rings belong to " + platform.ownerName()));
            return;
        }
        final GlobalPos here = GlobalPos.of(player.level().dimension(), platform.getBlockPos());
        // Removing first means only the first-choice and stale-choice branches leave a choice
        // behind.
        final GlobalPos first = CHOSEN.remove(player.getUUID());
        if (first == null) {
            CHOSEN.put(player.getUUID(), here);
            player.sendSystemMessage(Component.literal("Now choose the rings to link these with"));
        } else if (first.equals(here)) {
            player.sendSystemMessage(Component.literal("No rings are chosen any more"));
        } else if (!first.dimension().equals(here.dimension())
                || !(player.level().getBlockEntity(first.pos()) instanceof final RingPlatformBlockEntity other)
                || !other.mayConfigure(player)) {
            // A stale first choice is dropped, and this platform takes its place instead of being
            // linked with it.
            CHOSEN.put(player.getUUID(), here);
            player.sendSystemMessage(Component.literal("The rings chosen first are gone; these are chosen now"));
        } else {
            player.sendSystemMessage(Component.literal(linkPair(other, platform)
                    ? "The rings are linked" : "These rings can't be linked: too far apart, the same, or running"));
        }
    }

    /// Links the two platforms with each other, unlinking their partners before; refused for one platform, platforms
    /// in two worlds or further apart than the settings' link range, and running platforms.
    public static boolean linkPair(final RingPlatformBlockEntity a, final RingPlatformBlockEntity b) {
        final Level level = a.getLevel();
        // Levels are compared by identity. A platform with no level is refused.
        if (a == b || level == null || level != b.getLevel() || a.running() || b.running()
                || distance(a.getBlockPos(), b.getBlockPos()) > RingSettings.current().linkRange()) {
            return false;
        }
        // Old partners are unlinked before the new links are set. Set first, unlinkPartner(a)
        // would find b pointing back at a and clear the new link. Only a partner that still points
        // back is cleared.
        unlinkPartner(level, a);
        unlinkPartner(level, b);
        a.setLink(b.getBlockPos());
        b.setLink(a.getBlockPos());
        return true;
    }

    /// Sends the platform, if any is in reach, on a trip to its partner, telling the player why it won't go.
    public static void activate(final ServerPlayer player, final Optional<RingPlatformBlockEntity> platform) {
        // start gives a refusal or nothing. No platform in reach is its own refusal.
        final Optional<Component> refusal = platform.map(Rings::start)
                .orElseGet(() -> Optional.of(Component.literal("There are no rings in reach")));
        refusal.ifPresent(player::sendSystemMessage);
    }

    /// The platform whose rings are nearest `from`, no further than `reach` blocks.
    public static Optional<RingPlatformBlockEntity> nearest(final Level level, final Vec3 from, final double reach) {
        // The cube reaches 2 blocks past reach on every side, and the distance test decides. At
        // reach 8, that is 10 each way, or 21³ = 9261 positions.
        final int blocks = (int) Math.ceil(reach) + 2;
        final BlockPos center = BlockPos.containing(from.x, from.y, from.z);
        RingPlatformBlockEntity best = null;
        // Starting at reach leaves out anything farther. With <=, a tie goes to the platform met
        // later in the scan.
        double bestDistance = reach;
        for (final BlockPos pos : BlockPos.betweenClosed(center.offset(-blocks, -blocks, -blocks), center.offset(blocks, blocks, blocks))) {
            if (level.getBlockEntity(pos) instanceof final RingPlatformBlockEntity platform) {
                final double distance = platform.center().distanceTo(from);
                if (distance <= bestDistance) {
                    best = platform;
                    bestDistance = distance;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /// Starts a trip from the platform: it must be linked, its partner there, neither running, and it must pay the
    /// trip's cost. The sender's rings close on the players inside at once.
    private static Optional<Component> start(final RingPlatformBlockEntity platform) {
        if (!(platform.getLevel() instanceof final ServerLevel level)) {
            return Optional.of(Component.literal("The rings aren't in a world"));
        }
        if (platform.running()) {
            return Optional.of(Component.literal("The rings are running"));
        }
        final Optional<BlockPos> link = platform.linkPos();
        if (link.isEmpty()) {
            return Optional.of(Component.literal("These rings aren't linked"));
        }
        if (!(level.getBlockEntity(link.get()) instanceof final RingPlatformBlockEntity partner)) {
            return Optional.of(Component.literal("The linked rings are gone"));
        }
        if (partner.running()) {
            return Optional.of(Component.literal("The linked rings are running"));
        }
        final double cost = RingSettings.current().cost(distance(platform.getBlockPos(), partner.getBlockPos()));
        // Payment comes after every other check, so a refused trip costs nothing. The message
        // rounds up: 390.2 shows as 391.
        if (!platform.pay(cost)) {
            return Optional.of(Component.literal("The rings need " + (long) Math.ceil(cost) + " energy"));
        }
        // Both platforms start on the same tick. Only the sender is flagged true.
        final long now = level.getGameTime();
        platform.begin(now, true, partner.getBlockPos());
        partner.begin(now, false, platform.getBlockPos());
        platform.hold(level);
        return Optional.empty();
    }

    private static void unlinkPartner(final Level level, final RingPlatformBlockEntity platform) {
        platform.linkPos().ifPresent(old -> {
            if (level.getBlockEntity(old) instanceof final RingPlatformBlockEntity partner
                    && partner.linkPos().equals(Optional.of(platform.getBlockPos()))) {
                partner.setLink(null);
            }
        });
    }

    /**
     * Measured between block centres: adjacent blocks are 1.0 apart, and diagonal neighbours √2.
     */
    private static double distance(final BlockPos a, final BlockPos b) {
        return Vec3.atCenterOf(a).distanceTo(Vec3.atCenterOf(b));
    }
}
