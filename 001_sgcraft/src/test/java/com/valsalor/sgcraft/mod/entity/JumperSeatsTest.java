package com.valsalor.sgcraft.mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.gate.GateTestWorld;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

/// Who sits where in a jumper: who is seated as it moves, boarding order, seats kept through a trip, and moving to
/// the seat looked at.
class JumperSeatsTest {

    /**
     * The jumper stands here at yaw 0, so its local offsets match world offsets.
     */
    private static final Vec3 AT = new Vec3(10.5, 64.0, -3.5);

    @Test
    void asItRisesOnlyThoseInTheCabinAreSeatedNotOneOnTheRoof(@TempDir final Path config) {
        try (GateTestWorld world = new GateTestWorld(config)) {
            final PuddleJumperEntity jumper =
                    (PuddleJumperEntity) SGEntityTypes.PUDDLE_JUMPER.create(world.level, EntitySpawnReason.COMMAND);
            jumper.snapTo(AT.x, AT.y, AT.z, 0.0F, 0.0F);
            world.level.addFreshEntity(jumper);
            // These points match JumperHullTest: 0.25 up and 1 back is in the cabin, while 2.1 up
            // is above the roof.
            final ServerPlayer inside = world.player(AT.add(0.0, 0.25, -1.0));
            final ServerPlayer onRoof = world.player(AT.add(0.0, 2.1, -1.0));
            // Ten lifts of 0.02 raise the jumper 0.2 in all, with a tick after each lift.
            for (int tick = 0; tick < 10; tick++) {
                jumper.setPos(jumper.position().add(0.0, 0.02, 0.0));
                jumper.tick();
            }
            assertTrue(jumper.hasPassenger(inside), "Someone standing in the cabin wasn't seated");
            assertFalse(jumper.hasPassenger(onRoof), "Someone on the roof was seated");
        }
    }

    @Test
    void boardersFillTheHelmFirstThenEachSeatInTurnUntilFull() {
        final JumperSeats seats = new JumperSeats();
        final List<UUID> aboard = new ArrayList<>();
        // Boarding follows the order of JumperSeat.values(), one new rider per seat.
        for (final JumperSeat expected : JumperSeat.values()) {
            final UUID rider = UUID.randomUUID();
            aboard.add(rider);
            assertEquals(expected, seats.board(rider, aboard));
        }
        final UUID late = UUID.randomUUID();
        aboard.add(late);
        // Once every seat is taken, board returns null.
        assertNull(seats.board(late, aboard), "A ninth boarder found a seat");
    }

    @Test
    void aBoarderGetsTheirSeatBackUnlessSomeoneTookIt() {
        final JumperSeats seats = new JumperSeats();
        final UUID pilot = UUID.randomUUID();
        final UUID operator = UUID.randomUUID();
        // board is given the new rider and everyone now aboard.
        seats.board(pilot, List.of(pilot));
        seats.board(operator, List.of(pilot, operator));
        // move succeeds only when the chosen seat is free.
        assertTrue(seats.move(operator, JumperSeat.CABIN_RIGHT_AFT, List.of(pilot, operator)));

        // Carried through a gate, the riders come aboard again in any order and keep their seats.
        final JumperSeats anew = new JumperSeats();
        // Seats go through write and read into a fresh JumperSeats, as they would when carried
        // through a gate.
        anew.replace(JumperSeats.read(seats.write()));
        // The operator boards first yet gets the remembered seat, not the helm.
        assertEquals(JumperSeat.CABIN_RIGHT_AFT, anew.board(operator, List.of(operator)));
        assertEquals(JumperSeat.HELM, anew.board(pilot, List.of(operator, pilot)));

        // Once the pilot is off and forgotten, the helm goes to the next boarder, and the pilot takes the next free seat.
        anew.forget(List.of(operator));
        final UUID stranger = UUID.randomUUID();
        assertEquals(JumperSeat.HELM, anew.board(stranger, List.of(operator, stranger)));
        // The helm and the right aft seat are taken, so the next free seat in order is the dialer.
        assertEquals(JumperSeat.DIALER, anew.board(pilot, List.of(operator, stranger, pilot)));
        assertFalse(anew.move(pilot, JumperSeat.HELM, List.of(operator, stranger, pilot)), "A rider took a seat someone sits in");
    }

    @Test
    void aRiderChoosesTheSeatTheyLookAtAtAnyHeading() {
        for (final float yaw : new float[]{0.0F, 90.0F, 217.0F}) {
            final Vec3 eye = eye(JumperSeat.HELM, yaw);
            for (final JumperSeat seat : JumperSeat.values()) {
                // The ray runs from the eye to the seat's middle. A rider's own seat yields no
                // choice.
                final Optional<JumperSeat> looked = JumperSeats.lookedAt(AT, yaw, eye, middle(seat, yaw).subtract(eye),
                                                                         JumperSeat.HELM);
                assertEquals(seat == JumperSeat.HELM ? Optional.empty() : Optional.of(seat), looked,
                             "At " + yaw + ", looking at " + seat);
            }
        }
        // Looking out of the side window chooses no seat.
        final Vec3 eye = eye(JumperSeat.DIALER, 0.0F);
        // At yaw 0, world -x points out of the side beside the dialer seat.
        assertEquals(Optional.empty(), JumperSeats.lookedAt(AT, 0.0F, eye, new Vec3(-1.0, 0.0, 0.0), JumperSeat.DIALER));
    }

    /// The seat's middle, as the rider aims at it.
    private static Vec3 middle(final JumperSeat seat, final float yaw) {
        // The aim point is half a block above the seat's offset.
        return AT.add(JumperHull.toWorld(seat.offset().add(0.0, 0.5, 0.0), Math.toRadians(yaw)));
    }

    /// A seated player's eye: 0.6 below the seat to the feet, then a player's eye height up.
    private static Vec3 eye(final JumperSeat seat, final float yaw) {
        // -0.6 to the feet, plus the eye height of 1.62, gives 1.02.
        return AT.add(JumperHull.toWorld(seat.offset(), Math.toRadians(yaw))).add(0.0, 1.02, 0.0);
    }
}
