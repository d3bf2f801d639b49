/*
 * Runs in-world scenario checks on the puddle jumper entity: seat order and seat changes, who
 * works the onboard dialer and the weapons, and how the hull meets blocks, water, walkers and
 * dropped items. They also cover the shield and cloak and their energy costs, blows and crashes,
 * and the jump through a connected gate. Each test spawns jumpers with place, seats mock players
 * with board, then drives them by direct calls or through GameTestHelper's delayed callbacks,
 * asserting from inside those callbacks. The dialing and gate tests share one two-gate rig built
 * by setUp, and register exposes every test under a string name.
 */
package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateState;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.block.entity.DialingComputerBlockEntity;
import com.valsalor.sgcraft.mod.computer.ComputerPayloads;
import com.valsalor.sgcraft.mod.computer.DialerRef;
import com.valsalor.sgcraft.mod.entity.DroneEntity;
import com.valsalor.sgcraft.mod.entity.JumperHull;
import com.valsalor.sgcraft.mod.entity.JumperSeat;
import com.valsalor.sgcraft.mod.entity.JumperSettings;
import com.valsalor.sgcraft.mod.entity.JumperShelter;
import com.valsalor.sgcraft.mod.entity.PuddleJumperEntity;
import com.valsalor.sgcraft.mod.entity.SGEntityTypes;
import com.valsalor.sgcraft.mod.gate.GateFrame;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Game tests for the {@link PuddleJumperEntity}. */
final class JumperGameTestsNeoForge {

    private JumperGameTestsNeoForge() {
    }

    /**
     * Fills the caller's map with nineteen test names, each bound to one scenario method below; a
     * name put twice would silently replace the earlier method.
     */
    static void register(final Map<String, BiConsumer<GameTestHelper, BlockPos>> tests) {
        tests.put("jumper_seats_helm_first", JumperGameTestsNeoForge::seatsHelmFirst);
        tests.put("jumper_rider_moves_to_seat_looked_at", JumperGameTestsNeoForge::movesToSeat);
        tests.put("jumper_pilot_alone_dials", JumperGameTestsNeoForge::pilotAloneDials);
        tests.put("jumper_dialer_seat_takes_computer", JumperGameTestsNeoForge::dialerSeatTakesComputer);
        tests.put("jumper_nose_and_tail_stop_against_blocks", JumperGameTestsNeoForge::lengthMeetsWorld);
        tests.put("jumper_carries_riders_through_gate", JumperGameTestsNeoForge::throughGate);
        tests.put("jumper_door_lowers_from_outside", JumperGameTestsNeoForge::doorFromOutside);
        tests.put("jumper_rider_stands_up_inside", JumperGameTestsNeoForge::standsUpInside);
        tests.put("jumper_hull_is_solid_where_built", JumperGameTestsNeoForge::hullSolid);
        tests.put("jumper_lowered_hatch_holds_walkers", JumperGameTestsNeoForge::rampHolds);
        tests.put("jumper_keeps_water_out", JumperGameTestsNeoForge::keepsWaterOut);
        tests.put("jumper_drone_strikes_hostile", JumperGameTestsNeoForge::droneStrikes);
        tests.put("jumper_copilot_works_weapons", JumperGameTestsNeoForge::copilotWeapons);
        tests.put("jumper_seats_only_those_inside", JumperGameTestsNeoForge::seatsOnlyInside);
        tests.put("jumper_shield_stops_blows_until_knocked_down", JumperGameTestsNeoForge::shieldStopsBlows);
        tests.put("jumper_shield_and_cloak_one_at_a_time", JumperGameTestsNeoForge::shieldOrCloak);
        tests.put("jumper_crash_hurts_shield_or_hull", JumperGameTestsNeoForge::crashHurts);
        tests.put("jumper_takes_blows_at_riders", JumperGameTestsNeoForge::takesRidersBlows);
        tests.put("jumper_doorway_walks_through", JumperGameTestsNeoForge::doorwayWalks);
    }

    private static void doorwayWalks(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        int placed = 0;
        // Four headings, including two that are not right angles, times three sideways offsets
        // give twelve runs, each with its own jumper.
        for (final float yaw : new float[]{0F, 37F, 90F, 128F}) {
            for (final double off : new double[]{-0.25, 0.0, 0.25}) {
                // Each run sits nine blocks east of the last (x offsets 0, 9, …, 99), so no run's
                // jumper or walker touches another's.
                final BlockPos at = origin.offset(placed++ * 9, 0, 0);
                final PuddleJumperEntity jumper = place(level, Vec3.atBottomCenterOf(at), yaw);

                final ServerPlayer walker = helper.makeMockServerPlayerInLevel();
                walker.setGameMode(GameType.SURVIVAL);
                final double angle = yaw * Mth.DEG_TO_RAD;
                // The walker starts 1.5 blocks behind the centre on the cabin floor, shifted
                // sideways by off, so the path runs forward through the bulkhead doorway.
                final Vec3 start = jumper.position().add(JumperHull.toWorld(new Vec3(off, 0.25, -1.5), angle));
                walker.snapTo(start.x, start.y, start.z, 0F, 0F);
                final Vec3 step = JumperHull.toWorld(new Vec3(0, 0, 0.1), angle);
                // Thirty steps of 0.1 local z would carry an unblocked walker 3 blocks, from z
                // -1.5 to about 1.5 in jumper space.
                for (int i = 0; i < 30; i++) {
                    walker.move(MoverType.SELF, step);
                }

                final Vec3 local = JumperHull.toLocal(walker.position().subtract(jumper.position()), yaw);
                // Reaching past 1.2 in local z means the walker got clear of the bulkhead doorway,
                // which hullSolid places between z 0.25 and 0.69.
                helper.assertTrue(local.z > 1.2, "A player walking ahead at yaw " + yaw + ", " + off + " off the middle, stopped at " + local);
                // Removing the jumper keeps its hull from getting in the way of later runs.
                jumper.discard();
            }
        }
        helper.succeed();
    }

    private static void crashHurts(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos air = origin.above(3);
        for (final boolean shield : new boolean[]{true, false}) {
            // The shielded run sits at the rig's spot and the unshielded one six blocks east, each
            // with its own wall.
            final BlockPos at = air.offset(shield ? 0 : 6, 0, 0);
            for (int x = -2; x <= 2; x++) {
                for (int y = -1; y <= 4; y++) {
                    // A stone wall five wide and six high, eight blocks ahead of the jumper in +z,
                    // which is the way the nose points at yaw 0.
                    level.setBlockAndUpdate(at.offset(x, y, 8), Blocks.STONE.defaultBlockState());
                }
            }

            final PuddleJumperEntity jumper = place(level, Vec3.atBottomCenterOf(at), 0F);
            jumper.setPowered(true);
            if (shield) {
                helper.assertTrue(jumper.setShield(true) == null, "The shield didn't rise");
            }

            final double before = jumper.generatorEnergy();
            // At 1.2 blocks a tick the nose, 3.5 blocks ahead of the centre, meets the wall within
            // about four of the twenty ticks.
            jumper.setDeltaMovement(0, 0, 1.2);
            for (int tick = 0; tick < 20; tick++) {
                jumper.tick();
            }

            if (shield) {
                helper.assertTrue(jumper.getDamage() == 0F, "The crash hurt the hull through the shield");
                // Over twenty ticks the raised shield's upkeep alone costs 20 × shieldDrain, so
                // the drop must exceed that by more than 1. For example, a drain of 0.5 per tick
                // puts the bar at 11.
                helper.assertTrue(before - jumper.generatorEnergy() > 20.0 * JumperSettings.current().shieldDrain() + 1.0, "The crash cost the shield nothing");
            } else {
                helper.assertTrue(jumper.getDamage() > 0F, "The crash didn't hurt the hull");
            }
        }
        helper.succeed();
    }

    private static void takesRidersBlows(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        // With one rider aboard the jumper, the test checks which blows the shelter takes for that
        // rider.
        final PuddleJumperEntity jumper = place(level, Vec3.atBottomCenterOf(origin), 0F);
        final ServerPlayer rider = board(helper, jumper);
        rider.setGameMode(GameType.SURVIVAL);

        final Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zombie.snapTo(jumper.position().add(4, 0, 0), 0F, 0F);
        level.addFreshEntity(zombie);

        jumper.setPowered(true);
        helper.assertTrue(jumper.setShield(true) == null, "The shield didn't rise");
        // With the shield up and no cloak, mobs can still take the rider as a target; the cloak at
        // the end is what removes that.
        helper.assertTrue(rider.canBeSeenAsEnemy(), "Mobs can't go after a rider in a jumper that isn't cloaked");

        double before = jumper.generatorEnergy();
        // A true return means the jumper took the blow in the rider's place, and the falling
        // energy shows the shield paid for it.
        helper.assertTrue(JumperShelter.takeBlow(rider, level, level.damageSources().mobAttack(zombie), 4F), "A blow from outside reached the rider");
        helper.assertTrue(jumper.generatorEnergy() < before, "A blow from outside at a rider missed the shield");

        final Arrow arrow = EntityTypes.ARROW.create(level, EntitySpawnReason.COMMAND);
        // The arrow starts at the rider's own eyes but is owned by the zombie outside, so the
        // zombie, not the arrow's position, decides that the blow comes from outside.
        arrow.snapTo(rider.getEyePosition(), 0F, 0F);
        arrow.setOwner(zombie);
        helper.assertTrue(JumperShelter.takeBlow(rider, level, level.damageSources().arrow(arrow, zombie), 4F), "An arrow shot from outside reached the rider");

        // Through the open cargo door the shelter takes no blow
        for (int tick = 0; tick < 10; tick++) {
            jumper.tick();
        }
        // The rider toggles the hatch from inside; a false return from takeBlow below means the
        // blow passes on to the rider.
        jumper.toggleHatch(rider);
        helper.assertTrue(jumper.hatchOpen(), "The cargo door didn't lower");
        helper.assertTrue(!JumperShelter.takeBlow(rider, level, level.damageSources().mobAttack(zombie), 4F), "A blow through the open cargo door didn't reach the rider");
        // The second toggle raises the door again, so the cloak check runs with the cabin shut.
        jumper.toggleHatch(rider);

        // Putting the cloak on while the shield is up is expected to succeed, since shieldOrCloak
        // shows the cloak lowers the shield.
        helper.assertTrue(jumper.setCloak(true) == null, "The cloak didn't come on");
        helper.assertTrue(!rider.canBeSeenAsEnemy(), "Mobs can go after a rider in a cloaked jumper");
        helper.succeed();
    }

    private static void shieldStopsBlows(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        // Freshly placed jumpers start unpowered, which the first check here depends on.
        final PuddleJumperEntity jumper = place(level, Vec3.atBottomCenterOf(origin), 0F);

        // Nothing rises off a dead generator
        helper.assertTrue(jumper.setShield(true) != null, "The shield rose with the drive off");
        jumper.setPowered(true);
        helper.assertTrue(jumper.setShield(true) == null && jumper.shieldUp(), "The shield didn't rise");

        final JumperSettings settings = JumperSettings.current();
        final double before = jumper.generatorEnergy();
        // A 10-point generic blow with the shield up is expected to cost exactly 10 × hitCost of
        // energy and no hull damage.
        jumper.hurtServer(level, level.damageSources().generic(), 10F);
        helper.assertTrue(jumper.getDamage() == 0F, "A blow the shield stopped hurt the hull");
        helper.assertTrue(Math.abs(before - jumper.generatorEnergy() - 10.0 * settings.hitCost()) < 1e-6, "The shield didn't spend its energy on the blow");

        // A blow the generator can't pay for knocks it down and reaches the hull
        jumper.setGeneratorEnergy(settings.hitCost() * 2);
        jumper.hurtServer(level, level.damageSources().generic(), 10F);
        helper.assertTrue(!jumper.shieldUp(), "A blow the generator couldn't pay for didn't knock the shield down");
        helper.assertTrue(jumper.getDamage() > 0F, "What the shield couldn't stop didn't reach the hull");
        // A positive shieldDownTicks is the cool-down that the next step relies on to refuse
        // raising the shield again.
        helper.assertTrue(jumper.shieldDownTicks() > 0L, "The knocked down shield isn't kept down");

        jumper.setGeneratorEnergy(settings.generatorCapacity());
        // A full generator is not enough while the knockdown lasts; clearKnockdown ends it so the
        // retry can succeed.
        helper.assertTrue(jumper.setShield(true) != null, "The knocked down shield rose at once");
        jumper.clearKnockdown();
        helper.assertTrue(jumper.setShield(true) == null, "The shield didn't rise once it recovered");
        helper.succeed();
    }

    private static void shieldOrCloak(final GameTestHelper helper, final BlockPos origin) {
        final PuddleJumperEntity jumper = place(helper.getLevel(), Vec3.atBottomCenterOf(origin), 0F);
        // Both the shield and the cloak are refused on a dead generator, so power comes first.
        jumper.setPowered(true);
        helper.assertTrue(jumper.setCloak(true) == null && jumper.cloaked(), "The cloak didn't come on");

        // Raising the shield must end with it up and the cloak off, and the next line checks the
        // reverse.
        helper.assertTrue(jumper.setShield(true) == null && jumper.shieldUp() && !jumper.cloaked(), "Raising the shield didn't drop the cloak");
        helper.assertTrue(jumper.setCloak(true) == null && jumper.cloaked() && !jumper.shieldUp(), "Putting the cloak on didn't lower the shield");

        // Only the cloak is up at this point, so the energy drop over twenty ticks should be
        // exactly 20 × cloakDrain with no shield upkeep mixed in.
        double before = jumper.generatorEnergy();
        for (int tick = 0; tick < 20; tick++) {
            jumper.tick();
        }
        helper.assertTrue(
                Math.abs(before - jumper.generatorEnergy() - 20.0 * JumperSettings.current().cloakDrain()) < 1e-6,
                "The cloak didn't use its energy: " + before + " to " + jumper.generatorEnergy());

        // Cutting power must drop whichever of the two is up.
        jumper.setPowered(false);
        helper.assertTrue(!jumper.cloaked() && !jumper.shieldUp(), "Powering down left the cloak on");
        helper.succeed();
    }

    private static void doorFromOutside(final GameTestHelper helper, final BlockPos origin) {
        final PuddleJumperEntity jumper = place(helper.getLevel(), Vec3.atBottomCenterOf(origin), 0F);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The player stands four blocks behind the centre, outside the hull near where the lowered
        // hatch lies.
        player.snapTo(jumper.position().add(0, 0, -4), 0F, 0F);

        helper.assertTrue(!jumper.hatchOpen(), "A new jumper's cargo door is down");
        // The use is delayed ten ticks; the checks after it run inside the callback, so a failure
        // there fails the test.
        helper.runAfterDelay(10L, () -> {
            // A use from outside toggles the cargo door and must not seat the player; a second use
            // must raise it again.
            jumper.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
            helper.assertTrue(jumper.hatchOpen(), "Using the jumper from outside didn't lower its cargo door");
            helper.assertTrue(player.getVehicle() == null, "Using the jumper from outside boarded it");

            jumper.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
            helper.assertTrue(!jumper.hatchOpen(), "Using the jumper again didn't raise its cargo door");
            helper.succeed();
        });
    }

    private static void standsUpInside(final GameTestHelper helper, final BlockPos origin) {
        final PuddleJumperEntity jumper = place(helper.getLevel(), Vec3.atBottomCenterOf(origin), 0F);
        final ServerPlayer passenger = helper.makeMockServerPlayerInLevel();
        // Snapping the player onto the jumper's origin before startRiding gives the seating a
        // starting point inside the hull.
        passenger.snapTo(jumper.position(), 0F, 0F);
        helper.assertTrue(passenger.startRiding(jumper), "The player couldn't sit");

        final Vec3 at = jumper.getDismountLocationForPassenger(passenger);
        // The point is lifted half a block so inside() tests the rider's body rather than the
        // floor surface the feet rest on.
        helper.assertTrue(jumper.inside(at.add(0, 0.5, 0)), "A rider got up outside the jumper, at " + at);
        helper.succeed();
    }

    private static void hullSolid(final GameTestHelper helper, final BlockPos origin) {
        // Yaw 37 is not a right angle, so the checks also prove the hull shapes turn with the
        // jumper.
        final PuddleJumperEntity jumper = place(helper.getLevel(), Vec3.atBottomCenterOf(origin), 37F);
        final double angle = jumper.getYRot() * Mth.DEG_TO_RAD;

        // Turns a jumper-local point into world space with the same yaw, then counts it as solid
        // when any hull shape's bounding box holds it.
        final Predicate<Vec3> solid = local -> {
            final Vec3 world = jumper.position().add(JumperHull.toWorld(local, angle));
            return jumper.hull().stream().anyMatch(shape -> shape.bounds().contains(world));
        };

        // The first two probes must hit hull, the floor under the cabin and the wall 1.3 blocks to
        // the side; the rest must find open space.
        helper.assertTrue(solid.test(new Vec3(0, 0.1, -1)), "There is no floor under the cabin");
        helper.assertTrue(solid.test(new Vec3(1.3, 1.2, -1)), "There is no wall beside the cabin");
        helper.assertTrue(!solid.test(new Vec3(0, 1.2, -1)), "The cabin's aisle is solid");
        helper.assertTrue(!solid.test(new Vec3(0, 1.2, 0.25)), "The bulkhead's doorway is solid");
        // Probes 0.3 to each side at the doorway's depth must be open, so the opening is at least
        // 0.6 wide there.
        helper.assertTrue(!solid.test(new Vec3(0.3, 1.0, 0.69)) && !solid.test(new Vec3(-0.3, 1.0, 0.69)), "The bulkhead's doorway is narrowed");
        helper.assertTrue(!solid.test(new Vec3(0.75, 1.0, 1.75)), "The way up to the helm is blocked");
        // Local z -4 at floor height is where the hatch lies when lowered; with it shut, that spot
        // must be empty.
        helper.assertTrue(!solid.test(new Vec3(0, 0.1, -4)), "The shut hatch is solid where it lies lowered");
        helper.succeed();
    }

    private static void keepsWaterOut(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        // A pool where the jumper sits
        for (final BlockPos pos : BlockPos.betweenClosed(origin.offset(-3, 0, -5), origin.offset(5, 4, 5))) {
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
        }

        final PuddleJumperEntity jumper = place(level, Vec3.atBottomCenterOf(origin), 0F);
        final ServerPlayer rider = board(helper, jumper);
        rider.setGameMode(GameType.SURVIVAL);
        final ServerPlayer stander = helper.makeMockServerPlayerInLevel();
        // The stander is on the cabin floor one block behind the centre; at yaw 0 the world offset
        // equals the local one.
        stander.snapTo(jumper.position().add(0, 0.25, -1), 0F, 0F);
        final ServerPlayer swimmer = helper.makeMockServerPlayerInLevel();
        // Four blocks east is outside the hull but still inside the pool, so the swimmer is the
        // control case that must be under water.
        swimmer.snapTo(jumper.position().add(4, 0, 0), 0F, 0F);

        helper.runAfterDelay(2L, () -> {
            // positionRider puts the rider in its seat, and the baseTick calls refresh each
            // player's fluid state before the eye checks read it.
            jumper.positionRider(rider);
            rider.baseTick();
            stander.baseTick();
            swimmer.baseTick();

            helper.assertTrue(!rider.isEyeInFluid(FluidTags.WATER), "A rider is under water in a jumper");
            helper.assertTrue(!stander.isEyeInFluid(FluidTags.WATER), "Someone inside a jumper is under water");
            helper.assertTrue(swimmer.isEyeInFluid(FluidTags.WATER), "Someone in the water beside it isn't");
            helper.succeed();
        });
    }

    private static void droneStrikes(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final PuddleJumperEntity jumper = place(level, Vec3.atBottomCenterOf(origin), 0F);
        jumper.setPowered(true);
        // Keep the jumper's chunk loaded for the test
        final ChunkPos chunk = ChunkPos.containing(jumper.blockPosition());
        level.setChunkForced(chunk.x(), chunk.z(), true);
        final ServerPlayer pilot = board(helper, jumper);

        // The zombie floats four blocks above the jumper with no AI, so it stays put as a target,
        // and persistence keeps it from despawning during the wait.
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, helper.relativeVec(jumper.position().add(0, 4, 0)));
        zombie.setPersistenceRequired();

        // The pilot is alone aboard, so the pilot works the weapons, but with the bays still in,
        // no drone may appear within 8 blocks.
        jumper.launchDrone(pilot, zombie.getId());
        helper.assertTrue(level.getEntitiesOfClass(DroneEntity.class, jumper.getBoundingBox().inflate(8)).isEmpty(), "A drone launched with the bays in");

        // Pressing WEAPONS as pilot arms the drones, and the fifty-tick wait gives the bays time
        // to run out fully.
        jumper.press(pilot, PuddleJumperEntity.Button.WEAPONS);
        helper.runAfterDelay(50L, () -> {
            helper.assertTrue(zombie.isAlive(), "The zombie is gone: " + zombie.getRemovalReason());
            // bays(1F) of at least 1 means the bays are fully out.
            helper.assertTrue(jumper.bays(1F) >= 1F, "The bays are only " + jumper.bays(1F) + " out");

            final int before = jumper.drones();
            jumper.launchDrone(pilot, zombie.getId());
            helper.assertTrue(!level.getEntitiesOfClass(DroneEntity.class, jumper.getBoundingBox().inflate(8)).isEmpty(), "No drone launched with the bays out");
            // A launch spends one carried drone, except for a creative pilot, for whom the count
            // stays the same.
            helper.assertTrue(pilot.isCreative() ? jumper.drones() == before : jumper.drones() == before - 1,
                    "The jumper carries " + jumper.drones() + " drones after launching one of " + before);

            // succeedWhen reruns the check every tick until it passes, so the chunk is released
            // only on that pass.
            helper.succeedWhen(() -> {
                helper.assertTrue(!zombie.isAlive() || zombie.getHealth() < zombie.getMaxHealth(), "The drone hasn't struck the zombie");
                level.setChunkForced(chunk.x(), chunk.z(), false);
            });
        });
    }

    private static void seatsOnlyInside(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        // Two blocks up leaves room under the jumper to rise without resting on the ground.
        final PuddleJumperEntity jumper = place(level, Vec3.atBottomCenterOf(origin.above(2)), 0F);
        final ChunkPos chunk = ChunkPos.containing(jumper.blockPosition());
        level.setChunkForced(chunk.x(), chunk.z(), true);

        // One player stands in the cabin, one on the roof
        final ServerPlayer inside = helper.makeMockServerPlayerInLevel();
        // One passenger stands on the cabin floor 1 block behind the centre and the other on the
        // roof 2.1 blocks up, above the same spot.
        inside.snapTo(jumper.position().add(0, 0.25, -1), 0F, 0F);
        final ServerPlayer onRoof = helper.makeMockServerPlayerInLevel();
        onRoof.snapTo(jumper.position().add(0, 2.1, -1), 0F, 0F);

        // Lift the jumper a little every tick
        helper.onEachTick(() -> jumper.setPos(jumper.position().add(0, 0.02, 0)));

        helper.runAfterDelay(10L, () -> {
            // Only the player enclosed by the hull is expected to be seated by the moving jumper.
            helper.assertTrue(inside.getVehicle() == jumper, "Someone standing in the cabin wasn't sat down");
            helper.assertTrue(onRoof.getVehicle() == null, "Someone on the roof was pulled into the jumper");
            level.setChunkForced(chunk.x(), chunk.z(), false);
            helper.succeed();
        });
    }

    private static void copilotWeapons(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final PuddleJumperEntity jumper = place(level, Vec3.atBottomCenterOf(origin), 0F);
        jumper.setPowered(true);
        final ChunkPos chunk = ChunkPos.containing(jumper.blockPosition());
        level.setChunkForced(chunk.x(), chunk.z(), true);

        final ServerPlayer pilot = board(helper, jumper);
        // As board fills seats in order (helm, then dialer), the second player takes the dialer
        // seat, and that seat is expected to work the weapons.
        final ServerPlayer copilot = board(helper, jumper);
        helper.assertTrue(jumper.weaponsOperator() == copilot, "The co-pilot doesn't work the weapons");

        // With a co-pilot aboard, the pilot's press must not arm; only the co-pilot's press does.
        jumper.press(pilot, PuddleJumperEntity.Button.WEAPONS);
        helper.assertTrue(!jumper.armed(), "The pilot armed the drones with a co-pilot aboard");
        jumper.press(copilot, PuddleJumperEntity.Button.WEAPONS);
        helper.assertTrue(jumper.armed(), "The co-pilot couldn't arm the drones");

        helper.runAfterDelay(50L, () -> {
            // A target id of -1 names no entity, so the launch has no target and only who launches
            // and which way the drone flies are tested.
            jumper.launchDrone(pilot, -1);
            helper.assertTrue(level.getEntitiesOfClass(DroneEntity.class, jumper.getBoundingBox().inflate(8)).isEmpty(), "The pilot launched a drone with a co-pilot aboard");

            jumper.launchDrone(copilot, -1);
            final List<DroneEntity> drones = level.getEntitiesOfClass(DroneEntity.class, jumper.getBoundingBox().inflate(8));
            helper.assertTrue(drones.size() == 1, "The co-pilot launched " + drones.size() + " drones");

            // Fired out the nose, not beside it
            final Vec3 ahead = Vec3.directionFromRotation(0F, jumper.getYRot());
            // A dot product above 0.9 between unit vectors keeps the drone within about 25.8
            // degrees of the nose direction.
            helper.assertTrue(drones.get(0).getDeltaMovement().normalize().dot(ahead) > 0.9, "The drone flies " + drones.get(0).getDeltaMovement() + ", not ahead");

            level.setChunkForced(chunk.x(), chunk.z(), false);
            helper.succeed();
        });
    }

    private static void rampHolds(final GameTestHelper helper, final BlockPos origin) {
        // Three blocks up, so what falls through the hatch has room to fall
        final PuddleJumperEntity jumper = place(helper.getLevel(), Vec3.atBottomCenterOf(origin.above(3)), 0F);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Seven blocks behind puts the player outside the hull behind the tail, where using the
        // jumper lowers the hatch.
        player.snapTo(jumper.position().add(0, 0, -7), 0F, 0F);

        helper.runAfterDelay(5L, () -> {
            jumper.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
            helper.assertTrue(jumper.hatchOpen(), "Using the jumper from outside didn't lower its cargo door");
        });

        // Something dropped on the centre of the lowered hatch must rest on it rather than fall through
        helper.runAfterDelay(30L, () -> {
            // The item starts one block above local z -4.5, on the lowered hatch near where
            // hullSolid places it, turned with the jumper's yaw.
            final Vec3 over = jumper.position().add(JumperHull.toWorld(new Vec3(0, 1, -4.5), jumper.getYRot() * Mth.DEG_TO_RAD));
            final ItemEntity item = new ItemEntity(helper.getLevel(), over.x, over.y, over.z, new ItemStack(Items.STONE));
            // Zeroing the motion removes ItemEntity's random starting velocity, so the item falls
            // straight onto the hatch.
            item.setDeltaMovement(Vec3.ZERO);
            helper.getLevel().addFreshEntity(item);

            helper.runAfterDelay(30L, () -> {
                // The jumper is three blocks above ground, so an item that fell through would end
                // well below this bar.
                helper.assertTrue(item.getY() > jumper.getY() + 0.1, "Something dropped on the lowered hatch fell through it, to " + item.getY() + " from the jumper's " + jumper.getY());
                helper.succeed();
            });
        });
    }

    /**
     * Spawns a jumper with the given yaw and zero pitch; every test creates its jumpers through
     * this method.
     */
    private static PuddleJumperEntity place(final ServerLevel level, final Vec3 at, final float yaw) {
        final PuddleJumperEntity jumper = SGEntityTypes.PUDDLE_JUMPER.create(level, EntitySpawnReason.COMMAND);
        jumper.snapTo(at.x, at.y, at.z, yaw, 0F);
        level.addFreshEntity(jumper);
        return jumper;
    }

    private static ServerPlayer board(final GameTestHelper helper, final PuddleJumperEntity jumper) {
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The new player stands three blocks behind the centre; which seat startRiding picks is
        // what seatsHelmFirst checks.
        player.snapTo(jumper.position().add(0, 0, -3), 0F, 0F);
        helper.assertTrue(player.startRiding(jumper), "A player couldn't board the jumper");
        return player;
    }

    private static void seatsHelmFirst(final GameTestHelper helper, final BlockPos origin) {
        final PuddleJumperEntity jumper = place(helper.getLevel(), Vec3.atBottomCenterOf(origin), 0F);

        final ServerPlayer pilot = board(helper, jumper);
        final ServerPlayer operator = board(helper, jumper);
        final ServerPlayer passenger = board(helper, jumper);

        // Seats fill in boarding order: helm first, then dialer, then the left cockpit seat, and
        // the helm rider is the one controlling the jumper.
        helper.assertTrue(jumper.seatOf(pilot) == JumperSeat.HELM, "The first aboard sits " + jumper.seatOf(pilot));
        helper.assertTrue(jumper.seatOf(operator) == JumperSeat.DIALER, "The second aboard sits " + jumper.seatOf(operator));
        helper.assertTrue(jumper.seatOf(passenger) == JumperSeat.COCKPIT_LEFT, "The third aboard sits " + jumper.seatOf(passenger));
        helper.assertTrue(jumper.getControllingPassenger() == pilot, "The pilot doesn't fly the jumper");

        // Once the pilot leaves, the helm is free; positionRider places the operator at the dialer
        // seat so the gaze below starts from there.
        pilot.stopRiding();
        jumper.positionRider(operator);
        operator.lookAt(EntityAnchorArgument.Anchor.EYES, seatMiddle(jumper, JumperSeat.HELM));
        // Using the jumper while seated and looking at a free seat moves the rider there, and
        // sitting at the helm makes the operator the one controlling it.
        jumper.interact(operator, InteractionHand.MAIN_HAND, Vec3.ZERO);

        helper.assertTrue(jumper.seatOf(operator) == JumperSeat.HELM && jumper.getControllingPassenger() == operator, "The operator didn't take the helm: " + jumper.seatOf(operator));
        helper.succeed();
    }

    /** The seat's position half a block up, turned with the jumper, in world space. */
    private static Vec3 seatMiddle(final PuddleJumperEntity jumper, final JumperSeat seat) {
        // The offset is rotated by the negative yaw in radians, the same way the jumper turns its
        // local space.
        return jumper.position().add(seat.offset().add(0, 0.5, 0).yRot(-jumper.getYRot() * Mth.DEG_TO_RAD));
    }

    private static void movesToSeat(final GameTestHelper helper, final BlockPos origin) {
        // Yaw 90 checks that aiming at a seat works with the jumper turned, not only at yaw 0.
        final PuddleJumperEntity jumper = place(helper.getLevel(), Vec3.atBottomCenterOf(origin), 90F);
        final ServerPlayer pilot = board(helper, jumper);
        final ServerPlayer operator = board(helper, jumper);

        // Each positionRider call refreshes the pilot's place from the current seat before lookAt
        // aims, so the aim starts from where the pilot actually sits.
        jumper.positionRider(pilot);
        pilot.lookAt(EntityAnchorArgument.Anchor.EYES, seatMiddle(jumper, JumperSeat.CABIN_RIGHT_AFT));
        jumper.interact(pilot, InteractionHand.MAIN_HAND, Vec3.ZERO);
        helper.assertTrue(jumper.seatOf(pilot) == JumperSeat.CABIN_RIGHT_AFT, "The pilot didn't move to the seat they looked at: " + jumper.seatOf(pilot));

        jumper.positionRider(pilot);
        pilot.lookAt(EntityAnchorArgument.Anchor.EYES, seatMiddle(jumper, JumperSeat.DIALER));
        // The dialer seat is taken by the operator, so this move is refused and both riders keep
        // their seats.
        jumper.interact(pilot, InteractionHand.MAIN_HAND, Vec3.ZERO);
        helper.assertTrue(
                jumper.seatOf(pilot) == JumperSeat.CABIN_RIGHT_AFT && jumper.seatOf(operator) == JumperSeat.DIALER,
                "A rider took a seat someone sits in");
        // The pilot left the helm in the first move, so nobody is controlling the jumper.
        helper.assertTrue(jumper.getControllingPassenger() == null, "Someone flies the jumper with no one at the helm");
        helper.succeed();
    }

    // The rig shared by the dialing tests: gate A south of the jumper, gate B 128 blocks east
    private record Setup(Stargate a, Stargate b, PuddleJumperEntity jumper) {
    }

    private static Setup setUp(final GameTestHelper helper, final BlockPos origin) {
        // Both gates come from the shared gate test helper; 128 blocks of separation on the same
        // level is enough for a real connection.
        final Stargate a = SGGameTestsNeoForge.place(helper, origin, 9);
        final Stargate b = SGGameTestsNeoForge.place(helper, origin.east(128), 9);
        // Gate A dials without power, does no harm while opening, and locks chevrons as it dials,
        // so the tests depend only on the dial itself.
        a.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, SGGameTestsNeoForge.server(helper));
        a.set(GateProperties.CHEVRONS_LOCK_ON_DIAL, true, SGGameTestsNeoForge.server(helper));
        // Eight blocks north of gate A
        final PuddleJumperEntity jumper = place(helper.getLevel(), Vec3.atBottomCenterOf(a.position().pos().north(8)), 0F);
        return new Setup(a, b, jumper);
    }

    /**
     * Builds a DIAL request for the jumper's onboard computer, with gate B's address as seen from
     * gate A, passed as text.
     */
    private static ComputerPayloads.Action dial(final Setup setup) {
        return new ComputerPayloads.Action(DialerRef.ABOARD, ComputerPayloads.Action.Kind.DIAL, SGGameTestsNeoForge.addressOf(setup.b(), setup.a()).toString());
    }

    private static void pilotAloneDials(final GameTestHelper helper, final BlockPos origin) {
        final Setup setup = setUp(helper, origin);
        setup.jumper().setPowered(true);

        final ServerPlayer pilot = board(helper, setup.jumper());
        // A pilot alone aboard may use the computer, and the request must set gate A to DIALING
        // during this call.
        setup.jumper().dialerAction(pilot, dial(setup));

        helper.assertTrue(setup.a().state() == GateState.DIALING, "The pilot's dial didn't start: " + setup.a().state());
        // The computer aboard must have linked to gate A, the gate eight blocks south of it.
        helper.assertTrue(
                setup.jumper().dialer().linked().map(setup.a().position().pos()::equals).orElse(false),
                "The computer aboard linked to " + setup.jumper().dialer().linked());
        // Passes once the newest history entry records a connected dial, retried each tick until
        // then.
        helper.succeedWhen(() -> helper.assertTrue(
                !setup.jumper().dialer().history().isEmpty() && setup.jumper().dialer().history().getFirst().connected(),
                "The dial isn't in the history"));
    }

    private static void dialerSeatTakesComputer(final GameTestHelper helper, final BlockPos origin) {
        final Setup setup = setUp(helper, origin);
        setup.jumper().setPowered(true);

        final ServerPlayer pilot = board(helper, setup.jumper());
        final ServerPlayer operator = board(helper, setup.jumper());

        // With someone in the dialer seat, the pilot's request must leave gate A IDLE, while the
        // same request from the operator starts dialing.
        setup.jumper().dialerAction(pilot, dial(setup));
        helper.assertTrue(setup.a().state() == GateState.IDLE, "The pilot dialed with the operator beside them");

        setup.jumper().dialerAction(operator, dial(setup));
        helper.assertTrue(setup.a().state() == GateState.DIALING, "The operator's dial didn't start: " + setup.a().state());
        helper.succeed();
    }

    private static void lengthMeetsWorld(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final PuddleJumperEntity jumper = place(level, Vec3.atBottomCenterOf(origin), 0F);

        // A wall just ahead of the nose
        final int wallZ = Mth.floor(jumper.getZ() + 3.5) + 1;
        for (int x = -3; x <= 3; x++) {
            for (int y = 0; y < 3; y++) {
                level.setBlock(new BlockPos(origin.getX() + x, origin.getY() + y, wallZ), Blocks.STONE.defaultBlockState(), 3);
            }
        }

        // Asking for 3 blocks forward would put the nose at z 7, but the wall's near face at wallZ
        // stops it after 1 block.
        jumper.move(MoverType.SELF, new Vec3(0, 0, 3));
        final double nose = jumper.getZ() + 3.5;
        // The nose must end at the wall face, not past it, and no more than 0.1 short.
        helper.assertTrue(nose <= wallZ + 1e-5 && nose > wallZ - 0.1, "The nose stopped at " + nose + ", not at the wall at " + wallZ);

        // In the open there is room to turn
        helper.assertTrue(jumper.fits(90F), "The jumper has no room to turn in the open");

        // Now a wall out beside it
        for (int z = -3; z <= 3; z++) {
            for (int y = 0; y < 3; y++) {
                // This wall stands in the block 2 east of the centre, so its face lies 1.5 blocks
                // away along the whole length after the move.
                level.setBlock(BlockPos.containing(jumper.getX() + 2, origin.getY() + y, jumper.getZ() + z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // Turning 90 degrees would swing the 3.5-block nose through the side wall, while the
        // current heading must still fit beside it.
        helper.assertTrue(!jumper.fits(90F), "The jumper would turn its nose into a wall");
        helper.assertTrue(jumper.fits(0F), "The jumper doesn't fit where it is");
        helper.succeed();
    }

    private static void throughGate(final GameTestHelper helper, final BlockPos origin) {
        final Setup setup = setUp(helper, origin);
        final PuddleJumperEntity jumper = setup.jumper();
        final ServerPlayer pilot = board(helper, jumper);
        final ServerPlayer passenger = board(helper, jumper);

        // The holder lets the dial's completion callback hand its result to the check in the
        // delayed callback.
        final AtomicReference<DialResult> result = new AtomicReference<>();
        setup.a().dial(SGGameTestsNeoForge.addressOf(setup.b(), setup.a()), DialMode.QUICK, SGGameTestsNeoForge.server(helper))
                .thenAccept(result::set);

        // The jumper waits just outside the ring, with the riders already inside when it goes through
        final GateFrame frame = new GateFrame(setup.a().position().pos(), Direction.NORTH);
        helper.runAfterDelay(130L, () -> {
            helper.assertTrue(result.get() == DialResult.CONNECTED, "The dial ended " + result.get());

            // 130 ticks gives the quick dial time to connect before the jumper is placed 0.8 in
            // front of the ring, 0.55 up.
            final Vec3 front = frame.toWorld(new Vec3(0, 0.55, 0.8));
            jumper.snapTo(front.x, front.y, front.z, 0F, 0F);
        });
        helper.runAfterDelay(133L, () -> {
            // Three ticks later setPos moves it 0.4 behind the ring plane, a 1.2-block step
            // through the event horizon.
            final Vec3 behind = frame.toWorld(new Vec3(0, 0.55, -0.4));
            jumper.setPos(behind.x, behind.y, behind.z);
        });

        // The jumper should come out near gate B carrying the pair
        helper.runAfterDelay(140L, () -> {
            // Searches a box reaching six blocks around gate B for the jumper, seven ticks after
            // the crossing.
            final AABB nearB = new AABB(setup.b().position().pos()).inflate(6.0);
            final PuddleJumperEntity arrived = helper.getLevel()
                    .getEntitiesOfClass(PuddleJumperEntity.class, nearB).stream().findFirst().orElse(null);
            helper.assertTrue(arrived != null, "The jumper didn't come out of gate B");
            helper.assertTrue(pilot.getVehicle() == arrived && passenger.getVehicle() == arrived, "The riders didn't come through in the jumper");
            // Riders must arrive in the same seats, helm and dialer, as on departure.
            helper.assertTrue(arrived.seatOf(pilot) == JumperSeat.HELM && arrived.seatOf(passenger) == JumperSeat.DIALER, "The riders lost their seats");
            helper.succeed();
        });
    }
}
