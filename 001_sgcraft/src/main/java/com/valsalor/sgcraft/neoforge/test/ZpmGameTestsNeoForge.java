/*
 * Game tests for the ZPM energy path. Each test builds gates, ZPM devices or power units in the
 * test level through the shared helpers in SGGameTestsNeoForge, then acts on them and checks
 * stored energy or dial results. register maps each test name to a static method that takes the
 * helper and an origin. device and fillBase load full ZPMs into a device or a gate base before a
 * test acts. ticking force-loads a chunk so that tests waiting with runAfterDelay still see their
 * blocks tick. The settings test changes the server's FE rates and restores them before it asserts
 * anything.
 */
package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GatePlacement;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateSize;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.PlacementResult;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.EnergyConverterBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.PowerUnitBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.energy.FeRate;
import com.valsalor.sgcraft.mod.energy.SGGateEnergy;
import com.valsalor.sgcraft.mod.gate.SGStargates;
import com.valsalor.sgcraft.mod.shield.CityShieldBlockEntity;
import com.valsalor.sgcraft.mod.zpm.ZpmDeviceBlockEntity;
import com.valsalor.sgcraft.mod.zpm.ZpmItem;
import com.valsalor.sgcraft.mod.zpm.ZpmLinks;
import com.valsalor.sgcraft.mod.zpm.ZpmSources;
import com.valsalor.sgcraft.mod.zpm.Zpms;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;

/// Game tests for zero-point modules: gates, consoles, hubs, converters and
/// city shields running on them, and the sections of the settings file.
final class ZpmGameTestsNeoForge {

    /**
     * Holds only static tests and helpers and is never instantiated.
     */
    private ZpmGameTestsNeoForge() {
    }

    /**
     * Adds twelve entries keyed by test name; Map.put means a repeated name would replace the
     * earlier entry.
     */
    static void register(final Map<String, BiConsumer<GameTestHelper, BlockPos>> tests) {
        tests.put("zpm_supergate_draws_on_zpms", ZpmGameTestsNeoForge::supergateDrawsOnZpms);
        tests.put("supergate_takes_any_power", ZpmGameTestsNeoForge::supergateTakesAnyPower);
        tests.put("gate_draws_nearest_first", ZpmGameTestsNeoForge::drawsNearestFirst);
        tests.put("zpm_console_powers_gate", ZpmGameTestsNeoForge::consolePowersGate);
        tests.put("zpm_linked_console_powers_gate", ZpmGameTestsNeoForge::linkedConsolePowersGate);
        tests.put("zpm_link_needs_device_owner", ZpmGameTestsNeoForge::linkNeedsDeviceOwner);
        tests.put("energy_converter_gives_fe", ZpmGameTestsNeoForge::converterGivesFe);
        tests.put("zpm_console_gives_no_fe", ZpmGameTestsNeoForge::consoleGivesNoFe);
        tests.put("zpm_hub_goes_further", ZpmGameTestsNeoForge::hubGoesFurther);
        tests.put("eighth_chevron_costs_a_lot", ZpmGameTestsNeoForge::eighthChevronCostsALot);
        tests.put("zpm_city_shield_runs_on_zpms", ZpmGameTestsNeoForge::cityShieldRunsOnZpms);
        tests.put("settings_file_sections", ZpmGameTestsNeoForge::settingsFileSections);
    }

    /**
     * Marks the chunk holding the given position as force-loaded so it stays loaded and ticking
     * while a delayed check waits.
     */
    static void ticking(final GameTestHelper helper, final BlockPos at) {
        final ChunkPos chunk = ChunkPos.containing(at);
        helper.getLevel().setChunkForced(chunk.x(), chunk.z(), true);
    }

    /// Fills every slot of a gate's base with full ZPMs and returns them.
    static Container fillBase(final GameTestHelper helper, final Stargate gate) {
        // The base block entity sits at the gate's own position; if anything else is there, the
        // test fails instead of returning a container.
        if (helper.getLevel().getBlockEntity(gate.position().pos()) instanceof final StargateBaseBlockEntity base) {
            for (int slot = 0; slot < base.zpms().getContainerSize(); slot++) {
                // Overwrites whatever the slot held, so every slot ends up with one full ZPM.
                base.zpms().setItem(slot, ZpmItem.full(false));
            }
            // Returns the base's live container, so callers can read how much charge a dial took
            // from it.
            return base.zpms();
        }
        throw helper.assertionException(Component.literal("There is no base"));
    }

    /**
     * Places the given block at the position, fills every ZPM slot of its block entity with a full
     * ZPM and returns that block entity; fails the test if the block entity is not a ZPM device.
     */
    private static ZpmDeviceBlockEntity device(final GameTestHelper helper, final BlockPos at, final Block block) {
        final ServerLevel level = helper.getLevel();
        // Loads the chunk first, since callers place devices as far as 40 blocks from the origin.
        level.getChunk(at);
        level.setBlock(at, block.defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(at) instanceof final ZpmDeviceBlockEntity device) {
            for (int slot = 0; slot < device.zpms().getContainerSize(); slot++) {
                device.zpms().setItem(slot, ZpmItem.full(false));
            }
            return device;
        }
        throw helper.assertionException(Component.literal("No ZPM device was placed"));
    }

    /// Sneak-using a device starts a link; completing it at the gate finishes
    /// it. A broken device drops out of the link.
    private static void linkedConsolePowersGate(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        // Gate a at the origin; the console below is placed far enough away that only a link can
        // tie it to the gate.
        final Stargate gate = SGGameTestsNeoForge.place(helper, origin, 9);
        final BlockPos far = origin.offset(0, 0, 40);
        final ZpmDeviceBlockEntity console = device(helper, far, SGBlocks.ZPM_CONSOLE);
        // At 40 blocks the console must not be picked up as a nearby source, so any later power
        // comes from the link alone.
        helper.assertTrue(!ZpmSources.devices(gate).contains(console), "A console 40 blocks away powers the gate");
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The gate is given to the linking player; the owner test below also makes the gate's
        // owner the player who links each time.
        gate.setOwner(Optional.of(player.getUUID()), SGGameTestsNeoForge.server(helper));
        // Sneak-using the device starts a pending link for this player, and complete at the gate's
        // block ends it and reports whether it did.
        ZpmLinks.sneakUse(player, far);
        helper.assertTrue(ZpmLinks.complete(player, gate.position().pos()), "Using the gate didn't finish the link");
        helper.assertTrue(ZpmSources.devices(gate).contains(console), "The linked console doesn't power the gate");
        // The first complete used up the pending link, so a second one must return false and
        // change nothing.
        helper.assertTrue(!ZpmLinks.complete(player, gate.position().pos()), "A finished link finished again");
        // Replacing the console with air must remove it from the gate's linked devices as looked
        // up through the server.
        level.setBlock(far, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        helper.assertTrue(ZpmLinks.devicesOf(level.getServer(), gate.position()).isEmpty(), "The broken console stayed linked");
        helper.succeed();
    }

    /// Only a console's owner can link it, and other players can't unlink it.
    private static void linkNeedsDeviceOwner(final GameTestHelper helper, final BlockPos origin) {
        final Stargate gate = SGGameTestsNeoForge.place(helper, origin, 9);
        final BlockPos far = origin.offset(0, 0, 40);
        final ZpmDeviceBlockEntity console = device(helper, far, SGBlocks.ZPM_CONSOLE);
        final ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        final ServerPlayer other = helper.makeMockServerPlayerInLevel();
        // The console belongs to owner while the gate belongs to other, so other's sneak-use must
        // not start a link.
        console.setOwner(owner.getUUID());
        gate.setOwner(Optional.of(other.getUUID()), SGGameTestsNeoForge.server(helper));
        ZpmLinks.sneakUse(other, far);
        helper.assertTrue(!ZpmLinks.complete(other, gate.position().pos()), "Another player started a link");
        helper.assertTrue(!ZpmSources.devices(gate).contains(console), "Another player's console powers the gate");
        // Once the gate is handed to owner, both ends of the link belong to the same player.
        gate.setOwner(Optional.of(owner.getUUID()), SGGameTestsNeoForge.server(helper));
        ZpmLinks.sneakUse(owner, far);
        helper.assertTrue(ZpmLinks.complete(owner, gate.position().pos()), "The owner couldn't link the console");
        // Two sneak-uses by the non-owner cover both a first and a repeated use; neither may
        // remove the owner's link.
        ZpmLinks.sneakUse(other, far);
        ZpmLinks.sneakUse(other, far);
        helper.assertTrue(ZpmSources.devices(gate).contains(console), "Another player unlinked the console");
        helper.succeed();
    }

    /// A supergate draws on the ZPMs in its base when it dials.
    private static void supergateDrawsOnZpms(final GameTestHelper helper, final BlockPos origin) {
        // Gate a is a supergate of size 4; gate b is an ordinary gate 128 blocks east to dial.
        final Stargate a = supergate(helper, origin);
        final Stargate b = SGGameTestsNeoForge.place(helper, origin.offset(128, 0, 0), 9);
        // Fills the supergate's base so the dial has ZPMs to draw on.
        final Container zpms = fillBase(helper, a);
        // With n slots of capacity C each, a full base holds n times C; after the connection any
        // draw leaves the total held by the charged ZPMs below that.
        SGGameTestsNeoForge.expectDial(helper, a, b, SGGameTestsNeoForge.server(helper), DialResult.CONNECTED,
                () -> helper.assertTrue(Zpms.energy(Zpms.charged(zpms)) < zpms.getContainerSize() * ZpmItem.capacity(),
                        "The ZPMs weren't drawn on"));
    }

    /// A supergate also dials on the energy stored in its own capacitor.
    private static void supergateTakesAnyPower(final GameTestHelper helper, final BlockPos origin) {
        final Stargate a = supergate(helper, origin);
        final Stargate b = SGGameTestsNeoForge.place(helper, origin.offset(128, 0, 0), 9);
        // The capacity is raised before the insert so the store has room for the 10,000,000 put
        // in.
        a.set(GateProperties.ENERGY_CAPACITY, 10_000_000L, SGGameTestsNeoForge.server(helper));
        a.energy().insert(10_000_000L, false);
        // No ZPMs are added here, so the connection must be paid from the gate's own store.
        SGGameTestsNeoForge.expectDial(helper, a, b, SGGameTestsNeoForge.server(helper), DialResult.CONNECTED,
                () -> helper.assertTrue(a.energy().stored() < 10_000_000L, "The supergate didn't use its energy"));
    }

    /**
     * Forces a size-4 Milky Way gate with nine chevrons at the origin, facing north, with no
     * fixtures.
     */
    private static Stargate supergate(final GameTestHelper helper, final BlockPos origin) {
        final PlacementResult placed = SGCraftApi.get().stargates().place(GatePlacement.builder()
                .position(GlobalPos.of(helper.getLevel().dimension(), origin))
                .orientation(FrontAndTop.NORTH_UP).type(SGGameTestsNeoForge.type(helper, GateTypes.MILKY_WAY))
                .size(new GateSize(4)).chevrons(9)
                .mode(PlacementMode.FORCE).noFixtures().build(), SGGameTestsNeoForge.server(helper));
        // The gate is there only if the placement succeeded; orElseThrow fails the test if it
        // didn't.
        return placed.gate().orElseThrow();
    }

    /// The nearer power unit is drained in full before the farther one gives
    /// anything at all.
    private static void drawsNearestFirst(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final Stargate gate = SGGameTestsNeoForge.place(helper, origin, 9);
        // With zero capacity the gate keeps no energy of its own, so both payments below must come
        // from the power units.
        gate.set(GateProperties.ENERGY_CAPACITY, 0L, SGGameTestsNeoForge.server(helper));
        // Both units stand two blocks north; the far one is four blocks east and the near one two,
        // so the near one is closer to the gate.
        final BlockPos far = origin.north(2).east(4);
        final BlockPos near = origin.north(2).east(2);
        level.setBlock(far, SGBlocks.POWER_UNIT.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(near, SGBlocks.POWER_UNIT.defaultBlockState(), Block.UPDATE_ALL);
        // Both units are looked up after both are placed; if either block entity is missing, the
        // test fails here.
        if (!(level.getBlockEntity(near) instanceof final PowerUnitBlockEntity first)
            || !(level.getBlockEntity(far) instanceof final PowerUnitBlockEntity second)) {
            throw helper.assertionException(Component.literal("The power units weren't placed"));
        }
        // Both units start with 1000 so any uneven drain shows which one paid.
        first.setStored(1000.0);
        second.setStored(1000.0);
        // Paying 400 takes it all from the near unit: 1000 minus 400 leaves 600, and the far unit
        // keeps 1000.
        helper.assertTrue(((SGGateEnergy) gate.energy()).pay(400L), "The gate couldn't pay 400");
        helper.assertTrue(first.stored() == 600.0 && second.stored() == 1000.0,
                "The units hold " + first.stored() + " and " + second.stored() + " after 400 was paid, not 600 and 1000");
        // Paying 900 empties the near unit's 600 and takes the remaining 300 from the far one,
        // leaving 0 and 700 after 1300 in all.
        helper.assertTrue(((SGGateEnergy) gate.energy()).pay(900L), "The gate couldn't pay 900");
        helper.assertTrue(first.stored() == 0.0 && second.stored() == 700.0,
                "The units hold " + first.stored() + " and " + second.stored() + " after 1300 was paid, not 0 and 700");
        helper.succeed();
    }

    /// A ZPM console near a gate powers its dial.
    private static void consolePowersGate(final GameTestHelper helper, final BlockPos origin) {
        final Stargate a = SGGameTestsNeoForge.place(helper, origin, 9);
        final Stargate b = SGGameTestsNeoForge.place(helper, origin.offset(128, 0, 0), 9);
        // Three blocks north and three east, unlike the 40-block case, so the console counts as a
        // nearby source without a link.
        final ZpmDeviceBlockEntity console = device(helper, origin.north(3).east(3), SGBlocks.ZPM_CONSOLE);
        SGGameTestsNeoForge.expectDial(helper, a, b, SGGameTestsNeoForge.server(helper), DialResult.CONNECTED,
                () -> helper.assertTrue(console.stored() < ZpmItem.capacity(), "The console's ZPM wasn't drawn on"));
    }

    /// A converter beside a console turns its energy into FE for the unit it
    /// faces: the unit is paid what the console spent at the configured rates.
    private static void converterGivesFe(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        // Keeps the chunk ticking through the 10-tick delay, so the console, converter and unit
        // keep working.
        ticking(helper, origin);
        final ZpmDeviceBlockEntity console = device(helper, origin, SGBlocks.ZPM_CONSOLE);
        // The converter stands east of the console and faces east, toward the power unit two
        // blocks east of the console.
        level.setBlock(origin.east(), SGBlocks.ENERGY_CONVERTER.defaultBlockState()
            .setValue(DirectionalBlock.FACING, Direction.EAST), Block.UPDATE_ALL);
        level.setBlock(origin.east(2), SGBlocks.POWER_UNIT.defaultBlockState(), Block.UPDATE_ALL);
        helper.runAfterDelay(10L, () -> {
            // The unit is looked up only inside the delayed task, once the converter has had ticks
            // to fill it.
            if (!(level.getBlockEntity(origin.east(2)) instanceof final PowerUnitBlockEntity unit)) {
                throw helper.assertionException(Component.literal("There is no power unit"));
            }
            // What the console lost since it was filled is what the converter took from it.
            final double drawn = ZpmItem.capacity() - console.stored();
            // Turns the GE drawn into FE at the outgoing rate, then turns that FE back into GE at
            // the incoming rate; the unit should hold this amount.
            final double bought = FeRate.toGeIn(FeRate.toFeOut(drawn));
            helper.assertTrue(unit.stored() > 0.0, "The converter gave the power unit nothing");
            // The tolerance of 1.0 GE absorbs rounding in the FE step.
            helper.assertTrue(Math.abs(bought - unit.stored()) < 1.0,
                "The unit holds " + unit.stored() + " GE for " + drawn + " GE drawn, not " + bought);
            // The converter moves at most its configured rate a tick.
            helper.assertTrue(drawn <= 12.0 * EnergyConverterBlockEntity.rate(),
                "The converter took " + drawn + " GE in 10 ticks, more than its rate");
            helper.succeed();
        });
    }

    /// The console never gives FE itself, and a converter facing the console
    /// takes nothing from the unit behind it.
    private static void consoleGivesNoFe(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        ticking(helper, origin);
        device(helper, origin, SGBlocks.ZPM_CONSOLE);
        // This unit touches the console directly; it must stay empty because the console pushes no
        // FE itself.
        level.setBlock(origin.west(), SGBlocks.POWER_UNIT.defaultBlockState(), Block.UPDATE_ALL);
        // Facing west, the converter points at the console, so the charged unit on its other side
        // is the one it would take from.
        level.setBlock(origin.east(), SGBlocks.ENERGY_CONVERTER.defaultBlockState()
            .setValue(DirectionalBlock.FACING, Direction.WEST), Block.UPDATE_ALL);
        level.setBlock(origin.east(2), SGBlocks.POWER_UNIT.defaultBlockState(), Block.UPDATE_ALL);
        // Fails the test early if the unit behind the converter was not placed.
        if (!(level.getBlockEntity(origin.east(2)) instanceof final PowerUnitBlockEntity charged)) {
            throw helper.assertionException(Component.literal("There is no power unit"));
        }
        // The unit behind the converter holds energy it must keep.
        charged.setStored(1000.0);
        helper.runAfterDelay(10L, () -> {
            if (!(level.getBlockEntity(origin.west()) instanceof final PowerUnitBlockEntity beside)) {
                throw helper.assertionException(Component.literal("There is no power unit"));
            }
            // Exact zero: any FE from the console at all would show here.
            helper.assertTrue(beside.stored() == 0.0,
                "The console gave FE: the unit beside it holds " + beside.stored());
            // The console accepts nothing from the converter, so any drop from 1000 means the
            // converter took energy it could not pass on.
            helper.assertTrue(charged.stored() == 1000.0,
                "The converter took " + (1000.0 - charged.stored()) + " GE it had nowhere to give");
            helper.succeed();
        });
    }

    /// A ZPM hub gives three times the energy it takes from its ZPMs.
    private static void hubGoesFurther(final GameTestHelper helper, final BlockPos origin) {
        // A hub with full ZPMs; no gate is needed because draw is called directly.
        final ZpmDeviceBlockEntity hub = device(helper, origin, SGBlocks.ZPM_HUB);
        final double before = hub.stored();
        // Asks for 3000 and compares what came out with what the ZPMs lost: 3000 given for 1000
        // used is the factor of three.
        final long given = hub.draw(3000L, false);
        final double used = before - hub.stored();
        // The 1e-6 tolerance allows for floating-point error in the stored values.
        helper.assertTrue(given == 3000L && Math.abs(used - 1000.0) < 1e-6,
            "The hub gave " + given + " for " + used + " GE from its ZPMs, not 1000");
        helper.succeed();
    }

    /// An eighth chevron costs a fortune.
    private static void eighthChevronCostsALot(final GameTestHelper helper, final BlockPos origin) {
        // The destination is in the End, so the dial crosses worlds; a server with no End fails
        // the test at once.
        final ServerLevel end = helper.getLevel().getServer().getLevel(Level.END);
        if (end == null) {
            throw helper.assertionException(Component.literal("There is no End"));
        }
        final Stargate a = SGGameTestsNeoForge.place(helper, origin, 9);
        // Gives gate a a 100,000,000 store and fills it, so a large dial cost can be paid and
        // measured.
        a.set(GateProperties.ENERGY_CAPACITY, 100_000_000L, SGGameTestsNeoForge.server(helper));
        a.energy().insert(100_000_000L, false);
        // This test only measures the cost, so opening damage is off.
        a.set(GateProperties.OPENING_DAMAGE, false, SGGameTestsNeoForge.server(helper));
        // 2000 blocks east of the origin at height 100; the chunk is loaded first so the gate can
        // be placed there.
        final BlockPos far = new BlockPos(origin.getX() + 2000, 100, origin.getZ());
        end.getChunk(far);
        // Forces a nine-chevron Milky Way gate in the End with no fixtures; orElseThrow fails the
        // test if the placement failed.
        final PlacementResult placed = SGCraftApi.get().stargates().place(GatePlacement.builder()
                .position(GlobalPos.of(Level.END, far))
                .orientation(FrontAndTop.NORTH_UP).type(SGGameTestsNeoForge.type(helper, GateTypes.MILKY_WAY))
                .chevrons(9).mode(PlacementMode.FORCE).noFixtures().build(), SGGameTestsNeoForge.server(helper));
        final Stargate b = placed.gate().orElseThrow();
        // The dial finishes asynchronously, so its result is kept here for the check below to
        // read.
        final AtomicReference<DialResult> result = new AtomicReference<>();
        // Dials gate b in quick mode and stores the result when the future completes.
        a.dial(SGGameTestsNeoForge.addressOf(b, a), DialMode.QUICK,
                SGGameTestsNeoForge.server(helper)).thenAccept(result::set);
        // succeedWhen keeps retrying; the result stays null until the dial ends, so the first
        // check fails until then.
        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() == DialResult.CONNECTED, "The dial ended " + result.get());
            // At least 40,000 must have left the store between the fill and the connection.
            helper.assertTrue(100_000_000L - a.energy().stored() >= 40_000L,
                "The dial took only " + (100_000_000L - a.energy().stored()));
            // Closes the connection once both checks have passed.
            a.disconnect(SGGameTestsNeoForge.server(helper));
        });
    }

    /**
     * A city shield generator will not rise with no energy, rises with one full ZPM, and draws
     * that ZPM down while it stands.
     */
    private static void cityShieldRunsOnZpms(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        // Loads the chunk before placing the generator and checking its block entity.
        level.getChunk(origin);
        level.setBlock(origin, SGBlocks.CITY_SHIELD_GENERATOR.defaultBlockState(), Block.UPDATE_ALL);
        if (!(level.getBlockEntity(origin) instanceof final CityShieldBlockEntity shield)) {
            throw helper.assertionException(Component.literal("No generator was placed"));
        }
        // Empty, it will not rise.
        helper.assertTrue(!shield.raise(), "A shield rose with no energy");
        // A single full ZPM in the first slot is the only energy the shield gets.
        shield.zpms().setItem(0, ZpmItem.full(false));
        // Sizes the shield 40 by 40 by 40 before raising it.
        shield.resize(40, 40, 40);
        helper.assertTrue(shield.raise(), "A shield with a ZPM didn't rise");
        // Calls the server tick directly 40 times, so the draw happens at once instead of waiting
        // for the level to tick.
        for (int tick = 0; tick < 40; tick++) {
            CityShieldBlockEntity.serverTick(level, origin, shield);
        }
        // Reads the ZPM's charge before lowering the shield and checks it only after the shield is
        // down.
        final double left = ZpmItem.energy(shield.zpms().getItem(0));
        shield.lower();
        helper.assertTrue(left < ZpmItem.capacity(), "The shield didn't draw on its ZPM");
        helper.succeed();
    }

    /// The settings file is sectioned, and each value reads back from its
    /// section; values left out take their defaults.
    private static void settingsFileSections(final GameTestHelper helper, final BlockPos origin) {
        // Gives some keys in the energy, gates, tools and zpm sections and leaves others out, such
        // as the ninth-chevron multiplier and the dial costs, so both read-back and defaults are
        // tested.
        final String file = """
            {
              "energy": { "per_naquadah": 50000,
                          "bridge_rates": { "fe_in_per_ge": 40, "fe_out_per_ge": 20 },
                          "multipliers": { "inter_world": 3.5 } },
              "gates": { "log_events": true },
              "tools": { "range": 9 },
              "zpm": { "capacity": 1000 }
            }""";
        // Parses through the config codec; getOrThrow throws on a parse error, which ends the test
        // with an error.
        final SGConfig config = SGConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(file)).getOrThrow();
        helper.assertTrue(config.energyPerNaquadah() == 50_000.0, "Naquadah gives " + config.energyPerNaquadah());
        helper.assertTrue(config.interWorldMultiplier() == 3.5, "The eighth chevron is " + config.interWorldMultiplier());
        // Not in the file, so it must equal the value in the defaults.
        helper.assertTrue(config.otherGroupMultiplier() == SGConfig.DEFAULTS.otherGroupMultiplier(),
            "The ninth chevron didn't take its default");
        helper.assertTrue(config.logStargateEvents() && config.toolRange() == 9, "The gates or tools section was lost");
        helper.assertTrue(config.options().zpm().capacity() == 1000L, "A ZPM holds " + config.options().zpm().capacity());
        // No dial costs were given, so they must match the defaults as a whole.
        helper.assertTrue(config.dialCosts().equals(SGConfig.DEFAULTS.dialCosts()), "The dial costs changed");
        helper.assertTrue(config.fePerGeIn() == 40.0 && config.fePerGeOut() == 20.0,
            "The FE rates read as " + config.fePerGeIn() + " in and " + config.fePerGeOut() + " out");
        // New rates must reach the FE bridge; the old ones are put back after.
        final SGStargates stargates = SGServer.require().stargates();
        // Keeps the current config so the server's rates can be put back.
        final SGConfig before = stargates.config();
        // Keeps the current converter rate and changes only the two FE rates.
        stargates.setFeRates(40.0, 20.0, before.converterRate());
        // The rates are read between the set and the restore, so the server gets its old rates
        // back even if the check below fails.
        final double in = FeRate.perGeIn();
        final double out = FeRate.perGeOut();
        stargates.setFeRates(before.fePerGeIn(), before.fePerGeOut(), before.converterRate());
        helper.assertTrue(Math.abs(in - 40.0) < 1e-9 && Math.abs(out - 20.0) < 1e-9,
            "Setting 40 in and 20 out gave " + in + " and " + out);
        // And what it encodes reads back as the same document.
        final SGConfig again = SGConfig.CODEC.parse(JsonOps.INSTANCE,
            SGConfig.CODEC.encodeStart(JsonOps.INSTANCE, config).getOrThrow()).getOrThrow();
        helper.assertTrue(again.equals(config), "The settings didn't read back as they were written");
        helper.succeed();
    }
}
