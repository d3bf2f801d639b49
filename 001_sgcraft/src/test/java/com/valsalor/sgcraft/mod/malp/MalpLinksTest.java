/*
 * Tests how MalpLinks joins players to a MALP through a console or a tablet. It covers who drives
 * and who only watches, the feed state each player sees, energy drained per tick, where opening a
 * console puts the player, the monitor's spectators, a console switched off, damage, spawn
 * distance and how long a loaded MALP keeps its surroundings going. Before each test, start builds
 * a MalpTestWorld with a north-facing console at AT and a MALP with 100 energy, three blocks south
 * of the console and linked to it. It also places a driver beside the console. After each test,
 * stop closes the world.
 */
package com.valsalor.sgcraft.mod.malp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.entity.MalpEntity;
import com.valsalor.sgcraft.mod.item.MalpTabletItem;
import com.valsalor.sgcraft.mod.view.RemoteViews;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MalpLinksTest {

    /**
     * Only the first of the four values is set. Tests that need the MALP to move use this.
     */
    private static final MalpPayloads.Drive FORWARD = new MalpPayloads.Drive(1.0F, 0.0F, 0.0F, 0.0F);
    private static final BlockPos AT = new BlockPos(0, 1, 0);

    private MalpTestWorld world;
    private GlobalPos console;
    private MalpEntity malp;
    private ServerPlayer driver;

    @BeforeEach
    void start(@TempDir final Path config) {
        this.world = new MalpTestWorld(config);
        this.console = this.world.console(AT, Direction.NORTH);
        this.malp = this.world.malp(Vec3.atBottomCenterOf(AT.south(3)), 100.0, this.console);
        this.driver = this.world.player(new Vec3(0.5, 1.0, -1.5));
    }

    @AfterEach
    void stop() {
        this.world.close();
    }

    @Test
    void aWatchedMalpPaysOneIdleDrainATickAndStopsWhenFlat() {
        // The watcher opens second and still gets a LIVE feed. With two viewers, one tick costs a
        // single idleDrain, not two.
        final ServerPlayer watcher = this.world.player(new Vec3(2.5, 1.0, -1.5));
        MalpLinks.open(this.driver, this.console);
        MalpLinks.open(watcher, this.console);
        assertEquals(Optional.of(MalpPayloads.Feed.LIVE), MalpLinks.feed(watcher));
        this.world.tick(1, this.malp);
        assertEquals(100.0 - MalpSettings.current().idleDrain(), this.malp.energy(), 1e-9);

        // Driving draws its own drain too, down to nothing and no further; then the MALP stands.
        this.malp.setBattery(MalpTestWorld.battery(3.75));
        final Vec3 start = this.malp.position();
        for (int i = 0; i < 5; i++) {
            MalpLinks.drive(this.driver, FORWARD);
            this.world.tick(1, this.malp);
        }
        assertEquals(0.0, this.malp.energy());
        assertEquals(Optional.of(MalpPayloads.Feed.NO_POWER), MalpLinks.feed(this.driver));
        assertTrue(this.malp.position().distanceTo(start) > 0.5);
        this.world.tick(20, this.malp);
        final Vec3 stopped = this.malp.position();
        for (int i = 0; i < 10; i++) {
            MalpLinks.drive(this.driver, FORWARD);
            this.malp.drive(1.0F, 0.0F);
            this.world.tick(1, this.malp);
        }
        assertTrue(this.malp.position().distanceTo(stopped) < 0.01);
    }

    @Test
    void aMalpNeedingNoPowerDrivesAndDrawsNothing() {
        // With the power requirement off, the MALP moves more than 0.2 in one tick and its energy
        // stays at 100.
        this.malp.setOptions(new MalpOptions(false));
        MalpLinks.open(this.driver, this.console);
        final Vec3 start = this.malp.position();
        MalpLinks.drive(this.driver, FORWARD);
        this.world.tick(1, this.malp);
        assertEquals(100.0, this.malp.energy());
        assertTrue(this.malp.position().distanceTo(start) > 0.2);
    }

    @Test
    void theFirstToOpenDrivesAndLaterOnesWatchTillTheDriverLeaves() {
        // The tablet holder opens first and so drives. The console user who opens after is
        // view-only, and that user's mast and lamp commands are ignored until the holder closes.
        final ServerPlayer holder = this.world.holder(new Vec3(3.5, 1.0, 0.5), 1000.0, this.malp);
        MalpLinks.openTablet(holder, InteractionHand.MAIN_HAND);
        MalpLinks.open(this.driver, this.console);
        assertTrue(MalpLinks.driving(holder));
        assertTrue(MalpLinks.viewOnly(this.driver) && MalpLinks.atConsole(this.driver));
        assertEquals(Optional.of(MalpPayloads.Feed.LIVE), MalpLinks.feed(this.driver));

        MalpLinks.drive(this.driver, new MalpPayloads.Drive(0.0F, 0.0F, 20.0F, 10.0F));
        MalpLinks.action(this.driver, MalpPayloads.ConsoleAction.of(MalpPayloads.ConsoleAction.Kind.LAMP));
        assertEquals(0.0F, this.malp.mastYaw());
        assertFalse(this.malp.lamp());

        MalpLinks.close(holder);
        // The holder leaving turns the watcher's feed OFF and ends that player's remote view.
        // Opening again makes the watcher the driver.
        assertEquals(Optional.of(MalpPayloads.Feed.OFF), MalpLinks.feed(this.driver));
        assertFalse(RemoteViews.watching(this.driver, this.malp));
        MalpLinks.open(this.driver, this.console);
        assertTrue(MalpLinks.driving(this.driver));
        MalpLinks.action(this.driver, MalpPayloads.ConsoleAction.of(MalpPayloads.ConsoleAction.Kind.LAMP));
        assertTrue(this.malp.lamp());
    }

    @Test
    void openingStandsTheUserBeforeTheMonitorFacingItUnlessTheSpotIsTaken() {
        // This console faces east from x 10. The user ends up at 11.45, 0.95 east of the block
        // centre of 10.5, with a yaw of 90, which in the game faces west, back at the monitor.
        final GlobalPos east = this.world.console(new BlockPos(10, 1, 0), Direction.EAST);
        final ServerPlayer user = this.world.player(new Vec3(13.0, 1.0, 1.5));
        MalpLinks.open(user, east);
        assertTrue(user.position().distanceTo(new Vec3(11.45, 1.0, 0.5)) < 1e-9);
        assertEquals(90.0F, Mth.wrapDegrees(user.getYRot()), 1e-3F);
        assertLooksAtMonitor(user, east.pos());

        // Stone fills the spot east of the console at head height, so the player stays where it
        // stood and only turns. From (23, 1.5) to the centre (20.5, 0.5) is 2.5 west and 1 north:
        // atan2(1, 2.5) is about 21.8 degrees, and adding 90 gives about 111.8.
        final GlobalPos blocked = this.world.console(new BlockPos(20, 1, 0), Direction.EAST);
        this.world.level.setBlock(blocked.pos().east().above(), Blocks.STONE.defaultBlockState(), 3);
        final ServerPlayer other = this.world.player(new Vec3(23.0, 1.0, 1.5));
        MalpLinks.open(other, blocked);
        assertTrue(other.position().distanceTo(new Vec3(23.0, 1.0, 1.5)) < 1e-9);
        assertEquals(Math.toDegrees(Math.atan2(1.0, 2.5)) + 90.0, Mth.wrapDegrees(other.getYRot()), 1e-3);
        assertLooksAtMonitor(other, blocked.pos());
    }

    /**
     * The monitor sits MONITOR_HEIGHT above the console's bottom centre. The look vector is a unit
     * vector, so a dot product of 1 with the unit direction to the monitor means it points
     * straight at it.
     */
    private static void assertLooksAtMonitor(final ServerPlayer player, final BlockPos console) {
        final Vec3 monitor = Vec3.atBottomCenterOf(console).add(0.0, MalpLinks.MONITOR_HEIGHT, 0.0).subtract(player.getEyePosition());
        assertEquals(1.0, player.getLookAngle().dot(monitor.scale(1.0 / monitor.length())), 1e-6);
    }

    @Test
    void theMonitorShowsTheNearestUpToTheCapAndKeepsTheLeaversView() {
        final List<ServerPlayer> crowd = new ArrayList<>();
        // Six players stand in a row at x 2.5 through 7.5, each farther from the console than the
        // one before. Only the nearest players, up to the cap, are listed as spectators, in that
        // order, and the next player gets no display.
        for (int i = 0; i < 6; i++) {
            crowd.add(this.world.player(new Vec3(AT.getX() + 2.5 + i, 1.0, 0.5)));
        }
        MalpLinks.open(this.driver, this.console);
        final int cap = MalpSettings.current().consoleSpectators();
        assertEquals(crowd.subList(0, cap).stream().map(ServerPlayer::getUUID).toList(), MalpLinks.spectators(this.console));
        assertFalse(RemoteViews.watchingOnDisplay(crowd.get(cap), AT, this.malp));
        assertTrue(RemoteViews.watching(this.driver, this.malp));

        // Leaving, the driver's view moves onto the monitor; no one is counted at a console no one is at.
        MalpLinks.close(this.driver);
        assertTrue(RemoteViews.watchingOnDisplay(this.driver, AT, this.malp));
        assertEquals(List.of(), MalpLinks.spectators(this.console));
        double energy = this.malp.energy();
        MalpLinks.monitor(this.world.level, AT, this.world.consoleAt(AT));
        assertEquals(energy - MalpSettings.current().idleDrain(), this.malp.energy(), 1e-9);

        // With the spectators gone, the monitor costs nothing; its former user still sees it.
        crowd.forEach(player -> player.teleportTo(40.0, 1.0, 0.5));
        MalpLinks.refreshMonitor(this.world.level, AT, this.world.consoleAt(AT));
        energy = this.malp.energy();
        MalpLinks.monitor(this.world.level, AT, this.world.consoleAt(AT));
        assertEquals(energy, this.malp.energy());
        assertTrue(RemoteViews.watchingOnDisplay(this.driver, AT, this.malp));

        // Opening again moves the player from the monitor back to a direct view.
        MalpLinks.open(this.driver, this.console);
        assertTrue(RemoteViews.watching(this.driver, this.malp));
        assertTrue(RemoteViews.displays(this.driver).isEmpty());
    }

    @Test
    void aConsoleSwitchedOffLetsEveryoneGoAndGoesDark() {
        // A player at x 6.5 sees the monitor as soon as the driver opens the console.
        final ServerPlayer near = this.world.player(new Vec3(6.5, 1.0, 0.5));
        MalpLinks.open(this.driver, this.console);
        assertTrue(RemoteViews.watchingOnDisplay(near, AT, this.malp));
        // Switching the console off unlinks the driver at once. The nearby player loses the
        // display only after refreshMonitor.
        this.world.consoleAt(AT).setOn(false);
        assertFalse(MalpLinks.linked(this.driver));
        assertFalse(RemoteViews.watching(this.driver, this.malp));
        MalpLinks.refreshMonitor(this.world.level, AT, this.world.consoleAt(AT));
        assertFalse(RemoteViews.watchingOnDisplay(near, AT, this.malp));

        // Opening a console that is switched off sets it running again, and the player who opens
        // it drives.
        MalpLinks.open(this.driver, this.console);
        assertTrue(this.world.consoleAt(AT).running() && MalpLinks.driving(this.driver));
    }

    @Test
    void damageTakesPlayersOffOnlyAsTheSettingsSay() {
        MalpLinks.open(this.driver, this.console);
        // With damage interrupts off, the driver stays at the console after being hurt. With them
        // on, the driver is unlinked but keeps the view on the monitor.
        SGServer.require().stargates().setConsoleDamageInterrupts(false);
        MalpLinks.hurt(this.driver);
        assertTrue(MalpLinks.atConsole(this.driver));
        SGServer.require().stargates().setConsoleDamageInterrupts(true);
        MalpLinks.hurt(this.driver);
        assertFalse(MalpLinks.linked(this.driver));
        assertTrue(RemoteViews.watchingOnDisplay(this.driver, AT, this.malp));
    }

    @Test
    void aTabletPaysForItsFeedAndClosesOnceOutOfHand() {
        // The tablet holds three ticks' worth of drain. After four ticks it holds exactly 0 and
        // the feed reads NO_TABLET_POWER.
        final double drain = MalpSettings.current().tabletDrain();
        final ServerPlayer holder = this.world.holder(new Vec3(0.5, 1.0, 0.5), 3.0 * drain, this.malp);
        MalpLinks.openTablet(holder, InteractionHand.MAIN_HAND);
        assertEquals(Optional.of(MalpPayloads.Feed.LIVE), MalpLinks.feed(holder));
        this.world.tick(4, this.malp);
        assertEquals(0.0, MalpTabletItem.energy(holder.getMainHandItem()));
        assertEquals(Optional.of(MalpPayloads.Feed.NO_TABLET_POWER), MalpLinks.feed(holder));

        // Selecting another slot takes the tablet out of hand, and the next tick unlinks the
        // holder.
        holder.getInventory().setSelectedSlot(1);
        this.world.tick(1, this.malp);
        assertFalse(MalpLinks.linked(holder));
    }

    @Test
    void aMalpMovingIsHurtByTheBlockItIsIn() {
        // A block that deals 1 damage to any entity inside it is set at the MALP's block, and one
        // tick must leave the MALP damaged.
        final Block thorns = new Block(BlockBehaviour.Properties.of()) {
            @Override
            protected void entityInside(final BlockState state, final Level level, final BlockPos pos, final Entity entity) {
                entity.hurtServer((ServerLevel) level, entity.damageSources().generic(), 1.0F);
            }
        };
        this.world.level.setBlock(this.malp.blockPosition(), thorns.defaultBlockState(), Block.UPDATE_ALL);
        this.world.tick(1, this.malp);
        assertTrue(this.malp.getDamage() > 0.0F, "The block the MALP is in didn't hurt it");
    }

    @Test
    void aLoadedMalpCountsAsTheNearestPlayerForSpawning() {
        // The room is 26 blocks from the MALP and the player 300, so before loading the room is
        // 274 blocks from its nearest player. After loading, the MALP is 26 blocks away and counts
        // instead.
        final Vec3 room = this.malp.position().add(26.0, 0.0, 0.0);
        final Vec3 player = this.malp.position().add(300.0, 0.0, 0.0);
        assertEquals(274.0 * 274.0, MalpLinks.spawnDistanceSqr(this.world.level, player, room), 1e-6);
        MalpLinks.load(this.world.server, this.malp.getUUID());
        assertEquals(26.0 * 26.0, MalpLinks.spawnDistanceSqr(this.world.level, player, room), 1e-6);
    }

    @Test
    void aLoadedMalpKeepsWhatIsAroundItGoingForAWhile() {
        // A MALP at x 5000 with no console. After loading it, the chunk at x 5032 (chunk 314, z 0)
        // is loaded.
        final MalpEntity far = this.world.malp(new Vec3(5000.5, 64.0, 0.5), 100.0, null);
        MalpLinks.load(this.world.server, far.getUUID());
        assertNotNull(this.world.level.getChunkSource().getChunkNow((5000 + 32) >> 4, 0));
        // It keeps things going 20 blocks away but not 100 blocks away. After lingerTicks plus one
        // tick, it no longer does so even at its own position.
        assertTrue(MalpLinks.keepsAround(this.world.level, far.position().add(20.0, 0.0, 0.0)));
        assertFalse(MalpLinks.keepsAround(this.world.level, far.position().add(100.0, 0.0, 0.0)));
        this.world.tick(MalpSettings.current().lingerTicks() + 1);
        assertFalse(MalpLinks.keepsAround(this.world.level, far.position()));
    }
}
