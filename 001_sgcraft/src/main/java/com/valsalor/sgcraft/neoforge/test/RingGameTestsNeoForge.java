/*
 * Game tests for linked ring platforms, registered by name into a map the test runner supplies.
 * Each test builds its own platforms with platform or pair, links them through Rings, starts them
 * with Rings.activate, and then checks running state, stored energy, what sits inside each
 * platform's volume and which players RingHolds keeps. Some tests drive serverTick by hand so they
 * can check exact ticks. holdPlayers instead lets the level tick and checks on delays. In every
 * test, linking comes before activation, and the activated platform needs energy for the pair to
 * start.
 */
package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.rings.RingHolds;
import com.valsalor.sgcraft.mod.rings.RingPlatformBlockEntity;
import com.valsalor.sgcraft.mod.rings.RingSettings;
import com.valsalor.sgcraft.mod.rings.Rings;

import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Drives the ring engine in a real level.
 *
 * <p>Rings are driven by hand rather than waited for where possible: {@link #run} ticks the
 * platforms the way the server does and the tests assert the state at each point that matters.</p>
 */
final class RingGameTestsNeoForge {
    private RingGameTestsNeoForge() {
    }

    /**
     * Each value takes the helper and an origin position.
     */
    static void register(Map<String, BiConsumer<GameTestHelper, BlockPos>> tests) {
        tests.put("rings_link_and_swap", RingGameTestsNeoForge::linkAndSwap);
        tests.put("rings_need_power", RingGameTestsNeoForge::needPower);
        tests.put("ceiling_rings_drop_to_the_floor", RingGameTestsNeoForge::ceiling);
        tests.put("rings_run_in_two_halves", RingGameTestsNeoForge::twoHalves);
        tests.put("rings_hold_players_unharmed", RingGameTestsNeoForge::holdPlayers);
        tests.put("ring_panel_reaches_further_than_remote", RingGameTestsNeoForge::panelReach);
    }

    /**
     * Places the given block, checks that it produced a ring platform block entity and makes the
     * player its owner, so callers can use the platform straight away.
     */
    private static RingPlatformBlockEntity platform(
        final GameTestHelper helper, final BlockPos at, final Block block, final ServerPlayer owner
    ) {
        final ServerLevel level = helper.getLevel();
        // Asks the level for the chunk at the position before placing the block there.
        level.getChunk(at);
        level.setBlock(at, block.defaultBlockState(), Block.UPDATE_ALL);
        // If the block at the position has no ring platform entity, for example because a
        // different block was passed, the test fails here rather than with a cast error later.
        if (!(level.getBlockEntity(at) instanceof final RingPlatformBlockEntity platform)) {
            throw helper.assertionException(Component.literal("No ring platform was placed"));
        }
        platform.setOwner(owner.getUUID(), "owner");
        return platform;
    }

    private static Pig pig(final GameTestHelper helper, final RingPlatformBlockEntity on) {
        // floorCenter is in absolute coordinates while spawnWithNoFreeWill takes test-relative
        // ones, hence relativeVec. A pig with no AI stays where it was put, so its final position
        // shows only what the rings did.
        return helper.spawnWithNoFreeWill(EntityTypes.PIG, helper.relativeVec(on.floorCenter()));
    }

    /**
     * Ticks the platforms the way the server does, up to and past the end of the sequence.
     */
    private static void run(final ServerLevel level, final RingPlatformBlockEntity... platforms) {
        // From 0 to 282 inclusive is 283 calls per platform, one more than the 282 ticks after
        // which twoHalves expects both halves to be over.
        for (int tick = 0; tick <= 282; tick++) {
            for (final RingPlatformBlockEntity platform : platforms) {
                RingPlatformBlockEntity.serverTick(level, platform.getBlockPos(), platform.getBlockState(), platform);
            }
        }
    }

    private static void linkAndSwap(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();

        // The two platforms are ten blocks apart along x (13 - 3), which is the distance priced by
        // cost(10.0) below.
        final BlockPos aPos = helper.absolutePos(new BlockPos(3, 1, 8));
        final BlockPos bPos = helper.absolutePos(new BlockPos(13, 1, 8));
        // Puts stone under each platform position.
        level.setBlock(aPos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(bPos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);

        final RingPlatformBlockEntity a = platform(helper, aPos, SGBlocks.RING_PLATFORM, player);
        final RingPlatformBlockEntity b = platform(helper, bPos, SGBlocks.RING_PLATFORM, player);

        // The same player links first a and then b, and the test expects that pair of calls to
        // link them in both directions.
        Rings.link(player, a);
        Rings.link(player, b);
        helper.assertTrue(a.linkPos().equals(Optional.of(bPos)) && b.linkPos().equals(Optional.of(aPos)),
            "The platforms didn't link both ways");

        // Two pieces of naquadah go into slot 0 so that activation can use one and leave one
        // behind.
        a.setItem(0, new ItemStack(SGItems.NAQUADAH, 2));
        final Pig first = pig(helper, a);
        final Pig second = pig(helper, b);

        Rings.activate(player, Optional.of(a));
        helper.assertTrue(a.running() && b.running(), "The rings didn't start");
        // One piece of naquadah is used up, less the cost of the ten-block link.
        final double cost = RingSettings.current().cost(10.0);
        // Worked through: 2 pieces become 1, and the store holds one piece's energy minus the
        // ten-block cost, compared within 1e-6 to allow for floating-point error.
        helper.assertTrue(a.getItem(0).getCount() == 1 && Math.abs(a.stored() - (RingSettings.naquadahEnergy() - cost)) < 1.0e-6,
            "The platform holds " + a.stored() + " GE and " + a.getItem(0).getCount()
                + " naquadah, not one piece's worth less the cost");

        run(level, a, b);

        helper.assertTrue(!a.running() && !b.running(), "The rings didn't come to rest");
        // After a full run each pig should sit in the other platform's volume, which shows the
        // contents were swapped both ways.
        helper.assertTrue(b.volume().contains(first.position()),
            "The pig in A's rings is at " + first.position());
        helper.assertTrue(a.volume().contains(second.position()),
            "The pig in B's rings is at " + second.position());

        helper.succeed();
    }

    private static void needPower(final GameTestHelper helper, final BlockPos origin) {
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();

        // These positions are offsets from the origin, ten blocks apart along x, with no stone
        // placed under them.
        final RingPlatformBlockEntity a = platform(helper, origin.offset(3, 0, 3), SGBlocks.RING_PLATFORM, player);
        final RingPlatformBlockEntity b = platform(helper, origin.offset(13, 0, 3), SGBlocks.RING_PLATFORM, player);
        // Only b is charged, so the checks below can tell the two cases apart.
        b.setStored(RingSettings.current().capacity());

        // b has a full store, but with no link, activation must refuse to start.
        Rings.activate(player, Optional.of(b));
        helper.assertTrue(!b.running(), "Rings that aren't linked started");

        Rings.linkPair(a, b);

        // Activating the uncharged platform starts neither side, even though its partner is full.
        Rings.activate(player, Optional.of(a));
        helper.assertTrue(!a.running() && !b.running(), "Rings with no energy started");

        // Activating the charged platform starts both rings.
        Rings.activate(player, Optional.of(b));
        helper.assertTrue(a.running() && b.running(), "Rings with energy didn't start");

        helper.succeed();
    }

    /**
     * Links two floor platforms ten blocks apart and charges the first to capacity.
     */
    private static RingPlatformBlockEntity[] pair(final GameTestHelper helper, final ServerPlayer owner) {
        final ServerLevel level = helper.getLevel();
        final BlockPos aPos = helper.absolutePos(new BlockPos(3, 1, 8));
        final BlockPos bPos = helper.absolutePos(new BlockPos(13, 1, 8));
        level.setBlock(aPos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(bPos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);

        final RingPlatformBlockEntity a = platform(helper, aPos, SGBlocks.RING_PLATFORM, owner);
        final RingPlatformBlockEntity b = platform(helper, bPos, SGBlocks.RING_PLATFORM, owner);
        // linkPair links the two platforms directly without needing a player. Only a is charged,
        // so tests using this pair must activate a.
        Rings.linkPair(a, b);
        a.setStored(RingSettings.current().capacity());
        return new RingPlatformBlockEntity[]{a, b};
    }

    private static void twoHalves(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        final RingPlatformBlockEntity[] pair = pair(helper, player);
        final RingPlatformBlockEntity a = pair[0];
        final RingPlatformBlockEntity b = pair[1];

        final Pig first = pig(helper, a);
        final Pig second = pig(helper, b);
        // The game time is read before activation so the expected start times can be computed from
        // it.
        final long now = level.getGameTime();

        Rings.activate(player, Optional.of(a));
        // The sender starts at once and the receiver is set to start 141 ticks later. For example,
        // if now is 1000, a.startTime() should be 1000 and b.startTime() should be 1141.
        helper.assertTrue(a.startTime() == now && b.startTime() == now + 141L,
            "The rings set off at " + a.startTime() + " and " + b.startTime()
                + ", not " + now + " and " + (now + 141L));

        // The ticks are numbered from 1, so the checks below line up with the 141-tick offset.
        // Each iteration ticks a before b.
        for (int tick = 1; tick <= 282; tick++) {
            RingPlatformBlockEntity.serverTick(level, a.getBlockPos(), a.getBlockState(), a);
            RingPlatformBlockEntity.serverTick(level, b.getBlockPos(), b.getBlockState(), b);

            // Tick 140 is the last tick of the sender's half, and nothing may have moved yet.
            if (tick == 140) {
                helper.assertTrue(a.volume().contains(first.position())
                    && b.volume().contains(second.position()),
                    "What was inside the rings was swapped before the receiver's half");
            } else if (tick == 141) {
                // On tick 141 the receiver's half begins, and the pigs must already be in each
                // other's rings.
                helper.assertTrue(b.volume().contains(first.position())
                    && a.volume().contains(second.position()),
                    "What was inside the rings wasn't swapped as the receiver's half started");
            } else if (tick == 281) {
                // The rings are still running on the last tick of the receiver's half.
                helper.assertTrue(a.running() && b.running(),
                    "The rings came to rest before the receiver's half was over");
            }
        }

        // After tick 282, the end of the receiver's 141-tick half, both platforms must be at rest.
        helper.assertTrue(!a.running() && !b.running(), "The rings didn't come to rest");
        helper.succeed();
    }

    /**
     * A player inside the rings must be held in place, unharmed, and taken in step with the swap.
     */
    private static void holdPlayers(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        final RingPlatformBlockEntity[] pair = pair(helper, owner);
        final RingPlatformBlockEntity a = pair[0];
        final RingPlatformBlockEntity b = pair[1];

        // There is one player on each platform, so the test can see that only the sender's player
        // is held at first.
        final ServerPlayer leaving = standIn(helper, a);
        final ServerPlayer returning = standIn(helper, b);

        // Give the player a known facing to check that the hold keeps it.
        leaving.setYRot(90.0F);
        // The spot the player stood on is recorded before activation so the hold can be checked
        // against it.
        final Vec3 stood = leaving.position();

        Rings.activate(owner, Optional.of(a));
        helper.assertTrue(RingHolds.held(leaving), "The player inside the sender's rings isn't held");
        helper.assertTrue(!RingHolds.held(returning), "The player inside the receiver's rings is held already");
        // An out-of-world hit is used as the test damage. It must be refused and leave health full
        // while the player is held.
        helper.assertTrue(!leaving.hurtServer(level, level.damageSources().fellOutOfWorld(), 1.0F)
            && leaving.getHealth() == leaving.getMaxHealth(), "The held player took damage");

        // Move the held player off their spot and check that the hold puts them back.
        leaving.teleportTo(stood.x + 0.6, stood.y, stood.z);
        // These checks run three ticks later, by which time the player must be back within 0.1
        // blocks (squared distance 0.01) and still facing 90 degrees.
        helper.runAfterDelay(3L, () -> {
            helper.assertTrue(leaving.position().distanceToSqr(stood) < 0.01,
                "The held player wasn't put back: they are at " + leaving.position() + ", not " + stood);
            helper.assertTrue(leaving.getYRot() == 90.0F,
                "Putting the held player back turned them to " + leaving.getYRot());
        });

        // At delay 136, before the receiver's half at 141, the leaving player is still inside a,
        // but the player on b must already be held.
        helper.runAfterDelay(136L, () -> {
            helper.assertTrue(a.volume().contains(leaving.position()), "The player left before the receiver's half");
            helper.assertTrue(RingHolds.held(returning), "The player inside the receiver's rings isn't held before the swap");
        });

        // By delay 146 the swap at 141 has happened, so each player should be in the other
        // platform's volume.
        helper.runAfterDelay(146L, () -> {
            // After the swap both players are still held, in the rings they arrived in, and take no damage.
            helper.assertTrue(b.volume().contains(leaving.position()) && a.volume().contains(returning.position()),
                "The players weren't swapped as the receiver's half started");
            helper.assertTrue(RingHolds.held(leaving) && RingHolds.held(returning), "The players were let go at the swap");
            helper.assertTrue(!returning.hurtServer(level, level.damageSources().fellOutOfWorld(), 1.0F),
                "The held player took damage after the swap");
        });

        // At delay 277 the receiver's half is still running, and both players stay held.
        helper.runAfterDelay(277L, () -> {
            // The arrived player is let go only once the receiver's half is over, and not before.
            helper.assertTrue(a.running() && b.running(), "The rings came to rest before the receiver's half was over");
            helper.assertTrue(RingHolds.held(leaving) && RingHolds.held(returning),
                "The players were let go before the receiver's rings were home");
            helper.assertTrue(b.volume().contains(leaving.position()), "The arrived player wasn't held where they arrived");
        });

        // By delay 287 the sequence is over. Both players are released, and the same damage that
        // was refused earlier now lands. The test succeeds only here, inside the last delayed
        // task.
        helper.runAfterDelay(287L, () -> {
            helper.assertTrue(!a.running() && !b.running(), "The rings didn't come to rest");
            helper.assertTrue(!RingHolds.held(leaving) && !RingHolds.held(returning),
                "The players weren't let go once it was over");
            helper.assertTrue(leaving.hurtServer(level, level.damageSources().fellOutOfWorld(), 1.0F),
                "The player let go took no damage");
            helper.succeed();
        });
    }

    /**
     * Makes a mock player standing on the centre of the platform's floor.
     */
    private static ServerPlayer standIn(final GameTestHelper helper, final RingPlatformBlockEntity platform) {
        // The new mock player has its connection marked as loaded and is then moved onto the
        // platform's floor centre, in absolute coordinates.
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.connection.markClientLoaded();
        final Vec3 at = platform.floorCenter();
        player.teleportTo(at.x, at.y, at.z);
        return player;
    }

    /**
     * A ring panel starts linked rings from further away than a remote reaches.
     */
    private static void panelReach(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();

        final BlockPos aPos = helper.absolutePos(new BlockPos(3, 1, 8));
        level.setBlock(aPos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        final RingPlatformBlockEntity a = platform(helper, aPos, SGBlocks.RING_PLATFORM, player);
        // b is 41 blocks from a along x. Only a's distance to the panel matters here.
        final RingPlatformBlockEntity b = platform(helper, helper.absolutePos(new BlockPos(44, 1, 8)), SGBlocks.RING_PLATFORM, player);
        Rings.linkPair(a, b);
        // a is the side being activated, so a is the one charged.
        a.setStored(RingSettings.current().capacity());

        // The panel sits at x 17, fourteen blocks along x from a.
        final BlockPos panel = helper.absolutePos(new BlockPos(17, 2, 8));
        level.setBlock(panel, SGBlocks.RING_PANEL.defaultBlockState(), Block.UPDATE_ALL);

        // Further than a remote reaches, but within the panel's reach.
        final double distance = Vec3.atCenterOf(panel).distanceTo(a.center());
        // The test checks that the panel is between 8 and 16 blocks from a's centre, so the test
        // fails early if the layout no longer gives the intended range.
        helper.assertTrue(distance > 2.0 * 4.0 && distance < 16.0, "The panel is " + distance + " blocks from the platform");

        // Stand the player by the panel.
        player.teleportTo(panel.getX() + 0.5, panel.getY() - 1, panel.getZ() + 0.5);

        // The remote is used in the main hand from the panel's spot, and it must not start rings
        // that far away.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.RING_REMOTE));
        player.getItemInHand(InteractionHand.MAIN_HAND).use(level, player, InteractionHand.MAIN_HAND);
        helper.assertTrue(!a.running(), "A remote started rings " + distance + " blocks away");

        // The panel is used with an empty hand and a hit on its north face at its centre. This
        // must start both platforms of the linked pair.
        level.getBlockState(panel).useWithoutItem(level, player,
            new BlockHitResult(Vec3.atCenterOf(panel), Direction.NORTH, panel, false));
        helper.assertTrue(a.running() && b.running(), "The panel didn't start rings " + distance + " blocks away");

        helper.succeed();
    }

    private static void ceiling(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();

        final BlockPos floor = origin.offset(3, 0, 3);
        // The stone block is the floor the ceiling rings should find below them.
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);

        final RingPlatformBlockEntity platform = platform(helper, floor.above(5), SGBlocks.RING_PLATFORM_CEILING, player);
        // With the platform five blocks above the stone, the rings should stack on the first block
        // above it. For example, stone at y 64 gives findFloor() 65.
        helper.assertTrue(platform.ceiling() && platform.findFloor() == floor.getY() + 1,
            "The ceiling platform's rings stack at " + platform.findFloor() + ", not " + (floor.getY() + 1));
        helper.succeed();
    }
}
