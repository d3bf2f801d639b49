package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateState;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.ComputerDeskBlock;
import com.valsalor.sgcraft.mod.block.DialingComputerBlock;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.DialingComputerBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.PowerUnitBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.computer.ComputerConfigurator;
import com.valsalor.sgcraft.mod.computer.ComputerDialMode;
import com.valsalor.sgcraft.mod.computer.ComputerPayloads;
import com.valsalor.sgcraft.mod.computer.DialerRef;
import com.valsalor.sgcraft.mod.computer.DialingComputers;
import com.valsalor.sgcraft.mod.computer.PoweredComputer;
import com.valsalor.sgcraft.mod.entity.SeatEntity;
import com.valsalor.sgcraft.mod.gate.DialView;
import com.valsalor.sgcraft.mod.item.SGItems;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The dialing computer's game tests.
 */
final class ComputerGameTestsNeoForge {

    /**
     * How far north of the gate the computer is set.
     */
    private static final int COMPUTER_NORTH = 12;

    private ComputerGameTestsNeoForge() {
    }

    /**
     * Adds the computer's tests to the mod's table.
     */
    static void register(Map<String, BiConsumer<GameTestHelper, BlockPos>> tests) {
        tests.put("dialing_computer_places_and_breaks_whole", ComputerGameTestsNeoForge::placesAndBreaksWhole);
        tests.put("dialing_computer_links_nearest_gate", ComputerGameTestsNeoForge::linksNearestGate);
        tests.put("dialing_computer_turn_ends_when_gone", ComputerGameTestsNeoForge::turnEndsWhenGone);
        tests.put("dialing_computer_dials_slowly", (helper, origin) -> ComputerGameTestsNeoForge.dials(helper, origin, false));
        tests.put("dialing_computer_dials_quickly", (helper, origin) -> ComputerGameTestsNeoForge.dials(helper, origin, true));
        tests.put("dialing_computer_follows_gate_dial_setting", ComputerGameTestsNeoForge::followsGate);
        tests.put("office_chair_seats_player_at_computer", ComputerGameTestsNeoForge::chairSeats);
        tests.put("dialing_computer_works_standing", ComputerGameTestsNeoForge::standing);
        tests.put("dialing_computer_alarm_turns_off", ComputerGameTestsNeoForge::alarm);
        tests.put("dialing_computer_needs_power", ComputerGameTestsNeoForge::needsPower);
        tests.put("dialing_computer_switches_off", ComputerGameTestsNeoForge::switchesOff);
        tests.put("dialing_computer_configured_by_owner", ComputerGameTestsNeoForge::configuredByOwner);
        tests.put("dialed_gate_isnt_shown_hidden_caller", ComputerGameTestsNeoForge::hiddenCaller);
        tests.put("dialing_computer_history_keeps_last_ten", ComputerGameTestsNeoForge::historyKeepsLastTen);
    }

    /**
     * A north-facing computer with its main block at {@code at}, placed the way a player places one,
     * with a charged power unit under it. Returns the main block.
     */
    private static BlockPos placeComputer(ServerLevel level, BlockPos at) {
        final BlockState state = SGBlocks.DIALING_COMPUTER.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH);
        // Flag 3 sends a block update and syncs to clients, matching a normal placement.
        level.setBlock(at, state, 3);
        // setPlacedBy runs with a null placer, as a player's placement would, so that the
        // computer's other parts are placed too.
        SGBlocks.DIALING_COMPUTER.setPlacedBy(level, at, state, null, new ItemStack(SGItems.DIALING_COMPUTER));
        powerUnder(level, at);
        return at;
    }

    /**
     * Puts a fully charged power unit under the computer at {@code computer} and switches the
     * computer on. Returns the unit.
     */
    static PowerUnitBlockEntity powerUnder(final ServerLevel level, final BlockPos computer) {
        final BlockPos unit = computer.below();
        level.setBlock(unit, SGBlocks.POWER_UNIT.defaultBlockState(), 3);
        final PowerUnitBlockEntity power = (PowerUnitBlockEntity) level.getBlockEntity(unit);
        power.setStored(PowerUnitBlockEntity.capacity());
        ((PoweredComputer) level.getBlockEntity(computer)).setOn(true);
        return power;
    }

    /**
     * An office chair placed two north of {@code computer}, facing south toward it. Returns its
     * position.
     */
    private static BlockPos placeChair(final ServerLevel level, final BlockPos computer) {
        final BlockPos at = computer.north(2);
        level.setBlock(at, SGBlocks.OFFICE_CHAIR.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH), 3);
        return at;
    }

    /**
     * Placing a computer places all of its parts, and breaking one part breaks them all.
     */
    private static void placesAndBreaksWhole(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos main = placeComputer(level, origin);
        final Direction right = DialingComputerBlock.right(Direction.NORTH);
        for (final ComputerDeskBlock.Part part : ComputerDeskBlock.Part.values()) {
            // Each part sits column blocks to the computer's right and row blocks up from the main
            // block, so every position is found from the main block.
            final BlockPos at = main.relative(right, part.column()).above(part.row());
            final BlockState state = level.getBlockState(at);
            helper.assertTrue(state.is(SGBlocks.DIALING_COMPUTER) && state.getValue(DialingComputerBlock.PART) == part,
                "The computer's " + part.getSerializedName() + " part is missing");
            // Every part must map back to the same main block, because breaking and using any part
            // goes through it.
            helper.assertTrue(DialingComputerBlock.main(at, state).equals(main), "The " + part.getSerializedName() + " part doesn't find the middle");
        }

        // Break a single side part: the whole computer goes.
        level.setBlock(main.relative(right, -1).above(), Blocks.AIR.defaultBlockState(), 3);
        for (final ComputerDeskBlock.Part part : ComputerDeskBlock.Part.values()) {
            final BlockPos at = main.relative(right, part.column()).above(part.row());
            helper.assertTrue(!level.getBlockState(at).is(SGBlocks.DIALING_COMPUTER), "The computer's " + part.getSerializedName() + " part was left behind");
        }
        helper.succeed();
    }

    /**
     * A computer links to the nearby gate on its own.
     */
    private static void linksNearestGate(final GameTestHelper helper, final BlockPos origin) {
        final Stargate gate = SGGameTestsNeoForge.place(helper, origin, 9);
        // Twelve blocks north of the gate is close enough for the computer to link to it without
        // being told.
        final BlockPos main = placeComputer(helper.getLevel(), gate.position().pos().north(COMPUTER_NORTH));

        final DialingComputerBlockEntity computer = (DialingComputerBlockEntity) helper.getLevel().getBlockEntity(main);
        // Linking happens over later ticks, so the check is retried until it passes.
        helper.succeedWhen(() -> {
            helper.assertTrue(computer.gate().isPresent(), "The computer didn't link to the gate");
            helper.assertTrue(computer.linked().map(gate.position().pos()::equals).orElse(false), "The computer linked to " + computer.linked());
        });
    }

    /**
     * Dials through a seated player's computer at each speed: a fast dial locks every chevron at
     * once, a slow one locks them one at a time. Either way the gate opens and the computer's
     * history records the dial.
     */
    private static void dials(final GameTestHelper helper, final BlockPos origin, final boolean fast) {
        final ServerLevel level = helper.getLevel();
        final Stargate a = SGGameTestsNeoForge.place(helper, origin, 9);
        // Gate b stands 128 blocks east, giving a its own distinct gate to dial.
        final Stargate b = SGGameTestsNeoForge.place(helper, origin.east(128), 9);
        a.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, SGGameTestsNeoForge.server(helper));
        // Slow the ring so a slow computer is plainly caught mid-dial.
        a.set(GateProperties.RING_SPEED, 30.0, SGGameTestsNeoForge.server(helper));
        // Chevrons locking on dial is the gate setting behind a fast dial, so it is on only for
        // the fast run.
        a.set(GateProperties.CHEVRONS_LOCK_ON_DIAL, !fast, SGGameTestsNeoForge.server(helper));

        final BlockPos main = placeComputer(level, a.position().pos().north(COMPUTER_NORTH));
        final BlockPos chair = placeChair(level, main);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The player stands just north of the chair, so sit can reach it.
        player.snapTo(Vec3.atCenterOf(chair.north()), 0, 0);
        DialingComputers.sit(player, chair);
        // Dialing here goes through a seated player, unlike the standing test.
        helper.assertTrue(player.getVehicle() instanceof SeatEntity, "The player wasn't seated");

        DialingComputers.action(player, new ComputerPayloads.Action(
            DialerRef.of(main), ComputerPayloads.Action.Kind.MODE, (fast ? ComputerDialMode.FAST : ComputerDialMode.SLOW).getSerializedName()));
        DialingComputers.action(player, new ComputerPayloads.Action(DialerRef.of(main), ComputerPayloads.Action.Kind.DIAL, SGGameTestsNeoForge.addressOf(b, a).toString()));
        // The dial must start within the action call itself, with no tick passing first.
        helper.assertTrue(a.state() == GateState.DIALING, "The gate didn't start dialing: " + a.state());

        final StargateBaseBlockEntity base = (StargateBaseBlockEntity) level.getBlockEntity(a.position().pos());
        // Mid-dial: a fast dial has already locked every chevron, a slow one has not.
        helper.runAfterDelay(3, () -> {
            final int engaged = base.dialView().engaged();
            final int length = base.dialView().length();
            if (fast) {
                helper.assertTrue(engaged == length, "A fast dial locked " + engaged + " of " + length);
            } else {
                helper.assertTrue(engaged < length, "A slow dial locked every chevron at once");
            }
        });

        final String address = SGGameTestsNeoForge.addressOf(b, a).toString();
        // Waiting starts only after tick four, so the mid-dial check at tick three has run before
        // succeedWhen can end the test.
        helper.runAfterDelay(4, () -> helper.succeedWhen(() -> {
            helper.assertTrue(a.state() == GateState.CONNECTED, "The gate didn't open: " + a.state());
            // The history holds this dial alone, marked as successful.
            final DialingComputerBlockEntity dialer = (DialingComputerBlockEntity) level.getBlockEntity(main);
            helper.assertTrue(
                dialer != null && dialer.history().equals(List.of(new DialingComputerBlockEntity.Dialed(address, true))),
                "The computer's history is " + (dialer == null ? "missing" : dialer.history()));
        }));
    }

    /**
     * The history keeps the ten most recent addresses, newest first — and dialing one again moves
     * it to the top rather than adding it twice.
     */
    private static void historyKeepsLastTen(final GameTestHelper helper, final BlockPos origin) {
        final DialingComputerBlockEntity computer = new DialingComputerBlockEntity(origin, SGBlocks.DIALING_COMPUTER.defaultBlockState());
        // Twelve addresses go in, alternating success from true on ADDRESS0. A ten-entry cap drops
        // ADDRESS0 and ADDRESS1, which leaves ADDRESS11 first and ADDRESS2 last.
        for (int i = 0; i < 12; i++) {
            computer.remember("ADDRESS" + i, i % 2 == 0);
        }
        helper.assertTrue(computer.history().size() == 10, "The history kept " + computer.history().size());
        helper.assertTrue(computer.history().getFirst().address().equals("ADDRESS11")
            && computer.history().getLast().address().equals("ADDRESS2"), "The history is " + computer.history());

        // ADDRESS5 is already in the history, so dialing it again must move it to the top with its
        // new result, keep the size at ten and leave one copy.
        computer.remember("ADDRESS5", true);

        helper.assertTrue(
            computer.history().size() == 10
            && computer.history().getFirst().equals(new DialingComputerBlockEntity.Dialed("ADDRESS5", true))
            && computer.history().stream().filter(d -> d.address().equals("ADDRESS5")).count() == 1,
            "Dialing again didn't move the address to the top: " + computer.history()
        );
        helper.succeed();
    }

    /**
     * A new computer follows its gate's dial setting: with the gate set to lock chevrons on dial,
     * every chevron locks at once without a mode chosen by hand.
     */
    private static void followsGate(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final Stargate a = SGGameTestsNeoForge.place(helper, origin, 9);
        final Stargate b = SGGameTestsNeoForge.place(helper, origin.east(128), 9);
        a.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, SGGameTestsNeoForge.server(helper));
        a.set(GateProperties.CHEVRONS_LOCK_ON_DIAL, true, SGGameTestsNeoForge.server(helper));

        final BlockPos main = placeComputer(level, a.position().pos().north(COMPUTER_NORTH));
        final DialingComputerBlockEntity computer = (DialingComputerBlockEntity) level.getBlockEntity(main);
        // A new computer's mode is GATE, so no mode is chosen by hand before the dial below.
        helper.assertTrue(computer.mode() == ComputerDialMode.GATE, "A new computer doesn't follow its gate");

        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // A yaw of 180 faces the player south toward the computer, two blocks in front of it.
        player.snapTo(Vec3.atCenterOf(main.north(2)), 180, 0);
        DialingComputers.use(player, main);
        DialingComputers.action(player, new ComputerPayloads.Action(DialerRef.of(main), ComputerPayloads.Action.Kind.DIAL, SGGameTestsNeoForge.addressOf(b, a).toString()));

        final StargateBaseBlockEntity base = (StargateBaseBlockEntity) level.getBlockEntity(a.position().pos());
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(base.dialView().engaged() == base.dialView().length(),
                "The computer didn't lock every chevron at once, as its gate says to");
            helper.succeed();
        });
    }

    /**
     * Using a computer that has no chair opens its screen with the player left standing; walking
     * away closes it.
     */
    private static void standing(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos main = placeComputer(level, origin);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.snapTo(Vec3.atBottomCenterOf(main.north(2)), 180, 0);

        DialingComputers.use(player, main);

        // With no chair, use must open the screen and leave the player unseated.
        helper.assertTrue(!player.isPassenger(), "The player sat without a chair");
        helper.assertTrue(DialingComputers.standing(player), "The player isn't standing at the computer");
        helper.assertTrue(DialingComputers.session(player).map(at -> at.pos().equals(main)).orElse(false), "The computer's screen wasn't opened");

        // Walking away ends the turn.
        player.snapTo(Vec3.atBottomCenterOf(main.north(8)), 180, 0);
        // Distance is checked only when the computer ticks, so the tick is called directly here.
        DialingComputers.tick(level, main);

        helper.assertTrue(DialingComputers.session(player).isEmpty(), "Walking away didn't close the screen");
        helper.succeed();
    }

    /**
     * A player's turn at a computer ends when they leave the server, and when the computer is gone.
     */
    private static void turnEndsWhenGone(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos main = placeComputer(level, origin);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.snapTo(Vec3.atBottomCenterOf(main.north(2)), 180, 0);

        // Leaving: the player is gone from the server, and so is their turn.
        DialingComputers.use(player, main);
        helper.assertTrue(DialingComputers.session(player).isPresent(), "The computer's screen wasn't opened");
        // Leaving must end the turn at once, without waiting for a sweep.
        SGServer.left(player);
        helper.assertTrue(DialingComputers.session(player).isEmpty(), "Leaving the server didn't end the turn");

        // A turn at a computer that has been removed ends on the next sweep.
        DialingComputers.use(player, main);
        // Removing the block does not end the turn by itself. The sweep afterward is what ends it.
        level.removeBlock(main, false);
        DialingComputers.sweep(level.getServer());
        helper.assertTrue(DialingComputers.session(player).isEmpty(), "The turn at a computer that is gone went on");
        helper.succeed();
    }

    /**
     * A computer with no power neither runs nor opens; with a power unit under it, it runs and
     * draws energy from the unit.
     */
    private static void needsPower(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos main = placeComputer(level, origin);
        level.setBlock(main.below(), Blocks.STONE.defaultBlockState(), 3);
        ((DialingComputerBlockEntity) level.getBlockEntity(main)).power().pay(level, main);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.snapTo(Vec3.atBottomCenterOf(main.north(2)), 180, 0);

        DialingComputers.use(player, main);
        final DialingComputerBlockEntity computer = (DialingComputerBlockEntity) level.getBlockEntity(main);
        helper.assertTrue(!computer.running(), "The computer runs with no power");
        helper.assertTrue(DialingComputers.session(player).isEmpty(), "The computer opened with no power");

        // A charged power unit underneath, and the computer runs off it.
        final PowerUnitBlockEntity power = powerUnder(level, main);
        DialingComputers.use(player, main);
        helper.assertTrue(computer.running(), "The computer doesn't run on its power unit");
        helper.assertTrue(DialingComputers.session(player).isPresent(), "The powered computer didn't open");
        // Use alone must draw energy: stored falling below capacity is the proof, since powerUnder
        // filled the unit to capacity.
        helper.assertTrue(power.stored() < PowerUnitBlockEntity.capacity(), "The computer used no gate energy");
        helper.succeed();
    }

    /**
     * Switching a computer off closes its screen, and using it again switches it back on and opens
     * it.
     */
    private static void switchesOff(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos main = placeComputer(level, origin);
        final DialingComputerBlockEntity computer = (DialingComputerBlockEntity) level.getBlockEntity(main);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.snapTo(Vec3.atBottomCenterOf(main.north(2)), 180, 0);

        DialingComputers.use(player, main);
        helper.assertTrue(DialingComputers.session(player).isPresent(), "The computer's screen wasn't opened");

        // The power switch turns it off and closes the screen.
        DialingComputers.togglePower(player, main);
        // Switching off must also close any open screen, as checked next.
        helper.assertTrue(!computer.power().on(), "The computer wasn't switched off");
        helper.assertTrue(DialingComputers.session(player).isEmpty(), "Switching off didn't close the screen");

        // Using it again switches it on and opens its screen.
        DialingComputers.use(player, main);
        helper.assertTrue(computer.running(), "Using the computer didn't switch it on");
        helper.assertTrue(DialingComputers.session(player).isPresent(), "The computer didn't open once on");
        helper.succeed();
    }

    /**
     * Only its owner can change a computer's settings; once it no longer needs power, it runs
     * without any.
     */
    private static void configuredByOwner(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos main = placeComputer(level, origin);
        level.setBlock(main.below(), Blocks.STONE.defaultBlockState(), 3);
        final DialingComputerBlockEntity computer = (DialingComputerBlockEntity) level.getBlockEntity(main);
        // This has the same effect as in needsPower. The computer must start out not running, so
        // that running later can come only from the owner's setting.
        computer.power().pay(level, main);
        helper.assertTrue(!computer.running(), "The computer runs with no power");

        final ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        owner.snapTo(Vec3.atBottomCenterOf(main.north(2)), 180, 0);
        final ServerPlayer other = helper.makeMockServerPlayerInLevel();
        other.snapTo(Vec3.atBottomCenterOf(main.north(2)), 180, 0);
        computer.power().setOwner(owner.getUUID());

        // Someone other than the owner changes nothing.
        ComputerConfigurator.apply(other, new ComputerPayloads.ConfigApply(main, false, false));
        // requiresPower is still true, which shows the non-owner's request was ignored and was not
        // half applied.
        helper.assertTrue(computer.power().requiresPower(), "Someone else changed the computer's settings");

        // The owner turns the need for power off, and the computer runs without power.
        ComputerConfigurator.apply(owner, new ComputerPayloads.ConfigApply(main, false, false));
        helper.assertTrue(!computer.power().requiresPower(), "The owner couldn't turn off the need for power");
        helper.assertTrue(computer.running(), "The computer doesn't run once it needs no power");

        helper.succeed();
    }

    /**
     * Turning the alarm off keeps it silent for an incoming wormhole; turning it on again sounds it.
     * Once the wormhole shuts, the alarm stays as it was set and can be turned on again.
     */
    private static void alarm(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final Stargate a = SGGameTestsNeoForge.place(helper, origin, 9);
        final Stargate b = SGGameTestsNeoForge.place(helper, origin.east(128), 9);
        b.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        b.set(GateProperties.OPENING_DAMAGE, false, SGGameTestsNeoForge.server(helper));

        final BlockPos main = placeComputer(level, a.position().pos().north(COMPUTER_NORTH));
        final DialingComputerBlockEntity computer = (DialingComputerBlockEntity) level.getBlockEntity(main);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.snapTo(Vec3.atBottomCenterOf(main.north(2)), 180, 0);

        final ComputerPayloads.Action toggle = new ComputerPayloads.Action(DialerRef.of(main), ComputerPayloads.Action.Kind.ALARM, "");
        // Wait a tick for the computer to link to its gate.
        helper.runAfterDelay(1, () -> {
            helper.assertTrue(computer.gate().isPresent(), "The computer didn't link to the gate");

            // Turn the alarm off, then have b dial a.
            DialingComputers.use(player, main);
            DialingComputers.action(player, toggle);
            helper.assertTrue(computer.alarmOff(), "The alarm didn't turn off with no wormhole coming in");
            b.dial(SGGameTestsNeoForge.addressOf(a, b), DialMode.QUICK, SGGameTestsNeoForge.server(helper));
        });
        // Tick four leaves time for b's quick dial to reach a, so that the computer sees an
        // incoming wormhole.
        helper.runAfterDelay(4, () -> {
            // A wormhole is coming in, but the alarm is off, so it stays silent.
            helper.assertTrue(computer.incoming() && !computer.alarming(), "The alarm sounded for the incoming wormhole though it was turned off");

            // Turned on again, it sounds for the incoming wormhole; then it is turned off again.
            DialingComputers.action(player, toggle);
            helper.assertTrue(computer.alarming(), "The alarm didn't sound once turned on again");
            DialingComputers.action(player, toggle);

            // Shut the wormhole.
            b.disconnect(SGGameTestsNeoForge.server(helper));
        });
        // By tick eight the disconnect has taken effect, so the alarm's setting is checked with
        // nothing coming in.
        helper.runAfterDelay(8, () -> {
            helper.assertTrue(computer.alarmOff(), "The alarm was turned on again once the wormhole shut");

            // With no wormhole coming in, it can be turned on again.
            DialingComputers.action(player, toggle);
            helper.assertTrue(!computer.alarmOff(), "The alarm didn't turn on with no wormhole coming in");
            helper.succeed();
        });
    }

    /**
     * A gate dialed by a caller that hides its address is shown how long the address is, but none
     * of its symbols.
     */
    private static void hiddenCaller(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final Stargate a = SGGameTestsNeoForge.place(helper, origin, 9);
        final Stargate b = SGGameTestsNeoForge.place(helper, origin.east(128), 9);
        b.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        b.set(GateProperties.OPENING_DAMAGE, false, SGGameTestsNeoForge.server(helper));
        // The caller hides its address.
        b.set(GateProperties.ADDRESS_VISIBLE, false, SGGameTestsNeoForge.server(helper));

        final StargateBaseBlockEntity base = (StargateBaseBlockEntity) level.getBlockEntity(a.position().pos());
        // The length is taken from the address a sees for b, since the dialed gate is shown the
        // caller's address length and not its own.
        final int length = SGGameTestsNeoForge.addressOf(b, a).size();
        b.dial(SGGameTestsNeoForge.addressOf(a, b), DialMode.QUICK, SGGameTestsNeoForge.server(helper));
        helper.runAfterDelay(4, () -> {
            final DialView view = base.dialView();
            // The check confirms that a is the dialed side and not the caller.
            helper.assertTrue(view.active() && !view.initiator(), "The gate wasn't dialed");
            // A hidden address means no symbols at all, though the length is still shown.
            helper.assertTrue(view.addressHidden() && view.symbols().isEmpty(), "The dialed gate was shown the hidden caller's symbols: " + view.address());
            helper.assertTrue(view.length() == length, "The dialed gate wasn't shown how long the address is");
            // The wormhole is shut before success so it does not outlast the test.
            b.disconnect(SGGameTestsNeoForge.server(helper));
            helper.succeed();
        });
    }

    /**
     * Using a computer seats its player in the chair before it; standing up closes the screen and
     * puts the player beside the chair rather than on top of it.
     */
    private static void chairSeats(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos main = placeComputer(level, origin);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The player starts three blocks north, away from the chair, so that use has to bring the
        // player to it.
        player.snapTo(Vec3.atCenterOf(main.north(3)), 180, 0);

        final BlockPos chair = placeChair(level, main);
        // Solid floor under and around the chair, so the player has somewhere beside it to stand.
        BlockPos.betweenClosed(chair.below().offset(-1, 0, -1), chair.below().offset(1, 0, 1))
            .forEach(at -> level.setBlock(at, Blocks.STONE.defaultBlockState(), 3));

        DialingComputers.use(player, main);
        // The player must be seated in this computer's own chair, not just in any seat.
        helper.assertTrue(player.getVehicle() instanceof SeatEntity seat && seat.chair().equals(chair), "Using the computer didn't seat the player in its chair");
        helper.assertTrue(DialingComputers.session(player).map(at -> at.pos().equals(main)).orElse(false), "The computer's screen wasn't opened");

        final SeatEntity seat = (SeatEntity) player.getVehicle();
        // Standing up alone, with no other call, must end the turn.
        player.stopRiding();
        helper.assertTrue(DialingComputers.session(player).isEmpty(), "Standing up didn't close the screen");
        helper.assertTrue(
            !player.blockPosition().equals(chair) && player.getY() < chair.getY() + 0.5d,
            "The player got up on top of the chair rather than beside it"
        );

        // The empty seat removes itself on its next tick.
        seat.tick();
        helper.assertTrue(seat.isRemoved(), "The empty seat stayed");
        helper.succeed();
    }
}
