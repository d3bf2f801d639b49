/*
 * Ring platforms are placed straight into a fresh level, each owned by the "owner" player made in
 * start, and advanced by calling the static server tick by hand. Pairs are linked through Rings, a
 * platform's store is filled or handed naquadah, a trip is started for a player, and then ticks
 * are stepped while the running flags, player holds and positions are checked. Settings such as
 * link range, capacity and reach come from RingSettings.current(), so the tests follow whatever
 * values it gives rather than fixed numbers. Every test builds its own server, level and owner.
 */
package com.valsalor.sgcraft.mod.rings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.TestPlatform;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

/// Ring platforms in a level of the stand-in, ticked by hand: linking, paying, the two halves, holds and reach.
class RingTest {

    /**
     * The two platform blocks differ only in the boolean passed to RingPlatformBlock; a CEILING
     * platform reports ceiling() true, as the last test checks, while STONE is a plain block with
     * no entity, used as ground beneath ceiling rings.
     */
    private static final Block FLOOR = new RingPlatformBlock(BlockBehaviour.Properties.of(), false);
    private static final Block CEILING = new RingPlatformBlock(BlockBehaviour.Properties.of(), true);
    private static final Block STONE = new Block(BlockBehaviour.Properties.of());

    /**
     * JUnit gives each test a new empty folder, and TestPlatform is installed on it before
     * anything else in start.
     */
    @TempDir
    Path config;
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer owner;

    @BeforeEach
    void start() {
        TestPlatform.install(this.config);
        this.server = new MinecraftServer();
        this.level = this.server.overworld();
        this.owner = this.player("owner");
    }

    /**
     * The random UUID gives each player a distinct identity, so a "stranger" never matches the
     * owner recorded on the platforms.
     */
    private ServerPlayer player(final String name) {
        final ServerPlayer player = new ServerPlayer(this.server, this.level, new GameProfile(UUID.randomUUID(), name));
        this.server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /**
     * The cast holds only because RingPlatformBlock creates a RingPlatformBlockEntity at that
     * position; the owner is set right away, because linking and activating check it, as
     * onlyTheOwnerLinks shows.
     */
    private RingPlatformBlockEntity platform(final Block block, final BlockPos at) {
        this.level.setBlock(at, block.defaultBlockState(), Block.UPDATE_ALL);
        final RingPlatformBlockEntity platform = (RingPlatformBlockEntity) this.level.getBlockEntity(at);
        platform.setOwner(this.owner.getUUID(), "owner");
        return platform;
    }

    /**
     * Within each tick every listed platform is ticked once, in the order given, so both halves of
     * a pair advance together; tick(level, 3, a, b) makes the calls a, b, a, b, a, b.
     */
    private static void tick(final ServerLevel level, final int ticks, final RingPlatformBlockEntity... platforms) {
        for (int tick = 0; tick < ticks; tick++) {
            for (final RingPlatformBlockEntity platform : platforms) {
                RingPlatformBlockEntity.serverTick(level, platform.getBlockPos(), platform.getBlockState(), platform);
            }
        }
    }

    @Test
    void linkingPairsPlatformsBothWaysAndFreesFormerPartners() {
        final RingPlatformBlockEntity a = this.platform(FLOOR, new BlockPos(0, 64, 0));
        final RingPlatformBlockEntity b = this.platform(FLOOR, new BlockPos(10, 64, 0));
        final RingPlatformBlockEntity c = this.platform(FLOOR, new BlockPos(0, 64, 10));

        // Linking takes two choices: the first only remembers a, and the second pairs it with b,
        // after which each side points at the other.
        Rings.link(this.owner, a);
        assertTrue(a.linkPos().isEmpty(), "The first choice links nothing");
        Rings.link(this.owner, b);
        assertEquals(Optional.of(b.getBlockPos()), a.linkPos());
        assertEquals(Optional.of(a.getBlockPos()), b.linkPos());

        // Relinking a to c returns true and clears b's link instead of leaving b pointing at a.
        assertTrue(Rings.linkPair(a, c));
        assertEquals(Optional.of(c.getBlockPos()), a.linkPos());
        assertTrue(b.linkPos().isEmpty(), "A's former partner still points at it");

        // A platform can't link to itself, and a platform at x = range + 1 lies one block past the
        // link range from a at the origin.
        assertFalse(Rings.linkPair(a, a));
        final int range = RingSettings.current().linkRange();
        assertFalse(Rings.linkPair(a, this.platform(FLOOR, new BlockPos(range + 1, 64, 0))), "Linked beyond the link range");
    }

    @Test
    void onlyTheOwnerLinks() {
        final RingPlatformBlockEntity a = this.platform(FLOOR, new BlockPos(0, 64, 0));
        final RingPlatformBlockEntity b = this.platform(FLOOR, new BlockPos(10, 64, 0));
        final ServerPlayer stranger = this.player("stranger");
        // Both choices come from a player who owns neither platform, so neither is linked.
        Rings.link(stranger, a);
        Rings.link(stranger, b);
        assertTrue(a.linkPos().isEmpty() && b.linkPos().isEmpty());
    }

    @Test
    void aTripNeedsALinkAndTheEnergyForItsDistance() {
        final RingPlatformBlockEntity a = this.platform(FLOOR, new BlockPos(0, 64, 0));
        final RingPlatformBlockEntity b = this.platform(FLOOR, new BlockPos(10, 64, 0));
        final double capacity = RingSettings.current().capacity();
        // Only a holds energy, which lets the test tell which side pays.
        a.setStored(capacity);

        Rings.activate(this.owner, Optional.of(a));
        assertFalse(a.running(), "Unlinked rings started");

        Rings.linkPair(a, b);
        // Activating b starts nothing although a is charged, so the activated platform pays from
        // its own store.
        Rings.activate(this.owner, Optional.of(b));
        assertFalse(a.running() || b.running(), "Rings without energy started");

        Rings.activate(this.owner, Optional.of(a));
        assertTrue(a.running() && b.running());
        // The two platforms are 10 blocks apart, so the trip costs 100 + 10 × 10 = 200; the
        // receiver starts HALF ticks after the sender.
        assertEquals(capacity - 200.0, a.stored(), 1.0e-9, "A trip costs 100 and 10 for each block");
        assertEquals(a.startTime() + RingPlatformBlockEntity.HALF, b.startTime());
    }

    @Test
    void aPieceOfNaquadahBurntForATripGivesAllItsEnergy() {
        final RingPlatformBlockEntity a = this.platform(FLOOR, new BlockPos(0, 64, 0));
        Rings.linkPair(a, this.platform(FLOOR, new BlockPos(10, 64, 0)));
        // a starts with an empty store and two pieces of naquadah.
        a.setItem(0, new ItemStack(SGItems.NAQUADAH, 2));
        Rings.activate(this.owner, Optional.of(a));
        // Only one piece is burnt, and all of its energy goes into the store before the 200 is
        // paid, leaving naquadahEnergy() − 200 stored.
        assertEquals(1, a.getItem(0).getCount());
        assertEquals(RingSettings.naquadahEnergy() - 200.0, a.stored(), 1.0e-9);
    }

    @Test
    void aTripSwapsAsTheReceiverStartsAndHoldsThePlayersUntilItEnds() {
        final RingPlatformBlockEntity a = this.platform(FLOOR, new BlockPos(0, 64, 0));
        final RingPlatformBlockEntity b = this.platform(FLOOR, new BlockPos(10, 64, 0));
        Rings.linkPair(a, b);
        a.setStored(RingSettings.current().capacity());
        final ServerPlayer leaving = this.player("leaving");
        final ServerPlayer returning = this.player("returning");
        // Each player stands on the floor centre of its own platform before the trip.
        final Vec3 stood = a.floorCenter();
        leaving.teleportTo(stood.x, stood.y, stood.z);
        returning.teleportTo(b.floorCenter().x, b.floorCenter().y, b.floorCenter().z);

        Rings.activate(this.owner, Optional.of(a));
        // Right after activation only the sender's player is held, while the receiver's player
        // stays free.
        assertTrue(RingHolds.held(leaving) && !RingHolds.held(returning), "Only the sender closes at once");

        // Moving the held player 0.6 blocks off the centre shows that a single tick puts it back
        // exactly where it stood.
        leaving.teleportTo(stood.x + 0.6, stood.y, stood.z);
        tick(this.level, 1, a, b);
        assertEquals(stood, leaving.position(), "The held player wasn't put back");

        // After 1 + (HALF − 2) = HALF − 1 ticks both players are still on their own platforms, and
        // the receiver's player is already held.
        tick(this.level, RingPlatformBlockEntity.HALF - 2, a, b);
        assertTrue(a.volume().contains(leaving.position()) && b.volume().contains(returning.position()), "Swapped early");
        assertTrue(RingHolds.held(returning), "The receiver hasn't closed before its half");

        // The HALF-th tick swaps them, with leaving now inside b's volume and returning inside
        // a's.
        tick(this.level, 1, a, b);
        assertTrue(b.volume().contains(leaving.position()) && a.volume().contains(returning.position()), "Not swapped");

        // At 2 × HALF − 1 ticks both halves still run and hold their players; tick 2 × HALF, the
        // end of the receiver's half that began HALF ticks late, stops both and releases everyone.
        tick(this.level, RingPlatformBlockEntity.HALF - 1, a, b);
        assertTrue(a.running() && b.running() && RingHolds.held(leaving), "Came to rest before the receiver's half ended");
        tick(this.level, 1, a, b);
        assertFalse(a.running() || b.running() || RingHolds.held(leaving) || RingHolds.held(returning));
    }

    @Test
    void aPanelReachesFurtherThanARemote() {
        final RingPlatformBlockEntity near = this.platform(FLOOR, new BlockPos(0, 64, 0));
        this.platform(FLOOR, new BlockPos(-20, 64, 0));
        // The query point is 12 blocks east of near and 32 blocks from the platform at x = −20, so
        // a reach that finds anything must return near.
        final Vec3 from = near.center().add(12.0, 0.0, 0.0);
        final RingSettings settings = RingSettings.current();
        assertTrue(Rings.nearest(this.level, from, settings.remoteReach()).isEmpty(), "A remote reached 12 blocks");
        assertEquals(Optional.of(near), Rings.nearest(this.level, from, settings.panelReach()));
    }

    @Test
    void ceilingRingsDropToTheFloorBelow() {
        final BlockPos floor = new BlockPos(0, 60, 0);
        // The stone at y 60 gives the ceiling rings placed at y 65 a floor whose top is y 61.
        this.level.setBlock(floor, STONE.defaultBlockState(), Block.UPDATE_ALL);
        final RingPlatformBlockEntity ceiling = this.platform(CEILING, floor.above(5));
        assertTrue(ceiling.ceiling());
        assertEquals(floor.getY() + 1, ceiling.findFloor());
        assertEquals(floor.getY() + 1.0, ceiling.volume().minY);

        // With no block anywhere under y 100, findFloor stops MAX_DROP blocks down, and a floor
        // platform at y 64 reports y 65, the block just above itself.
        final RingPlatformBlockEntity hanging = this.platform(CEILING, new BlockPos(20, 100, 0));
        assertEquals(100 - RingPlatformBlockEntity.MAX_DROP, hanging.findFloor(), "Rings over nothing drop as far as they go");
        assertEquals(65, this.platform(FLOOR, new BlockPos(40, 64, 0)).findFloor());
    }
}
