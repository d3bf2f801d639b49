/*
 * Registers eight NeoForge game tests that drive the gate shield and the city shield through the
 * mod's gate API and block entities. A caller passes in a name-to-test map, and each test builds
 * its own gate or generator at the origin it is given. Each test then calls the objects directly
 * on the server and checks the results either at once or in callbacks scheduled with
 * runAfterDelay. Gate placement, the server handle and gate addresses come from
 * SGGameTestsNeoForge, while the city shield tests share the generator and charge helpers at the
 * end of the class.
 */
package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.Iris;
import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.PowerUnitBlockEntity;
import com.valsalor.sgcraft.mod.gate.GateFrame;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.shield.CityShieldBlockEntity;
import com.valsalor.sgcraft.mod.shield.ShieldConsoles;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Game tests for the gate shield and the city shield.
 */
final class ShieldGameTestsNeoForge {
    /**
     * Private so the class is never instantiated; it only holds static test methods.
     */
    private ShieldGameTestsNeoForge() {
    }

    /**
     * Keys are the test names; putting a name that already exists replaces the earlier test, so
     * every name must stay unique.
     */
    static void register(Map<String, BiConsumer<GameTestHelper, BlockPos>> tests) {
        tests.put("shield_takes_energy", ShieldGameTestsNeoForge::shieldTakesEnergy);
        tests.put("shield_needs_energy_to_rise", ShieldGameTestsNeoForge::shieldNeedsEnergy);
        tests.put("shield_replaces_iris", ShieldGameTestsNeoForge::shieldReplacesIris);
        tests.put("shield_stops_travel", ShieldGameTestsNeoForge::shieldStopsTravel);
        tests.put("shield_console_finds_gate", ShieldGameTestsNeoForge::consoleFindsGate);
        tests.put("city_shield_needs_energy", ShieldGameTestsNeoForge::cityNeedsEnergy);
        tests.put("city_shield_stops_explosions", ShieldGameTestsNeoForge::cityStopsExplosions);
        tests.put("city_shield_pushes_back", ShieldGameTestsNeoForge::cityPushesBack);
    }

    /**
     * The gate gets room for 1000 units but only 30 stored, so a raised shield can drain it well
     * within the 60-tick window checked below.
     */
    private static void shieldTakesEnergy(GameTestHelper helper, BlockPos origin) {
        Stargate gate = SGGameTestsNeoForge.place(helper, origin, 9);
        gate.set(GateProperties.IRIS, IrisTypes.SHIELD, SGGameTestsNeoForge.server(helper));
        gate.set(GateProperties.ENERGY_CAPACITY, 1_000L, SGGameTestsNeoForge.server(helper));
        gate.energy().insert(30L, false);
        // Closing the iris is what raises a shield; with 30 units stored it must report DONE in
        // the same tick.
        helper.assertTrue(gate.iris().orElseThrow().close(SGGameTestsNeoForge.server(helper)) == ActionResult.DONE,
                "Raising the shield failed");

        // The raised shield draws on the gate's energy.
        helper.runAfterDelay(15, () -> {
            helper.assertTrue(gate.iris().orElseThrow().state() == IrisState.CLOSED, "The shield didn't rise");
            helper.assertTrue(gate.energy().stored() < 30L, "The raised shield took no energy");
        });

        // ...until it runs dry, and falls on its own.
        helper.runAfterDelay(60, () -> {
            // Requires exactly zero, so the shield has to spend every stored unit before it falls,
            // not just part of them.
            helper.assertTrue(gate.energy().stored() == 0L, "The shield left " + gate.energy().stored());
            helper.assertTrue(gate.iris().orElseThrow().state() == IrisState.OPEN,
                    "The shield didn't fall: " + gate.iris().orElseThrow().state());
            helper.succeed();
        });
    }

    /**
     * The same close() call is tried twice on one gate: while power is required and nothing is
     * stored it must give NOT_POSSIBLE, and once REQUIRES_POWER is false it must give DONE.
     */
    private static void shieldNeedsEnergy(GameTestHelper helper, BlockPos origin) {
        Stargate gate = SGGameTestsNeoForge.place(helper, origin, 9);
        gate.set(GateProperties.IRIS, IrisTypes.SHIELD, SGGameTestsNeoForge.server(helper));

        // No energy, nothing rises.
        helper.assertTrue(gate.iris().orElseThrow().close(SGGameTestsNeoForge.server(helper))
                == ActionResult.NOT_POSSIBLE, "A shield rose with no energy");

        // A gate that does not need power raises its shield without energy.
        gate.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        helper.assertTrue(gate.iris().orElseThrow().close(SGGameTestsNeoForge.server(helper))
                == ActionResult.DONE, "A shield on a gate that needs no power didn't rise");

        helper.succeed();
    }

    private static void shieldReplacesIris(GameTestHelper helper, BlockPos origin) {
        ServerLevel level = helper.getLevel();
        // Loads the chunk at the origin before the gate and the mock player are placed in it.
        level.getChunk(origin);
        Stargate gate = SGGameTestsNeoForge.place(helper, origin, 9);
        gate.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The player stands three blocks north of the origin; survival mode makes using an upgrade
        // consume the held stack, which the inventory counts at the end depend on.
        player.snapTo(Vec3.atCenterOf(origin.north(3)), 180f, 0f);
        player.setGameMode(GameType.SURVIVAL);
        // The player is made the gate's owner before any upgrade is used on the ring.
        gate.setOwner(Optional.of(player.getUUID()), SGGameTestsNeoForge.server(helper));

        // An iris goes in first.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.IRIS_UPGRADE));
        // The first use, with the iris upgrade in hand, must fit a METAL iris.
        useOnRing(player, level, origin);
        helper.assertTrue(gate.get(GateProperties.IRIS).map(IrisTypes.METAL::equals).orElse(false),
                "The iris wasn't fitted");

        // A shield cannot be fitted over a shut iris.
        gate.iris().orElseThrow().close(SGGameTestsNeoForge.server(helper));
        // The iris is shut at this point, so this use of the shield upgrade must be refused and
        // the iris type must stay METAL.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.SHIELD_UPGRADE));
        useOnRing(player, level, origin);
        helper.assertTrue(gate.get(GateProperties.IRIS).map(IrisTypes.METAL::equals).orElse(false),
                "A shield replaced a shut iris");

        // The iris is opened, and the retry waits 75 ticks. The same shield stack, still in hand
        // because the refused use did not consume it, is then used again. That use must swap in
        // the shield, consume the upgrade, give the iris upgrade back and leave the new shield
        // OPEN.
        gate.iris().orElseThrow().open(SGGameTestsNeoForge.server(helper));
        helper.runAfterDelay(75, () -> {
            useOnRing(player, level, origin);
            helper.assertTrue(gate.get(GateProperties.IRIS).map(IrisTypes.SHIELD::equals).orElse(false),
                    "The shield didn't replace the iris");
            helper.assertTrue(player.getInventory().countItem(SGItems.SHIELD_UPGRADE) == 0,
                    "The shield upgrade wasn't used up");
            helper.assertTrue(player.getInventory().countItem(SGItems.IRIS_UPGRADE) == 1,
                    "The iris upgrade didn't come back");
            helper.assertTrue(gate.iris().orElseThrow().state() == IrisState.OPEN,
                    "The new shield isn't lowered");
            helper.succeed();
        });
    }

    /**
     * Simulates a right-click with the main-hand item on the block one east of the gate's base, as
     * a hit on that block's north face at its centre. Going through the player's game mode applies
     * the normal survival item handling.
     */
    private static void useOnRing(ServerPlayer player, ServerLevel level, BlockPos base) {
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(base.east()), Direction.NORTH, base.east(), false));
    }

    private static void shieldStopsTravel(GameTestHelper helper, BlockPos origin) {
        // The second gate stands 128 blocks east, so its arrival area cannot overlap the first
        // gate's.
        Stargate first = SGGameTestsNeoForge.place(helper, origin, 9);
        Stargate second = SGGameTestsNeoForge.place(helper, origin.offset(128, 0, 0), 9);
        // No power needed, and no opening damage.
        first.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        // With opening damage off on the dialling gate, the pig's death checked at tick 100 is put
        // down to the shield on the far gate.
        first.set(GateProperties.OPENING_DAMAGE, false, SGGameTestsNeoForge.server(helper));
        second.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        second.set(GateProperties.IRIS, IrisTypes.SHIELD, SGGameTestsNeoForge.server(helper));
        // The far gate's shield is raised before dialling; it needs no energy because
        // REQUIRES_POWER is false.
        second.iris().orElseThrow().close(SGGameTestsNeoForge.server(helper));

        // The dial completes later through a future, so its result is stored here and read by the
        // check at tick 90.
        AtomicReference<DialResult> dialResult = new AtomicReference<>();
        first.dial(SGGameTestsNeoForge.addressOf(second, first), DialMode.QUICK, SGGameTestsNeoForge.server(helper))
                .thenAccept(dialResult::set);

        // The frame turns positions given relative to the first gate, built facing north, into
        // world coordinates. The test uses z 0.8 for in front of the opening and z -0.4 for behind
        // it, both one block up.
        GateFrame frame = new GateFrame(first.position().pos(), Direction.NORTH);
        AtomicReference<Mob> subject = new AtomicReference<>();

        helper.runAfterDelay(90, () -> {
            helper.assertTrue(dialResult.get() == DialResult.CONNECTED,
                    "The dial ended " + dialResult.get());

            // A pig in front of the dialling gate's opening.
            Mob body = helper.spawnWithNoFreeWill(EntityTypes.PIG, BlockPos.ZERO.above());
            body.setNoGravity(true);
            Vec3 front = frame.toWorld(new Vec3(0d, 1d, 0.8d));
            body.setPos(front.x, front.y, front.z);
            subject.set(body);
        });

        // Moved through the opening.
        helper.runAfterDelay(93, () -> {
            // Three ticks after it appears, the pig is moved from 0.8 in front of the opening to
            // 0.4 behind it, which is the step the test counts as passing through.
            Vec3 behind = frame.toWorld(new Vec3(0d, 1d, -0.4d));
            subject.get().setPos(behind.x, behind.y, behind.z);
        });

        helper.runAfterDelay(100, () -> {
            // Any Mob within a 9 by 9 by 9 box, the far gate's base block inflated by 4 each way,
            // counts as having arrived there.
            boolean arrived = !helper.getLevel()
                    .getEntitiesOfClass(Mob.class, new AABB(second.position().pos()).inflate(4d)).isEmpty();
            helper.assertTrue(!arrived, "The pig went through a raised shield");
            helper.assertTrue(!subject.get().isAlive(), "The pig didn't die against the shield");
            helper.succeed();
        });
    }

    private static void consoleFindsGate(GameTestHelper helper, BlockPos origin) {
        ServerLevel level = helper.getLevel();
        Stargate gate = SGGameTestsNeoForge.place(helper, origin, 9);

        // The console sits six blocks north of the gate, and the player stands one block further
        // north.
        BlockPos console = origin.north(6);
        level.setBlock(console, SGBlocks.SHIELD_CONSOLE.defaultBlockState(), 3);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.snapTo(Vec3.atCenterOf(console.north()), 180f, 0f);

        // No shield, no gate to be found.
        helper.assertTrue(ShieldConsoles.gateFor(player, console).isEmpty(),
                "A console found a gate with no shield");

        gate.set(GateProperties.IRIS, IrisTypes.SHIELD, SGGameTestsNeoForge.server(helper));
        // The found gate is compared by position, not by identity, and an empty result counts as
        // not found.
        helper.assertTrue(ShieldConsoles.gateFor(player, console)
                        .map(found -> found.position().equals(gate.position())).orElse(false),
                "The console didn't find the shielded gate");
        helper.succeed();
    }

    // ---- the city shield -----------------------------------------------------------------

    private static void cityNeedsEnergy(GameTestHelper helper, BlockPos origin) {
        // The two city shield tests that check state after a delay call ticking first; the
        // explosion test, which checks in the same tick, does not.
        ZpmGameTestsNeoForge.ticking(helper, origin);
        CityShieldBlockEntity shield = generator(helper, origin, false);

        // Unpowered, a city shield doesn't rise.
        helper.assertTrue(!shield.raise(), "A shield rose with no energy");

        charge(helper, origin);
        // After charge() puts a full power unit below the generator, raise() must return true and
        // the shield must report active.
        helper.assertTrue(shield.raise() && shield.active(), "A shield didn't rise with energy");

        // A charged shield stays up until lowered.
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(shield.active(), "The shield fell");
            // lower() must clear active in the same tick, without waiting for a later tick.
            shield.lower();
            helper.assertTrue(!shield.active(), "The shield didn't lower");
            helper.succeed();
        });
    }

    private static void cityStopsExplosions(GameTestHelper helper, BlockPos origin) {
        ServerLevel level = helper.getLevel();
        CityShieldBlockEntity shield = generator(helper, origin, true);
        // Worked layout: the dirt blocks span x+7 to x+8 and x+10 to x+11 east of the origin, and
        // the blast is at x+8.9. That puts the blast about 1.4 blocks from the inside block's
        // centre and 1.6 from the outside one's, both within power 3, so only the shield decides
        // which block survives.
        shield.resize(8, 8, 8);
        helper.assertTrue(shield.raise(), "The shield didn't rise");

        // One block inside the shield, one outside it.
        BlockPos inside = origin.east(7);
        BlockPos outside = origin.east(10);
        // Flag 3 on setBlock sends both a neighbour update and a client update.
        level.setBlock(inside, Blocks.DIRT.defaultBlockState(), 3);
        level.setBlock(outside, Blocks.DIRT.defaultBlockState(), 3);

        // Near the east edge of the shield, between the two blocks.
        level.explode(null, origin.getX() + 8.9, origin.getY() + 0.5, origin.getZ() + 0.5,
                3f, Level.ExplosionInteraction.TNT);

        helper.assertTrue(level.getBlockState(inside).is(Blocks.DIRT), "The explosion broke a block inside");
        helper.assertTrue(level.getBlockState(outside).isAir(), "The explosion didn't break a block outside");
        helper.succeed();
    }

    private static void cityPushesBack(GameTestHelper helper, BlockPos origin) {
        ZpmGameTestsNeoForge.ticking(helper, origin);
        CityShieldBlockEntity shield = generator(helper, origin, true);
        shield.resize(6, 6, 6);
        helper.assertTrue(shield.raise(), "The shield didn't rise");

        // Flying at the wall.
        Mob pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, BlockPos.ZERO.above());
        pig.setNoGravity(true);
        // The pig starts at x+7.0 while the shield extent is set to 6, so it begins beyond the
        // wall.
        pig.setPos(origin.getX() + 7.0, origin.getY(), origin.getZ() + 0.5); // just outside
        // A velocity of -0.4 on x sends the pig west, toward the generator at the origin's x.
        helper.runAfterDelay(2, () -> pig.setDeltaMovement(-0.4, 0d, 0d));

        helper.runAfterDelay(20, () -> {
            // The point checked is the middle of the pig's bounding box, so the pig's centre has
            // to be inside for the test to fail, not only an edge of its box.
            helper.assertTrue(!shield.inside(
                            pig.position().add(0d, pig.getBbHeight() / 2f, 0d)),
                    "The pig got into the shield, at " + pig.position());
            helper.succeed();
        });
    }

    /**
     * Places the generator and, if asked, a charged power unit under it, then fetches the block
     * entity. A missing or wrong block entity throws an assertion error, so the calling test fails
     * with that message.
     */
    private static CityShieldBlockEntity generator(GameTestHelper helper, BlockPos at, boolean powered) {
        ServerLevel level = helper.getLevel();
        level.getChunk(at);
        level.setBlock(at, SGBlocks.CITY_SHIELD_GENERATOR.defaultBlockState(), 3);
        if (powered) {
            charge(helper, at);
        }
        if (level.getBlockEntity(at) instanceof CityShieldBlockEntity shield) {
            return shield;
        }
        throw helper.assertionException(Component.literal("No generator was placed"));
    }

    /** Places a fully charged power unit below the generator. */
    private static void charge(GameTestHelper helper, BlockPos at) {
        // If the block below yields no PowerUnitBlockEntity, nothing is stored, and the caller's
        // raise() check is the one that fails.
        ServerLevel level = helper.getLevel();
        level.setBlock(at.below(), SGBlocks.POWER_UNIT.defaultBlockState(), 3);
        if (level.getBlockEntity(at.below()) instanceof PowerUnitBlockEntity unit) {
            unit.setStored(PowerUnitBlockEntity.capacity());
        }
    }
}
