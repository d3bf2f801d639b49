package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.event.gate.TravelEvent;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.mod.entity.IrisPlateEntity;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.sound.SGSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Carries what enters a wormhole's horizon to the far gate. Something goes through when, since the last tick, the
/// line up its middle crossed the horizon from the front, feet first or head first; it comes out of the far gate's
/// front, mirrored, moving out. A shut iris at the far end stops it dead, unless it carries a phase shift device the
/// iris lets through.
final class GateTravel {

    /// How far past the far horizon a traveler comes out, clear of it.
    private static final double CLEARANCE = 0.5;

    private final SGConnection connection;
    /// What was last seen before each sending gate: how far in front of the horizon each thing's line reached.
    private final Map<SGStargate, Map<UUID, Double>> seen = new HashMap<>();

    GateTravel(final SGConnection connection) {
        this.connection = connection;
    }

    /**
     * The target sends back only on a two-way connection.
     */
    void carry() {
        this.send(this.connection.dialer());
        if (this.connection.twoWay()) {
            this.send(this.connection.target());
        }
    }

    private void send(final SGStargate from) {
        // While the gate's level is not loaded nothing is carried, and what was last seen before
        // it is kept.
        final ServerLevel level = from.gates().loaded(from).orElse(null);
        if (level == null) {
            return;
        }
        final GateFrame frame = from.frame();
        final int radius = frame.shape().radius();
        // The search box lies in the gate's frame: across the ring, from the base to one block
        // above the top, and from 2 behind to 3 in front.
        final AABB near = frame.box(new Vec3(-radius, 0.0, -2.0), new Vec3(radius, 2.0 * radius + 1.0, 3.0));
        final Map<UUID, Double> before = this.seen.getOrDefault(from, Map.of());
        final Map<UUID, Double> now = new HashMap<>();
        for (final Entity entity : level.getEntitiesOfClass(Entity.class, near)) {
            // Passengers are skipped, along with iris plates and removed entities.
            if (entity instanceof IrisPlateEntity || entity.isRemoved() || entity.isPassenger()) {
                continue;
            }
            final AABB box = entity.getBoundingBox();
            final Vec3 middle = frame.toLocal(box.getCenter());
            // The end of the line up its middle, from its feet to its top, that is furthest on.
            final double lead = Math.min(frame.toLocal(entity.position()).z,
                                         frame.toLocal(new Vec3(entity.getX(), box.maxY, entity.getZ())).z);
            now.put(entity.getUUID(), lead);
            // An entity not seen before counts as 0, so one first met at or behind the horizon
            // never goes through. It must be seen in front, then at or behind, with its middle in
            // the opening.
            if (lead <= 0.0 && before.getOrDefault(entity.getUUID(), 0.0) > 0.0 && inOpening(frame, middle)) {
                // A carried entity is left out of the new record, since it is no longer here.
                now.remove(entity.getUUID());
                this.pass(entity, from, this.connection.other(from), middle);
            }
        }
        // The record is replaced, so entities that left the box are forgotten.
        this.seen.put(from, now);
    }

    /// Whether the point's place across the ring is one of the opening's cells.
    private static boolean inOpening(final GateFrame frame, final Vec3 local) {
        // Across is rounded and up is floored, because cells are centred on whole x and each row
        // spans y to y + 1. Local (0.4, 2.7) falls in cell (0, 2).
        final GateShape.Cell cell = new GateShape.Cell((int) Math.round(local.x), (int) Math.floor(local.y));
        return frame.shape().opening().contains(cell);
    }

    private void pass(final Entity entity, final SGStargate from, final SGStargate to, final Vec3 middle) {
        final ServerLevel there = from.gates().level(to.position().dimension());
        if (there == null) {
            return;
        }
        // A phase-shifted entity passes only when the far gate's property says so; without the
        // property the iris stops it.
        if (to.irisShut() && !(phaseShifted(entity) && to.get(GateProperties.PHASE_SHIFT_PASSES_IRIS).orElse(false))) {
            // Against a shut iris nothing comes out.
            entity.kill(from.gates().level(from.position().dimension()));
            to.play(SGSounds.IRIS_HIT);
            return;
        }
        final GateFrame out = to.frame();
        final Vec3 feet = from.frame().toLocal(entity.position());
        final Vec3 motion = from.frame().localDirection(entity.getDeltaMovement());
        // Mirrored across the ring, as one looks through it, and out of the far front clear of the horizon.
        final Vec3 arrival = out.toWorld(new Vec3(-feet.x, feet.y, reach(entity, out.front()) + CLEARANCE));
        // z is made positive so the traveler always moves out of the far front.
        final Vec3 moving = out.direction(new Vec3(-motion.x, motion.y, Math.abs(motion.z)));
        // Out of a flat gate the yaw is kept, since an up or down front gives none.
        final float yaw = out.front().getStepY() == 0 ? yawOf(out.front()) : entity.getYRot();
        final Entity arrived = entity.teleport(new TeleportTransition(there, arrival, moving, yaw, entity.getXRot(),
                                                                      Set.<Relative>of(), TeleportTransition.DO_NOTHING));
        if (arrived != null) {
            from.log("{} went through {} to {}", arrived, from.position(), to.position());
            // The arrival is recorded as in front of the far gate, so stepping back into that
            // horizon counts as a crossing when the far gate sends.
            this.seen.computeIfAbsent(to, gate -> new HashMap<>()).put(arrived.getUUID(), reach(arrived, out.front()) + CLEARANCE);
            from.gates().events().post(new TravelEvent.Post(from, arrived));
        }
    }

    /// How far the entity's box reaches behind its feet against `front`: half its width sideways, all its height
    /// when coming out downwards, nothing upwards.
    private static double reach(final Entity entity, final Direction front) {
        final AABB box = entity.getBoundingBox();
        final Vec3 feet = entity.position();
        return switch (front) {
            // Coming out upwards, feet at the bottom of the box reach nothing behind.
            case UP -> feet.y - box.minY;
            // Coming out downwards, an entity 1.8 tall lands 1.8 + 0.5 = 2.3 below the horizon.
            case DOWN -> box.maxY - feet.y;
            default -> (box.maxX - box.minX) / 2.0;
        };
    }

    private static boolean phaseShifted(final Entity entity) {
        // The device counts in either hand, and only on a living entity.
        return entity instanceof LivingEntity living && (living.getMainHandItem().is(SGItems.TOLLAN_PHASE_SHIFT_DEVICE)
                                                         || living.getOffhandItem().is(SGItems.TOLLAN_PHASE_SHIFT_DEVICE));
    }

    /// The yaw of something looking along a horizontal direction.
    private static float yawOf(final Direction direction) {
        // South gives 0, west 90, north 180 and east -90.
        return (float) Math.toDegrees(Math.atan2(-direction.getStepX(), direction.getStepZ()));
    }
}
