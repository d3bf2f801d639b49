/*
 * Tests MALPs, their consoles, tablets, batteries and chargers as game tests. register maps each
 * test name to a method that takes a GameTestHelper and an origin. Most tests pave a floor with
 * inside, put down a powered console with placeConsole, spawn a charged MALP paired to it with
 * malp, and then open a console or tablet session through MalpLinks. The checks read feed states,
 * energy, positions and the view packets captured after RemoteViews.redirect; later checks are
 * scheduled with runAfterDelay, onEachTick or succeedWhen. Most tests close their sessions,
 * unredirect players and discard their MALPs, and they set back any server-wide setting they
 * change.
 */
package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.gate.Connection;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GatePlacement;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateState;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.BatteryChargerBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.MalpConsoleBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.PowerUnitBlockEntity;
import com.valsalor.sgcraft.mod.computer.DialingComputers;
import com.valsalor.sgcraft.mod.entity.MalpEntity;
import com.valsalor.sgcraft.mod.entity.SGEntityTypes;
import com.valsalor.sgcraft.mod.gate.SGStargates;
import com.valsalor.sgcraft.mod.item.BatteryItem;
import com.valsalor.sgcraft.mod.item.MalpItem;
import com.valsalor.sgcraft.mod.item.MalpTabletItem;
import com.valsalor.sgcraft.mod.item.SGDataComponents;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.malp.MalpConfigurator;
import com.valsalor.sgcraft.mod.malp.MalpController;
import com.valsalor.sgcraft.mod.malp.MalpLinks;
import com.valsalor.sgcraft.mod.malp.MalpMenu;
import com.valsalor.sgcraft.mod.malp.MalpOptions;
import com.valsalor.sgcraft.mod.malp.MalpPayloads;
import com.valsalor.sgcraft.mod.malp.MalpRegistry;
import com.valsalor.sgcraft.mod.malp.MalpSettings;
import com.valsalor.sgcraft.mod.malp.MalpSignal;
import com.valsalor.sgcraft.mod.view.RemoteViewPackets;
import com.valsalor.sgcraft.mod.view.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The MALP game tests. */
final class MalpGameTestsNeoForge {

    /**
     * Width in x of the stone floor that inside() lays. The x coordinates passed to inside here
     * run from 4 to 24, so they stay on it.
     */
    private static final int BOX_WIDTH = 48;
    /**
     * Depth in z of that floor. The z coordinates used here run from 3 to 12, so a player placed
     * 1.5 blocks north of a console at z 3 still stands on stone.
     */
    private static final int BOX_DEPTH = 16;

    /** A fixed owner id for the MALP sent through a gate. */
    private static final UUID OWNER = UUID.fromString("5a1c0de0-0000-4000-8000-000000000001");

    /**
     * The class has only static members and is never instantiated.
     */
    private MalpGameTestsNeoForge() {}

    /**
     * Adds one entry per test name. Most entries are method references that match
     * BiConsumer<GameTestHelper, BlockPos>. The lambdas adapt methods with other parameters and
     * drop the origin. A name used twice would replace the earlier entry in the map.
     */
    static void register(final Map<String, BiConsumer<GameTestHelper, BlockPos>> tests) {
        tests.put("battery_charges_in_power_unit", MalpGameTestsNeoForge::powerUnitCharges);
        tests.put("charger_burns_naquadah", MalpGameTestsNeoForge::chargerBurns);
        tests.put("naquadah_tops_up_battery", MalpGameTestsNeoForge::recipeTopsUp);
        tests.put("watched_malp_drains_and_stops", MalpGameTestsNeoForge::watchedDrains);
        tests.put("watched_malp_streams_until_signal_lost", MalpGameTestsNeoForge::streamsUntilSignalLost);
        tests.put("malp_pairs_on_console", MalpGameTestsNeoForge::pairsOnConsole);
        tests.put("malp_handled_by_owner_only", MalpGameTestsNeoForge::handledByOwner);
        tests.put("malp_forged_tablet_reaches_none", MalpGameTestsNeoForge::forgedTabletReachesNone);
        tests.put("malp_signal_direct_within_range", MalpGameTestsNeoForge::directSignal);
        tests.put("malp_signal_relays_through_gates", MalpGameTestsNeoForge::relayedSignal);
        tests.put("malp_keeps_itself_through_gate", MalpGameTestsNeoForge::keepsItself);
        tests.put("malp_drives_on_far_from_anyone", MalpGameTestsNeoForge::drivesFarAway);
        tests.put("malp_keeps_mobs_near_it_going", MalpGameTestsNeoForge::keepsMobsGoing);
        tests.put("malp_runs_the_end_arena", MalpGameTestsNeoForge::runsEndArena);
        tests.put("malp_keeps_mobs_near_it_from_despawning", MalpGameTestsNeoForge::keepsMobsFromDespawning);
        tests.put("malp_lets_mobs_spawn_near_it", MalpGameTestsNeoForge::spawnsNearMalp);
        tests.put("malp_burns_in_lava", MalpGameTestsNeoForge::burnsInLava);
        tests.put("malp_pricked_by_cactus", MalpGameTestsNeoForge::prickedByCactus);
        tests.put("malp_destroyed_by_explosion", MalpGameTestsNeoForge::explodes);
        // The int 0 widens to a double energy of zero, so the MALP gets a battery that is fitted
        // but flat.
        tests.put(
                "malp_without_power_drives_on_flat_battery",
                (helper, origin) -> drivesWithoutPower(helper, MalpGameTestsNeoForge.battery(0)));
        // An empty stack means no battery is fitted, so drivesWithoutPower covers both the flat
        // case and the missing case.
        tests.put(
                "malp_without_power_drives_without_battery",
                (helper, origin) -> drivesWithoutPower(helper, ItemStack.EMPTY));
        tests.put("malp_configured_by_owner_and_operators", MalpGameTestsNeoForge::configuredByOwner);
        tests.put("malp_unpaired_by_owner_from_configurator", MalpGameTestsNeoForge::unpairedByOwner);
        tests.put("creative_tab_has_full_battery", MalpGameTestsNeoForge::fullBatteryInTab);
        tests.put("malp_console_user_flagged", MalpGameTestsNeoForge::consoleUserFlagged);
        // The boolean chooses whether stone blocks the spot in front of the console. Both variants
        // share one method and ignore origin.
        tests.put("malp_console_steps_player_up", (helper, origin) -> consoleStepsUp(helper, false));
        tests.put("malp_console_blocked_front_stays", (helper, origin) -> consoleStepsUp(helper, true));
        tests.put("malp_console_damage_interrupts", MalpGameTestsNeoForge::consoleDamageInterrupts);
        tests.put("malp_console_centers_camera", MalpGameTestsNeoForge::consoleCentersCamera);
        tests.put("malp_console_second_player_views_only", MalpGameTestsNeoForge::consoleViewOnly);
        tests.put("malp_console_monitor_spectators_come_and_go", MalpGameTestsNeoForge::consoleSpectators);
        tests.put("malp_console_hands_feed_to_monitor", MalpGameTestsNeoForge::handsFeedToMonitor);
        tests.put("malp_console_switched_off_goes_dark", MalpGameTestsNeoForge::switchedOffGoesDark);
        tests.put("malp_console_monitor_keeps_feed_powered_down", MalpGameTestsNeoForge::monitorKeepsFeedDown);
        tests.put("malp_console_unpairs_by_owner", MalpGameTestsNeoForge::consoleUnpairs);
        tests.put("malp_renamed_by_configurator", MalpGameTestsNeoForge::renamedByConfigurator);
        tests.put("malp_runs_mobs_across_its_view", MalpGameTestsNeoForge::runsMobsAcrossView);
        tests.put("malp_console_monitor_spectators_capped", MalpGameTestsNeoForge::consoleSpectatorCap);
        tests.put("malp_tablet_paired_by_owner_and_operators", MalpGameTestsNeoForge::tabletPairs);
        tests.put("malp_tablet_drives_within_range", MalpGameTestsNeoForge::tabletDrives);
        tests.put("malp_tablet_battery_drains", MalpGameTestsNeoForge::tabletDrains);
        tests.put("malp_tablet_signal_follows_player", MalpGameTestsNeoForge::tabletSignalFollows);
        tests.put("malp_tablet_signal_relays_through_gates", MalpGameTestsNeoForge::tabletSignalRelays);
        tests.put("malp_tablet_first_opener_drives", MalpGameTestsNeoForge::tabletFirstDrives);
        tests.put("malp_tablet_session_ends_off_hand", MalpGameTestsNeoForge::tabletLeavesHand);
        tests.put("malp_tablet_battery_menu", MalpGameTestsNeoForge::tabletBatteryMenu);
    }

    /** Lays a stone floor over the test box and returns the position at (x, z) just above it. */
    private static BlockPos inside(final GameTestHelper helper, final int x, final int z) {
        // Paves 48 by 16 blocks of stone at relative height 0, all 768 of them on every call. Flag
        // 3 updates neighbours and tells clients. Paving again is harmless, so each test just
        // calls this for the position it needs.
        for (int i = 0; i < BOX_WIDTH; i++) {
            for (int k = 0; k < BOX_DEPTH; k++) {
                helper.getLevel().setBlock(helper.absolutePos(new BlockPos(i, 0, k)), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // Returns the block one above the floor at the given relative x and z, in world
        // coordinates. x and z aren't checked against the box size. Example: inside(helper, 24, 3)
        // gives the absolute position of (24, 1, 3).
        return helper.absolutePos(new BlockPos(x, 1, z));
    }

    /** A battery holding the given energy. */
    private static ItemStack battery(final double energy) {
        // A fresh battery item whose stored energy is set by BatteryItem.setEnergy. An energy of 0
        // gives a flat battery and BatteryItem.capacity() gives a full one.
        final ItemStack battery = new ItemStack(SGItems.BATTERY);
        BatteryItem.setEnergy(battery, energy);
        return battery;
    }

    /** A MALP already out in the world, on `console`, so the tests can be about what it does. */
    private static MalpEntity malp(final ServerLevel level, final Vec3 at, final double energy, final GlobalPos console) {
        // The MALP is created with the COMMAND spawn reason and configured before addFreshEntity,
        // so it joins the world already holding its battery and paired with console. snapTo uses
        // yaw 0, which faces south; tests that drive in another direction turn it with setYRot.
        final MalpEntity malp = SGEntityTypes.MALP.create(level, EntitySpawnReason.COMMAND);
        malp.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
        malp.setBattery(battery(energy));
        malp.setConsole(console);
        level.addFreshEntity(malp);
        return malp;
    }

    /**
     * A power unit must move energy into an empty battery in its slot 0 until the battery holds at
     * least 250 GE. Unit and battery together must still hold the 1,250 GE the unit started with.
     */
    private static void powerUnitCharges(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 4, 4);
        level.setBlock(at, SGBlocks.POWER_UNIT.defaultBlockState(), 3);
        final PowerUnitBlockEntity unit = (PowerUnitBlockEntity) level.getBlockEntity(at);

        unit.setStored(1_250.0D);
        unit.battery().setItem(0, new ItemStack(SGItems.BATTERY));

        // Energy moves from the unit into the battery without any being lost or made.
        helper.succeedWhen(() -> {
            // succeedWhen retries these checks each tick until both hold or the test times out.
            // Worked example: a battery at 300 GE passes only if the unit holds 950 GE, within
            // 1e-6 to allow for floating-point rounding.
            final double charged = BatteryItem.energy(unit.battery().getItem(0));
            helper.assertTrue(charged >= 250.0D, "The battery holds only " + charged + " GE");
            helper.assertTrue(
                    Math.abs(unit.stored() + charged - 1_250.0D) < 1.0e-6D,
                    "Gate energy was lost or made: the unit holds " + unit.stored() + " and the battery " + charged);
        });
    }

    /**
     * A charger must burn naquadah from slot 1 into its own store and pass at least 100 GE into
     * the battery in slot 0.
     */
    private static void chargerBurns(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 4, 4);
        level.setBlock(at, SGBlocks.BATTERY_CHARGER.defaultBlockState(), 3);
        final BatteryChargerBlockEntity charger = (BatteryChargerBlockEntity) level.getBlockEntity(at);

        // Naquadah as fuel and an empty battery to charge.
        charger.items().setItem(1, new ItemStack(SGItems.NAQUADAH, 3));
        charger.items().setItem(0, new ItemStack(SGItems.BATTERY));

        helper.succeedWhen(() -> {
            final double charged = BatteryItem.energy(charger.items().getItem(0));
            // Any one of these checks could pass early, so succeedWhen waits for all three on the
            // same tick: fewer than 3 naquadah left, some energy stored, and 100 GE or more in the
            // battery.
            helper.assertTrue(charger.items().getItem(1).getCount() < 3, "No naquadah was burned");
            helper.assertTrue(charger.stored() > 0.0D, "The burned naquadah gave the charger nothing");
            helper.assertTrue(charged >= 100.0D, "The battery holds only " + charged + " GE");
        });
    }

    /**
     * Reads the creative tab's item list directly. No world state is involved, so the test
     * succeeds or fails at once.
     */
    private static void fullBatteryInTab(final GameTestHelper helper, final BlockPos origin) {
        final List<ItemStack> tab = SGItems.tabItems();

        int empty = -1;
        for (int i = 0; i < tab.size(); i++) {
            // An energy of exactly 0.0 marks the empty battery. The scan stops at the first match,
            // so only the stack after that first empty battery is checked.
            if (tab.get(i).is(SGItems.BATTERY) && BatteryItem.energy(tab.get(i)) == 0.0D) {
                empty = i;
                break;
            }
        }
        // The next check tests empty + 1 < tab.size() first. An empty battery at the end of the
        // list therefore fails the assertion instead of reading past the list. The following stack
        // must hold exactly BatteryItem.capacity().
        helper.assertTrue(empty >= 0, "The tab has no empty battery");

        // The empty battery is followed by a full one.
        helper.assertTrue(
                empty + 1 < tab.size()
                        && tab.get(empty + 1).is(SGItems.BATTERY)
                        && BatteryItem.energy(tab.get(empty + 1)) == BatteryItem.capacity(),
                "The empty battery isn't followed by a full one");
        helper.succeed();
    }

    /**
     * Asks the recipe manager for a crafting match and assembles it. Naquadah must add its
     * configured energy to a battery, capped at capacity. No recipe may match a full battery, or a
     * grid that holds anything besides a battery and naquadah.
     */
    private static void recipeTopsUp(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        // The per-naquadah energy comes from the current settings, so the expected amount follows
        // whatever the server is configured with.
        final double perNaquadah = MalpSettings.naquadahEnergy();

        // Battery plus naquadah to add.
        final ItemStack naquadah = new ItemStack(SGItems.NAQUADAH);
        // The battery fills the first cell and the one naquadah stack object fills the next two.
        // The other six cells are empty.
        final CraftingInput input = MalpGameTestsNeoForge.grid(MalpGameTestsNeoForge.battery(1_000.0D), naquadah, naquadah);
        // When no recipe matches, the result is an empty stack. That fails the is(SGItems.BATTERY)
        // check below instead of throwing.
        final ItemStack result = level.recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(holder -> ((CraftingRecipe) holder.value()).assemble(input))
                .orElse(ItemStack.EMPTY);

        helper.assertTrue(result.is(SGItems.BATTERY), "Battery and naquadah made " + result);
        // Worked example: starting at 1,000 GE with two naquadah, the battery should come out at
        // 1,000 + 2 × perNaquadah GE, or at capacity if that sum is larger. The comparison is
        // exact.
        helper.assertTrue(
                BatteryItem.energy(result)
                        == Math.min(BatteryItem.capacity(), 1_000.0D + 2.0D * perNaquadah),
                "The battery came out holding " + BatteryItem.energy(result) + " GE");

        // A full one is left alone, and so is one sharing the grid with anything else.
        final CraftingInput full = MalpGameTestsNeoForge.grid(MalpGameTestsNeoForge.battery(BatteryItem.capacity()), naquadah);
        // A full battery plus one naquadah must find no recipe at all; returning an unchanged
        // battery would not pass.
        helper.assertTrue(
                level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, full, level).isEmpty(),
                "A full battery was topped up");

        // A flat battery with two naquadah and an iron ingot must also match nothing, so the
        // recipe accepts only a battery and naquadah.
        final CraftingInput other = MalpGameTestsNeoForge.grid(MalpGameTestsNeoForge.battery(0.0D), naquadah, new ItemStack(Items.IRON_INGOT));
        helper.assertTrue(
                level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, other, level).isEmpty(),
                "A battery was topped up with iron beside the naquadah");
        helper.succeed();
    }

    /** A 3x3 crafting grid holding the given stacks first, with everything else empty. */
    private static CraftingInput grid(final ItemStack... stacks) {
        // Copies the given stacks into a mutable list and pads it with empty stacks up to nine, so
        // callers can pass from one to nine items. Example: three stacks fill cells 0 to 2 in
        // reading order and cells 3 to 8 stay empty. A null stack throws from List.of.
        final List<ItemStack> items = new ArrayList<>(List.of(stacks));
        while (items.size() < 9) {
            items.add(ItemStack.EMPTY);
        }
        return CraftingInput.of(3, 3, items);
    }

    /**
     * Drives a paired MALP forward each tick on a 3.75 GE battery. By tick 60 the battery must be
     * empty, the feed must show NO_POWER and the MALP must have moved at least half a block. After
     * that it must not move again up to tick 80.
     */
    private static void watchedDrains(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        MalpGameTestsNeoForge.placeConsole(level, at, Direction.NORTH);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);

        // A charge that lasts a while but not long.
        final MalpEntity malp = MalpGameTestsNeoForge.malp(
                level, Vec3.atBottomCenterOf(at.south(3)), 3.75D, console);

        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Stands the player 2 blocks north of the console's centre, on the side the north-facing
        // console faces. The MALP waits 3 blocks south of the console.
        player.teleportTo(at.getX() + 0.5D, at.getY(), at.getZ() - 1.5D);
        MalpLinks.open(player, console);
        // The feed must be LIVE straight after open, before any tick runs. orElse(null) turns a
        // missing feed into a failed comparison.
        helper.assertTrue(
                MalpLinks.feed(player).orElse(null) == MalpPayloads.Feed.LIVE, "The feed isn't live: " + MalpLinks.feed(player));

        final Vec3 start = malp.position();
        // Drive forward every tick.
        helper.onEachTick(() -> MalpLinks.drive(player, new MalpPayloads.Drive(1.0F, 0.0F, 0.0F, 0.0F)));

        // Filled at tick 60 and read at tick 80. The AtomicReference lets both scheduled lambdas
        // share the stopping position.
        final AtomicReference<Vec3> stopped = new AtomicReference<>();
        helper.runAfterDelay(60L, () -> {
            // The energy must be exactly zero: the drain has to take the battery all the way down.
            helper.assertTrue(malp.energy() == 0.0D, "The battery still holds " + malp.energy() + " GE");
            helper.assertTrue(
                    MalpLinks.feed(player).orElse(null) == MalpPayloads.Feed.NO_POWER,
                    "The feed shows " + MalpLinks.feed(player) + ", not no power");
            helper.assertTrue(malp.position().subtract(start).horizontalDistance() > 0.5D, "The MALP never drove");
            stopped.set(malp.position());
        });

        helper.runAfterDelay(80L, () -> {
            // Between ticks 60 and 80 the MALP must move less than 0.01 blocks, although the drive
            // command keeps arriving every tick.
            helper.assertTrue(
                    malp.position().subtract(stopped.get()).horizontalDistance() < 0.01D,
                    "The MALP drove on a flat battery");
            // This cleanup runs only if the checks above passed, because a failed assertion throws
            // first.
            MalpLinks.close(player);
            malp.discard();
            helper.succeed();
        });
    }

    /**
     * Sets up like watchedDrains, but fits the given battery (flat or none) after spawning and
     * turns off the power requirement. The MALP must keep a live feed, report itself powered and
     * drive more than a block in 40 ticks while its energy stays at 0.
     */
    private static void drivesWithoutPower(final GameTestHelper helper, final ItemStack battery) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        MalpGameTestsNeoForge.placeConsole(level, at, Direction.NORTH);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);

        // With a flat battery or none at all, and power not required, it moves.
        final MalpEntity malp = MalpGameTestsNeoForge.malp(level, Vec3.atBottomCenterOf(at.south(3)), 0.0D, console);
        // Replaces the zero-energy battery that malp() fitted. ItemStack.EMPTY leaves the MALP
        // with no battery at all.
        malp.setBattery(battery);
        // powerRequired false is the only setting that differs from the defaults.
        malp.setOptions(MalpOptions.DEFAULTS.withPowerRequired(false));

        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.teleportTo(at.getX() + 0.5D, at.getY(), at.getZ() - 1.5D);
        MalpLinks.open(player, console);
        helper.assertTrue(
                MalpLinks.feed(player).orElse(null) == MalpPayloads.Feed.LIVE, "The feed isn't live: " + MalpLinks.feed(player));
        // The readout is built from a freshly computed signal between console and MALP at the
        // current range. It must report that power isn't required.
        helper.assertTrue(
                !MalpLinks.readout(malp, MalpSignal.between(console, level.dimension(), malp.position(), MalpSettings.current().signalRange())).powerRequired(),
                "The readout says the MALP needs power");

        final Vec3 start = malp.position();
        helper.onEachTick(() -> MalpLinks.drive(player, new MalpPayloads.Drive(1.0F, 0.0F, 0.0F, 0.0F)));

        helper.runAfterDelay(40L, () -> {
            helper.assertTrue(
                    MalpLinks.feed(player).orElse(null) == MalpPayloads.Feed.LIVE,
                    "The feed shows " + MalpLinks.feed(player) + ", not live");
            // powered() must be true with no energy, because power isn't required. The energy
            // check after it confirms the battery still reads exactly 0.
            helper.assertTrue(malp.powered(), "The MALP says it has no power");
            helper.assertTrue(
                    malp.position().subtract(start).horizontalDistance() > 1.0D, "The MALP never drove");
            helper.assertTrue(malp.energy() == 0.0D, "The battery holds " + malp.energy() + " GE");

            MalpLinks.close(player);
            malp.discard();
            helper.succeed();
        });
    }

    /**
     * Only the placing player or an operator may apply settings. Packing a MALP into an item and
     * placing it again must keep its owner and settings, the registry must record both, and the
     * power_required command must change them.
     */
    private static void configuredByOwner(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        final ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        final ServerPlayer other = helper.makeMockServerPlayerInLevel();
        final ServerPlayer operator = helper.makeMockServerPlayerInLevel();
        // All three players stand at the same spot. place() uses the owner's main hand on the
        // floor block below at.
        for (final ServerPlayer player : List.of(owner, other, operator)) {
            player.teleportTo(at.getX() + 0.5D, at.getY(), at.getZ() - 1.5D);
        }

        // The placing player owns the MALP they put down.
        final MalpEntity malp = MalpGameTestsNeoForge.place(helper, owner, new ItemStack(SGItems.MALP), at.below());
        // place() asserts that exactly one MALP was put down, so owner() here belongs to that
        // MALP.
        helper.assertTrue(owner.getUUID().equals(malp.owner()), "The MALP isn't the placing player's");
        final MalpOptions off = MalpOptions.DEFAULTS.withPowerRequired(false);

        // Nobody else changes the settings, even with the screen open.
        MalpConfigurator.open(other, malp);
        MalpConfigurator.apply(
                other, new MalpPayloads.ConfigApply(malp.getUUID(), false, off));
        // The configurator is opened first, so a refusal can't be blamed on a missing screen. The
        // MALP must still require power.
        helper.assertTrue(malp.options().powerRequired(), "Another player changed the MALP's settings");

        // The owner can.
        MalpConfigurator.apply(
                owner, new MalpPayloads.ConfigApply(malp.getUUID(), false, off));
        helper.assertTrue(!malp.options().powerRequired(), "The owner couldn't change the MALP's settings");

        // So can an operator.
        level.getServer()
                .getPlayerList()
                .op(operator.nameAndId(), Optional.of(LevelBasedPermissionSet.GAMEMASTER), Optional.empty());
        // deop sits in finally, so a failed assertion doesn't leave the mock player an operator
        // for later tests. The player is granted the GAMEMASTER level.
        try {
            MalpConfigurator.apply(
                    operator, new MalpPayloads.ConfigApply(malp.getUUID(), false, MalpOptions.DEFAULTS));
            helper.assertTrue(malp.options().powerRequired(), "An operator couldn't change the MALP's settings");
        } finally {
            level.getServer().getPlayerList().deop(operator.nameAndId());
        }
        // Sets powerRequired back to false after the operator restored the defaults. The packed
        // item then carries a non-default setting that the later check can see.
        MalpConfigurator.apply(
                owner, new MalpPayloads.ConfigApply(malp.getUUID(), false, off));

        // Packed up as an item, the MALP keeps its owner and settings.
        final ItemStack packed = MalpItem.of(malp);
        // MalpItem.of reads the entity before discard, so the stack has to hold the owner and
        // settings once the entity is gone.
        malp.discard();
        // The owner is read back from the item's own data component, not from the entity.
        helper.assertTrue(owner.getUUID().equals(packed.get(SGDataComponents.MALP_OWNER)), "The item lost the owner");

        // The other player places the packed item three blocks east. The MALP must still belong to
        // the owner, not to whoever put it down.
        final MalpEntity again = MalpGameTestsNeoForge.place(helper, other, packed, at.below().east(3));
        helper.assertTrue(owner.getUUID().equals(again.owner()), "The MALP changed hands when put down again");
        helper.assertTrue(!again.options().powerRequired(), "The MALP lost its settings when packed up");

        // The registry keeps the MALP's owner and settings.
        final MalpRegistry.Entry entry = MalpRegistry.get(level.getServer()).get(again.getUUID()).orElseThrow();
        // The registry entry's owner is an Optional, so it is compared with Optional.of instead of
        // the bare UUID.
        helper.assertTrue(
                entry.owner().equals(Optional.of(owner.getUUID())) && !entry.options().powerRequired(),
                "The registry doesn't have the MALP's owner and settings");

        // And the command can set them too.
        level.getServer()
                .getCommands()
                .performPrefixedCommand(
                        level.getServer()
                                .createCommandSourceStack()
                                .withLevel(level)
                                .withSuppressedOutput(),
                        "sgcraft malp power_required " + again.getUUID().toString().substring(0, 8) + " true");
        // The command names the MALP by the first eight characters of its UUID string, which is
        // the part before the first dash. It runs from the server's command source with output
        // suppressed.
        helper.assertTrue(again.options().powerRequired(), "The command didn't change the MALP's settings");
        again.discard();
        helper.succeed();
    }

    /**
     * A non-owner's unpair request must be ignored and the driver's feed must stay LIVE. The
     * owner's request must remove the pairing from the entity and the registry, switch the
     * driver's feed to NO_SIGNAL and end the view with an End packet.
     */
    private static void unpairedByOwner(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        MalpGameTestsNeoForge.placeConsole(level, at, Direction.NORTH);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity malp =
                MalpGameTestsNeoForge.malp(level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        final ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        final ServerPlayer other = helper.makeMockServerPlayerInLevel();
        final ServerPlayer driver = helper.makeMockServerPlayerInLevel();
        for (final ServerPlayer player : List.of(owner, other, driver)) {
            player.teleportTo(at.getX() + 0.5D, at.getY(), at.getZ() - 1.5D);
        }
        // Ownership is set directly here, so none of the three mock players placed the MALP.
        malp.setOwner(owner.getUUID());

        // Someone is at the console, watching the MALP.
        final List<CustomPacketPayload> packets = new ArrayList<>();
        // From now on the driver's view packets go into this list, so its last element can be
        // checked for End later. unredirect undoes this at the end.
        RemoteViews.redirect(driver, packets::add);
        MalpLinks.open(driver, console);
        helper.assertTrue(
                MalpLinks.feed(driver).orElse(null) == MalpPayloads.Feed.LIVE, "The feed isn't live: " + MalpLinks.feed(driver));
        // watching reports the driver's own view of the MALP, not a monitor's.
        helper.assertTrue(RemoteViews.watching(driver, malp), "The driver isn't watching the MALP");

        // Another player can't unpair it, and the feed stays live.
        MalpConfigurator.unpair(other, new MalpPayloads.ConfigUnpair(malp.getUUID()));
        // The console must still be recorded on the entity after the other player's request.
        helper.assertTrue(console.equals(malp.console()), "Another player unpaired the MALP");
        helper.assertTrue(
                MalpLinks.feed(driver).orElse(null) == MalpPayloads.Feed.LIVE,
                "The feed dropped when another player tried to unpair the MALP");

        // The owner can, and the console lets go of it too.
        MalpConfigurator.unpair(owner, new MalpPayloads.ConfigUnpair(malp.getUUID()));
        // An unpaired MALP has a null console, not an empty position.
        helper.assertTrue(malp.console() == null, "The owner couldn't unpair the MALP");
        final MalpRegistry registry = MalpRegistry.get(level.getServer());
        helper.assertTrue(
                registry.get(malp.getUUID()).orElseThrow().console().isEmpty(), "The registry still has the MALP's console");
        // pairedWith lists the registry entries paired with a console. This was the console's only
        // MALP, so the list must now be empty.
        helper.assertTrue(registry.pairedWith(console).isEmpty(), "The console still lists the MALP");
        // The MALP is still nearby, but with no pairing the driver's feed must report NO_SIGNAL
        // instead of OFF.
        helper.assertTrue(
                MalpLinks.feed(driver).orElse(null) == MalpPayloads.Feed.NO_SIGNAL,
                "The feed shows " + MalpLinks.feed(driver) + ", not no signal");

        // And the view ends.
        helper.assertTrue(!RemoteViews.watching(driver, malp), "The view went on after the MALP was unpaired");
        // The final recorded packet must be End, so nothing was sent for the view after it ended.
        helper.assertTrue(packets.getLast() instanceof RemoteViewPackets.End, "The view wasn't ended");

        MalpLinks.close(driver);
        // Undoing the redirect means later tests see normal packet delivery for this player.
        RemoteViews.unredirect(driver);
        malp.discard();
        helper.succeed();
    }

    /** {@code player} puts `item` down on `ground`, as if it had used it on that block. */
    private static MalpEntity place(final GameTestHelper helper, final ServerPlayer player, final ItemStack item, final BlockPos ground) {
        // The item goes into the main hand first, so the use comes from a player holding it. The
        // hit lands on the top face of ground, half a block above its centre, as a click on the
        // block's top would.
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        item.useOn(new UseOnContext(
                player,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground).add(0.0D, 0.5D, 0.0D), Direction.UP, ground, false)));

        // Searches the block above ground grown by half a block each way, a box 2 blocks on each
        // side, and requires exactly one MALP there.
        final List<MalpEntity> placed = helper.getLevel()
                .getEntitiesOfClass(MalpEntity.class, new AABB(ground.above()).inflate(0.5D));
        helper.assertTrue(placed.size() == 1, placed.size() + " MALPs were put down");
        return placed.getFirst();
    }

    /**
     * Opens a console on a fully charged MALP and checks that the view starts with a Begin packet.
     * At tick 10 the MALP moves beyond signal range; by tick 30 the feed must show NO_SIGNAL and
     * the last packet must be End.
     */
    private static void streamsUntilSignalLost(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        MalpGameTestsNeoForge.placeConsole(level, at, Direction.NORTH);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);

        final MalpEntity malp =
                MalpGameTestsNeoForge.malp(level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        // Open the console, recording the view packets the player is sent.
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.teleportTo(at.getX() + 0.5D, at.getY(), at.getZ() - 1.5D);
        final List<CustomPacketPayload> packets = new ArrayList<>();
        // Packets are recorded from before open, so the Begin sent on opening is the first
        // element.
        RemoteViews.redirect(player, packets::add);
        MalpLinks.open(player, console);

        helper.assertTrue(
                MalpLinks.feed(player).orElse(null) == MalpPayloads.Feed.LIVE, "The feed isn't live: " + MalpLinks.feed(player));
        helper.assertTrue(RemoteViews.watching(player, malp), "The player isn't watching the MALP");
        // isEmpty is checked first, so getFirst never runs on an empty list.
        helper.assertTrue(
                !packets.isEmpty() && packets.getFirst() instanceof RemoteViewPackets.Begin, "The view didn't begin");

        // In range, the view keeps going; out of it, the feed goes and the view ends.
        helper.runAfterDelay(10L, () -> {
            // Ten ticks in, with the MALP still 3 blocks from the console, the view must still be
            // running.
            helper.assertTrue(RemoteViews.watching(player, malp), "The view ended with the signal still good");
            // Moves the MALP south by the signal range plus 32 blocks. It started 3 blocks south
            // of the console, so were the range 100, it would end up 135 blocks away, clear of
            // direct range whatever range is configured.
            malp.teleportTo(
                    malp.getX(),
                    malp.getY(),
                    malp.getZ() + MalpSettings.current().signalRange() + 32.0D);
        });

        // Twenty ticks after the move, both the feed and the view must have reacted to the lost
        // signal.
        helper.runAfterDelay(30L, () -> {
            helper.assertTrue(
                    MalpLinks.feed(player).orElse(null) == MalpPayloads.Feed.NO_SIGNAL,
                    "The feed shows " + MalpLinks.feed(player) + ", not no signal");
            helper.assertTrue(!RemoteViews.watching(player, malp), "The view went on with no signal");
            // End must be the last packet, so nothing for the view followed it.
            helper.assertTrue(packets.getLast() instanceof RemoteViewPackets.End, "The view wasn't ended");
            MalpLinks.close(player);
            RemoteViews.unredirect(player);
            malp.discard();
            helper.succeed();
        });
    }

    /**
     * Checks the at-console flag. It is false before open and true after, with the player turned
     * toward the console and its monitor. After the CLOSE action it is false again and there is no
     * feed.
     */
    private static void consoleUserFlagged(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        MalpGameTestsNeoForge.placeConsole(level, at, Direction.NORTH);

        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.teleportTo(at.getX() + 0.5D, at.getY(), at.getZ() - 1.5D);
        // Yaw 180 faces north, away from the console to the player's south. Facing it afterwards
        // therefore shows that open turned the player.
        player.setYRot(180.0F);
        helper.assertTrue(
                !MalpLinks.atConsole(player), "The player is at a console before opening one");

        // The console's GlobalPos is built inline because this test spawns no MALP to pair.
        MalpLinks.open(player, GlobalPos.of(level.dimension(), at));
        helper.assertTrue(
                MalpLinks.atConsole(player), "The player isn't at the console they opened");
        // Opening turns the player to face the console.
        helper.assertTrue(
                Math.abs(Mth.wrapDegrees(player.getYRot())) < 1.0F,
                "The player faces " + player.getYRot() + ", not the console");
        // looksAtMonitor also checks pitch, because yaw alone can't show that the player looks at
        // a screen 1.25 blocks up.
        helper.assertTrue(
                MalpGameTestsNeoForge.looksAtMonitor(player, at),
                "The player looks " + player.getXRot() + " down, not at the console's monitor");

        // Closes through the console's action payload, as the screen's button would, instead of
        // MalpLinks.close.
        MalpLinks.action(player, MalpPayloads.ConsoleAction.of(MalpPayloads.ConsoleAction.Kind.CLOSE));
        helper.assertTrue(
                !MalpLinks.atConsole(player), "The player is still at the console after closing it");
        // A closed session must have no feed at all: an empty Optional, not OFF.
        helper.assertTrue(MalpLinks.feed(player).isEmpty(), "The closed console still has a feed");
        helper.succeed();
    }

    /**
     * Opening a console steps the player up to stand in front of it, facing its monitor. `blocked`
     * puts stone in front, and the player stays where they were, turned toward it.
     */
    private static void consoleStepsUp(final GameTestHelper helper, final boolean blocked) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        // This console faces east, so the spot in front of it lies east of the block's centre, and
        // facing the console means yaw 90, which is west.
        MalpGameTestsNeoForge.placeConsole(level, at, Direction.EAST);
        if (blocked) {
            // The blocked variant fills the block east of the console one level up, at head height
            // for someone standing on the floor. The floor and the console stay untouched.
            level.setBlock(at.east().above(), Blocks.STONE.defaultBlockState(), 3);
        }

        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The player starts 2.5 blocks east and 1 block south of the console's centre, facing
        // south with yaw 0.
        final Vec3 start = new Vec3(at.getX() + 3.0D, at.getY(), at.getZ() + 1.5D);
        player.teleportTo(start.x, start.y, start.z);
        player.setYRot(0.0F);

        MalpLinks.open(player, GlobalPos.of(level.dimension(), at));

        // Centred in front of the east-facing console.
        final Vec3 front = Vec3.atBottomCenterOf(at).add(0.95D, 0.0D, 0.0D);
        // The front spot is 0.95 blocks east of the centre, 0.45 past the console's east face.
        // When blocked, the player must still stand exactly at start.
        final Vec3 expected = blocked ? start : front;
        // A tolerance of 0.01 blocks allows only for rounding in the teleport.
        helper.assertTrue(
                player.position().distanceTo(expected) < 0.01D,
                "The player stands at " + player.position() + ", not " + expected);

        // Facing the console, from wherever they stand.
        final float yaw = blocked ? (float) Math.toDegrees(Math.atan2(1.0D, 2.5D)) + 90.0F : 90.0F;
        // Worked example for the blocked case: from 2.5 east and 1 south of the centre, atan2(1,
        // 2.5) is about 21.8 degrees, and adding 90 gives about 111.8, a little north of due west.
        // wrapDegrees compares the two angles modulo 360.
        helper.assertTrue(
                Math.abs(Mth.wrapDegrees(player.getYRot() - yaw)) < 1.0F,
                "The player faces " + player.getYRot() + ", not the console");
        helper.assertTrue(
                MalpGameTestsNeoForge.looksAtMonitor(player, at),
                "The player looks " + player.getXRot() + " down, not at the console's monitor");

        MalpLinks.close(player);
        helper.succeed();
    }

    /**
     * With the console damage setting off, a hit leaves the player at the console with the view
     * running. With it on, a hit ten ticks later ends the session, and the last packet must be an
     * Own with own() false.
     */
    private static void consoleDamageInterrupts(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        MalpGameTestsNeoForge.placeConsole(level, at, Direction.NORTH);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity malp =
                MalpGameTestsNeoForge.malp(level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.teleportTo(at.getX() + 0.5D, at.getY(), at.getZ() - 1.5D);
        // The player counts as loaded, so damage applies to them.
        player.connection.markClientLoaded();
        // Packets are collected from before open, so the last one after the damage can be
        // inspected.
        final List<CustomPacketPayload> packets = new ArrayList<>();
        RemoteViews.redirect(player, packets::add);

        MalpLinks.open(player, console);
        helper.assertTrue(RemoteViews.watching(player, malp), "The player isn't watching the MALP");

        // With the setting off, damage leaves the player at the console.
        final SGStargates stargates = SGServer.require().stargates();
        // The setting belongs to the server's shared stargates object. It is switched back on
        // straight after the hit, before any assertion can throw and leave it off.
        stargates.setConsoleDamageInterrupts(false);
        // fellOutOfWorld is the damage source used for both hits.
        final boolean hurt = player.hurtServer(level, level.damageSources().fellOutOfWorld(), 1.0F);
        stargates.setConsoleDamageInterrupts(true);
        helper.assertTrue(hurt, "The player took no damage");
        helper.assertTrue(MalpLinks.atConsole(player), "Damage took the player off the console with the setting off");
        helper.assertTrue(RemoteViews.watching(player, malp), "Damage ended the feed with the setting off");

        // Waiting ten ticks and hitting for 2 instead of 1 keeps the second hit from being
        // absorbed by the hurt cooldown the first one started, so hurtServer can return true.
        helper.runAfterDelay(10L, () -> {
            // With it on, damage takes the player off the console ...
            helper.assertTrue(
                    player.hurtServer(level, level.damageSources().fellOutOfWorld(), 2.0F),
                    "The player took no damage");
            // Losing the session must also clear the feed, as the next check requires.
            helper.assertTrue(!MalpLinks.atConsole(player), "Damage didn't take the player off the console");
            helper.assertTrue(MalpLinks.feed(player).isEmpty(), "The console still has a feed after damage");
            // ... and the view is left on the monitor.
            helper.assertTrue(!RemoteViews.watching(player, malp), "The player still watches the MALP after damage");
            // The last recorded packet is read after the damage has been handled.
            final Object last = packets.getLast();
            // The pattern binding checks the type and reads own() in one step. false shows that
            // the feed was not kept on the player's own screen.
            helper.assertTrue(last instanceof RemoteViewPackets.Own own && !own.own(), "The view wasn't left on the monitor");

            // stopAll ends every view the player still has, including one left on the monitor,
            // before the redirect is removed.
            RemoteViews.stopAll(player);
            RemoteViews.unredirect(player);
            malp.discard();
            helper.succeed();
        });
    }

    /**
     * Driving with pan and tilt must turn the MALP's camera mast. Both the CENTER console action
     * and the center command must then bring yaw and pitch back to exactly 0.
     */
    private static void consoleCentersCamera(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        MalpGameTestsNeoForge.placeConsole(level, at, Direction.NORTH);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity malp =
                MalpGameTestsNeoForge.malp(level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.teleportTo(at.getX() + 0.5D, at.getY(), at.getZ() - 1.5D);
        final List<CustomPacketPayload> packets = new ArrayList<>();
        RemoteViews.redirect(player, packets::add);
        MalpLinks.open(player, console);
        helper.assertTrue(
                MalpLinks.feed(player).orElse(null) == MalpPayloads.Feed.LIVE, "The feed isn't live: " + MalpLinks.feed(player));

        // Panning and tilting turns the camera.
        MalpLinks.drive(player, new MalpPayloads.Drive(0.0F, 0.0F, 20.0F, 10.0F));
        // The first two Drive values are 0, so only the last two, 20 and 10, act on the MALP.
        helper.assertTrue(malp.mastYaw() != 0.0F && malp.mastPitch() != 0.0F, "The camera didn't turn");

        // The centering button brings it back on the spot.
        MalpLinks.action(player, MalpPayloads.ConsoleAction.of(MalpPayloads.ConsoleAction.Kind.CENTER));
        // Both axes must read exactly 0.0 straight after the action, with no tick in between.
        helper.assertTrue(
                malp.mastYaw() == 0.0F && malp.mastPitch() == 0.0F,
                "The camera pans " + malp.mastYaw() + " and tilts " + malp.mastPitch() + " after centering");

        // So does the command.
        MalpLinks.drive(player, new MalpPayloads.Drive(0.0F, 0.0F, -15.0F, 5.0F));
        // The camera is turned again first, with a different pan and tilt, so the command has
        // something to undo.
        level.getServer()
                .getCommands()
                .performPrefixedCommand(
                        level.getServer().createCommandSourceStack().withLevel(level).withSuppressedOutput(),
                        "sgcraft malp center " + malp.getUUID().toString().substring(0, 8));
        helper.assertTrue(
                malp.mastYaw() == 0.0F && malp.mastPitch() == 0.0F, "The command didn't center the camera");

        MalpLinks.close(player);
        RemoteViews.unredirect(player);
        malp.discard();
        helper.succeed();
    }

    /** Places a MALP console facing `facing`, with power under it. */
    private static void placeConsole(final ServerLevel level, final BlockPos at, final Direction facing) {
        // Sets the horizontal facing on the default state. setValue throws if the block has no
        // such property.
        final BlockState state = SGBlocks.MALP_CONSOLE
                .defaultBlockState()
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, facing);
        // Flag 3 updates neighbours and tells clients.
        level.setBlock(at, state, 3);
        // setPlacedBy is called directly, with a null placer and a console item, so that the
        // block's placing step runs after setBlock.
        SGBlocks.MALP_CONSOLE.setPlacedBy(level, at, state, null, new ItemStack(SGItems.MALP_CONSOLE));
        // This helper comes from the computer game tests and, as the method's description says,
        // puts power under the console.
        ComputerGameTestsNeoForge.powerUnder(level, at);
    }

    /** Whether `player` is looking at the centre of `console`'s monitor. */
    private static boolean looksAtMonitor(final ServerPlayer player, final BlockPos console) {
        // The monitor's centre is taken to be 1.25 blocks above the middle of the console's bottom
        // face.
        final Vec3 screen =
                Vec3.atBottomCenterOf(console).add(0.0D, 1.25D, 0.0D);
        // The dot product of the look vector with the unit vector toward the screen. A value above
        // 0.9995 means the two directions are within about 1.8 degrees, since cos 1.8° ≈ 0.9995.
        return player.getLookAngle().dot(screen.subtract(player.getEyePosition()).normalize())
                > 0.9995D;
    }

    /** Places a console at `at` and returns a player standing in front of it. */
    private static ServerPlayer driverAt(final GameTestHelper helper, final BlockPos at) {
        // The console always faces north here. The returned player stands 2 blocks north of its
        // centre, on the side it faces.
        MalpGameTestsNeoForge.placeConsole(helper.getLevel(), at, Direction.NORTH);
        final ServerPlayer driver = helper.makeMockServerPlayerInLevel();
        driver.teleportTo(at.getX() + 0.5D, at.getY(), at.getZ() - 1.5D);
        return driver;
    }

    /**
     * A second player who opens the same console only watches. The watcher isn't moved and gets a
     * LIVE feed and the view, and lamp, feed, center, select and drive do nothing. The MALP spends
     * one feed's idle drain. Once the driver leaves, the watcher's feed goes OFF but stays view
     * only, until opening again makes the watcher drive.
     */
    private static void consoleViewOnly(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        final ServerPlayer driver = MalpGameTestsNeoForge.driverAt(helper, at);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity malp =
                MalpGameTestsNeoForge.malp(level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        // The second player stands two blocks beside the driver.
        final ServerPlayer watcher = helper.makeMockServerPlayerInLevel();
        // Two blocks east of the driver at the same z. The check below requires this spot to be
        // unchanged after open.
        final Vec3 stand = new Vec3(at.getX() + 2.5D, at.getY(), at.getZ() - 1.5D);
        watcher.teleportTo(stand.x, stand.y, stand.z);
        // A redirect that does nothing discards the watcher's view packets; only RemoteViews state
        // is checked for this player.
        RemoteViews.redirect(watcher, packet -> {});

        // The driver opens first, so the watcher's open finds the MALP already driven.
        MalpLinks.open(driver, console);
        MalpLinks.open(watcher, console);
        helper.assertTrue(
                MalpLinks.driving(driver) && !MalpLinks.viewOnly(driver), "The first player isn't driving");
        helper.assertTrue(
                MalpLinks.viewOnly(watcher) && !MalpLinks.driving(watcher), "The second player isn't only watching");

        // A watcher isn't stepped up to the console, but does see the feed.
        helper.assertTrue(
                watcher.position().distanceTo(stand) < 0.01D, "The watcher was stepped up to the console");
        helper.assertTrue(
                MalpLinks.feed(watcher).orElse(null) == MalpPayloads.Feed.LIVE,
                "The watcher's feed isn't live: " + MalpLinks.feed(watcher));
        helper.assertTrue(RemoteViews.watching(watcher, malp), "The watcher doesn't see the MALP's feed");

        // None of the console's controls work for a watcher.
        final boolean lamp = malp.lamp();
        final float yaw = malp.mastYaw();
        final float pitch = malp.mastPitch();
        for (final MalpPayloads.ConsoleAction.Kind kind :
                List.of(MalpPayloads.ConsoleAction.Kind.LAMP,
                        MalpPayloads.ConsoleAction.Kind.FEED,
                        MalpPayloads.ConsoleAction.Kind.CENTER)) {
            MalpLinks.action(watcher, MalpPayloads.ConsoleAction.of(kind));
        }
        // SELECT with a random id names no real MALP. It must neither change what the watcher sees
        // nor end the view-only session.
        MalpLinks.action(
                watcher,
                new MalpPayloads.ConsoleAction(
                        MalpPayloads.ConsoleAction.Kind.SELECT, Optional.of(UUID.randomUUID())));
        // The watcher uses the same pan and tilt, 20 and 10, that turned the camera for a driver
        // in consoleCentersCamera.
        MalpLinks.drive(watcher, new MalpPayloads.Drive(0.0F, 0.0F, 20.0F, 10.0F));

        helper.assertTrue(malp.lamp() == lamp, "The watcher worked the lamp");
        helper.assertTrue(
                MalpLinks.feed(driver).orElse(null) == MalpPayloads.Feed.LIVE,
                "The watcher powered down the feed");
        helper.assertTrue(
                malp.mastYaw() == yaw && malp.mastPitch() == pitch, "The watcher turned the camera");
        // Pressing them doesn't take the watcher off the console.
        helper.assertTrue(MalpLinks.viewOnly(watcher), "The watcher's buttons took them off the console");

        // The watcher tries to drive every tick: the MALP stays put, and only one feed's idle
        // drain is used.
        final Vec3 start = malp.position();
        // Guarded by viewOnly, so the drive attempts stop once the watcher becomes the driver near
        // the end.
        helper.onEachTick(() -> {
            if (MalpLinks.viewOnly(watcher)) {
                MalpLinks.drive(watcher, new MalpPayloads.Drive(1.0F, 0.0F, 0.0F, 0.0F));
            }
        });

        final AtomicReference<Double> before = new AtomicReference<>();
        // Energy is sampled at tick 5 and again at tick 25, so the drain is measured over 20
        // ticks.
        helper.runAfterDelay(5L, () -> before.set(malp.energy()));
        helper.runAfterDelay(25L, () -> {
            helper.assertTrue(malp.position().subtract(start).horizontalDistance() < 0.01D, "The watcher drove the MALP");
            final double used = before.get() - malp.energy();
            final double idle = MalpSettings.current().idleDrain();
            // Worked example: with an idle drain of d per tick, one feed uses about 20d in 20
            // ticks, and the check allows up to 21d for one tick of slack. Two feeds, one per
            // viewer, would use about 40d and fail.
            helper.assertTrue(
                    used > 0.0D && used <= 21.0D * idle,
                    "The MALP used " + used + " GE in 20 ticks, not " + (20.0D * idle) + " for one feed");
            helper.assertTrue(
                    RemoteViews.watching(watcher, malp), "The watcher's feed ended while the driver drives");

            // When the driver leaves, the watcher's feed goes offline, but they stay view only.
            MalpLinks.close(driver);
            // OFF, not NO_SIGNAL: the MALP is still in range, and only the driver has gone.
            helper.assertTrue(
                    MalpLinks.feed(watcher).orElse(null) == MalpPayloads.Feed.OFF,
                    "The watcher's feed shows " + MalpLinks.feed(watcher) + " once the driver left, not offline");
            helper.assertTrue(
                    MalpLinks.viewOnly(watcher), "The watcher stopped being view only when the driver left");
            // The watcher's view must end together with the driver's session.
            helper.assertTrue(!RemoteViews.watching(watcher, malp), "The watcher's feed outlived the driver");

            // Opening the now free console makes the watcher drive.
            MalpLinks.open(watcher, console);
            // Opening a console that has no driver makes this player the driver.
            helper.assertTrue(MalpLinks.driving(watcher), "Opening the free console didn't make the watcher drive");

            MalpLinks.close(watcher);
            RemoteViews.unredirect(watcher);
            malp.discard();
            helper.succeed();
        });
    }

    /**
     * Players near a console's monitor see its feed as they come into and go out of range, and
     * keep seeing it after the driver leaves.
     */
    private static void consoleSpectators(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        final ServerPlayer driver = MalpGameTestsNeoForge.driverAt(helper, at);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity malp =
                MalpGameTestsNeoForge.malp(level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        // Six blocks off: not at the console, but close enough to the monitor.
        final ServerPlayer near = helper.makeMockServerPlayerInLevel();
        // Six blocks east of the console's centre at the same z: off the console, but within the
        // monitor's viewing distance.
        near.teleportTo(at.getX() + 6.5D, at.getY(), at.getZ() + 0.5D);
        // The nearby player's packets are dropped; only the RemoteViews state is checked.
        RemoteViews.redirect(near, packet -> {});

        MalpLinks.open(driver, console);
        // watchingOnDisplay tracks a view tied to the console's block position. This is separate
        // from the player's own feed, which watching reports.
        helper.assertTrue(
                RemoteViews.watchingOnDisplay(near, at, malp), "The nearby player doesn't see the monitor");
        helper.assertTrue(
                MalpLinks.spectators(console).contains(near.getUUID()), "The console doesn't list the nearby player");
        // The monitor's feed is kept apart from the player's own view.
        helper.assertTrue(!RemoteViews.watching(near, malp), "The monitor's feed took the place of the player's own");
        // The driver already has the feed on their screen.
        helper.assertTrue(
                !RemoteViews.displays(driver).contains(at), "The driver sees their own console's monitor");

        // Thirty blocks off, the monitor's feed stops for the player.
        near.teleportTo(at.getX() + 0.5D - 30.0D, at.getY(), at.getZ() + 0.5D);
        // After the move 30 blocks west, twelve ticks are allowed for the monitor feed to drop.
        // The player then returns, and another twelve ticks are allowed for it to come back.
        helper.runAfterDelay(12L, () -> {
            helper.assertTrue(
                    !RemoteViews.watchingOnDisplay(near, at, malp),
                    "The monitor's feed went on with the player out of range");
            near.teleportTo(at.getX() + 6.5D, at.getY(), at.getZ() + 0.5D);
        });

        // Tick 24 is twelve ticks after the player returned.
        helper.runAfterDelay(24L, () -> {
            helper.assertTrue(
                    RemoteViews.watchingOnDisplay(near, at, malp),
                    "The monitor's feed didn't come back with the player");

            // The driver closes the console; the monitor keeps showing the MALP ...
            MalpLinks.close(driver);
            helper.assertTrue(
                    RemoteViews.watchingOnDisplay(near, at, malp), "The monitor's feed stopped when the driver left");
            // With the driver gone, the console's spectator list is empty, although the monitor
            // still shows the nearby player the view.
            helper.assertTrue(MalpLinks.spectators(console).isEmpty(), "The console lists the driver's spectators");
            final MalpConsoleBlockEntity entity =
                    (MalpConsoleBlockEntity) level.getBlockEntity(at);
            // The block entity remembers which MALP it last showed. refreshMonitor and monitor are
            // both handed this entity.
            helper.assertTrue(malp.getUUID().equals(entity.shown()), "The console didn't remember the MALP");

            // ... and keeps it showing, with no one at it, as the block's ticks would keep it.
            MalpLinks.refreshMonitor(level, at, entity);
            // refreshMonitor is called directly instead of waiting for block ticks, so the result
            // doesn't depend on timing.
            helper.assertTrue(
                    RemoteViews.watchingOnDisplay(near, at, malp), "The monitor doesn't show the MALP with no one at the console");

            // Showing the MALP on the monitor uses its energy.
            final double energy = malp.energy();
            // monitor is called once, with the nearby player still in range.
            MalpLinks.monitor(level, at, entity);
            // The energy must drop: one monitor call with a viewer nearby has to take some from
            // the battery.
            helper.assertTrue(malp.energy() < energy, "Showing the MALP on the monitor used none of its energy");

            // With no one near the monitor, its feed stops and uses nothing.
            near.teleportTo(at.getX() + 0.5D - 30.0D, at.getY(), at.getZ() + 0.5D);
            // With the player 30 blocks west, the refresh must drop them as a viewer before
            // monitor runs.
            MalpLinks.refreshMonitor(level, at, entity);
            helper.assertTrue(
                    !RemoteViews.watchingOnDisplay(near, at, malp), "The monitor's feed went on with no one near");
            final double left = malp.energy();
            MalpLinks.monitor(level, at, entity);
            // The energy must be exactly equal: with no viewer, the monitor call must take
            // nothing.
            helper.assertTrue(malp.energy() == left, "The MALP used energy with no one near the monitor");

            RemoteViews.unredirect(near);
            malp.discard();
            helper.succeed();
        });
    }

    /**
     * Closing the console hands the driver's feed to its monitor, and opening it again takes the
     * feed back, moving the one view rather than beginning another.
     */
    private static void handsFeedToMonitor(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        final ServerPlayer driver = MalpGameTestsNeoForge.driverAt(helper, at);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity malp =
                MalpGameTestsNeoForge.malp(level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        // Count the times the view begins and moves.
        final AtomicInteger begun = new AtomicInteger();
        final AtomicInteger moved = new AtomicInteger();
        // Only Begin and Own packets are counted; any other view packet passes without being
        // recorded.
        RemoteViews.redirect(driver, packet -> {
            if (packet instanceof RemoteViewPackets.Begin) {
                begun.incrementAndGet();
            } else if (packet instanceof RemoteViewPackets.Own) {
                moved.incrementAndGet();
            }
        });

        MalpLinks.open(driver, console);
        // watching here refers to the driver's own screen, before the hand-off.
        helper.assertTrue(RemoteViews.watching(driver, malp), "The driver doesn't see the MALP");

        // Closing moves the feed onto the monitor.
        MalpLinks.close(driver);
        // After close, the feed has left the driver's own screen, but the same driver sees it on
        // the console's monitor.
        helper.assertTrue(!RemoteViews.watching(driver, malp), "The driver's screen still shows the feed");
        helper.assertTrue(
                RemoteViews.watchingOnDisplay(driver, at, malp), "The monitor doesn't show the driver the MALP");
        // The block's own upkeep keeps it that way.
        MalpLinks.refreshMonitor(level, at, (MalpConsoleBlockEntity) level.getBlockEntity(at));
        // The refresh must keep the handed-over feed, not replace it.
        helper.assertTrue(
                RemoteViews.watchingOnDisplay(driver, at, malp), "The monitor stopped the handed-over feed");
        // Opening again moves it back to the driver's screen.
        MalpLinks.open(driver, console);
        // Reopening must take the feed back off the monitor, so displays no longer lists the
        // console's position.
        helper.assertTrue(RemoteViews.watching(driver, malp), "The driver didn't get the feed back");
        helper.assertTrue(
                !RemoteViews.displays(driver).contains(at), "The monitor still shows the driver the MALP");

        // Worked count: one Begin at the first open, then one Own when closing hands the feed to
        // the monitor and another when reopening takes it back, for two moves in all.
        helper.assertTrue(begun.get() == 1, "The feed began " + begun.get() + " times, not once");
        helper.assertTrue(moved.get() == 2, "The feed moved " + moved.get() + " times, not twice");

        MalpLinks.close(driver);
        // The last close hands the feed to the monitor again, so stopAll is needed to end that
        // view before the redirect is removed.
        RemoteViews.stopAll(driver);
        RemoteViews.unredirect(driver);
        malp.discard();
        helper.succeed();
    }

    /** A feed powered down at the console stays down on its monitor. */
    private static void monitorKeepsFeedDown(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        final ServerPlayer driver = MalpGameTestsNeoForge.driverAt(helper, at);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity malp =
                MalpGameTestsNeoForge.malp(level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        final ServerPlayer near = helper.makeMockServerPlayerInLevel();
        // Six blocks east, within monitor range, as in consoleSpectators.
        near.teleportTo(at.getX() + 6.5D, at.getY(), at.getZ() + 0.5D);
        RemoteViews.redirect(near, packet -> {});

        // The driver powers the feed down without leaving ...
        MalpLinks.open(driver, console);
        // One FEED press on a live feed must leave it OFF.
        MalpLinks.action(driver, MalpPayloads.ConsoleAction.of(MalpPayloads.ConsoleAction.Kind.FEED));
        helper.assertTrue(
                MalpLinks.feed(driver).orElse(null) == MalpPayloads.Feed.OFF,
                "The feed wasn't powered down: " + MalpLinks.feed(driver));
        // While the feed is off, the monitor must show the nearby player nothing, even with the
        // driver still at the console.
        helper.assertTrue(
                !RemoteViews.watchingOnDisplay(near, at, malp), "The monitor shows a powered-down feed");

        // ... and leaves it down: the monitor must not start the MALP's camera.
        MalpLinks.close(driver);
        final MalpConsoleBlockEntity entity =
                (MalpConsoleBlockEntity) level.getBlockEntity(at);
        // Refreshed directly after the driver leaves. The monitor must not start the camera that
        // the driver switched off.
        MalpLinks.refreshMonitor(level, at, entity);
        helper.assertTrue(
                !RemoteViews.watchingOnDisplay(near, at, malp),
                "The monitor shows the feed powered down at the console once the driver left");

        // Coming back, the feed is still powered down, as it was left.
        MalpLinks.open(driver, console);
        // Reopening must find the feed still OFF, so the off state outlasts the session that set
        // it.
        helper.assertTrue(
                MalpLinks.feed(driver).orElse(null) == MalpPayloads.Feed.OFF,
                "The feed came back powered up: " + MalpLinks.feed(driver));
        MalpLinks.close(driver);

        RemoteViews.stopAll(near);
        RemoteViews.unredirect(near);
        malp.discard();
        helper.succeed();
    }

    /** At the console, only a MALP's owner can unpair it. */
    private static void consoleUnpairs(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        final ServerPlayer driver = MalpGameTestsNeoForge.driverAt(helper, at);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity malp =
                MalpGameTestsNeoForge.malp(level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        MalpLinks.open(driver, console);
        // A single REMOVE action naming this MALP is built once and sent twice: first while a
        // stranger owns the MALP, then while the driver does.
        final MalpPayloads.ConsoleAction remove = new MalpPayloads.ConsoleAction(
                MalpPayloads.ConsoleAction.Kind.REMOVE, Optional.of(malp.getUUID()));

        // Someone else's MALP is not the driver's to unpair.
        malp.setOwner(UUID.randomUUID());
        // A random owner id matches no player, so the driver isn't the owner and the MALP must
        // stay paired with this console.
        MalpLinks.action(driver, remove);
        helper.assertTrue(console.equals(malp.console()), "Someone else's MALP was unpaired at the console");

        // The driver's own is, and the console stops showing it.
        malp.setOwner(driver.getUUID());
        // Ownership now passes to the driver, and the same action is sent again.
        MalpLinks.action(driver, remove);
        helper.assertTrue(malp.console() == null, "The owner couldn't unpair the MALP at the console");
        // selected must be empty once the console's only MALP has been unpaired.
        helper.assertTrue(MalpLinks.selected(driver).isEmpty(), "The console still shows the unpaired MALP");

        MalpLinks.close(driver);
        malp.discard();
        helper.succeed();
    }

    private static void renamedByConfigurator(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 4, 3);
        // A flat MALP paired with a position where no console block stands. Renaming needs no
        // power, session or console.
        final MalpEntity malp =
                MalpGameTestsNeoForge.malp(level, Vec3.atBottomCenterOf(at), 0.0D, GlobalPos.of(level.dimension(), at));

        final ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        owner.teleportTo(at.getX() + 1.5D, at.getY(), at.getZ() + 0.5D);
        malp.setOwner(owner.getUUID());

        // The new name is taken with surrounding spaces trimmed.
        MalpConfigurator.apply(
                owner,
                new MalpPayloads.ConfigApply(malp.getUUID(), false, malp.options(), Optional.of("  Rover  ")));
        // The two leading and two trailing spaces must be gone, leaving exactly Rover.
        helper.assertTrue("Rover".equals(malp.displayName()), "The MALP is called " + malp.displayName());

        // And a blank name gives it the first name back.
        MalpConfigurator.apply(
                owner,
                new MalpPayloads.ConfigApply(malp.getUUID(), false, malp.options(), Optional.of("")));
        // An empty name must give back defaultName for this MALP's UUID, the name it had before
        // being renamed.
        helper.assertTrue(
                MalpEntity.defaultName(malp.getUUID()).equals(malp.displayName()),
                "A blank name didn't give the MALP its first name back: " + malp.displayName());
        malp.discard();
        helper.succeed();
    }

    /** A loaded MALP keeps entities ticking around it, far from any player. */
    private static void runsMobsAcrossView(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel overworld = helper.getLevel();
        // The Nether is fetched from the server. If it is missing, the test fails through the
        // helper's assertion exception.
        final ServerLevel nether = overworld.getServer().getLevel(Level.NETHER);
        if (nether == null) {
            throw helper.assertionException(Component.literal("There is no Nether"));
        }

        // Far from anything else loaded, so only the MALP keeps these chunks running.
        final int x0 = SectionPos.blockToSectionCoord(origin.getX() - 8_192) * 16 + 8;
        // blockToSectionCoord floors to the chunk, and multiplying by 16 and adding 8 gives the
        // chunk's middle block. Worked example: an origin x of 100 gives 100 − 8,192 = −8,092,
        // which is chunk −506, so x0 = −8,088.
        final int z0 = SectionPos.blockToSectionCoord(origin.getZ()) * 16 + 8;
        // The console pairing points at the overworld origin. Only the MALP's presence and loading
        // matter here.
        final MalpEntity malp = MalpGameTestsNeoForge.malp(
                nether,
                new Vec3(x0 + 0.5D, 100.0D, z0 + 0.5D),
                BatteryItem.capacity(),
                GlobalPos.of(overworld.dimension(), origin));
        // Loaded once, with no periodic reload, because this MALP doesn't move.
        MalpLinks.load(nether.getServer(), malp.getUUID());

        // 32 blocks east of the MALP.
        final BlockPos far = new BlockPos(x0 + 32, 100, z0);
        // succeedWhen polls until the spot 32 blocks east ticks entities. discard follows the
        // assertion, so it runs only on the passing attempt.
        helper.succeedWhen(() -> {
            helper.assertTrue(nether.isPositionEntityTicking(far), "Mobs 32 blocks from the MALP don't run");
            malp.discard();
        });
    }

    /** Switching a console off ends its session and darkens its monitor; using it switches it back on. */
    private static void switchedOffGoesDark(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        final ServerPlayer driver = MalpGameTestsNeoForge.driverAt(helper, at);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity malp =
                MalpGameTestsNeoForge.malp(level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        final ServerPlayer near = helper.makeMockServerPlayerInLevel();
        near.teleportTo(at.getX() + 6.5D, at.getY(), at.getZ() + 0.5D);
        RemoteViews.redirect(near, packet -> {});

        MalpLinks.open(driver, console);
        helper.assertTrue(RemoteViews.watchingOnDisplay(near, at, malp), "The nearby player doesn't see the monitor");

        // The console is switched off.
        final MalpConsoleBlockEntity entity = (MalpConsoleBlockEntity) level.getBlockEntity(at);
        // DialingComputers.togglePower, called with the driver and the console's position, must
        // switch the console off.
        DialingComputers.togglePower(driver, at);
        // Off is checked through power().on(); after reopening, on is checked through running().
        // Both are read from the same block entity.
        helper.assertTrue(!entity.power().on(), "The console wasn't switched off");
        // Off, nobody is at it and its monitor shows nothing, even when refreshed.
        helper.assertTrue(!MalpLinks.linked(driver), "The driver is still at the switched-off console");
        helper.assertTrue(
                !RemoteViews.watchingOnDisplay(near, at, malp), "The dark monitor still shows the feed");
        // A direct monitor call on the switched-off console must not start a feed for the nearby
        // player.
        MalpLinks.monitor(level, at, entity);
        helper.assertTrue(
                !RemoteViews.watchingOnDisplay(near, at, malp), "The dark monitor began a feed");

        // Using it switches it back on.
        MalpLinks.open(driver, console);
        // Opening the console, not a separate power toggle, is what must switch it back on.
        helper.assertTrue(entity.running(), "Using the console didn't switch it on");
        helper.assertTrue(MalpLinks.linked(driver), "The driver couldn't use the console once on");

        MalpLinks.close(driver);
        RemoteViews.stopAll(near);
        RemoteViews.unredirect(near);
        malp.discard();
        helper.succeed();
    }

    /** A monitor shows its feed to no more than the configured number of players, nearest first. */
    private static void consoleSpectatorCap(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        final ServerPlayer driver = MalpGameTestsNeoForge.driverAt(helper, at);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity malp =
                MalpGameTestsNeoForge.malp(level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        // Ten players, each farther from the console than the last, on alternating sides.
        final List<ServerPlayer> crowd = new ArrayList<>();
        // Worked positions: player i stands (2 + i) blocks east for even i and west for odd i.
        // Distances from the centre therefore run 2 east, 3 west, 4 east and so on up to 11, each
        // farther than the last.
        for (int i = 0; i < 10; i++) {
            final ServerPlayer player = helper.makeMockServerPlayerInLevel();
            player.teleportTo(at.getX() + 0.5D + (i % 2 == 0 ? 1 : -1) * (2 + i), at.getY(), at.getZ() + 0.5D);
            RemoteViews.redirect(player, packet -> {});
            crowd.add(player);
        }
        // The cap is read from the live settings before anything changes it, so finally can
        // restore it.
        final int cap = MalpSettings.current().consoleSpectators();
        helper.assertTrue(
                cap > 2 && cap < crowd.size(), "The test needs a cap between 3 and " + (crowd.size() - 1) + ", not " + cap);

        // Opening fills the spectator list. assertSpectators expects the nearest cap players to be
        // on it.
        MalpLinks.open(driver, console);
        MalpGameTestsNeoForge.assertSpectators(helper, console, crowd, malp, cap);

        // The command changes the cap, which the next opening uses; it is put back after.
        try {
            // The cap is changed through the command. The finally block restores the value read
            // before, even if an assertion throws.
            MalpGameTestsNeoForge.command(level, "sgcraft malp console_spectators 2");
            helper.assertTrue(MalpSettings.current().consoleSpectators() == 2, "The command didn't change the cap");
            // Opening again is what applies the new cap. With a cap of 2, only player 0 (2 east)
            // and player 1 (3 west) should see the monitor.
            MalpLinks.open(driver, console);
            MalpGameTestsNeoForge.assertSpectators(helper, console, crowd, malp, 2);
        } finally {
            MalpGameTestsNeoForge.command(level, "sgcraft malp console_spectators " + cap);
        }
        // Reopened once more after the cap is restored, so the original cap is in force again.
        MalpLinks.open(driver, console);
        MalpGameTestsNeoForge.assertSpectators(helper, console, crowd, malp, cap);

        MalpLinks.close(driver);
        crowd.forEach(RemoteViews::unredirect);
        malp.discard();
        helper.succeed();
    }

    /**
     * Checks that the console's spectator count equals cap. For a crowd ordered nearest first,
     * exactly the first cap players must see the monitor and the rest must not.
     */
    private static void assertSpectators(
            final GameTestHelper helper,
            final GlobalPos console,
            final List<ServerPlayer> crowd,
            final MalpEntity malp,
            final int cap) {
        helper.assertTrue(
                MalpLinks.spectators(console).size() == cap,
                MalpLinks.spectators(console).size() + " players see the monitor, not " + cap);
        for (int i = 0; i < crowd.size(); i++) {
            // Each player's expected answer is i < cap, so a farther player who sees the monitor
            // fails just as a nearer one who misses it does.
            helper.assertTrue(
                    RemoteViews.watchingOnDisplay(crowd.get(i), console.pos(), malp) == (i < cap),
                    "Player " + i + (i < cap ? " doesn't see" : " sees") + " the monitor with a cap of " + cap);
        }
    }

    /**
     * Runs a command from the server's own command source in this level, with output suppressed.
     * Unlike the overload below, no player is the source's entity.
     */
    private static void command(final ServerLevel level, final String command) {
        level.getServer()
                .getCommands()
                .performPrefixedCommand(
                        level.getServer().createCommandSourceStack().withLevel(level).withSuppressedOutput(), command);
    }

    /** Using a MALP item on a console pairs it, and the MALP put down from it keeps the pairing. */
    private static void pairsOnConsole(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        MalpGameTestsNeoForge.placeConsole(level, at, Direction.NORTH);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);

        // A player at the console, with a MALP in hand, uses it on the console.
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.teleportTo(at.getX() + 0.5D, at.getY(), at.getZ() - 1.5D);
        final ItemStack item = new ItemStack(SGItems.MALP);
        player.setItemInHand(InteractionHand.MAIN_HAND, item);

        // Uses the console's block state directly, as a right click with the item on the console's
        // north face would.
        final var state = level.getBlockState(at);
        state.useItemOn(
                item,
                level,
                player,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, false));
        // The pairing is stored on the item as a data component that holds the console's
        // GlobalPos.
        helper.assertTrue(console.equals(item.get(SGDataComponents.MALP_CONSOLE)), "The item wasn't paired");

        // Setting it down records the console on the entity and in the registry.
        final BlockPos ground = at.east(3).below();
        // The same stack, now paired, is used on the floor block three east of the console, so the
        // MALP lands on top of it.
        item.useOn(new UseOnContext(
                player,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground).add(0.0D, 0.5D, 0.0D), Direction.UP, ground, false)));

        // The box reaches 6 blocks out from the console block, which includes the MALP three
        // blocks east.
        final List<MalpEntity> placed =
                level.getEntitiesOfClass(MalpEntity.class, new AABB(at).inflate(6.0D));
        helper.assertTrue(placed.size() == 1, placed.size() + " MALPs were put down");
        final MalpEntity malp = placed.getFirst();
        helper.assertTrue(console.equals(malp.console()), "The MALP put down isn't paired");
        // The registry must list the new entity's id among the console's pairings.
        helper.assertTrue(
                MalpRegistry.get(level.getServer()).pairedWith(console).stream()
                        .anyMatch(entry -> entry.id().equals(malp.getUUID())),
                "The console doesn't list the MALP");

        malp.discard();
        helper.succeed();
    }

    /** A console reaches a MALP directly within range, but not beyond it or in another world. */
    private static void directSignal(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final GlobalPos console = GlobalPos.of(level.dimension(), origin);
        // The configured range is read once and used for all three checks.
        final int range = MalpSettings.current().signalRange();

        // Ten blocks east of the centre of the console block.
        final Vec3 near = Vec3.atCenterOf(origin).add(10.0D, 0.0D, 0.0D);
        // Fifty blocks beyond the range, due south.
        final Vec3 far = Vec3.atCenterOf(origin).add(0.0D, 0.0D, range + 50);

        // Within range and in the same dimension, the signal must be DIRECT; merely reaching is
        // not enough.
        helper.assertTrue(
                MalpSignal.between(console, level.dimension(), near, range).kind() == MalpSignal.Kind.DIRECT,
                "The console doesn't reach a MALP ten blocks away");
        helper.assertTrue(
                !MalpSignal.between(console, level.dimension(), far, range).reaches(),
                "The console reaches a MALP beyond its range");
        // The same nearby position, but in the Nether. No gate is open, so the signal must not
        // reach.
        helper.assertTrue(
                !MalpSignal.between(console, Level.NETHER, near, range).reaches(),
                "The console reaches a MALP in another world with no gate open");
        helper.succeed();
    }

    /** A wormhole extends the signal to the far end, and only while it is open. */
    private static void relayedSignal(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        // Two 9-chevron gates 128 blocks apart. With the range of 30 used below, nothing reaches
        // directly from one gate's side to the other's.
        final Stargate a = SGGameTestsNeoForge.place(helper, origin, 9);
        final Stargate b = SGGameTestsNeoForge.place(helper, origin.east(128), 9);
        // Gate A, the dialling side, is set not to need power and not to deal opening damage.
        a.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, SGGameTestsNeoForge.server(helper));
        // Gate B's iris is shut; the signal is still relayed.
        b.set(GateProperties.IRIS, IrisTypes.METAL, SGGameTestsNeoForge.server(helper));
        // Gate B gets a metal iris, which is closed before dialling. The relayed signal is
        // expected to get past it.
        b.iris().orElseThrow().close(SGGameTestsNeoForge.server(helper));

        // The console is 5 blocks north of gate A and the MALP 5 blocks north of gate B, each well
        // within 30 blocks of its gate.
        final GlobalPos console = GlobalPos.of(level.dimension(), a.position().pos().north(5));
        final Vec3 malp = Vec3.atCenterOf(b.position().pos().north(5));
        final int range = 30;

        helper.assertTrue(
                !MalpSignal.between(console, level.dimension(), malp, range).reaches(), "The console reaches the MALP before any gate is open");

        final AtomicReference<DialResult> dialResult = new AtomicReference<>();
        // Quick dial from A to B. The result is stored when the future completes and checked in
        // the sequence.
        a.dial(SGGameTestsNeoForge.addressOf(b, a), DialMode.QUICK, SGGameTestsNeoForge.server(helper)).thenAccept(dialResult::set);

        // Check the signal on the tick the wormhole connects, during the kawoosh.
        final AtomicBoolean kawoosh = new AtomicBoolean();
        final AtomicBoolean throughKawoosh = new AtomicBoolean();
        // Runs every tick. The kawoosh tick is the one where A is CONNECTED with 0 ticks open.
        helper.onEachTick(() -> {
            if (a.state() == GateState.CONNECTED
                    && a.connection().map(Connection::ticksOpen).orElse(0) == 0) {
                kawoosh.set(true);
                // compareAndSet(false, reaches) turns the flag true the first time a kawoosh tick
                // sees the signal reach, and it stays true after that. The later check therefore
                // fails if the signal went through on any such tick.
                throughKawoosh.compareAndSet(
                        false, MalpSignal.between(console, level.dimension(), malp, range).reaches());
            }
        });

        // The sequence waits for a steady connection with the iris still shut, then checks the
        // kawoosh and the relay, disconnects, and finally waits for the signal to go.
        helper.startSequence()
                .thenWaitUntil(() -> {
                    helper.assertTrue(dialResult.get() == DialResult.CONNECTED, "The dial ended " + dialResult.get());
                    helper.assertTrue(
                            a.connection().map(Connection::ticksOpen).orElse(0) > 0, "The wormhole hasn't steadied");
                    helper.assertTrue(b.iris().orElseThrow().state() == IrisState.CLOSED, "Gate B's iris isn't shut");
                })
                .thenExecute(() -> {
                    helper.assertTrue(kawoosh.get(), "No kawoosh was seen");
                    helper.assertTrue(
                            !throughKawoosh.get(), "The signal went through the kawoosh");

                    // The signal must be RELAYED, entering at gate A near the console and leaving
                    // at gate B near the MALP.
                    final MalpSignal signal = MalpSignal.between(console, level.dimension(), malp, range);
                    helper.assertTrue(signal.kind() == MalpSignal.Kind.RELAYED, "The signal is " + signal.kind());
                    helper.assertTrue(
                            signal.near().equals(Optional.of(a.position()))
                                    && signal.far().equals(Optional.of(b.position())),
                            "The signal went the wrong way");

                    // Disconnecting from A closes the wormhole, which the last step waits for.
                    a.disconnect(SGGameTestsNeoForge.server(helper));
                })
                .thenWaitUntil(() -> {
                    // Polled until the gate has left CONNECTED and the signal no longer reaches.
                    helper.assertTrue(a.state() != GateState.CONNECTED, "The gate is still connected");
                    helper.assertTrue(
                            !MalpSignal.between(console, level.dimension(), malp, range).reaches(), "The signal outlived the wormhole");
                })
                .thenSucceed();
    }

    /** A loaded MALP far from any player keeps driving down a long runway. */
    private static void drivesFarAway(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel overworld = helper.getLevel();
        final ServerLevel nether = overworld.getServer().getLevel(Level.NETHER);
        if (nether == null) {
            throw helper.assertionException(Component.literal("There is no Nether"));
        }

        // A runway well clear of anything else, walled off so the MALP has somewhere to go and
        // nowhere to fall.
        final int x0 = SectionPos.blockToSectionCoord(origin.getX() + 4_096) * 16 + 8;
        // The runway starts in the middle of a chunk about 4,096 blocks east of origin, lined up
        // in z with the middle of origin's chunk.
        final int z0 = SectionPos.blockToSectionCoord(origin.getZ()) * 16 + 8;
        final int y0 = 100;
        final int length = 48;
        // Fills x0 − 4 to x0 + 56, z0 ± 2 and y 99 to 103. The outer z rows, the floor at y 99 and
        // the ceiling at y 103 are stone, leaving a tunnel three wide and three high.
        for (int x = x0 - 4; x <= x0 + length + 8; x++) {
            for (int z = z0 - 2; z <= z0 + 2; z++) {
                for (int y = y0 - 1; y <= y0 + 3; y++) {
                    boolean wall = z == z0 - 2 || z == z0 + 2 || y == y0 - 1 || y == y0 + 3;
                    // Flag 2 sends each change to clients without updating neighbours.
                    nether.setBlock(
                            new BlockPos(x, y, z),
                            wall ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                            2);
                }
            }
        }

        // Loading the MALP is what keeps the chunks it crosses.
        final MalpEntity malp = MalpGameTestsNeoForge.malp(
                nether, new Vec3(x0 + 0.5D, y0, z0 + 0.5D), BatteryItem.capacity(), GlobalPos.of(overworld.dimension(), origin));
        malp.setYRot(-90.0F); // east, straight down the runway

        final MinecraftServer server = nether.getServer();
        // Drives at full forward each tick directly on the entity, with no session or signal
        // involved.
        helper.onEachTick(() -> {
            malp.drive(1.0F, 0.0F);
            // Reloaded every second as it moves.
            if (nether.getGameTime() % 20 == 0) {
                // Every 20 game ticks the load is renewed, so the chunks around the MALP's new
                // position stay loaded.
                MalpLinks.load(server, malp.getUUID());
            }
        });
        // Loaded immediately, since the first periodic reload could be up to 19 ticks away.
        MalpLinks.load(server, malp.getUUID());

        // Passes once the MALP is 48 blocks east of where it started. discard runs only after the
        // assertion passes.
        helper.succeedWhen(() -> {
            helper.assertTrue(
                    malp.getX() >= x0 + length, "The MALP stopped at " + malp.position());
            malp.discard();
        });
    }

    /** Mobs near a loaded MALP keep ticking, far from any player. */
    private static void keepsMobsGoing(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel overworld = helper.getLevel();
        final ServerLevel nether = overworld.getServer().getLevel(Level.NETHER);
        if (nether == null) {
            throw helper.assertionException(Component.literal("There is no Nether"));
        }

        // Far from any player.
        final int x0 = SectionPos.blockToSectionCoord(origin.getX() + 8_192) * 16 + 8;
        // The same chunk-middle arithmetic as the other far tests, here 8,192 blocks east.
        final int z0 = SectionPos.blockToSectionCoord(origin.getZ()) * 16 + 8;
        final int y0 = 100;
        // A 17 by 17 stone floor at y 99 with four layers of air above it, centred on the MALP.
        for (int x = x0 - 8; x <= x0 + 8; x++) {
            for (int z = z0 - 8; z <= z0 + 8; z++) {
                nether.setBlock(new BlockPos(x, y0 - 1, z), Blocks.STONE.defaultBlockState(), 2);
                for (int y = y0; y <= y0 + 3; y++) {
                    nether.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }

        final MalpEntity malp = MalpGameTestsNeoForge.malp(
                nether, new Vec3(x0 + 0.5D, y0, z0 + 0.5D), BatteryItem.capacity(), GlobalPos.of(overworld.dimension(), origin));

        // A persistent zombified piglin six blocks from the MALP.
        final var mob = net.minecraft.world.entity.EntityTypes.ZOMBIFIED_PIGLIN.create(nether, EntitySpawnReason.COMMAND);
        mob.snapTo(x0 + 6.5D, y0, z0 + 0.5D, 0.0F, 0.0F);
        // Persistence keeps the mob from despawning, so a failure can only mean it wasn't being
        // ticked.
        mob.setPersistenceRequired();
        // Started idle, so only being run near the MALP brings its idle time down.
        mob.setNoActionTime(500);
        nether.addFreshEntity(mob);

        final MinecraftServer server = nether.getServer();
        // Reloads every 20 game ticks, as in the runway test.
        helper.onEachTick(() -> {
            if (nether.getGameTime() % 20 == 0) {
                MalpLinks.load(server, malp.getUUID());
            }
        });
        MalpLinks.load(server, malp.getUUID());

        // Passes once the idle time has fallen from 500 to under 100. The discards follow the
        // assertion, so they run only on success.
        helper.succeedWhen(() -> {
            helper.assertTrue(
                    mob.getNoActionTime() < 100, "The mob near the MALP is idle: " + mob.getNoActionTime());
            mob.discard();
            malp.discard();
        });
    }

    /**
     * A mob near a loaded MALP doesn't despawn though the player is far off; once the MALP is gone,
     * another mob despawns as usual.
     */
    private static void keepsMobsFromDespawning(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 4, 4);

        // A player high above, far enough for mobs down here to despawn.
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // 200 blocks above the MALP, farther than the 128 blocks beyond which vanilla removes
        // despawnable monsters.
        player.teleportTo(at.getX() + 0.5D, at.getY() + 200, at.getZ() + 0.5D);

        final MalpEntity malp =
                MalpGameTestsNeoForge.malp(level, Vec3.atBottomCenterOf(at), BatteryItem.capacity(), GlobalPos.of(level.dimension(), origin));
        // A NATURAL spawn reason with no persistence makes the zombie an ordinary despawn
        // candidate.
        final Mob near = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.NATURAL);
        near.snapTo(at.getX() + 3.5D, at.getY(), at.getZ() + 0.5D, 0.0F, 0.0F);
        level.addFreshEntity(near);

        // Added only once the MALP is gone.
        final Mob alone = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.NATURAL);
        // Created now but added only at tick 40, after the MALP is gone, six blocks south of the
        // first zombie.
        alone.snapTo(at.getX() + 3.5D, at.getY(), at.getZ() + 6.5D, 0.0F, 0.0F);

        final MinecraftServer server = level.getServer();
        // Keeps the MALP loaded every 20 game ticks until it is discarded.
        helper.onEachTick(() -> {
            if (level.getGameTime() % 20 == 0) {
                MalpLinks.load(server, malp.getUUID());
            }
        });
        MalpLinks.load(server, malp.getUUID());

        // At tick 40 the zombie beside the MALP must still be alive. Then both are removed and the
        // second zombie is added.
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(near.isAlive(), "The zombie by the MALP despawned");
            near.discard();
            malp.discard();

            // Without the MALP, this one may despawn as usual.
            level.addFreshEntity(alone);
        });
        // From tick 80, succeedWhen polls until the second zombie has been removed, forty ticks
        // after it was added.
        helper.runAfterDelay(80, () -> helper.succeedWhen(() -> helper.assertTrue(alone.isRemoved(), "The zombie far from the player stayed")));
    }

    /** Monsters can spawn near a loaded MALP though the player is far away. */
    private static void spawnsNearMalp(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();

        // A dark stone room away from the test area.
        final int x0 = SectionPos.blockToSectionCoord(origin.getX() + 2_048) * 16 + 8;
        // x0 is the middle block of a chunk about 2,048 blocks east of origin.
        final int z0 = SectionPos.blockToSectionCoord(origin.getZ()) * 16 + 8;
        final int y0 = 100;
        // The room's centre is 26 blocks east of the MALP, at the same y and z.
        final BlockPos room = new BlockPos(x0 + 26, y0, z0);
        // Offsets from −4 to 4 around the centre, and from −1 to 3 vertically, give a 9 by 9 by 5
        // box.
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                for (int y = -1; y <= 3; y++) {
                    // The outer ring, floor and ceiling are stone, so the inside is a sealed 7 by
                    // 7 space of air three blocks high.
                    final boolean shell = Math.abs(x) == 4 || Math.abs(z) == 4 || y == -1 || y == 3;
                    level.setBlock(room.offset(x, y, z), shell ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        // One stone block for the MALP to stand on at its own spot.
        level.setBlock(new BlockPos(x0, y0 - 1, z0), Blocks.STONE.defaultBlockState(), 2);

        // The room is 26 blocks east of the MALP; the player is 300 blocks away.
        final MalpEntity malp =
                MalpGameTestsNeoForge.malp(level, new Vec3(x0 + 0.5D, y0, z0 + 0.5D), BatteryItem.capacity(), GlobalPos.of(level.dimension(), origin));
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // 300 blocks east of the MALP puts the player 274 blocks from the room.
        player.teleportTo(x0 + 300.5D, y0, z0 + 0.5D);

        final MinecraftServer server = level.getServer();

        // After two seconds, try spawning monsters in the room every tick until one appears.
        final AtomicReference<net.minecraft.world.entity.Mob> spawned = new AtomicReference<>();
        // Counts test ticks so that spawn attempts begin only after tick 40.
        final AtomicInteger ticks = new AtomicInteger();
        helper.onEachTick(() -> {
            if (level.getGameTime() % 20 == 0) {
                MalpLinks.load(server, malp.getUUID());
            }

            // Attempts stop once a mob has been recorded.
            if (ticks.incrementAndGet() > 40 && spawned.get() == null) {
                // Vanilla's spawn attempt for a single position. The first predicate accepts every
                // candidate, and the callback records the mob that spawned.
                net.minecraft.world.level.NaturalSpawner.spawnCategoryForPosition(
                        MobCategory.MONSTER,
                        level,
                        level.getChunkAt(room),
                        room,
                        (type, at, pos, chunk) -> true,
                        (mob, chunk) -> spawned.set(mob));
            }
        });
        MalpLinks.load(server, malp.getUUID());
        // The cleanup follows the assertion, so it runs only once a mob exists.
        helper.succeedWhen(() -> {
            helper.assertTrue(spawned.get() != null, "Nothing spawned near the MALP");
            spawned.get().discard();
            malp.discard();
        });
    }

    /** A MALP in lava is destroyed. */
    private static void burnsInLava(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 4, 8);
        // Lava replaces the air where the MALP will stand, on the stone floor.
        level.setBlock(at, Blocks.LAVA.defaultBlockState(), 3);

        final MalpEntity malp = MalpGameTestsNeoForge.malp(
                level, Vec3.atBottomCenterOf(at), BatteryItem.capacity(), GlobalPos.of(level.dimension(), origin));

        // Passes once the MALP has been removed.
        helper.succeedWhen(() -> helper.assertTrue(malp.isRemoved(), "The MALP is still whole in lava"));
    }

    /** Driving into a cactus hurts a MALP. */
    private static void prickedByCactus(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 4, 12);
        // Sand goes underneath because a cactus can only stand on sand. Flag 3 sets both blocks as
        // a normal placement would.
        level.setBlock(at.below(), Blocks.SAND.defaultBlockState(), 3);
        level.setBlock(at, Blocks.CACTUS.defaultBlockState(), 3);

        // One block west of the cactus, so driving east takes it straight in.
        final MalpEntity bot = MalpGameTestsNeoForge.malp(
                level, Vec3.atBottomCenterOf(at.west()), BatteryItem.capacity(), GlobalPos.of(level.dimension(), origin));
        bot.setYRot(-90.0F); // east, into the cactus

        // Drives at full forward every tick, straight on the entity.
        helper.onEachTick(() -> bot.drive(1.0F, 0.0F));

        // Damaged or destroyed, either will do.
        helper.succeedWhen(() -> {
            // Either damage above zero or removal counts as a pass.
            helper.assertTrue(
                    bot.getDamage() > 0.0F || bot.isRemoved(), "The cactus didn't hurt the MALP");
            bot.discard();
        });
    }

    /** An explosion beside a MALP destroys it. */
    private static void explodes(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 12, 8);
        // Sits on the floor at relative (12, 1, 8).
        final MalpEntity bot = MalpGameTestsNeoForge.malp(
                level, Vec3.atBottomCenterOf(at), BatteryItem.capacity(), GlobalPos.of(level.dimension(), origin));

        // The blast comes a few ticks after it is placed.
        helper.runAfterDelay(5L, () -> level.explode(
                null, bot.getX() + 1.5D, bot.getY() + 0.5D, bot.getZ(), 4.0F, Level.ExplosionInteraction.NONE));

        // Polling starts a tick after the blast at tick 5. The blast is 1.5 blocks east and half a
        // block up, with power 4. ExplosionInteraction.NONE leaves blocks intact while still
        // hurting entities.
        helper.runAfterDelay(6L, () -> helper.succeedWhen(() ->
                helper.assertTrue(bot.isRemoved(), "The MALP survived the explosion")));
    }

    /** A loaded MALP in the End keeps the dragon arena running. */
    private static void runsEndArena(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel end = helper.getLevel().getServer().getLevel(Level.END);
        // The End must exist and have a dragon fight; otherwise the arena this test is about isn't
        // there.
        if (end == null || end.getDragonFight() == null) {
            throw helper.assertionException(Component.literal("There is no End with a dragon fight"));
        }

        // Placed at (0.5, 80, 40.5) in the End, paired with the overworld origin.
        final MalpEntity bot = MalpGameTestsNeoForge.malp(
                end, new Vec3(0.5D, 80.0D, 40.5D), BatteryItem.capacity(), GlobalPos.of(helper.getLevel().dimension(), origin));

        // A point well out in the arena, away from the MALP.
        final BlockPos far = new BlockPos(100, 64, -100);

        final MinecraftServer server = end.getServer();
        // Reloads every 20 game ticks of the End's own clock.
        helper.onEachTick(() -> {
            if (end.getGameTime() % 20 == 0) {
                MalpLinks.load(server, bot.getUUID());
            }
        });
        MalpLinks.load(server, bot.getUUID());

        // (100, 64, −100) must become entity-ticking. discard runs only once it is.
        helper.succeedWhen(() -> {
            helper.assertTrue(end.isPositionEntityTicking(far), "The arena isn't running at " + far);
            bot.discard();
        });
    }

    /** A player at `at` holding a tablet charged to `energy` and paired with `paired`. */
    private static ServerPlayer tabletHolder(
            final GameTestHelper helper, final Vec3 at, final double energy, final MalpEntity paired) {
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.teleportTo(at.x, at.y, at.z);
        // Slot 0 is selected, so the main hand is hotbar slot 0. tabletLeavesHand switches away
        // from this slot and back.
        player.getInventory().setSelectedSlot(0);
        // The tablet already holds its battery and server pairing when it goes into the hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, MalpGameTestsNeoForge.tablet(energy, paired));
        return player;
    }

    /** A tablet holding `energy`, paired with `paired`. */
    private static ItemStack tablet(final double energy, final MalpEntity paired) {
        final ItemStack tablet = new ItemStack(SGItems.MALP_TABLET);
        // The battery is stored inside the tablet item.
        MalpTabletItem.setBattery(tablet, MalpGameTestsNeoForge.battery(energy));
        // Pairs through the server of the MALP's level. forgedTabletReachesNone shows that only
        // this kind of pairing counts.
        MalpTabletItem.pair(paired.level().getServer(), tablet, paired.getUUID());
        return tablet;
    }

    /**
     * A tablet whose MALP list is written by hand reaches nothing: only pairings the server made
     * count, and only while they last.
     */
    private static void forgedTabletReachesNone(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        final MalpEntity bot = MalpGameTestsNeoForge.malp(
                level, Vec3.atBottomCenterOf(at), BatteryItem.capacity(), GlobalPos.of(level.dimension(), at.north(5)));

        // A tablet with its MALP list and id written by hand.
        final ItemStack forged = new ItemStack(SGItems.MALP_TABLET);
        // Writes the data components a real pairing would leave, without any record on the server.
        forged.set(SGDataComponents.TABLET_MALPS, List.of(bot.getUUID()));
        forged.set(SGDataComponents.TABLET_ID, UUID.randomUUID());
        helper.assertTrue(
                MalpTabletItem.paired(level.getServer(), forged).isEmpty(),
                "A tablet the server never paired reaches the MALP");

        // A tablet the server paired reaches the MALP.
        final ItemStack real = MalpGameTestsNeoForge.tablet(BatteryItem.capacity(), bot);
        // A real tablet must report exactly this one MALP.
        helper.assertTrue(
                MalpTabletItem.paired(level.getServer(), real).equals(List.of(bot.getUUID())),
                "A paired tablet doesn't reach its MALP");

        // Once unpaired, writing the list back doesn't help.
        MalpTabletItem.unpair(level.getServer(), real, bot.getUUID());
        // Rewriting the list after the server has unpaired the MALP must not bring the pairing
        // back.
        real.set(SGDataComponents.TABLET_MALPS, List.of(bot.getUUID()));
        helper.assertTrue(
                MalpTabletItem.paired(level.getServer(), real).isEmpty(),
                "An unpaired tablet given its list back reaches the MALP");

        bot.discard();
        helper.succeed();
    }

    /** The owner and operators pair tablets with a MALP, others can't, and the console stays paired. */
    private static void tabletPairs(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        MalpGameTestsNeoForge.placeConsole(level, at, Direction.NORTH);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity bot = MalpGameTestsNeoForge.malp(
                level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        final ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        final ServerPlayer other = helper.makeMockServerPlayerInLevel();
        final ServerPlayer operator = helper.makeMockServerPlayerInLevel();
        // Ownership is set directly, so neither the operator nor the other player is the owner.
        bot.setOwner(owner.getUUID());

        // Four empty tablets: two for the owner, one for the other player and one for the
        // operator.
        final ItemStack owners = new ItemStack(SGItems.MALP_TABLET);
        final ItemStack spare = new ItemStack(SGItems.MALP_TABLET);
        final ItemStack others = new ItemStack(SGItems.MALP_TABLET);
        final ItemStack operators = new ItemStack(SGItems.MALP_TABLET);

        // The owner pairs the same tablet twice, and a second one.
        MalpGameTestsNeoForge.useTablet(owner, owners, bot);
        // Pairing the same tablet again must not add a second entry.
        MalpGameTestsNeoForge.useTablet(owner, owners, bot);
        MalpGameTestsNeoForge.useTablet(owner, spare, bot);
        // The other player's attempt must leave their tablet empty.
        MalpGameTestsNeoForge.useTablet(other, others, bot);
        level.getServer()
                .getPlayerList()
                .op(operator.nameAndId(), Optional.of(LevelBasedPermissionSet.GAMEMASTER), Optional.empty());
        // deop sits in finally, so a failed pairing can't leave the player an operator.
        try {
            MalpGameTestsNeoForge.useTablet(operator, operators, bot);
        } finally {
            level.getServer().getPlayerList().deop(operator.nameAndId());
        }

        // Paired twice, the MALP is listed once.
        helper.assertTrue(
                MalpTabletItem.malps(owners).equals(List.of(bot.getUUID())),
                "The owner's tablet lists " + MalpTabletItem.malps(owners));
        helper.assertTrue(
                MalpTabletItem.malps(spare).contains(bot.getUUID()), "A second tablet didn't pair");
        helper.assertTrue(MalpTabletItem.malps(operators).contains(bot.getUUID()), "An operator couldn't pair");
        // Checked last among the tablets, after the owner's and operator's succeeded.
        helper.assertTrue(MalpTabletItem.malps(others).isEmpty(), "Another player paired the MALP");

        // Pairing a tablet leaves the console's pairing alone.
        helper.assertTrue(console.equals(bot.console()), "Pairing with a tablet unpaired the console");
        helper.assertTrue(
                MalpRegistry.get(level.getServer()).pairedWith(console).stream()
                        .anyMatch(entry -> entry.id().equals(bot.getUUID())),
                "The console no longer lists the MALP");

        // The commands pair and unpair the tablet in the player's hand.
        other.setItemInHand(InteractionHand.MAIN_HAND, others);
        // The commands name the MALP by the first eight characters of its UUID.
        final String name = bot.getUUID().toString().substring(0, 8);
        // Runs with the other player as the source's entity, so the tablet in that player's main
        // hand is the one paired. The same player's earlier sneak-use failed.
        MalpGameTestsNeoForge.command(level, other, "sgcraft malp pair_tablet " + name);
        helper.assertTrue(MalpTabletItem.malps(others).contains(bot.getUUID()), "The command didn't pair");

        // The unpair command must empty the same tablet again.
        MalpGameTestsNeoForge.command(level, other, "sgcraft malp unpair_tablet " + name);
        helper.assertTrue(MalpTabletItem.malps(others).isEmpty(), "The command didn't unpair");

        bot.discard();
        helper.succeed();
    }

    /** {@code player} uses `tablet` on the MALP while sneaking. */
    private static void useTablet(final ServerPlayer player, final ItemStack tablet, final MalpEntity bot) {
        // Stands the player 1.5 blocks east of the MALP and puts the tablet in the main hand.
        player.teleportTo(bot.getX() + 1.5D, bot.getY(), bot.getZ());
        player.setItemInHand(InteractionHand.MAIN_HAND, tablet);
        // Sneaking is set only around the interact call and cleared afterwards, so later
        // interactions by the same player aren't sneak-uses.
        player.setShiftKeyDown(true);
        bot.interact(player, InteractionHand.MAIN_HAND, bot.position());
        player.setShiftKeyDown(false);
    }

    /** Runs `command` as `player`, with its output suppressed. */
    private static void command(final ServerLevel level, final ServerPlayer player, final String command) {
        // Like the other command helper, but with player as the source's entity, so commands that
        // act on a held item see that player's hand.
        level.getServer()
                .getCommands()
                .performPrefixedCommand(
                        level.getServer().createCommandSourceStack().withLevel(level).withEntity(player).withSuppressedOutput(),
                        command);
    }

    /** A tablet near its MALP shows the feed and drives it, and closing the tablet ends the view. */
    private static void tabletDrives(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity bot = MalpGameTestsNeoForge.malp(
                level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        final ServerPlayer player = MalpGameTestsNeoForge.tabletHolder(
                helper, Vec3.atBottomCenterOf(at), BatteryItem.capacity(), bot);

        final List<CustomPacketPayload> packets = new ArrayList<>();
        RemoteViews.redirect(player, packets::add);
        // Opens from the main hand. The tablet's server pairing decides which MALP it selects.
        MalpLinks.openTablet(player, InteractionHand.MAIN_HAND);

        // The first session on this MALP must count both as at the tablet and as driving.
        helper.assertTrue(
                MalpLinks.atTablet(player) && MalpLinks.driving(player), "The player isn't driving");
        helper.assertTrue(
                MalpLinks.selected(player).equals(Optional.of(bot.getUUID())), "The MALP isn't chosen");
        helper.assertTrue(
                MalpLinks.feed(player).orElse(null) == MalpPayloads.Feed.LIVE,
                "The feed isn't live: " + MalpLinks.feed(player));
        helper.assertTrue(RemoteViews.watching(player, bot), "The player isn't watching the MALP");

        final Vec3 start = bot.position();
        // Drives forward each tick through the session. After 20 ticks the MALP must have moved
        // more than half a block.
        helper.onEachTick(() -> MalpLinks.drive(player, new MalpPayloads.Drive(1.0F, 0.0F, 0.0F, 0.0F)));

        helper.runAfterDelay(20L, () -> {

            helper.assertTrue(
                    bot.position().subtract(start).horizontalDistance() > 0.5D, "The MALP never drove");
            helper.assertTrue(
                    MalpLinks.feed(player).orElse(null) == MalpPayloads.Feed.LIVE,
                    "The feed shows " + MalpLinks.feed(player) + ", not live");

            // Closing the tablet ends the view.
            MalpLinks.close(player);
            // close ends the view at once, with no tick in between.
            helper.assertTrue(!RemoteViews.watching(player, bot), "The view went on after the screen closed");

            RemoteViews.unredirect(player);
            bot.discard();
            helper.succeed();
        });
    }

    /** A tablet pays for the feed out of its own charge, and a flat one loses the feed. */
    private static void tabletDrains(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity bot = MalpGameTestsNeoForge.malp(
                level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        // The test needs a drain above zero.
        final double drain = MalpSettings.current().tabletDrain();
        // A drain of zero would never empty the fifteen-tick tablet, so a positive drain is
        // checked first.
        helper.assertTrue(drain > 0.0D, "The test needs tablets to use gate energy, not " + drain);

        // The command changes the drain; it is put back after.
        try {
            // Raises the drain by 3 through the command and checks the exact new value. finally
            // puts the original back.
            MalpGameTestsNeoForge.command(level, "sgcraft malp tablet_drain " + (drain + 3.0D));
            helper.assertTrue(MalpSettings.current().tabletDrain() == drain + 3.0D, "The command didn't change the drain");
        } finally {
            MalpGameTestsNeoForge.command(level, "sgcraft malp tablet_drain " + drain);
        }

        // Four tablets: well charged, charged for fifteen ticks, flat, and without a battery.
        final Vec3 stand = Vec3.atBottomCenterOf(at);
        // 125 GE is the known starting charge from which the steady tablet's use is measured.
        final ServerPlayer steady = MalpGameTestsNeoForge.tabletHolder(helper, stand, 125.0D, bot);
        // Exactly fifteen ticks' worth of drain, so this tablet runs dry well before the check at
        // tick 30.
        final ServerPlayer flat = MalpGameTestsNeoForge.tabletHolder(helper, stand, 15.0D * drain, bot);
        final ServerPlayer empty = MalpGameTestsNeoForge.tabletHolder(helper, stand, 0.0D, bot);
        final ServerPlayer none = MalpGameTestsNeoForge.tabletHolder(helper, stand, 0.0D, bot);
        // Taking the battery out of the fourth tablet gives one with no battery at all, which must
        // be reported the same way as a flat one.
        MalpTabletItem.setBattery(none.getMainHandItem(), ItemStack.EMPTY);

        for (final ServerPlayer player : List.of(steady, flat, empty, none)) {
            MalpLinks.openTablet(player, InteractionHand.MAIN_HAND);
        }
        helper.assertTrue(
                MalpLinks.feed(steady).orElse(null) == MalpPayloads.Feed.LIVE,
                "The charged tablet's feed isn't live: " + MalpLinks.feed(steady));
        // A flat tablet and one without a battery must both show NO_TABLET_POWER straight after
        // opening.
        for (final ServerPlayer player : List.of(empty, none)) {
            helper.assertTrue(
                    MalpLinks.feed(player).orElse(null) == MalpPayloads.Feed.NO_TABLET_POWER,
                    "A tablet with no charge shows " + MalpLinks.feed(player));
        }

        helper.runAfterDelay(30L, () -> {

            // The tablet charged for fifteen ticks has run dry.
            helper.assertTrue(
                    MalpLinks.feed(flat).orElse(null) == MalpPayloads.Feed.NO_TABLET_POWER,
                    "The run down tablet shows " + MalpLinks.feed(flat));
            // Closed before its energy is read; the energy must be exactly 0.
            MalpLinks.close(flat);
            helper.assertTrue(
                    MalpTabletItem.energy(flat.getMainHandItem()) == 0.0D,
                    "The run down tablet still holds " + MalpTabletItem.energy(flat.getMainHandItem()) + " GE");
        });

        helper.runAfterDelay(41L, () -> {

            // The charged tablet used about forty ticks' worth of drain.
            MalpLinks.close(steady);
            // The energy used is how much of the starting 125 GE is gone by tick 41.
            final double used = 125.0D - MalpTabletItem.energy(steady.getMainHandItem());
            // Worked example: with a drain of d per tick, about 40 ticks use about 40d. The check
            // accepts 38d to 43d, with 1e-9 added at each end for rounding.
            helper.assertTrue(
                    used >= 38.0D * drain - 1e-9D && used <= 43.0D * drain + 1e-9D,
                    "The tablet used " + used + " GE in about 40 ticks, not " + (40.0D * drain));
            MalpLinks.close(empty);
            MalpLinks.close(none);
            bot.discard();
            helper.succeed();
        });
    }

    /** A tablet's signal follows its holder out of range and back. */
    private static void tabletSignalFollows(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity bot = MalpGameTestsNeoForge.malp(
                level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        final Vec3 near = Vec3.atBottomCenterOf(at);
        final ServerPlayer player = MalpGameTestsNeoForge.tabletHolder(helper, near, BatteryItem.capacity(), bot);
        // Opens with the holder standing 3 blocks north of the MALP.
        MalpLinks.openTablet(player, InteractionHand.MAIN_HAND);
        helper.assertTrue(
                MalpLinks.feed(player).orElse(null) == MalpPayloads.Feed.LIVE,
                "The feed isn't live: " + MalpLinks.feed(player));

        // Far out of range, the signal is lost.
        player.teleportTo(near.x, near.y, near.z + MalpSettings.current().signalRange() + 2_000.0D);
        // Ten ticks after the move, range plus 2,000 blocks south, the feed must show NO_SIGNAL
        // and the tablet must still be open.
        helper.runAfterDelay(10L, () -> {
            helper.assertTrue(
                    MalpLinks.feed(player).orElse(null) == MalpPayloads.Feed.NO_SIGNAL,
                    "The feed shows " + MalpLinks.feed(player) + " out of range, not no signal");
            // The tablet stays open, and back in range the feed returns.
            helper.assertTrue(
                    MalpLinks.atTablet(player), "Walking away closed the tablet");
            // Back at the starting spot; ten more ticks are allowed for the feed to return.
            player.teleportTo(near.x, near.y, near.z);
        });

        helper.runAfterDelay(20L, () -> {
            helper.assertTrue(
                    MalpLinks.feed(player).orElse(null) == MalpPayloads.Feed.LIVE,
                    "The feed shows " + MalpLinks.feed(player) + " back in range, not live");
            MalpLinks.close(player);
            bot.discard();
            helper.succeed();
        });
    }

    /** An open gate near the holder relays a tablet's signal to a MALP beyond the far gate. */
    private static void tabletSignalRelays(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final Stargate a = SGGameTestsNeoForge.place(helper, origin, 9);
        final Stargate b = SGGameTestsNeoForge.place(helper, origin.east(128), 9);
        a.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, SGGameTestsNeoForge.server(helper));

        // A player by gate A, holding a tablet.
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // 5 blocks north of gate A's position.
        final Vec3 byGate = Vec3.atBottomCenterOf(a.position().pos().north(5));
        player.teleportTo(byGate.x, byGate.y, byGate.z);
        final ItemStack stack = new ItemStack(SGItems.MALP_TABLET);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // A tablet controller built directly, with no session, so signal can be asked for any
        // player position without opening anything.
        final MalpController tablet =
                new MalpController.Tablet(InteractionHand.MAIN_HAND, stack, level.dimension());

        final Vec3 malp = Vec3.atCenterOf(b.position().pos().north(5));
        // A range of 30 against gates 128 blocks apart, as in relayedSignal.
        final int range = 30;
        helper.assertTrue(
                !tablet.signal(player, level.dimension(), malp, range).reaches(), "The tablet reaches the MALP before any gate is open");

        final AtomicReference<DialResult> dialResult = new AtomicReference<>();
        a.dial(SGGameTestsNeoForge.addressOf(b, a), DialMode.QUICK, SGGameTestsNeoForge.server(helper)).thenAccept(dialResult::set);

        // 110 ticks are allowed for the quick dial to connect, and the dial result is checked
        // first.
        helper.runAfterDelay(110L, () -> {

            helper.assertTrue(dialResult.get() == DialResult.CONNECTED, "The dial ended " + dialResult.get());

            // Through the open wormhole, the signal is relayed from A to B.
            final MalpSignal signal = tablet.signal(player, level.dimension(), malp, range);
            helper.assertTrue(signal.kind() == MalpSignal.Kind.RELAYED, "The signal is " + signal.kind());
            helper.assertTrue(
                    signal.near().equals(Optional.of(a.position())) && signal.far().equals(Optional.of(b.position())),
                    "The signal went the wrong way");

            // Walking out of range of gate A loses the relay.
            player.teleportTo(byGate.x, byGate.y, byGate.z - (30 + 10));
            // Moved 40 blocks farther north, 45 from gate A and beyond the 30-block range, so the
            // relay must stop.
            helper.assertTrue(
                    !tablet.signal(player, level.dimension(), malp, range).reaches(),
                    "The signal reached through a gate the player walked away from");

            // The wormhole is closed before succeeding, so the gates don't stay connected.
            a.disconnect(SGGameTestsNeoForge.server(helper));
            helper.succeed();
        });
    }

    /**
     * The first to open a MALP's feed drives; consoles and tablets opened later only watch, and go
     * offline when the driver leaves.
     */
    private static void tabletFirstDrives(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        // A player at the MALP's console.
        final ServerPlayer atConsole = MalpGameTestsNeoForge.driverAt(helper, at);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity bot = MalpGameTestsNeoForge.malp(
                level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        // Both tablet holders stand 3 blocks east of the console.
        final Vec3 stand = Vec3.atBottomCenterOf(at.east(3));
        final ServerPlayer first = MalpGameTestsNeoForge.tabletHolder(helper, stand, BatteryItem.capacity(), bot);
        final ServerPlayer second = MalpGameTestsNeoForge.tabletHolder(helper, stand, BatteryItem.capacity(), bot);

        // The order matters: first tablet, then console, then second tablet. The first to open
        // must drive.
        MalpLinks.openTablet(first, InteractionHand.MAIN_HAND);
        MalpLinks.open(atConsole, console);
        MalpLinks.openTablet(second, InteractionHand.MAIN_HAND);

        // The first tablet drives; the console and the second tablet only watch.
        helper.assertTrue(MalpLinks.driving(first), "The first player isn't driving");
        // Each watcher must be view only, have the driven MALP selected and a LIVE feed, and then
        // try to steer and to work the lamp.
        for (final ServerPlayer watcher : List.of(atConsole, second)) {
            helper.assertTrue(
                    MalpLinks.viewOnly(watcher) && !MalpLinks.driving(watcher),
                    "A later player isn't only watching");
            helper.assertTrue(
                    MalpLinks.selected(watcher).equals(Optional.of(bot.getUUID())),
                    "A watcher doesn't watch the driven MALP");
            helper.assertTrue(
                    MalpLinks.feed(watcher).orElse(null) == MalpPayloads.Feed.LIVE,
                    "A watcher's feed isn't live: " + MalpLinks.feed(watcher));

            // A watcher steers nothing, not with a console's buttons and not with a tablet's.
            MalpLinks.drive(watcher, new MalpPayloads.Drive(0.0F, 0.0F, 20.0F, 10.0F));
            MalpLinks.action(watcher, MalpPayloads.ConsoleAction.of(MalpPayloads.ConsoleAction.Kind.LAMP));
        }
        // The camera is still centred and the lamp off, since the driver never touched them.
        helper.assertTrue(
                bot.mastYaw() == 0.0F && bot.mastPitch() == 0.0F, "A watcher turned the camera");
        helper.assertTrue(!bot.lamp(), "A watcher worked the lamp");

        // When the driver leaves, the watchers' feeds go offline.
        MalpLinks.close(first);
        // With the driver closed, both the console's watcher and the second tablet's must show
        // OFF.
        for (final ServerPlayer watcher : List.of(atConsole, second)) {
            helper.assertTrue(
                    MalpLinks.feed(watcher).orElse(null) == MalpPayloads.Feed.OFF,
                    "A watcher's feed shows " + MalpLinks.feed(watcher) + " once the driver left, not offline");
        }

        // Opened again, the console's player drives and the tablet only watches.
        MalpLinks.open(atConsole, console);
        // The console is opened first this time, so the console's player must drive and the tablet
        // must only watch.
        MalpLinks.openTablet(second, InteractionHand.MAIN_HAND);
        helper.assertTrue(
                MalpLinks.driving(atConsole), "Opening the console again didn't make its player drive");
        helper.assertTrue(
                MalpLinks.viewOnly(second), "The tablet opened after the console isn't only watching");

        MalpLinks.close(atConsole);
        MalpLinks.close(second);
        bot.discard();
        helper.succeed();
    }

    /** Changing slot, emptying the hand, or taking damage closes a tablet. */
    private static void tabletLeavesHand(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        final GlobalPos console = GlobalPos.of(level.dimension(), at);
        final MalpEntity bot = MalpGameTestsNeoForge.malp(
                level, Vec3.atBottomCenterOf(at.south(3)), BatteryItem.capacity(), console);

        final ServerPlayer player = MalpGameTestsNeoForge.tabletHolder(
                helper, Vec3.atBottomCenterOf(at), BatteryItem.capacity(), bot);
        // Kept so that the same stack can be put back after the hand is emptied.
        final ItemStack tablet = player.getMainHandItem();

        // The player counts as loaded, so damage applies to them.
        player.connection.markClientLoaded();
        MalpLinks.openTablet(player, InteractionHand.MAIN_HAND);
        helper.assertTrue(MalpLinks.atTablet(player), "The tablet didn't open");

        // Selecting slot 1 leaves the tablet in slot 0 but out of the hand. Two ticks are allowed
        // for the session to end.
        player.getInventory().setSelectedSlot(1);
        helper.runAfterDelay(2L, () -> {
            helper.assertTrue(!MalpLinks.linked(player), "Changing slot didn't close the tablet");

            // Back on the tablet's slot, it opens again.
            player.getInventory().setSelectedSlot(0);
            // Reopening from slot 0 must work again after the slot change.
            MalpLinks.openTablet(player, InteractionHand.MAIN_HAND);
            helper.assertTrue(MalpLinks.atTablet(player), "The tablet didn't open again");

            // Empties the hand directly, with the slot still selected. Two more ticks pass before
            // the check.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        });

        helper.runAfterDelay(4L, () -> {
            helper.assertTrue(
                    !MalpLinks.linked(player), "Taking the tablet away didn't close it");

            // Put the tablet back and open it.
            player.setItemInHand(InteractionHand.MAIN_HAND, tablet);
            MalpLinks.openTablet(player, InteractionHand.MAIN_HAND);

            // Damage closes it, as at a console.
            helper.assertTrue(
                    player.hurtServer(level, level.damageSources().fellOutOfWorld(), 1.0F), "The player took no damage");
            // The hit must both land and end the tablet session.
            helper.assertTrue(!MalpLinks.linked(player), "Damage didn't close the tablet");

            bot.discard();
            helper.succeed();
        });
    }

    /** Only its owner packs up, opens or renames a MALP; one with no owner anyone can pack up. */
    private static void handledByOwner(final GameTestHelper helper, final BlockPos origin) {
        final BlockPos at = MalpGameTestsNeoForge.inside(helper, 24, 3);
        final ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        final ServerPlayer other = helper.makeMockServerPlayerInLevel();
        for (final ServerPlayer player : List.of(owner, other)) {
            player.teleportTo(at.getX() + 0.5D, at.getY(), at.getZ() - 1.5D);
        }
        // The owner places the MALP, so its owner is set from the placing player.
        final MalpEntity malp = MalpGameTestsNeoForge.place(helper, owner, new ItemStack(SGItems.MALP), at.below());

        // Another player can't pack it up, open its battery, or rename it.
        other.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Sneaking with an empty hand is the pack-up gesture. For the other player it must leave
        // the MALP in the world.
        other.setShiftKeyDown(true);
        malp.interact(other, InteractionHand.MAIN_HAND, malp.position());
        other.setShiftKeyDown(false);
        helper.assertTrue(!malp.isRemoved(), "Another player packed up the MALP");

        // The same empty-handed interaction without sneaking must not open the MALP's menu for the
        // other player.
        malp.interact(other, InteractionHand.MAIN_HAND, malp.position());
        helper.assertTrue(!(other.containerMenu instanceof MalpMenu), "Another player opened the MALP's battery");

        // The name tag is named Mine now. A refused rename must leave the MALP unnamed and the tag
        // unused.
        final ItemStack tag = new ItemStack(Items.NAME_TAG);
        tag.set(DataComponents.CUSTOM_NAME, Component.literal("Mine now"));
        other.setItemInHand(InteractionHand.MAIN_HAND, tag);
        malp.interact(other, InteractionHand.MAIN_HAND, malp.position());
        helper.assertTrue(malp.getCustomName() == null && !tag.isEmpty(), "Another player renamed the MALP");

        // The owner packs it up into their inventory.
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The same gesture from the owner must succeed.
        owner.setShiftKeyDown(true);
        malp.interact(owner, InteractionHand.MAIN_HAND, malp.position());
        owner.setShiftKeyDown(false);
        // Packing must remove the entity and put a MALP item in the owner's inventory.
        helper.assertTrue(
                malp.isRemoved() && owner.getInventory().hasAnyMatching(stack -> stack.is(SGItems.MALP)),
                "The owner couldn't pack up the MALP");

        // Anyone can pack up a MALP no one owns.
        final MalpEntity ownerless = MalpGameTestsNeoForge.place(helper, owner, new ItemStack(SGItems.MALP), at.below().east(3));
        // Clearing the owner after placing gives a MALP that nobody owns, which the other player
        // must be able to pack up.
        ownerless.setOwner(null);
        other.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        other.setShiftKeyDown(true);
        ownerless.interact(other, InteractionHand.MAIN_HAND, ownerless.position());
        other.setShiftKeyDown(false);
        helper.assertTrue(ownerless.isRemoved(), "A MALP no one owns couldn't be packed up");
        helper.succeed();
    }

    /**
     * Sneak-using a tablet opens its battery menu, which charges the tablet as soon as a battery
     * goes in and keeps the tablet where it is while open.
     */
    private static void tabletBatteryMenu(final GameTestHelper helper, final BlockPos origin) {
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();

        // Sneak-using an empty tablet opens its battery menu.
        final ItemStack tablet = new ItemStack(SGItems.MALP_TABLET);
        // Selects hotbar slot 0, so the main hand is that slot. The later PICKUP click targets the
        // same slot through the menu.
        player.getInventory().setSelectedSlot(0);
        player.setItemInHand(InteractionHand.MAIN_HAND, tablet);

        // Sneaking is held only for the use call.
        player.setShiftKeyDown(true);
        tablet.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);

        helper.assertTrue(player.containerMenu instanceof MalpMenu, "The battery menu didn't open");
        final MalpMenu menu = (MalpMenu) player.containerMenu;
        // The TABLET data slot set to 1 marks a tablet's menu.
        helper.assertTrue(menu.data().get(MalpMenu.TABLET) == 1, "The menu isn't a tablet's");

        // A half-charged battery put in the slot charges the tablet at once.
        menu.getSlot(0).set(MalpGameTestsNeoForge.battery(BatteryItem.capacity() / 2L));
        // Half of capacity goes in, and the tablet must hold exactly that straight away, with no
        // tick in between.
        helper.assertTrue(
                MalpTabletItem.energy(tablet) == BatteryItem.capacity() / 2L,
                "The tablet holds " + MalpTabletItem.energy(tablet) + " GE after a battery was put in");
        // Half charge must show as 50 percent in the menu's data.
        helper.assertTrue(menu.data().get(MalpMenu.PERCENT) == 50, "The menu shows " + menu.data().get(MalpMenu.PERCENT) + "%");

        // The tablet can't be picked up or swapped out while its menu is open.
        final int hotbar = menu.slots.size() - 9;
        // slots.size() − 9 is the menu's first hotbar slot when the player's inventory ends the
        // slot list, as in vanilla menus. That is where the tablet sits.
        menu.clicked(hotbar, 0, net.minecraft.world.inventory.ContainerInput.PICKUP, player);
        // SWAP with button 0 would exchange the battery slot with hotbar slot 0, which holds the
        // tablet.
        menu.clicked(0, 0, net.minecraft.world.inventory.ContainerInput.SWAP, player);
        // The same stack object must still be in the hand, with nothing on the cursor.
        helper.assertTrue(
                player.getMainHandItem() == tablet && menu.getCarried().isEmpty(),
                "The tablet was moved while its menu was open");

        // Shift-clicking the battery takes it out of the tablet.
        menu.clicked(0, 0, net.minecraft.world.inventory.ContainerInput.QUICK_MOVE, player);
        // QUICK_MOVE on slot 0 must take the battery out, leaving the tablet without one.
        helper.assertTrue(MalpTabletItem.battery(tablet).isEmpty(), "The battery taken out is still in the tablet");
        // Closing the container leaves no menu open on the mock player.
        player.closeContainer();
        helper.succeed();
    }

    /**
     * A MALP sent through a gate keeps its battery, console, name, owner and settings, and the
     * registry follows it to the other world.
     */
    private static void keepsItself(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final ServerLevel nether = level.getServer().getLevel(Level.NETHER);
        if (nether == null) {
            throw helper.assertionException(Component.literal("There is no Nether"));
        }

        // Gate B in the Nether, with the chunks around it forced loaded.
        final BlockPos far = new BlockPos(origin.getX(), 80, origin.getZ());
        // The 3 by 3 chunks around gate B are forced loaded, so the Nether end stays loaded with
        // no player there. They are released at the end.
        final net.minecraft.world.level.ChunkPos chunk = net.minecraft.world.level.ChunkPos.containing(far);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                nether.setChunkForced(chunk.x() + x, chunk.z() + z, true);
            }
        }

        // Gate B uses a north-facing orientation, and the same facing is used for both local
        // frames.
        final net.minecraft.core.FrontAndTop orientation = net.minecraft.core.FrontAndTop.NORTH_UP;
        final net.minecraft.core.Direction facing = net.minecraft.core.Direction.NORTH;
        // FORCE placement, through the public API, of a 9-chevron Milky Way gate at origin's x and
        // z and y 80, without fixtures.
        final com.valsalor.sgcraft.api.gate.PlacementResult placed =
                SGCraftApi.get().stargates().place(
                        GatePlacement.builder()
                                .position(GlobalPos.of(Level.NETHER, far))
                                .orientation(orientation)
                                .type(SGGameTestsNeoForge.type(helper, GateTypes.MILKY_WAY))
                                .chevrons(9)
                                .mode(PlacementMode.FORCE)
                                .noFixtures()
                                .build(),
                        SGGameTestsNeoForge.server(helper));
        helper.assertTrue(placed.status() == com.valsalor.sgcraft.api.gate.PlacementResult.Status.PLACED, "Placing gate B failed: " + placed.status());
        // orElseThrow fails the test if the PLACED result carries no gate.
        final Stargate b = placed.gate().orElseThrow();

        // Clear the blocks in front of gate B.
        final com.valsalor.sgcraft.mod.gate.GateFrame there =
                new com.valsalor.sgcraft.mod.gate.GateFrame(far, facing);
        // Clears a space 5 wide, 4 high and 4 deep in the frame's local coordinates in front of
        // gate B, so arrivals aren't blocked.
        for (int x = -2; x <= 2; x++) {
            for (int y = 1; y <= 4; y++) {
                for (int z = 1; z <= 4; z++) {
                    nether.setBlock(there.block(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        // Gate A stands in the overworld test area and is set to need no power and deal no opening
        // damage.
        final Stargate a = SGGameTestsNeoForge.place(helper, origin, 9);
        a.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, SGGameTestsNeoForge.server(helper));

        final AtomicReference<DialResult> dialResult = new AtomicReference<>();
        a.dial(SGGameTestsNeoForge.addressOf(b, a), DialMode.QUICK, SGGameTestsNeoForge.server(helper))
                .thenAccept(dialResult::set);

        // Gate A's local frame, used to place points relative to its horizon.
        final com.valsalor.sgcraft.mod.gate.GateFrame frame =
                new com.valsalor.sgcraft.mod.gate.GateFrame(a.position().pos(), facing);
        // Six blocks north of origin. No console block is placed there; only the pairing is
        // compared after the crossing.
        final GlobalPos console = GlobalPos.of(level.dimension(), origin.north(6));
        final java.util.concurrent.atomic.AtomicReference<MalpEntity> sent = new java.util.concurrent.atomic.AtomicReference<>();

        // At tick 130, after the dial has had time to connect, the MALP is created 0.8 blocks in
        // front of the horizon in frame depth.
        helper.runAfterDelay(130L, () -> {
            helper.assertTrue(dialResult.get() == DialResult.CONNECTED, "The dial ended " + dialResult.get());

            // A MALP in front of gate A's horizon, moved behind it a few ticks later to cross.
            final MalpEntity bot = MalpGameTestsNeoForge.malp(level, frame.toWorld(new Vec3(0.0D, 1.0D, 0.8D)), 12_345.0D, console);
            // No gravity keeps it at the set height while it waits to be moved.
            bot.setNoGravity(true);
            // The 12,345 GE charge, name, owner and powerRequired false all differ from defaults,
            // so each check on arrival shows that the value was carried across.
            bot.setCustomName(Component.literal("Test Probe"));
            bot.setOwner(MalpGameTestsNeoForge.OWNER);
            bot.setOptions(MalpOptions.DEFAULTS.withPowerRequired(false));
            sent.set(bot);
        });

        // Three ticks later the MALP is set 0.4 behind, so it crosses the horizon, which lies
        // between depths 0.8 and −0.4.
        helper.runAfterDelay(133L, () -> {
            final Vec3 behind = frame.toWorld(new Vec3(0.0D, 1.0D, -0.4D));
            sent.get().setPos(behind.x, behind.y, behind.z);
        });

        // From tick 136 the checks poll until the MALP is found in the Nether with everything
        // intact.
        helper.runAfterDelay(136L, () -> helper.succeedWhen(() -> {
            final UUID id = sent.get().getUUID();
            helper.assertTrue(nether.getEntity(id) instanceof MalpEntity, "The MALP isn't in the Nether");
            final MalpEntity arrived = (MalpEntity) nether.getEntity(id);

            // The energy must match exactly, so nothing was spent or recharged on the way through.
            helper.assertTrue(arrived.energy() == 12_345.0D, "Its battery holds " + arrived.energy() + " GE");
            helper.assertTrue(
                    console.equals(arrived.console()), "It lost its console: " + arrived.console());
            helper.assertTrue(
                    "Test Probe".equals(arrived.displayName()), "It's called " + arrived.displayName());
            helper.assertTrue(
                    MalpGameTestsNeoForge.OWNER.equals(arrived.owner()), "It lost its owner: " + arrived.owner());
            helper.assertTrue(
                    !arrived.options().powerRequired(), "It lost its settings: " + arrived.options());

            // The registry entry's position must now be in the Nether dimension.
            helper.assertTrue(
                    MalpRegistry.get(level.getServer()).get(id).map(entry -> entry.position().dimension())
                                    .filter(Level.NETHER::equals)
                                    .isPresent(),
                    "The registry hasn't seen it in the Nether");

            // Cleanup follows all the assertions, so it runs once: discard, disconnect, then
            // release the chunks forced at the start.
            arrived.discard();
            a.disconnect(SGGameTestsNeoForge.server(helper));
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    nether.setChunkForced(chunk.x() + dx, chunk.z() + dz, false);
                }
            }
        }));
    }
}
