package com.valsalor.sgcraft.mod.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// The cover a jumper gives those in it. A blow from outside at a rider, or at a player standing in the cabin, is
/// taken by the jumper instead: its shield pays for it or its hull takes it. A blow is from outside when whoever
/// dealt it, or shot what dealt it, is outside the cabin and not aboard; with no one behind it, where it came from
/// decides. Through the open cargo door, blows reach those inside.
public final class JumperShelter {

    private JumperShelter() {
    }

    /// Whether the jumper sheltering the player took the blow, sparing them.
    public static boolean takeBlow(final ServerPlayer player, final ServerLevel level, final DamageSource source,
                                   final float amount) {
        final PuddleJumperEntity jumper = shelter(player, level);
        // With the cargo door open, the player takes the blow themselves.
        if (jumper == null || jumper.hatchOpen()) {
            return false;
        }
        // getEntity is whoever is behind the blow, such as the shooter of an arrow; the direct
        // entity is used only when there is none.
        final Entity dealer = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        // A blow with neither an entity nor a source position has no direction and is never taken.
        final Vec3 from = dealer != null ? dealer.position() : source.getSourcePosition();
        // Blows from the jumper itself, from its riders, or from inside the cabin reach the
        // player.
        if (from == null || dealer == jumper || dealer != null && jumper.hasPassenger(dealer) || jumper.inside(from)) {
            return false;
        }
        jumper.hurtServer(level, source, amount);
        return true;
    }

    /// The jumper the player rides, or whose cabin they stand in.
    private static @Nullable PuddleJumperEntity shelter(final ServerPlayer player, final ServerLevel level) {
        if (player.getVehicle() instanceof final PuddleJumperEntity jumper) {
            return jumper;
        }
        // The search is widened by the hull's half length so that a jumper whose cabin holds the
        // player is found. If several hold them, the first one found shelters.
        return level.getEntitiesOfClass(PuddleJumperEntity.class, player.getBoundingBox().inflate(JumperHull.HALF_LENGTH),
                                        jumper -> jumper.inside(player.position())).stream().findFirst().orElse(null);
    }
}
