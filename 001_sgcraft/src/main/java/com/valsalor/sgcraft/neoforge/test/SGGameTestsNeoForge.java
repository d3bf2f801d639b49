/*
 * Registers and runs the NeoForge game tests for the stargate mod. A static table maps each test
 * name to a method that takes the helper and an origin, and register() hooks two mod-bus events so
 * that each name becomes both a test function and a test instance with the same id. Each test
 * builds gates at offsets A, B or C from its origin through helpers such as place(), then drives
 * them through the public API, tool actions, block interactions or events. Results are checked at
 * once, after fixed delays with runAfterDelay, or on every tick with succeedWhen until all
 * assertions pass. Tests share the mod's server objects, settings and event bus, so many of them
 * unregister their listeners or put changed settings back before they finish.
 */
package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.access.AddressRule;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.addressbook.AddressBook;
import com.valsalor.sgcraft.api.addressbook.AddressBookEntry;
import com.valsalor.sgcraft.api.event.EventBus;
import com.valsalor.sgcraft.api.event.gate.ChangeGatePropertyEvent;
import com.valsalor.sgcraft.api.event.gate.ConnectionEvent;
import com.valsalor.sgcraft.api.event.gate.DialEvent;
import com.valsalor.sgcraft.api.event.gate.IrisEvent;
import com.valsalor.sgcraft.api.event.gate.TravelEvent;
import com.valsalor.sgcraft.api.gate.Connection;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.FixtureBuffer;
import com.valsalor.sgcraft.api.gate.GatePlacement;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateSize;
import com.valsalor.sgcraft.api.gate.GateState;
import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.PlacementResult;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.address.SGAddressing;
import com.valsalor.sgcraft.mod.addressbook.DefaultAddresses;
import com.valsalor.sgcraft.mod.addressbook.ItemAddressBook;
import com.valsalor.sgcraft.mod.block.EventHorizonLightBlock;
import com.valsalor.sgcraft.mod.block.GateSpawnerBlock;
import com.valsalor.sgcraft.mod.block.RingBlock;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.DhdBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.entity.IrisPlateEntity;
import com.valsalor.sgcraft.mod.gate.ChevronSpacing;
import com.valsalor.sgcraft.mod.gate.GateFormation;
import com.valsalor.sgcraft.mod.gate.GateFrame;
import com.valsalor.sgcraft.mod.gate.GateOrientation;
import com.valsalor.sgcraft.mod.gate.GateShape;
import com.valsalor.sgcraft.mod.gate.SGConnection;
import com.valsalor.sgcraft.mod.gate.SGStargate;
import com.valsalor.sgcraft.mod.item.SGDataComponents;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.malp.MalpSettings;
import com.valsalor.sgcraft.mod.settings.SharedSettings;
import com.valsalor.sgcraft.mod.tool.ActionThrottle;
import com.valsalor.sgcraft.mod.tool.ExplorerDialer;
import com.valsalor.sgcraft.mod.tool.ExplorerPayloads;
import com.valsalor.sgcraft.mod.tool.TabletGate;
import com.valsalor.sgcraft.mod.tool.ToolActions;
import com.valsalor.sgcraft.mod.tool.ToolPayloads;
import com.valsalor.sgcraft.mod.villager.SGVillagers;
import com.valsalor.sgcraft.mod.worldgen.NaquadahOre;
import com.valsalor.sgcraft.mod.worldgen.NaquadahOreFeature;
import com.valsalor.sgcraft.mod.worldgen.NaquadahOreSettings;
import com.valsalor.sgcraft.mod.worldgen.OreChunks;
import com.valsalor.sgcraft.mod.zat.ZatSettings;
import com.valsalor.sgcraft.mod.zpm.ZpmSettings;
import com.valsalor.sgcraft.mod.zpm.Zpms;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class SGGameTestsNeoForge {

    /**
     * Template id that every test instance's TestData names. The tests themselves put their gates
     * at positions computed from the origin they are handed, and place() uses those positions as
     * world coordinates as they stand.
     */
    private static final Identifier STRUCTURE = SGCraft.id("gate_test");

    /**
     * Offsets added to a test's origin: A is the origin itself and is where most tests put their
     * dialing gate.
     */
    private static final BlockPos A = BlockPos.ZERO;
    /**
     * B sits 128 blocks east of A, so two gates in one test stand well apart but still inside that
     * test's SPACING-wide strip.
     */
    private static final BlockPos B = new BlockPos(128, 0, 0);
    /**
     * C, 48 blocks south of A, is the third gate in the reroute tests, so it sits in the same
     * strip as A and B.
     */
    private static final BlockPos C = new BlockPos(0, 0, 48);

    /**
     * Gap along x between the origins of consecutive tests. Example: test 0 starts at x 16 and
     * test 1 at x 272, so test 0's B at x 144 lies halfway between them and can't run into the
     * next test's gates.
     */
    private static final int SPACING = 256;
    /**
     * The y of every test origin; the gates are built up from this height.
     */
    private static final int HEIGHT = 200;

    /**
     * Test name to test body. Because it is a LinkedHashMap, iteration follows insertion order,
     * and that order decides each test's index and so its origin in register(). Both registration
     * listeners walk this one map, so function ids and instance ids always match. Inserting a test
     * shifts the origin of every test after it. Putting an existing name again replaces its body
     * but keeps its old place in the order.
     */
    private static final Map<String, BiConsumer<GameTestHelper, BlockPos>> TESTS = new LinkedHashMap<>();

    static {
        // The static block fills the table when the class loads, before register() can read it.
        // Entries here and the register(TESTS) calls into the other test classes are interleaved,
        // so all of them share one origin sequence.
        TESTS.put("placement", SGGameTestsNeoForge::placement);
        TESTS.put("dial_needs_energy", SGGameTestsNeoForge::dialNeedsEnergy);
        TESTS.put("dial_reaches_unloaded_gate", SGGameTestsNeoForge::dialReachesUnloadedGate);
        TESTS.put("kept_address_dials_from_any_world", SGGameTestsNeoForge::keptAddressDials);
        TESTS.put("dial_with_stored_energy", SGGameTestsNeoForge::dialWithStoredEnergy);
        TESTS.put("dhd_fuel", SGGameTestsNeoForge::dhdFuel);
        TESTS.put("iris_moves", SGGameTestsNeoForge::irisMoves);
        TESTS.put("dial_canceled_by_event", SGGameTestsNeoForge::dialCanceled);
        TESTS.put("rights_deny_dial", SGGameTestsNeoForge::rightsDenyDial);
        TESTS.put("address_rules", SGGameTestsNeoForge::addressRules);
        TESTS.put("address_book", SGGameTestsNeoForge::addressBook);
        TESTS.put("travel", SGGameTestsNeoForge::travel);
        TESTS.put("iris_stops_travel", SGGameTestsNeoForge::irisStopsTravel);
        TESTS.put("phase_shift_passes_iris", SGGameTestsNeoForge::phaseShift);
        TESTS.put("iris_can_stop_phase_shift", SGGameTestsNeoForge::phaseShiftStopped);
        TESTS.put("fixtures", SGGameTestsNeoForge::fixtures);
        TESTS.put("property_event_changes_value", SGGameTestsNeoForge::propertyEvent);
        TESTS.put("pdd_book_actions", SGGameTestsNeoForge::pddBook);
        TESTS.put("configurator_apply", SGGameTestsNeoForge::configuratorApply);
        TESTS.put("chevrons_stay_within_nine", SGGameTestsNeoForge::chevronsWithinNine);
        TESTS.put("addresses_stay_within_nine_symbols", SGGameTestsNeoForge::addressLength);
        TESTS.put("shared_settings_reach_clients", SGGameTestsNeoForge::sharedSettings);
        TESTS.put("tool_screens_answer_a_few_times_a_second", SGGameTestsNeoForge::throttle);
        TESTS.put("explorer_list_fits_one_packet", SGGameTestsNeoForge::explorerListFits);
        TESTS.put("quick_dial_target_locks_in_turn",
                SGGameTestsNeoForge::quickDialTargetLocksInTurn);
        TESTS.put("gdo_works_iris", SGGameTestsNeoForge::gdoIris);
        TESTS.put("camouflage", SGGameTestsNeoForge::camouflage);
        TESTS.put("supergate_placed", SGGameTestsNeoForge::supergatePlaced);
        TESTS.put("supergate_built_by_hand", SGGameTestsNeoForge::supergateByHand);
        TESTS.put("supergate_costs_more", SGGameTestsNeoForge::supergateCostsMore);
        TESTS.put("spawners_build_gates", SGGameTestsNeoForge::spawners);
        TESTS.put("spawner_rebuilds_broken_gate", SGGameTestsNeoForge::spawnerRebuilds);
        TESTS.put("gate_in_water", SGGameTestsNeoForge::gateInWater);
        TESTS.put("fluid_pours_through", SGGameTestsNeoForge::fluidPours);
        TESTS.put("pond_drains", SGGameTestsNeoForge::pondDrains);
        TESTS.put("pours_as_much_as_covered", SGGameTestsNeoForge::poursAsMuchAsCovered);
        TESTS.put("pours_out_of_the_front", SGGameTestsNeoForge::poursOutOfTheFront);
        TESTS.put("horizon_takes_fluid_in", SGGameTestsNeoForge::horizonTakesFluidIn);
        TESTS.put("buckets_keep_the_horizon", SGGameTestsNeoForge::bucketsKeepTheHorizon);
        TESTS.put("spawner_in_water", SGGameTestsNeoForge::spawnerInWater);
        TESTS.put("structure_template_builds_gate", SGGameTestsNeoForge::structureTemplate);
        TESTS.put("gate_beside_swamp_hut", SGGameTestsNeoForge::gateBesideSwampHut);
        TESTS.put("gate_in_desert_pyramid", SGGameTestsNeoForge::gateInPyramid);
        TESTS.put("village_pools_have_plazas", SGGameTestsNeoForge::villagePools);
        TESTS.put("tokra_works_at_the_dhd", SGGameTestsNeoForge::tokra);
        TESTS.put("chevron_upgrade_adds_one", SGGameTestsNeoForge::chevronUpgrade);
        TESTS.put("shut_iris_is_solid", SGGameTestsNeoForge::shutIrisIsSolid);
        TESTS.put("orphan_iris_plate_goes", SGGameTestsNeoForge::orphanIrisPlateGoes);
        TESTS.put("power_unit_powers_gate", SGGameTestsNeoForge::powerUnit);
        TESTS.put("chevrons_cost_as_they_lock",
                SGGameTestsNeoForge::chevronsCostAsTheyLock);
        TESTS.put("dial_needs_energy_for_chevrons",
                SGGameTestsNeoForge::dialNeedsEnergyForChevrons);
        TESTS.put("gate_costs_override_server", SGGameTestsNeoForge::gateCostsOverrideServer);
        TESTS.put("gate_can_refuse_dhd_fuel", SGGameTestsNeoForge::gateCanRefuseDhdFuel);
        TESTS.put("ring_speed_sets_dial_time", SGGameTestsNeoForge::ringSpeed);
        TESTS.put("dhd_range_is_the_gates", SGGameTestsNeoForge::dhdRange);
        TESTS.put("camouflage_draws_chevrons_together", SGGameTestsNeoForge::chevronSpacing);
        TESTS.put("tablet_dials_its_gates", SGGameTestsNeoForge::tabletDials);
        TESTS.put("tools_tell_a_gate_is_gone", SGGameTestsNeoForge::gateGone);
        TESTS.put("chests_hold_sgcraft_loot", SGGameTestsNeoForge::chestLoot);
        TESTS.put("chests_hold_gate_address_books", SGGameTestsNeoForge::addressBookLoot);
        TESTS.put("broken_base_drops_upgrades", SGGameTestsNeoForge::baseDropsUpgrades);
        TESTS.put("new_pdds_take_default_addresses", SGGameTestsNeoForge::defaultAddresses);
        TESTS.put("breaking_an_open_gate_explodes", SGGameTestsNeoForge::breach);
        TESTS.put("wormhole_jumps_to_cell_mate", SGGameTestsNeoForge::wormholeJumps);
        TESTS.put("type_upgrade_changes_gate", SGGameTestsNeoForge::typeUpgrade);
        TESTS.put("open_gate_gives_light", SGGameTestsNeoForge::gateGivesLight);
        TESTS.put("flat_gate_forms_face_up", SGGameTestsNeoForge::flatGateForms);
        TESTS.put("flat_gate_turns_face_down", SGGameTestsNeoForge::flatGateTurns);
        TESTS.put("flat_gate_travels_to_standing_gate", SGGameTestsNeoForge::flatToStanding);
        TESTS.put("standing_gate_travels_to_flat_gate", SGGameTestsNeoForge::standingToFlat);
        TESTS.put("face_down_gate_takes_heads_first", SGGameTestsNeoForge::headFirst);
        TESTS.put("horizon_lies_in_flat_opening", SGGameTestsNeoForge::flatHorizon);
        TESTS.put("kawoosh_can_break_unbreakable", SGGameTestsNeoForge::kawooshBreaksUnbreakable);
        // From here on some entries point at methods of other test classes. They have the same
        // (helper, origin) shape, so they sit in this table and get origins in the same run of
        // SPACING steps.
        TESTS.put("tokra_worlds_set_off_have_none", SGSettingGameTestsNeoForge::tokraWorlds);
        TESTS.put("address_settings_by_world", SGSettingGameTestsNeoForge::addressSettings);
        TESTS.put("cell_size_groups_chunks", SGSettingGameTestsNeoForge::cellSize);
        TESTS.put("thirty_nine_symbols", SGSettingGameTestsNeoForge::thirtyNineSymbols);
        TESTS.put("secret_layout_hides_positions", SGSettingGameTestsNeoForge::secretLayout);
        // These register(TESTS) calls add their entries at this point in the order, between the
        // entries put before and after them.
        AddressGroupGameTestsNeoForge.register(TESTS);
        SettingsCatalogGameTestsNeoForge.register(TESTS);
        TESTS.put("layout_change_warns_with_gates", SGSettingGameTestsNeoForge::layoutChangeWarning);
        TESTS.put("gate_defaults_fill_missing_values", SGAccessGameTestsNeoForge::gateDefaults);
        TESTS.put("gate_defaults_reach_new_gates", SGAccessGameTestsNeoForge::formationDefaults);
        TESTS.put("builder_owns_gate", SGAccessGameTestsNeoForge::builderOwns);
        TESTS.put("configure_needs_owner_or_right", SGAccessGameTestsNeoForge::configureRights);
        TESTS.put("energy_settings_operators_only",
                SGAccessGameTestsNeoForge::energySettingsOperatorsOnly);
        TESTS.put("breaking_follows_owner_and_settings", SGAccessGameTestsNeoForge::breaking);
        TESTS.put("client_lists_are_capped", SGAccessGameTestsNeoForge::entryLimits);
        TESTS.put("invulnerable_gate_holds", SGAccessGameTestsNeoForge::invulnerable);
        TESTS.put("storm_sends_wormhole_astray", SGGameTestsNeoForge::stormReroutes);
        TESTS.put("canceled_disconnect_keeps_wormhole", SGGameTestsNeoForge::stormRerouteCanceled);
        TESTS.put("gate_energy_settings_override_server", SGGameTestsNeoForge::gateEnergySettings);
        TESTS.put("naquadah_ore_under_lava", SGGameTestsNeoForge::oreUnderLava);
        TESTS.put("naquadah_ore_world_patterns", SGGameTestsNeoForge::oreWorldPatterns);
        TESTS.put("shut_iris_lights_back", SGGameTestsNeoForge::irisLightsBack);
        TESTS.put("naquadah_ore_isolated_nodes", SGGameTestsNeoForge::oreIsolatedNodes);
        TESTS.put("naquadah_ore_added_to_old_chunks_once", SGGameTestsNeoForge::oreAddedToOldChunks);
        MalpGameTestsNeoForge.register(TESTS);
        ShieldGameTestsNeoForge.register(TESTS);
        OriGameTestsNeoForge.register(TESTS);
        ZpmGameTestsNeoForge.register(TESTS);
        GeneratorGameTestsNeoForge.register(TESTS);
        ObeliskGameTestsNeoForge.register(TESTS);
        RingGameTestsNeoForge.register(TESTS);
        ComputerGameTestsNeoForge.register(TESTS);
        JumperGameTestsNeoForge.register(TESTS);
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private SGGameTestsNeoForge() {
    }

    /**
     * Hooks two mod-bus events. RegisterEvent puts one TEST_FUNCTION entry per table name, and
     * RegisterGameTestsEvent creates one test instance per name whose function key is built from
     * the same SGCraft.id(name). If the two ids drifted apart, an instance would name a function
     * that was never registered.
     */
    public static void register(final IEventBus modBus) {
        // Each test gets its own origin, SPACING blocks apart along x.
        modBus.addListener((RegisterEvent event) -> event.register(Registries.TEST_FUNCTION, helper -> {
            // Counts entries as they are walked, so the n-th test gets origin x = 16 + n *
            // SPACING.
            int index = 0;
            for (final var test : TESTS.entrySet()) {
                // Example: the third entry (index 2) gets origin (16 + 2 * 256, 200, 16) = (528,
                // 200, 16). The origin is computed once, at registration, not on each run.
                final BlockPos origin = new BlockPos(16 + (index++ * SPACING), HEIGHT, 16);
                // test and origin are fresh for each loop pass, so the lambda keeps this entry's
                // body and origin. The cast picks the Consumer overload that helper.register
                // takes.
                final var function = (Consumer<GameTestHelper>) h -> test.getValue().accept(h, origin);
                helper.register(SGCraft.id(test.getKey()), function);
            }
        }));

        modBus.addListener((final RegisterGameTestsEvent event) -> {
            // One shared environment named "default", built from an AllOf of no definitions, so it
            // combines nothing.
            final Holder<TestEnvironmentDefinition<?>> environment =
                    event.registerEnvironment(SGCraft.id("default"),
                            new TestEnvironmentDefinition.AllOf(List.of()));

            // Each name gets an instance keyed to the function registered under the same id, with
            // TestData that is the same for every test: the shared environment, the STRUCTURE
            // template and identical limits.
            TESTS.keySet().forEach(name -> event.registerTest(SGCraft.id(name),
                    new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, SGCraft.id(name)),
                            new TestData(environment, STRUCTURE, 600, 0, true))));
        });
    }

    // --- Helpers ---------------------------------------------------------

    static Cause server(final GameTestHelper helper) {
        // A Cause naming the server, used for actions that no player takes. Tests that check
        // player rights pass Cause.of(player) instead.
        return Cause.of(helper.getLevel().getServer());
    }

    /**
     * Places a bare Milky Way gate facing north at an absolute position and returns it. FORCE mode
     * and noFixtures() leave out anything around the gate, so the surrounding blocks are what the
     * test builds. Any status other than PLACED throws an assertion exception right away, so the
     * test fails with the status in its message.
     */
    static Stargate place(final GameTestHelper helper, final BlockPos at, final int chevrons) {
        final GlobalPos position = GlobalPos.of(helper.getLevel().dimension(), at);
        final var result = SGCraftApi.get().stargates().place(
                GatePlacement.builder()
                        .position(position)
                        .orientation(FrontAndTop.NORTH_UP)
                        .type(type(helper, GateTypes.MILKY_WAY))
                        .chevrons(chevrons)
                        .mode(PlacementMode.FORCE)
                        // Tests place bare gates.
                        .noFixtures()
                        .build(),
                server(helper));
        if (result.status() != PlacementResult.Status.PLACED) {
            throw helper.assertionException(
                    Component.literal("Placing a gate failed: " + result.status()));
        }
        // Only reached when the status is PLACED, which is the case where a gate comes back.
        return result.gate().orElseThrow();
    }

    static Holder<GateType> type(final GameTestHelper helper, final ResourceKey<GateType> key) {
        // Looks the gate type up in the level's registries. getOrThrow throws if the key isn't
        // registered, which ends the test.
        return helper.getLevel().registryAccess().lookupOrThrow(SGCraftRegistries.GATE_TYPE).getOrThrow(key);
    }

    static Address addressOf(final Stargate gate, final Stargate from) {
        // The address of gate as it is dialed from the world that from stands in. orElseThrow
        // stops the test when addressing gives no address.
        return SGCraftApi.get().addressing()
                .addressOf(gate.position(), from.position().dimension())
                .orElseThrow();
    }

    /**
     * Cross-world dialing: once the Nether chunk holding gate B has unloaded, gate A dials it
     * and the dial connects.
     */
    private static void dialReachesUnloadedGate(GameTestHelper helper, BlockPos origin) {
        // getLevel returns null when the server has no Nether, so the null case ends the test with
        // its own message instead of failing later.
        final ServerLevel nether = helper.getLevel().getServer().getLevel(Level.NETHER);
        if (nether == null) {
            throw helper.assertionException(Component.literal("There is no Nether"));
        }
        // Nine chevrons, so gate A can dial an address into another world.
        final Stargate a = place(helper, origin, 9);
        // With no power needed and no opening damage, energy and harm play no part in whether the
        // dial connects.
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        // Gate B sits 12288 blocks out, at the centre of its chunk.
        final BlockPos far = new BlockPos(SectionPos.blockToSectionCoord(origin.getX() + 12288) * 16 + 8, 100, SectionPos.blockToSectionCoord(origin.getZ()) * 16 + 8);
        final PlacementResult placed = SGCraftApi.get().stargates().place(
            GatePlacement.builder().position(GlobalPos.of(Level.NETHER, far)).orientation(FrontAndTop.NORTH_UP)
                .type(type(helper, GateTypes.MILKY_WAY)).chevrons(9).mode(PlacementMode.FORCE).noFixtures().build(),
            server(helper)
        );
        if (placed.status() != PlacementResult.Status.PLACED) {
            throw helper.assertionException(Component.literal("Placing gate B failed: " + placed.status()));
        }
        final Stargate b = placed.gate().orElseThrow();
        // The chunk the test watches; the dial only starts once it is no longer loaded in the
        // Nether.
        final ChunkPos chunk = ChunkPos.containing(far);
        // Dialing waits for the first tick on which gate B's chunk is unloaded.
        final java.util.concurrent.atomic.AtomicReference<DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        // -1 means the dial hasn't started; once set, it keeps the tick on which the dial began.
        final java.util.concurrent.atomic.AtomicInteger dialedAt = new java.util.concurrent.atomic.AtomicInteger(-1);
        final java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        helper.onEachTick(() -> {
            final int now = ticks.incrementAndGet();
            // The dialedAt < 0 guard makes the dial run exactly once, on the first tick where
            // hasChunk reports the chunk as not loaded. Without it every later tick would start
            // another dial.
            if (dialedAt.get() < 0 && !nether.getChunkSource().hasChunk(chunk.x(), chunk.z())) {
                dialedAt.set(now);
                // thenAccept stores the outcome whenever the dial's future completes, which can be
                // several ticks later.
                a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(result::set);
            }
        });
        // succeedWhen retries this block every tick until all assertions pass or the test times
        // out. The disconnect runs only on the passing try, so the wormhole is closed before the
        // test ends.
        helper.succeedWhen(() -> {
            helper.assertTrue(dialedAt.get() >= 0, "Gate B's chunk never unloaded");
            helper.assertTrue(result.get() != null, "The dial hasn't finished");
            helper.assertTrue(result.get() == DialResult.CONNECTED, "The dial ended " + result.get());
            helper.assertTrue(b.state() == GateState.CONNECTED, "Gate B isn't open");
            a.disconnect(server(helper));
        });
    }

    /**
     * A kept address names its world, so it resolves the same from another world and shortens
     * back to the nearby address.
     */
    private static void keptAddressDials(GameTestHelper helper, BlockPos origin) {
        // Two seven-chevron gates, so the nearby address fits and any longer address doesn't.
        final Stargate a = place(helper, origin, 7);
        final Stargate b = place(helper, origin.east(128), 7);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        final SGAddressing addressing = SGServer.require().addressing();
        final net.minecraft.resources.ResourceKey<Level> here = helper.getLevel().dimension();
        final Address nearby = addressOf(b, a);
        // lasting() turns the nearby address into one that also names the world it points into.
        final Address kept = addressing.lasting(nearby, here);
        helper.assertTrue(kept.size() > nearby.size(), "The kept address " + kept + " doesn't name its world");
        // Resolving the kept address from the Nether must give the same target as resolving the
        // nearby address from the overworld, which is what lets it work from any world.
        helper.assertTrue(addressing.resolve(kept, Level.NETHER).equals(addressing.resolve(nearby, here)), "The kept address points elsewhere from the Nether");
        // The short address read from the Nether must reach nothing in the overworld: the result
        // is either empty or in another world.
        helper.assertTrue(addressing.resolve(nearby, Level.NETHER).filter(target -> target.world().equals(here)).isEmpty(),
            "The short address reaches the overworld from the Nether");
        // shortest() must undo lasting() for the world the gate stands in, giving back exactly the
        // nearby address.
        helper.assertTrue(addressing.shortest(kept, here).equals(nearby), "The kept address doesn't shorten to " + nearby);
        // A seven chevron gate can't dial the longer kept address.
        expectDialTo(helper, a, kept, DialResult.NOT_ENOUGH_CHEVRONS, () -> {
        });
    }

    /**
     * Dials {@code address} from {@code a}, checks how it ended and then runs {@code after}.
     */
    private static void expectDialTo(GameTestHelper helper, Stargate a, Address address, DialResult expected, Runnable after) {
        // This variant checks only that the result equals expected. A result still null simply
        // fails the comparison and is retried on the next tick.
        final java.util.concurrent.atomic.AtomicReference<DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        a.dial(address, DialMode.QUICK, server(helper)).thenAccept(result::set);
        helper.succeedWhen(() -> {
            // succeedWhen retries until the dial's future has stored a matching result. after runs
            // only once that is true.
            helper.assertTrue(result.get() == expected, "The dial ended " + result.get() + ", not " + expected);
            after.run();
        });
    }

    /**
     * Dials {@code a} to {@code b} as {@code cause} and checks how it ended.
     */
    static void expectDial(GameTestHelper helper, Stargate a, Stargate b, Cause cause, DialResult expected, Runnable after) {
        // Dials b's address, as seen from a's world, under the given cause, then waits for the
        // outcome.
        final java.util.concurrent.atomic.AtomicReference<DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        a.dial(addressOf(b, a), DialMode.QUICK, cause).thenAccept(result::set);
        helper.succeedWhen(() -> {
            // The null check gives a clearer message while the dial is still running; succeedWhen
            // keeps retrying until the future completes.
            helper.assertTrue(result.get() != null, "The dial hasn't finished");
            helper.assertTrue(result.get() == expected, "The dial ended " + result.get() + ", not " + expected);
            // after runs only once the result matches, so checks in it see the state right after
            // that outcome.
            after.run();
        });
    }

    private static void placement(GameTestHelper helper, BlockPos origin) {
        // origin.offset(A) is origin itself; the offset form matches the tests that place B.
        final Stargate gate = place(helper, origin.offset(A), 9);
        helper.assertTrue(gate.exists(), "The gate doesn't exist");
        helper.assertTrue(gate.chevrons() == 9, "The gate has " + gate.chevrons() + " chevrons, not 9");
        // The gate's position is its base block, so that block must be the stargate base.
        helper.assertTrue(helper.getLevel().getBlockState(gate.position().pos()).is(SGBlocks.STARGATE_BASE), "There is no base block");
        // Placing over an existing gate must refuse.
        final PlacementResult again = SGCraftApi.get().stargates().place(
            GatePlacement.builder().position(gate.position()).orientation(FrontAndTop.NORTH_UP)
                .type(type(helper, GateTypes.PEGASUS)).chevrons(7).build(),
            server(helper)
        );
        helper.assertTrue(again.status() == PlacementResult.Status.GATE_IN_THE_WAY, "Placing over a gate ended " + again.status());
        helper.succeed();
    }

    private static void dialNeedsEnergy(GameTestHelper helper, BlockPos origin) {
        // place() leaves REQUIRES_POWER as the gate's defaults have it, and no energy is put in.
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        // Nothing is stored.
        expectDial(helper, a, b, server(helper), DialResult.NOT_ENOUGH_ENERGY, () -> {
        });
    }

    private static void dialWithStoredEnergy(GameTestHelper helper, BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        // Capacity is raised first so the buffer has room for the 100000 inserted next.
        a.set(GateProperties.ENERGY_CAPACITY, 100000L, server(helper));
        a.energy().insert(100000L, false);
        expectDial(helper, a, b, server(helper), DialResult.CONNECTED, () -> {
            // Opening takes at least 4000.
            helper.assertTrue(a.energy().stored() <= 96000L, "Opening took too little: " + a.energy().stored() + " left");
            helper.assertTrue(b.connection().isPresent(), "Gate B isn't connected");
        });
    }

    /**
     * Energy is taken a chevron at a time as each one locks, and the opening isn't paid for
     * while dialing.
     */
    private static void chevronsCostAsTheyLock(GameTestHelper helper, BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.ENERGY_CAPACITY, 100000L, server(helper));
        a.energy().insert(100000L, false);
        // STANDARD mode locks chevrons one by one over several ticks, so the gate stays DIALING
        // long enough to be sampled. The returned future is ignored.
        a.dial(addressOf(b, a), DialMode.STANDARD, server(helper));
        // Passes on the first tick where the gate is still dialing and the store is strictly
        // between 96000 and 100000. Example: 99000 after one chevron passes; 100000 means nothing
        // has been paid yet and is retried; 95000 would mean the opening was taken too, and keeps
        // failing.
        helper.succeedWhen(() -> {
            helper.assertTrue(a.state() == GateState.DIALING, "The gate is " + a.state() + ", not dialing");
            helper.assertTrue(a.energy().stored() < 100000L, "No chevron has been paid for yet");
            helper.assertTrue(a.energy().stored() > 96000L, "The opening was paid for while dialing");
        });
    }

    private static void dialNeedsEnergyForChevrons(GameTestHelper helper, BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        // 4100 is short of what the whole dial needs.
        a.set(GateProperties.ENERGY_CAPACITY, 4100L, server(helper));
        // Capacity and stored energy both 4100, so the store is full but holds less than the whole
        // dial costs, as the existing comment says.
        a.energy().insert(4100L, false);
        expectDial(helper, a, b, server(helper), DialResult.NOT_ENOUGH_ENERGY, () -> {
            // Nothing was taken for a refused dial.
            helper.assertTrue(a.energy().stored() == 4100L, "A refused dial took energy");
        });
    }

    /**
     * A gate whose own costs are off needs no energy at all, whatever the server's settings.
     */
    private static void gateCostsOverrideServer(GameTestHelper helper, BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        // All three cost switches on the gate are off, while REQUIRES_POWER keeps its default and
        // nothing is stored. A CONNECTED result shows that the gate's own switches win over the
        // server's cost settings.
        a.set(GateProperties.CHEVRON_COST_ENABLED, false, server(helper));
        a.set(GateProperties.OPEN_COST_ENABLED, false, server(helper));
        a.set(GateProperties.TICK_COST_ENABLED, false, server(helper));
        expectDial(helper, a, b, server(helper), DialResult.CONNECTED, () -> {
        });
    }

    /**
     * A gate that refuses DHD fuel doesn't burn the naquadah in its DHD.
     */
    private static void gateCanRefuseDhdFuel(GameTestHelper helper, BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        // The gate refuses DHD fuel while it has no stored energy, so a DHD would be its only
        // source.
        a.set(GateProperties.DHD_FUEL, false, server(helper));
        // Four blocks north of the base, the spot dhdFuel uses too, where the DHD links to the
        // gate.
        final BlockPos dhd = a.position().pos().north(4);
        helper.getLevel().setBlock(dhd, SGBlocks.DHD.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH), 3);
        final DhdBlockEntity entity = (DhdBlockEntity) helper.getLevel().getBlockEntity(dhd);
        // One naquadah in the fuel slot; if the gate drew on it, this slot would end up empty, as
        // it does in dhdFuel.
        entity.fuel().setItem(0, new ItemStack(SGItems.NAQUADAH, 1));
        final java.util.concurrent.atomic.AtomicReference<DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        // Wait for the DHD to link to its gate, then dial.
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(entity.gate().isPresent(), "The DHD didn't link to its gate");
            a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(result::set);
        });
        helper.succeedWhen(() -> {
            // The result stays null until the delayed dial completes, so this keeps retrying until
            // then.
            helper.assertTrue(result.get() == DialResult.NOT_ENOUGH_ENERGY, "The dial ended " + result.get());
            helper.assertTrue(!entity.fuel().getItem(0).isEmpty(), "The naquadah was used");
        });
    }

    /**
     * A gate with a set ring speed still connects on a standard dial.
     */
    private static void ringSpeed(GameTestHelper helper, BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        // Only the ring speed changes; power is off so energy can't stop the dial. A standard dial
        // turns the ring, so the speed is in play.
        a.set(GateProperties.RING_SPEED, 360.0, server(helper));
        final java.util.concurrent.atomic.AtomicReference<DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        a.dial(addressOf(b, a), DialMode.STANDARD, server(helper)).thenAccept(result::set);
        helper.succeedWhen(() -> helper.assertTrue(result.get() == DialResult.CONNECTED, "The dial ended " + result.get()));
    }

    /**
     * {@code DHD_RANGE} is raised and lowered while an out-of-reach DHD is present: raising it
     * links the DHD, and lowering it again unlinks it.
     */
    private static void dhdRange(GameTestHelper helper, BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        // Nine blocks north of the base, beyond the default reach, as the first delayed check
        // asserts.
        final BlockPos dhd = a.position().pos().north(9);
        helper.getLevel().setBlock(dhd, SGBlocks.DHD.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH), 3);
        final DhdBlockEntity entity = (DhdBlockEntity) helper.getLevel().getBlockEntity(dhd);
        // Each range change is checked one tick after it is made.
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(entity.gate().isEmpty(), "The DHD linked from beyond the default reach");
            // A range of 12 reaches the DHD nine blocks away.
            a.set(GateProperties.DHD_RANGE, 12.0, server(helper));
        });
        helper.runAfterDelay(31, () -> {
            helper.assertTrue(entity.gate().isPresent(), "The DHD didn't link within the gate's reach");
            // A range of 6 falls short of nine blocks, so the link must drop.
            a.set(GateProperties.DHD_RANGE, 6.0, server(helper));
        });
        // The last check is retried every tick from tick 32 on, so the DHD may take a few ticks to
        // notice the shrunken range.
        helper.runAfterDelay(32, () -> helper.succeedWhen(() ->
            helper.assertTrue(entity.gate().isEmpty(), "The DHD stayed linked beyond the gate's shrunken reach")
        ));
    }

    /**
     * Camouflage presses a nine chevron gate's chevrons closer than the natural 40, and the
     * squeeze moves each chevron to the angle of the new spacing.
     */
    private static void chevronSpacing(GameTestHelper helper, BlockPos origin) {
        // Five empty camouflage slots, numbered 0 to 4, read by ChevronSpacing.of.
        final net.minecraft.world.SimpleContainer camouflage = new net.minecraft.world.SimpleContainer(5);
        helper.assertTrue(ChevronSpacing.of(9, camouflage) == 40.0, "Bare, the chevrons moved");
        // A slab in slot 4 brings the spacing from 40 to 33.
        camouflage.setItem(4, new ItemStack(net.minecraft.world.item.Items.STONE_SLAB));
        helper.assertTrue(ChevronSpacing.of(9, camouflage) == 33.0, "Over a slab: " + ChevronSpacing.of(9, camouflage));
        // Adding stone in slot 0, with the slab still in slot 4, brings it to 30.
        camouflage.setItem(0, new ItemStack(net.minecraft.world.item.Items.STONE));
        helper.assertTrue(ChevronSpacing.of(9, camouflage) == 30.0, "Over stone: " + ChevronSpacing.of(9, camouflage));
        // A seven chevron gate keeps its spacing.
        helper.assertTrue(ChevronSpacing.of(7, camouflage) == 40.0, "A seven chevron gate's chevrons moved");
        // Every chevron lands where the spacing says it does.
        for (int position = 0; position < 9; position++) {
            // Squeezing chevron n's angle at 40-degree spacing to 30 must give exactly the angle
            // that 30-degree spacing puts it at, to within 1e-9, for all nine positions.
            final double moved = ChevronSpacing.squeeze(ChevronSpacing.angle(position, 40.0), 30.0);
            helper.assertTrue(Math.abs(moved - ChevronSpacing.angle(position, 30.0)) < 1.0E-9, "Chevron " + position + " landed at " + moved);
        }
        // The top chevron is the pivot.
        helper.assertTrue(ChevronSpacing.squeeze(90.0, 30.0) == 90.0, "The top moved");
        // -90 stays at -90 as well, checked with a tolerance.
        helper.assertTrue(Math.abs(ChevronSpacing.squeeze(-90.0, 30.0) + 90.0) < 1.0E-9, "The bottom moved");
        // The squeeze carries over a whole turn.
        helper.assertTrue(Math.abs(ChevronSpacing.squeeze(450.0, 30.0) - 450.0) < 1.0E-9, "A whole turn didn't carry over");
        helper.succeed();
    }

    /**
     * Stronghold libraries sometimes hold crystals.
     */
    private static void chestLoot(GameTestHelper helper, BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        // Vanilla's stronghold library loot table, looked up from the server's reloadable
        // registries, so changes made to it by the mod's data show up here.
        final net.minecraft.world.level.storage.loot.LootTable library = level.getServer().reloadableRegistries().getLootTable(
            ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, Identifier.withDefaultNamespace("chests/stronghold_library"))
        );
        // A CHEST context with its origin at the centre of the test origin's block, the one
        // parameter the chest set requires.
        final net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(helper.absolutePos(origin)))
            .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST);
        int crystals = 0;
        // A hundred rolls of the same table. Each roll adds the number of stacks that are either
        // crystal, not the item counts, and any one hit passes.
        for (int roll = 0; roll < 100; roll++) {
            crystals += (int) library.getRandomItems(params).stream()
                .filter(stack -> stack.is(SGItems.CORE_CRYSTAL) || stack.is(SGItems.CONTROLLER_CRYSTAL)).count();
        }
        helper.assertTrue(crystals > 0, "A hundred stronghold libraries held no crystals");
        helper.succeed();
    }

    private static void addressBookLoot(GameTestHelper helper, BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final Stargate gate = place(helper, origin.offset(A), 9);
        // Marking the gate as generated makes sure the list below holds at least one address.
        gate.set(GateProperties.GENERATED, true, server(helper));
        final java.util.List<String> generated = new java.util.ArrayList<>();
        // Collects the text of the address of every generated gate in this world, as dialed from
        // this world. These are the addresses a book is allowed to name.
        for (final Stargate each : SGCraftApi.get().stargates().in(level.dimension())) {
            if (each.get(GateProperties.GENERATED).orElse(false)) {
                SGCraftApi.get().addressing().addressOf(each.position(), level.dimension())
                    .ifPresent(address -> generated.add(address.toString()));
            }
        }
        // The mod's own desert pyramid table.
        final net.minecraft.world.level.storage.loot.LootTable pyramid = level.getServer().reloadableRegistries().getLootTable(
            ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, SGCraft.id("chests/desert_pyramid"))
        );
        final net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(helper.absolutePos(origin)))
            .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST);
        int books = 0;
        for (int roll = 0; roll < 100; roll++) {
            // Every stack the table gives must be a written book. Each must name one of the
            // collected addresses on its first page and have generation 3, which vanilla shows as
            // tattered.
            for (final ItemStack stack : pyramid.getRandomItems(params)) {
                final net.minecraft.world.item.component.WrittenBookContent content = stack.get(net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT);
                helper.assertTrue(stack.is(net.minecraft.world.item.Items.WRITTEN_BOOK) && content != null, "The table gave " + stack);
                // getFirst throws on a book with no pages, which ends the test.
                final String page = content.pages().getFirst().raw().getString();
                helper.assertTrue(generated.stream().anyMatch(page::contains), "The book's page reads " + page);
                helper.assertTrue(content.generation() == 3, "The book isn't tattered");
                books++;
            }
        }
        // At least one book across the hundred rolls.
        helper.assertTrue(books > 0, "A hundred desert pyramids held no address books");
        helper.succeed();
    }

    private static void tabletDials(GameTestHelper helper, BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        // The player stands in front of B, far from A, so the dial shows that the tablet works on
        // its listed gate from a distance.
        final ServerPlayer player = playerAt(helper, b);
        final ItemStack tablet = new ItemStack(SGItems.GATE_CONTROL_TABLET);
        // The tablet lists one gate, A, at index 0, named "Home".
        tablet.set(SGDataComponents.TABLET_GATES, java.util.List.of(new TabletGate(a.position(), "Home")));
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, tablet);
        // The tablet's first gate, A, dials B's address.
        ToolActions.tablet(player, new ToolPayloads.TabletAction(ToolPayloads.TabletAction.Kind.DIAL, 0, addressOf(b, a).toString(), "", 0));
        // Both gates only have to have left IDLE; a dial still running counts, so the test doesn't
        // wait for the connection.
        helper.succeedWhen(() -> helper.assertTrue(
            a.state() != GateState.IDLE && b.state() != GateState.IDLE,
            "The tablet didn't dial: A is " + a.state() + ", B is " + b.state()
        ));
    }

    private static void gateGone(GameTestHelper helper, BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        final Address address = addressOf(b, a);
        // The world the status is looked up from, here the same world as B.
        final net.minecraft.resources.ResourceKey<Level> from = a.position().dimension();
        // "idle" is the status text for an existing gate that isn't in use.
        helper.assertTrue(ToolActions.status(address, from).equals("idle"), "The gate shows as " + ToolActions.status(address, from));
        // Breaking B's base without drops forgets the gate, so the same address now finds nothing.
        helper.getLevel().destroyBlock(b.position().pos(), false);
        // Retried until the status reads "no_gate".
        helper.succeedWhen(() -> helper.assertTrue(ToolActions.status(address, from).equals("no_gate"),
            "The broken gate shows as " + ToolActions.status(address, from)));
    }

    // --- DHD ----------------------------------------------------------------

    /** A DHD placed on the dialing side powers the dial from its naquadah. */
    private static void dhdFuel(final GameTestHelper helper, final BlockPos origin) {
        final var a = place(helper, origin.offset(A), 9);
        final var b = place(helper, origin.offset(B), 9);

        // The DHD stands four blocks north of the gate.
        final var dhd = a.position().pos().north(4);
        // The DHD faces north and sits four blocks north of the base. Setting the block with flag
        // 3 makes the level create its block entity, which is cast next.
        helper.getLevel().setBlock(dhd, SGBlocks.DHD.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH), 3);
        final var entity = (DhdBlockEntity) helper.getLevel().getBlockEntity(dhd);
        final Container fuel = entity.fuel();
        // One naquadah is the only fuel the DHD has.
        fuel.setItem(0, new ItemStack(SGItems.NAQUADAH, 1));

        final AtomicReference<DialResult> result = new AtomicReference<>();

        // Let the DHD find its gate.
        helper.runAfterDelay(30L, () -> {
            helper.assertTrue(entity.gate().isPresent(), "The DHD didn't link to its gate");
            // available() is the energy the DHD offers from its fuel, and it must be non-zero
            // before the dial starts.
            helper.assertTrue(entity.available() > 0, "The DHD offers no energy: " + entity.available());

            // The gate draws energy through the registered providers, so an empty registry would
            // make the DHD's fuel unreachable.
            final int providers = helper.getLevel().registryAccess().lookupOrThrow(SGCraftRegistries.ENERGY_SOURCE_PROVIDER).size();
            helper.assertTrue(providers > 0, "No energy source providers are registered");
            // The gate must see the DHD's energy through the providers.
            final long offered = helper.getLevel().registryAccess().lookupOrThrow(SGCraftRegistries.ENERGY_SOURCE_PROVIDER).stream()
                    .flatMap(p -> p.sourcesFor(a).stream())
                    .mapToLong(source -> source.available())
                    .sum();
            // The long message records link state, positions and whether the chunk is loaded, so a
            // failure shows which step broke.
            helper.assertTrue(offered > 0, "The gate is offered no energy; the DHD has " + entity.available()
                    + ", DHD at " + dhd + " linked " + entity.linked() + ", gate at " + a.position().pos()
                    + ", loaded " + helper.getLevel().isLoaded(dhd) + ", found " + helper.getLevel().getBlockEntity(dhd.mutable()));
            a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(result::set);
        });

        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() == DialResult.CONNECTED, "The dial ended " + result.get());
            // The naquadah was spent, and the rest of its energy kept.
            helper.assertTrue(fuel.getItem(0).isEmpty(), "The naquadah wasn't used");
            // One naquadah gives more than the dial took, so the rest stays in the DHD as offered
            // energy.
            helper.assertTrue(entity.available() > 0, "The rest of the naquadah's energy wasn't kept");
        });
    }

    // --- Iris and GateProperty ----------------------------------------------

    /** Closing an iris takes time, and the event reports when it has happened. */
    private static void irisMoves(final GameTestHelper helper, final BlockPos origin) {
        final var gate = place(helper, origin.offset(A), 9);
        final AtomicInteger posts = new AtomicInteger();
        // Counts Post events for this gate only, since the bus is shared with other tests.
        final var handle = SGCraftApi.get().eventBus()
                .register(IrisEvent.Post.class, e -> {
                    if (e.gate().equals(gate)) posts.incrementAndGet();
                });

        // Fitting an iris is a property set, and a fresh iris starts open.
        helper.assertTrue(gate.set(GateProperties.IRIS, IrisTypes.METAL, server(helper)) == ActionResult.DONE, "Fitting the iris failed");
        helper.assertTrue(gate.iris().orElseThrow().state() == IrisState.OPEN, "A fitted iris isn't open");
        helper.assertTrue(gate.iris().orElseThrow().close(server(helper)) == ActionResult.DONE, "Closing the iris failed");
        // Right after the call the iris is still closing.
        helper.assertTrue(gate.iris().orElseThrow().state() == IrisState.CLOSING, "The iris isn't closing");

        // 75 ticks give the iris time to finish closing before it is checked.
        helper.runAfterDelay(75L, () -> {
            // Unregistering comes first, so a failed assertion below can't leave the listener on
            // the shared bus.
            handle.unregister();
            helper.assertTrue(gate.iris().orElseThrow().state() == IrisState.CLOSED, "The iris didn't shut");
            // Exactly one Post: one for the finished close, none extra while it was moving.
            helper.assertTrue(posts.get() == 1, "IrisEvent.Post fired " + posts.get() + " times");
            helper.succeed();
        });
    }

    /** A listener can veto a dial. */
    private static void dialCanceled(final GameTestHelper helper, final BlockPos origin) {
        final var a = place(helper, origin.offset(A), 9);
        final var b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));

        // The Pre listener cancels only dials from gate A, so dials made by other tests running at
        // the same time are left alone.
        final var handle = SGCraftApi.get().eventBus()
                .register(DialEvent.Pre.class, e -> {
                    if (e.gate().equals(a)) e.setCanceled(true);
                });
        // The listener is unregistered as the after-step, once the dial has ended CANCELED.
        expectDial(helper, a, b, server(helper), DialResult.CANCELED, handle::unregister);
    }

    /** With no default rights, a player may not dial. */
    private static void rightsDenyDial(final GameTestHelper helper, final BlockPos origin) {
        final var a = place(helper, origin.offset(A), 9);
        final var b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        // An empty set of default rights grants a player nothing on this gate.
        a.set(GateProperties.DEFAULT_RIGHTS, Set.of(), server(helper));

        // The dial's cause is this survival mock player, so the player's rights are what get
        // checked.
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        expectDial(helper, a, b, Cause.of(player), DialResult.DENIED, () -> {});
    }

    /** A gate refusing incoming dials is refused, unless an address rule lets the dialer in. */
    private static void addressRules(final GameTestHelper helper, final BlockPos origin) {
        final var a = place(helper, origin.offset(A), 9);
        final var b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));

        // B refuses incoming dials.
        b.set(GateProperties.ALLOW_INCOMING, false, server(helper));
        final AtomicReference<DialResult> first = new AtomicReference<>();
        a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(first::set);
        // Asserted straight after dial() returns, with no waiting: the test expects a refusal to
        // complete the future during the call. Had it not, first would still be null here and the
        // test would fail.
        helper.assertTrue(first.get() == DialResult.DENIED, "A gate refusing incoming was dialed: " + first.get());

        // A rule on the far end overrides it, allowing this address specifically.
        b.set(GateProperties.ADDRESS_RULES, Map.of(addressOf(a, b), new AddressRule(true, true)), server(helper));
        expectDial(helper, a, b, server(helper), DialResult.CONNECTED, () -> {});
    }

    // --- AddressBook ---------------------------------------------------------

    /** Adding, moving, renaming and removing entries of a player's address book. */
    private static void addressBook(final GameTestHelper helper, final BlockPos origin) {
        // A random UUID gives a player with a fresh, empty book.
        final AddressBook book = SGCraftApi.get().addressBooks().forPlayer(UUID.randomUUID());
        final var cause = server(helper);
        final var one = Address.parse("ABCD-EFG").orElseThrow();
        final var two = Address.parse("HIJK-LMN").orElseThrow();

        helper.assertTrue(book.add(one, Component.literal("One"), cause) == ActionResult.DONE, "Adding failed");
        // The same address again returns NO_CHANGE, so the book keeps one entry, still named
        // "One".
        helper.assertTrue(book.add(one, Component.literal("Again"), cause) == ActionResult.NO_CHANGE, "Adding twice changed the book");
        helper.assertTrue(book.add(two, Component.literal("Two"), cause) == ActionResult.DONE, "Adding failed");

        // Moves "two" to index 0; the stream then yields it first.
        helper.assertTrue(book.move(two, 0, cause) == ActionResult.DONE, "Moving failed");
        helper.assertTrue(book.stream().findFirst().orElseThrow().address().equals(two), "Moving didn't move it");

        helper.assertTrue(book.rename(one, Component.literal("Uno"), cause) == ActionResult.DONE, "Renaming failed");
        helper.assertTrue(book.find(one).orElseThrow().name().getString().equals("Uno"), "Renaming didn't rename");

        // After removing "one", only "two" is left.
        helper.assertTrue(book.remove(one, cause) == ActionResult.DONE && book.size() == 1, "Removing failed");
        helper.succeed();
    }

    // --- Iris and travel ------------------------------------------------------

    /** A traveler crosses an open gate. */
    private static void travel(final GameTestHelper helper, final BlockPos origin) {
        // Arguments: iris not shut, no phase shift; the last flag is set on B but can't matter
        // without a shut iris.
        crossing(helper, origin, false, false, true);
    }

    /**
     * With the far gate's iris shut, its horizon gives no light and a light block stands behind it instead;
     * once the iris opens, that light block is gone.
     */
    private static void irisLightsBack(final GameTestHelper helper, final BlockPos origin) {
        // Gate A has no iris; B gets a metal iris that is closed before the dial.
        final ServerLevel level = helper.getLevel();
        final var a = place(helper, origin.offset(A), 9);
        final var b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        b.set(GateProperties.IRIS, IrisTypes.METAL, server(helper));
        b.iris().orElseThrow().close(server(helper));

        a.dial(addressOf(b, a), DialMode.QUICK, server(helper));
        // Frames map gate-local (across, up, out of the front) coordinates to world positions for
        // each gate facing north; z -1 is the block just behind the opening.
        final GateFrame front = new GateFrame(a.position().pos(), Direction.NORTH);
        final GateFrame back = new GateFrame(b.position().pos(), Direction.NORTH);
        // The light level configured for the event horizon, which the light block behind the shut
        // iris must carry.
        final int light = SGServer.require().config().eventHorizonLight();

        // 130 ticks is the wait this file uses for a quick dial to connect.
        helper.runAfterDelay(130L, () -> {
            helper.assertTrue(a.connection().isPresent(), "The gates didn't connect");

            // One block behind B's opening, at mid height, a light block with the configured level
            // must stand.
            final BlockState beside = level.getBlockState(back.block(0, 2, -1));
            helper.assertTrue(beside.getBlock() instanceof EventHorizonLightBlock
                            && beside.getValue(EventHorizonLightBlock.LEVEL) == light,
                    "Behind the shut iris is " + beside);
            // B's horizon block itself must give no light while the iris covers it.
            helper.assertTrue(level.getBlockState(back.block(0, 2, 0)).getLightEmission() == 0,
                    "The horizon behind the shut iris gives light");

            // The gate without an iris lights its horizon, not its back.
            helper.assertTrue(level.getBlockState(front.block(0, 2, 0)).getLightEmission() > 0,
                    "The open gate's horizon gives no light");
            helper.assertTrue(!(level.getBlockState(front.block(0, 2, -1)).getBlock() instanceof EventHorizonLightBlock),
                    "The gate with no iris lit its back");

            // Opens B's iris, so the light behind it should go.
            b.iris().orElseThrow().open(server(helper));
        });

        // Once the iris has opened, the light block behind it is gone.
        helper.runAfterDelay(210L, () -> {
            helper.assertTrue(!(level.getBlockState(back.block(0, 2, -1)).getBlock() instanceof EventHorizonLightBlock),
                    "The light behind stayed after the iris opened");
            a.disconnect(server(helper));
            helper.succeed();
        });
    }

    /** A phase-shifted traveler passes a shut iris that lets phase shifts through. */
    private static void phaseShift(final GameTestHelper helper, final BlockPos origin) {
        // Arguments: iris shut, phase shift on, iris lets phase shifts through, so the traveler
        // passes.
        crossing(helper, origin, true, true, true);
    }

    /** A phase-shifted traveler is stopped by a shut iris that doesn't let phase shifts through. */
    private static void phaseShiftStopped(final GameTestHelper helper, final BlockPos origin) {
        // Iris shut and phase shift on, but the iris doesn't let phase shifts through, so the
        // traveler is stopped.
        crossing(helper, origin, true, true, false);
    }

    /** A shut iris stops a traveler: it doesn't arrive and dies against it. */
    private static void irisStopsTravel(final GameTestHelper helper, final BlockPos origin) {
        // Iris shut and no phase shift, so the traveler is stopped; the last flag can't help
        // without a phase shift.
        crossing(helper, origin, true, false, true);
    }

    // Sends a mob (a zombie carrying a phase shift device, or a pig) through gate A and checks whether it came out of B.
    private static void crossing(final GameTestHelper helper, final BlockPos origin, final boolean irisShut, final boolean phaseShift, final boolean irisLetsPhaseThrough) {
        final var a = place(helper, origin.offset(A), 9);
        final var b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        if (irisShut) {
            b.set(GateProperties.IRIS, IrisTypes.METAL, server(helper));
            b.iris().orElseThrow().close(server(helper));
        }
        // Set on B in every case, since B holds the iris the traveler meets.
        b.set(GateProperties.PHASE_SHIFT_PASSES_IRIS, irisLetsPhaseThrough, server(helper));
        // The expected outcome. Example: (shut, phase, lets through) = (true, true, false) gives
        // false; (false, false, true) gives true.
        final boolean passes = !irisShut || (phaseShift && irisLetsPhaseThrough);

        // The class searched for near B must match the mob spawned: a zombie carries the device, a
        // pig travels with nothing.
        final Class<? extends Mob> kind = phaseShift ? Zombie.class : Pig.class;
        final AtomicReference<DialResult> dialResult = new AtomicReference<>();
        final AtomicInteger arrived = new AtomicInteger();
        // Counts arrivals through gate A on the shared bus; unregistered at the final check.
        final var handle = SGCraftApi.get().eventBus()
                .register(TravelEvent.Post.class, e -> {
                    if (e.gate().equals(a)) arrived.incrementAndGet();
                });

        a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(dialResult::set);

        final GateFrame frame = new GateFrame(a.position().pos(), Direction.NORTH);
        final AtomicReference<Mob> traveler = new AtomicReference<>();

        // Once connected, put the traveler in front of the horizon.
        helper.runAfterDelay(130L, () -> {
            helper.assertTrue(dialResult.get() == DialResult.CONNECTED, "The dial ended " + dialResult.get());
            // Spawned at a fixed spot with no free will, then moved, so the mob doesn't wander.
            final Mob mob = phaseShift
                    ? helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, BlockPos.ZERO.above())
                    : helper.spawnWithNoFreeWill(EntityTypes.PIG, BlockPos.ZERO.above());
            if (phaseShift) {
                // The phase shift device goes in the off hand.
                mob.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(SGItems.TOLLAN_PHASE_SHIFT_DEVICE));
            }
            // With no gravity the mob stays exactly where setPos puts it.
            mob.setNoGravity(true);
            // Local z 0.8 is just in front of A's horizon, one block up.
            final Vec3 near = frame.toWorld(new Vec3(0, 1, 0.8));
            mob.setPos(near.x, near.y, near.z);
            traveler.set(mob);
        });

        // Move it through the horizon.
        helper.runAfterDelay(133L, () -> {
            final Vec3 far = frame.toWorld(new Vec3(0, 1, -0.4));
            traveler.get().setPos(far.x, far.y, far.z);
        });

        helper.runAfterDelay(140L, () -> {
            // Unregistered before asserting, so a failure doesn't leave the listener behind.
            handle.unregister();
            // A box reaching four blocks around B's base.
            final AABB nearB = new AABB(b.position().pos()).inflate(4);

            final boolean atB = !helper.getLevel().getEntitiesOfClass(kind, nearB).isEmpty();
            if (passes) {
                // A pass needs the mob near B and exactly one arrival through A.
                helper.assertTrue(atB && arrived.get() == 1, "The traveler didn't come out of gate B");
            } else {
                // A stop needs no mob near B and no arrival; the next line also requires the mob
                // dead.
                helper.assertTrue(!atB && arrived.get() == 0, "The traveler went through a shut iris");
                helper.assertTrue(!traveler.get().isAlive(), "The traveler didn't die against the iris");
            }
            helper.succeed();
        });
    }

    // --- Fixtures and properties ---------------------------------------------

    /** Placing fixtures puts their blocks around the gate. */
    private static void fixtures(final GameTestHelper helper, final BlockPos origin) {
        final var gate = place(helper, origin.offset(A), 9);

        // A DHD four blocks in front of the gate.
        final FixtureBuffer buffer = new FixtureBuffer().set(new BlockPos(0, 0, 4),
                SGBlocks.DHD.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));

        // ATTEMPT mode, unlike place()'s FORCE.
        helper.assertTrue(gate.placeFixtures(buffer, PlacementMode.ATTEMPT, server(helper)) == ActionResult.DONE, "Building the fixtures failed");
        helper.assertTrue(helper.getLevel().getBlockState(gate.position().pos().north(4)).is(SGBlocks.DHD), "The DHD isn't in front of the gate");
        helper.succeed();
    }

    /** A listener can replace the value of a property change. */
    private static void propertyEvent(final GameTestHelper helper, final BlockPos origin) {
        final var gate = place(helper, origin.offset(A), 9);
        // The Pre listener swaps the new value of OPEN_TICKS for 1234 on this gate only.
        final var handle = SGCraftApi.get().eventBus()
                .register(ChangeGatePropertyEvent.Pre.class, e -> {
                    if (e.gate().equals(gate)) {
                        e.setNewValue(GateProperties.OPEN_TICKS, Optional.of(1234));
                    }
                });
        // The set passes 100, but the listener's 1234 is what must be stored. The check straight
        // after relies on the listener running during set().
        gate.set(GateProperties.OPEN_TICKS, 100, server(helper));
        // Unregistered before asserting, so no later set on another gate meets it.
        handle.unregister();
        helper.assertTrue(gate.get(GateProperties.OPEN_TICKS).orElse(0) == 1234, "The listener's value wasn't kept: " + gate.get(GateProperties.OPEN_TICKS));
        helper.succeed();
    }

    // --- Tools ------------------------------------------------------------------

    /** A mock server player standing three blocks in front of the gate. */
    private static ServerPlayer playerAt(final GameTestHelper helper, final Stargate gate) {
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Local (0, 0, 3) is three blocks out of the gate's front at base height; the player is
        // teleported there.
        final Vec3 mouth = new GateFrame(gate.position().pos(), Direction.NORTH).toWorld(new Vec3(0.0D, 0.0D, 3.0D));
        player.teleportTo(mouth.x, mouth.y, mouth.z);
        return player;
    }

    /** The PDD keeps its addresses in the item itself, not in the player's own book. */
    private static void pddBook(final GameTestHelper helper, final BlockPos origin) {
        final var gate = place(helper, origin.offset(A), 9);
        final ServerPlayer player = playerAt(helper, gate);
        // The PDD in the main hand is the book the actions below edit.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.PDD));

        final var add = ToolPayloads.PddAction.Kind.ADD;
        // The last payload field is the index that MOVE uses; ADD and RENAME pass 0.
        ToolActions.pdd(player, new ToolPayloads.PddAction(add, "ABCD-EFG", "Home", 0));
        // An entry with an empty name.
        ToolActions.pdd(player, new ToolPayloads.PddAction(add, "HIJK-LMN", "", 0));

        ToolActions.pdd(player, new ToolPayloads.PddAction(
                ToolPayloads.PddAction.Kind.RENAME, "ABCD-EFG", "House", 0));
        // Moves HIJK-LMN to index 0.
        ToolActions.pdd(player, new ToolPayloads.PddAction(
                ToolPayloads.PddAction.Kind.MOVE, "HIJK-LMN", "", 0));

        // Reads the book stored on the held item.
        final AddressBook book = ItemAddressBook.of(player.getItemInHand(InteractionHand.MAIN_HAND));
        helper.assertTrue(book.size() == 2, "The book has " + book.size() + " entries");
        // Not in the player's own book.
        helper.assertTrue(SGCraftApi.get().addressBooks().forPlayer(player.getUUID()).isEmpty(), "The addresses went into the player's own book");

        // The entries travel with a copy of the item.
        helper.assertTrue(ItemAddressBook.of(player.getItemInHand(InteractionHand.MAIN_HAND).copy()).size() == 2, "A PDD given away doesn't carry its addresses");

        // The first entry, after the move, is HIJK-LMN. It was added with no name, so its name is
        // its address text.
        helper.assertTrue(book.stream().findFirst().orElseThrow().name().getString().equals("HIJK-LMN"), "An entry with no name isn't named by its address, or moving failed");
        helper.assertTrue(book.find(Address.parse("ABCD-EFG").orElseThrow()).orElseThrow().name().getString().equals("House"), "Renaming failed");

        ToolActions.pdd(player, new ToolPayloads.PddAction(
                ToolPayloads.PddAction.Kind.REMOVE, "ABCD-EFG", "", 0));
        // book was read from the held stack before the REMOVE, yet its size now reads 1. So the
        // book sees the item's current contents.
        helper.assertTrue(book.size() == 1, "Removing failed");
        helper.succeed();
    }

    /** Applies configurator changes to a gate, then clears one back to its default. */
    private static void configuratorApply(final GameTestHelper helper, final BlockPos origin) {
        final Stargate gate = place(helper, origin.offset(A), 9);
        final ServerPlayer player = playerAt(helper, gate);
        // Owning the gate gives the player the right to configure it, which the configurator
        // needs.
        gate.setOwner(Optional.of(player.getUUID()), server(helper));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.CONFIGURATOR));

        // Fields: dimension id, base position, new type id, chevron count, property changes, then
        // three more values, all empty or false except as shown elsewhere.
        ToolActions.configurator(player, new ToolPayloads.ConfiguratorApply(
            gate.position().dimension().identifier().toString(), gate.position().pos(),
            "sgcraft:pegasus", 8,
            List.of(
                new ToolPayloads.Change("sgcraft:open_ticks", Optional.of("1234")),
                new ToolPayloads.Change("sgcraft:iris", Optional.of("\"sgcraft:metal\"")),
                new ToolPayloads.Change("sgcraft:one_way_travel", Optional.of("false"))
            ), "", false, ""
        ));

        helper.assertTrue(gate.type().is(GateTypes.PEGASUS), "The type didn't change");
        helper.assertTrue(gate.chevrons() == 8, "The chevrons didn't change");
        helper.assertTrue(
            gate.get(GateProperties.OPEN_TICKS).orElse(0) == 1234, "The open time didn't change");
        helper.assertTrue(gate.iris().isPresent(), "No iris was fitted");
        helper.assertTrue(
            !gate.get(GateProperties.ONE_WAY_TRAVEL).orElse(true), "One way travel wasn't turned off");

        // The second apply passes an empty type, 0 chevrons and one change whose value is empty,
        // which clears open_ticks.
        ToolActions.configurator(player, new ToolPayloads.ConfiguratorApply(
            gate.position().dimension().identifier().toString(), gate.position().pos(),
            "", 0, List.of(new ToolPayloads.Change("sgcraft:open_ticks", Optional.empty())), "", false, ""
        ));
        // With the value cleared, OPEN_TICKS reads 6000, the default this test expects.
        helper.assertTrue(
            gate.get(GateProperties.OPEN_TICKS).orElse(0) == 6000, "Clearing didn't restore the default");
        helper.succeed();
    }

    /** Neither the configurator, the API nor the base gives a gate more than nine chevrons. */
    private static void chevronsWithinNine(final GameTestHelper helper, final BlockPos origin) {
        // Starts at seven chevrons.
        final Stargate gate = place(helper, origin.offset(A), 7);
        final ServerPlayer player = playerAt(helper, gate);
        gate.setOwner(Optional.of(player.getUUID()), server(helper));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.CONFIGURATOR));

        // Asking the configurator for 12 chevrons is rejected: the count stays 7.
        ToolActions.configurator(player, new ToolPayloads.ConfiguratorApply(
            gate.position().dimension().identifier().toString(), gate.position().pos(),
            "", 12, List.of(), "", false, ""
        ));
        helper.assertTrue(
            gate.chevrons() == 7, "The configurator gave the gate " + gate.chevrons() + " chevrons");
        // Through the API, 10 is NOT_POSSIBLE and 9 is DONE.
        helper.assertTrue(
            gate.setChevrons(10, server(helper)) == ActionResult.NOT_POSSIBLE,
            "The API gave the gate ten chevrons");
        helper.assertTrue(
            gate.setChevrons(9, server(helper)) == ActionResult.DONE,
            "The API didn't give the gate nine chevrons");
        if (helper.getLevel().getBlockEntity(gate.position().pos())
            instanceof final StargateBaseBlockEntity base) {
            // The base itself clamps: 42 comes out 9, and the next call with 0 comes out 1. So the
            // base always holds between 1 and 9.
            base.setChevrons(42);
            helper.assertTrue(base.chevrons() == 9, "The base took " + base.chevrons() + " chevrons");
            base.giveChevrons(0);
            helper.assertTrue(base.chevrons() == 1, "The base took " + base.chevrons() + " chevrons");
        } else {
            throw helper.assertionException(Component.literal("The gate has no base"));
        }
        helper.succeed();
    }

    /** Overlong addresses are refused by the PDD packet and by the PDD itself. */
    private static void addressLength(final GameTestHelper helper, final BlockPos origin) {
        // The API's maximum, checked here to be 9, is the bound for the address sizes below.
        final int most = SGCraftApi.get().stargates().maxChevrons();
        helper.assertTrue(most == 9, "SGCraft's gates have at most " + most + " chevrons");

        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The buffer is released in finally, whether or not the read throws.
        try {
            // Writes an ADD packet holding a 1000-character address.
            new ToolPayloads.PddAction(
                ToolPayloads.PddAction.Kind.ADD, "A".repeat(1000), "", 0).write(buf);
            boolean refused = false;
            try {
                // Reading it back must throw DecoderException; a read that returns sets nothing
                // and fails the check below.
                new ToolPayloads.PddAction(buf);
            } catch (final DecoderException expected) {
                refused = true;
            }
            helper.assertTrue(refused, "A PDD packet with a 1000 character address was read");
        } finally {
            buf.release();
        }

        final Stargate gate = place(helper, origin.offset(A), 9);
        final ServerPlayer player = playerAt(helper, gate);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.PDD));
        // Fifteen letters across four groups, longer than nine symbols.
        ToolActions.pdd(player, new ToolPayloads.PddAction(
            ToolPayloads.PddAction.Kind.ADD, "ABCD-EFG-HIJK-LMNO", "", 0));
        final AddressBook book =
            ItemAddressBook.of(player.getItemInHand(InteractionHand.MAIN_HAND));
        // Whatever the PDD kept, no entry may be longer than nine symbols; an empty book passes.
        helper.assertTrue(
            book.stream().noneMatch(entry -> entry.address().size() > most),
            "The PDD kept an address of more than " + most + " symbols");
        helper.succeed();
    }

    /** On a quick dial the dialed gate locks its chevrons in turn, not all at once. */
    private static void quickDialTargetLocksInTurn(final GameTestHelper helper, final BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));

        final Address address = SGCraftApi.get().addressing()
            .addressOf(b.position(), a.position().dimension()).orElseThrow();
        // Quick dial with power off.
        a.dial(address, DialMode.QUICK, server(helper));

        // The cast reaches the implementation's view(), which reports how many chevrons are
        // engaged.
        final SGStargate target = (SGStargate) b;
        // Right after dial() returns, B must have locked none.
        helper.assertTrue(
            target.view().engaged() == 0,
            "The gate dialed locked " + target.view().engaged() + " chevrons at once");
        // The sequence first waits for a moment when B has locked some but not all of the
        // address's chevrons (more than 0 and fewer than the address size), then waits for the
        // connection, closes it and passes.
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(
                target.view().engaged() > 0 && target.view().engaged() < address.size(),
                "The gate dialed didn't lock some first"))
            .thenWaitUntil(() -> helper.assertTrue(b.state() == GateState.CONNECTED, "The gates didn't open"))
            .thenExecute(() -> a.disconnect(server(helper)))
            .thenSucceed();
    }

    /** Refreshes and button presses are throttled per player, and forgetting a player resets them. */
    private static void throttle(final GameTestHelper helper, final BlockPos origin) {
        // A fresh throttle; the checks below show one refresh per tick and three button presses in
        // that same second.
        final ActionThrottle throttle = new ActionThrottle(10, 3);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // true asks about a refresh; false, further down, about a button press.
        helper.assertTrue(throttle.allows(player, true), "The first refresh wasn't answered");
        helper.assertTrue(
            !throttle.allows(player, true), "A second refresh in the same tick was answered");
        // Three button presses pass in a row.
        for (int i = 0; i < 3; i++) {
            helper.assertTrue(throttle.allows(player, false), "Button " + (i + 1) + " wasn't answered");
        }
        helper.assertTrue(
            !throttle.allows(player, false), "A fourth button in the same second was answered");

        // The static forget() clears this player's record in this instance too: afterwards both a
        // refresh and a button pass again.
        ActionThrottle.forget(player.getUUID());
        helper.assertTrue(
            throttle.allows(player, true) && throttle.allows(player, false),
            "A player who left wasn't forgotten");
        helper.succeed();
    }

    /** The explorer list is capped but keeps visited and named gates, and overlong names are refused. */
    private static void explorerListFits(final GameTestHelper helper, final BlockPos origin) {
        final List<ExplorerPayloads.Listed> all = new ArrayList<>();
        // 4010 ordinary entries: unvisited, unnamed and idle.
        for (int i = 0; i < 4010; i++) {
            all.add(new ExplorerPayloads.Listed(
                "minecraft:overworld " + i + " 64 0", "", "",
                "minecraft:overworld", false, "idle"));
        }
        // The visited entry and the named entry come last, after the 4010, so cutting the list
        // from the tail would drop them.
        all.add(new ExplorerPayloads.Listed(
            "minecraft:overworld -1 64 0", "", "",
            "minecraft:overworld", true, "idle"));
        all.add(new ExplorerPayloads.Listed(
            "minecraft:overworld -2 64 0", "Home", "",
            "minecraft:overworld", false, "idle"));

        // 4012 entries go in and 4000 come out, and both special entries must be among them.
        final List<ExplorerPayloads.Listed> listed = ExplorerDialer.listed(all);
        helper.assertTrue(
            listed.size() == 4000, listed.size() + " gates were listed");
        helper.assertTrue(
            listed.stream().anyMatch(ExplorerPayloads.Listed::visited)
                && listed.stream().anyMatch(entry -> entry.name().equals("Home")),
            "A visited or named gate was left off the list");

        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // A RENAME carrying a 10000-character name.
            new ExplorerPayloads.Action(
                ExplorerPayloads.Action.Kind.RENAME, "x".repeat(10000), "").write(buf);
            boolean refused = false;
            try {
                // Reading it back must throw DecoderException.
                new ExplorerPayloads.Action(buf);
            } catch (final DecoderException expected) {
                refused = true;
            }
            helper.assertTrue(refused, "An explorer action naming a 10,000 character place was read");
        } finally {
            buf.release();
        }
        helper.succeed();
    }

    /** Shared settings survive a packet round trip, and forgetting them brings back the defaults. */
    private static void sharedSettings(final GameTestHelper helper, final BlockPos origin) {
        final MalpSettings malp = MalpSettings.DEFAULTS;
        // Values that differ from the defaults: ZPM capacity 1.0e8 and a MALP battery of 50000.
        // All other MALP fields are copied from the defaults.
        final SharedSettings.Values values = new SharedSettings.Values(
            ZpmSettings.DEFAULTS.with("capacity", 1.0e8),
            new MalpSettings(
                50000L, malp.powerUnitChargeRate(), malp.chargerChargeRate(), malp.idleDrain(),
                malp.driveDrain(), malp.signalRange(), malp.lingerTicks(),
                malp.consoleDamageInterrupts(), malp.consoleSpectators(), malp.spectatorRange(),
                malp.tabletDrain()),
            ZatSettings.DEFAULTS);

        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        final SharedSettings.Values read;
        try {
            // Writes and reads the packet in the same buffer; the read values must equal what was
            // written.
            new SharedSettings.Packet(values).write(buf);
            read = new SharedSettings.Packet(buf).values();
        } finally {
            buf.release();
        }
        helper.assertTrue(read.equals(values), "The settings came back as " + read);

        // The server sends the ZPM settings of its own config.
        helper.assertTrue(
            SharedSettings.Values.of(SGServer.require().config()).zpm()
                .equals(SGServer.require().config().options().zpm()),
            "The server sends other ZPM settings");

        try {
            // receive() stands in for the client getting the packet. Example: capacity 1.0e8 must
            // read back as 100000000.
            SharedSettings.receive(read);
            helper.assertTrue(
                SharedSettings.zpm().capacity() == 100000000L, "The client kept another ZPM capacity");
            helper.assertTrue(
                SharedSettings.malp().batteryCapacity() == 50000L,
                "The client kept another battery capacity");
        } finally {
            // forget() in finally puts the defaults back even when an assertion fails, so the test
            // values can't reach later tests.
            SharedSettings.forget();
        }
        // After forget(), the ZPM and MALP settings equal the defaults again.
        helper.assertTrue(
            SharedSettings.zpm().equals(ZpmSettings.DEFAULTS)
                && SharedSettings.malp().equals(MalpSettings.DEFAULTS),
            "Leaving didn't bring back the defaults");
        helper.succeed();
    }

    /** Places a supergate, failing the test if it won't go up. */
    private static Stargate placeSupergate(final GameTestHelper helper, final BlockPos at, final int radius) {
        // Like place(), but with a GateSize of the given radius.
        final GlobalPos position = GlobalPos.of(helper.getLevel().dimension(), at);
        final PlacementResult result = SGCraftApi.get().stargates().place(
            GatePlacement.builder()
                .position(position)
                .orientation(FrontAndTop.NORTH_UP)
                .type(type(helper, GateTypes.MILKY_WAY))
                .size(new GateSize(radius))
                .chevrons(9)
                .mode(PlacementMode.FORCE)
                .noFixtures()
                .build(),
            server(helper)
        );
        if (result.status() != PlacementResult.Status.PLACED) {
            throw helper.assertionException(Component.literal("Placing a supergate failed: " + result.status()));
        }
        return result.gate().orElseThrow();
    }

    /** A placed supergate has its radius, supergate blocks and a merged ring that breaks apart. */
    private static void supergatePlaced(final GameTestHelper helper, final BlockPos origin) {
        // A radius of 6 blocks.
        final Stargate gate = placeSupergate(helper, origin.offset(A), 6);
        helper.assertTrue(gate.size().radius() == 6, "The supergate's radius is " + gate.size().radius());

        final BlockPos base = gate.position().pos();
        helper.assertTrue(
            helper.getLevel().getBlockState(base).is(SGBlocks.SUPERGATE_BASE),
            "The base isn't a supergate base");

        // The ring top sits two radii above the base: 2 * 6 = 12.
        final BlockPos top = base.above(12);
        final BlockState ring = helper.getLevel().getBlockState(top);
        helper.assertTrue(
            ring.getBlock() instanceof final RingBlock block
                && block.isSupergate()
                && ring.getValue(RingBlock.MERGED),
            "The top of the ring isn't a merged supergate block: " + ring);
        // Looking up any ring block must find the gate, not only looking up the base.
        helper.assertTrue(
            SGCraftApi.get().stargates().at(GlobalPos.of(helper.getLevel().dimension(), top)).isPresent(),
            "The ring block isn't found as part of the gate");

        // And the gate isn't formed with one of its blocks gone.
        helper.getLevel().setBlock(top, Blocks.AIR.defaultBlockState(), 3);
        helper.assertTrue(
            SGCraftApi.get().stargates().at(gate.position()).isEmpty(),
            "The supergate is still formed with a block of its ring gone");
        // And the blocks it leaves behind are no longer merged.
        helper.assertTrue(
            !helper.getLevel().getBlockState(base.above(6).west(6)).getValue(RingBlock.MERGED),
            "The rest of the ring is still merged");
        helper.succeed();
    }

    /** A supergate built block by block forms at its radius. */
    private static void supergateByHand(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos base = origin.offset(A);
        // Loads the chunk before building in it.
        level.getChunk(base);

        // The ring is built first and the base set last. The test then expects the base placement
        // to form the gate, which is why the lookup right after finds it.
        GateFormation.buildRing(level, new GateFrame(base, Direction.NORTH, GateShape.supergate(5)));
        level.setBlock(base, SGBlocks.SUPERGATE_BASE.defaultBlockState()
            .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH), 3);

        final Optional<Stargate> gate = SGCraftApi.get().stargates()
            .at(GlobalPos.of(level.dimension(), base));
        helper.assertTrue(gate.isPresent(), "The supergate didn't form");
        helper.assertTrue(
            gate.get().size().radius() == 5, "It formed at radius " + gate.get().size().radius());
        helper.succeed();
    }

    /** Opening a supergate draws at least 32000 energy from its ZPMs. */
    private static void supergateCostsMore(final GameTestHelper helper, final BlockPos origin) {
        // A radius 4 supergate dials an ordinary gate.
        final Stargate a = placeSupergate(helper, origin.offset(A), 4);
        final Stargate b = place(helper, origin.offset(B), 9);
        // Fills A's base with ZPMs, using the ZPM tests' helper, as its only energy.
        final Container zpms = ZpmGameTestsNeoForge.fillBase(helper, a);
        // ZPM energy before the dial, to compare with what is left after connecting.
        final double before = Zpms.energy(Zpms.charged(zpms));

        expectDial(helper, a, b, server(helper), DialResult.CONNECTED,
            () -> helper.assertTrue(
                before - Zpms.energy(Zpms.charged(zpms)) >= 32000.0,
                "Opening a supergate took too little: " + (before - Zpms.energy(Zpms.charged(zpms)))));
    }

    /** The gate spawners build a stargate and a supergate. */
    private static void spawners(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        // The spawner for an ordinary Milky Way gate.
        final GateSpawnerBlock stargate =
            GateSpawnerBlock.forGate(GateTypes.MILKY_WAY, false).orElseThrow();
        // The spawner for a Pegasus supergate.
        final GateSpawnerBlock supergate =
            GateSpawnerBlock.forGate(GateTypes.PEGASUS, true).orElseThrow();

        final BlockPos a = origin.offset(A);
        final BlockPos b = origin.offset(B);
        for (final BlockPos pos : List.of(a, b)) {
            level.getChunk(pos);
            // A gets the ordinary spawner, B the supergate spawner.
            final GateSpawnerBlock spawner = pos.equals(a) ? stargate : supergate;
            level.setBlock(pos, spawner.defaultBlockState(), 3);
            // setPlacedBy with no placer stands in for a player placing the spawner, since the
            // block is set directly.
            spawner.setPlacedBy(level, pos, spawner.defaultBlockState(), null, new ItemStack(spawner));
        }

        // Two ticks give the spawners time to build.
        helper.runAfterDelay(2L, () -> spawnersBuilt(helper, level, a, b, supergate));
    }

    /** Checks the gates the spawners built. */
    private static void spawnersBuilt(final GameTestHelper helper, final ServerLevel level, final BlockPos a,
            final BlockPos b, final GateSpawnerBlock supergate) {
        final Stargate built = SGCraftApi.get().stargates().at(GlobalPos.of(level.dimension(), a))
            .orElseThrow(() -> helper.assertionException(
                Component.literal("The stargate spawner built nothing")));
        // The ordinary spawner builds at GateShape.STANDARD's radius.
        helper.assertTrue(
            built.size().radius() == GateShape.STANDARD.radius()
                && built.type().is(GateTypes.MILKY_WAY),
            "The stargate spawner built the wrong gate");

        final Stargate big = SGCraftApi.get().stargates().at(GlobalPos.of(level.dimension(), b))
            .orElseThrow(() -> helper.assertionException(
                Component.literal("The supergate spawner built nothing")));
        // The supergate spawner builds at radius 7.
        helper.assertTrue(
            big.size().radius() == 7 && big.type().is(GateTypes.PEGASUS),
            "The supergate spawner built the wrong gate: radius " + big.size().radius());

        // Picking the supergate's ring gives its spawner.
        final ItemStack picked = level.getBlockState(b.above(14)).getCloneItemStack(
            level, b.above(14), false);
        helper.assertTrue(picked.is(supergate.asItem()), "Picking the supergate's ring gave " + picked);
        helper.succeed();
    }

    /** The swamp platform template builds a generated gate and a fuelled DHD. */
    private static void structureTemplate(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(A);
        // Kept loaded until the gate has been checked.
        level.setChunkForced(ChunkPos.containing(at).x(), ChunkPos.containing(at).z(), true);
        level.getChunk(at);
        // Places the template with its corner at `at`, with default settings and update flag 2.
        final boolean placed = level.getStructureTemplateManager()
            .getOrCreate(SGCraft.id("stargate/swamp_platform"))
            .placeInWorld(level, at, at, new StructurePlaceSettings(), level.getRandom(), 2);
        helper.assertTrue(placed, "The template wasn't placed");
        // Where the template puts the gate's base and its DHD.
        final BlockPos base = at.offset(4, 1, 6);
        final BlockPos dhd = at.offset(6, 1, 2);
        helper.succeedWhen(() -> {
            final Stargate gate = SGCraftApi.get().stargates()
                .at(GlobalPos.of(level.dimension(), base))
                .orElseThrow(() -> helper.assertionException(
                    Component.literal("The template built no gate: " + level.getBlockState(base))));
            // Unforcing waits until the gate lookup has succeeded.
            level.setChunkForced(ChunkPos.containing(at).x(), ChunkPos.containing(at).z(), false);
            helper.assertTrue(
                gate.orientation().front() == Direction.NORTH, "The gate faces " + gate.orientation());
            helper.assertTrue(gate.get(GateProperties.GENERATED).orElse(false), "The gate isn't marked generated");
            helper.assertTrue(
                level.getBlockEntity(base) instanceof final StargateBaseBlockEntity entity
                    && entity.camouflage().isEmpty(),
                "The gate is camouflaged");
            // The DHD's slot 0 must hold exactly three naquadah.
            helper.assertTrue(
                level.getBlockEntity(dhd) instanceof final DhdBlockEntity dhdEntity
                    && dhdEntity.fuel().getItem(0).is(SGItems.NAQUADAH)
                    && dhdEntity.fuel().getItem(0).getCount() == 3,
                "The DHD doesn't hold three naquadah");
        });
    }

    /** A swamp hut's gate has a DHD holding three naquadah nearby. */
    private static void gateBesideSwampHut(final GameTestHelper helper, final BlockPos origin) {
        structureGate(helper, origin, BuiltinStructures.SWAMP_HUT, 64, (level, base) -> {
            // Searches a box 8 blocks around the base in x and z and 2 blocks in y for a DHD
            // holding exactly three naquadah.
            helper.assertTrue(
                BlockPos.betweenClosedStream(base.offset(-8, -2, -8), base.offset(8, 2, 8))
                    .anyMatch(pos -> level.getBlockEntity(pos) instanceof final DhdBlockEntity dhd
                        && dhd.fuel().countItem(SGItems.NAQUADAH) == 3),
                "The swamp hut's gate has no DHD holding three naquadah");
        });
    }

    /** A gate built with a desert pyramid stands on the pyramid. */
    private static void gateInPyramid(final GameTestHelper helper, final BlockPos origin) {
        // The gate base must stand on smooth sandstone.
        structureGate(helper, origin, BuiltinStructures.DESERT_PYRAMID, 32, (level, pos) ->
            helper.assertTrue(level.getBlockState(pos.below()).is(Blocks.SMOOTH_SANDSTONE),
                "The pyramid's gate doesn't stand on the pyramid: " + level.getBlockState(pos.below())));
    }

    /** Places a structure with {@code /place structure} and waits for the gate it holds. */
    private static void structureGate(final GameTestHelper helper,
            final BlockPos origin,
            final ResourceKey<Structure> structure,
            final int far,
            final java.util.function.BiConsumer<ServerLevel, BlockPos> check) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(A);
        // Keeps the chunks around the spot loaded while the structure is placed.
        final net.minecraft.world.level.ChunkPos center = net.minecraft.world.level.ChunkPos.containing(at);
        // Forces a 9 by 9 square of chunks, four in each direction from the centre chunk.
        final int reach = 4;
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                level.setChunkForced(center.x() + x, center.z() + z, true);
            }
        }
        // Gates already known in the dimension, so only a new one counts.
        final java.util.Set<net.minecraft.core.GlobalPos> before = new java.util.HashSet<>();
        // Gates already known in the world, so that check() is run on the new gate and not on one
        // from another test.
        com.valsalor.sgcraft.api.SGCraftApi.get().stargates().in(level.dimension()).forEach(gate -> before.add(gate.position()));
        // Turned on only around the placement and turned off in finally, so it is off again even
        // when placing throws.
        com.valsalor.sgcraft.mod.worldgen.StructureGates.always(true);
        try {
            // Runs the same code as /place structure, as the server, with output suppressed.
            net.minecraft.server.commands.PlaceCommand.placeStructure(
                level.getServer().createCommandSourceStack().withLevel(level).withSuppressedOutput(),
                level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
                    .getOrThrow(structure),
                at);
        } catch (final com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            throw helper.assertionException(
                Component.literal(structure.identifier() + " wasn't placed: " + e.getMessage()));
        } finally {
            com.valsalor.sgcraft.mod.worldgen.StructureGates.always(false);
        }
        // Waits for a new gate near the spot.
        helper.succeedWhen(() -> {
            // The new gate is the first one not known before and within `far` blocks of the spot
            // in x and z.
            final java.util.Optional<Stargate> gate = com.valsalor.sgcraft.api.SGCraftApi.get().stargates().in(level.dimension()).stream()
                .filter(found -> !before.contains(found.position()))
                .filter(found -> Math.abs(found.position().pos().getX() - at.getX()) <= far
                    && Math.abs(found.position().pos().getZ() - at.getZ()) <= far)
                .findFirst();
            helper.assertTrue(gate.isPresent(), "No gate was built with " + structure.identifier());
            // check gets the new gate's base position.
            check.accept(level, gate.get().position().pos());
            // Releases the forced chunks.
            for (int x = -reach; x <= reach; x++) {
                for (int z = -reach; z <= reach; z++) {
                    level.setChunkForced(center.x() + x, center.z() + z, false);
                }
            }
        });
    }

    /** Each village biome's houses pool carries a gate plaza and still has its houses. */
    private static void villagePools(final GameTestHelper helper, final BlockPos origin) {
        final net.minecraft.core.Registry<net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool> pools =
            helper.getLevel().registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.TEMPLATE_POOL);
        // Five vanilla village types, each with a houses pool.
        for (final String biome : java.util.List.of("plains", "desert", "savanna", "snowy", "taiga")) {
            final net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool pool =
                pools.getValue(net.minecraft.resources.Identifier.withDefaultNamespace("village/" + biome + "/houses"));
            helper.assertTrue(pool != null, "There is no " + biome + " houses pool");
            final String plaza = com.valsalor.sgcraft.mod.SGCraft.id("stargate/village_" + biome).toString();
            // A pool entry's element must mention the plaza's id in its text.
            helper.assertTrue(
                pool.getTemplates().stream().anyMatch(entry -> entry.getFirst().toString().contains(plaza)),
                "The " + biome + " houses pool has no gate plaza");
            // More than one template means the plaza was added beside the houses, not in their
            // place.
            helper.assertTrue(pool.getTemplates().size() > 1,
                "The " + biome + " houses pool lost its houses");
        }
        helper.succeed();
    }

    /** A spawner rebuilds a gate over one whose base was broken. */
    private static void spawnerRebuilds(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(A);
        // Loads the chunk before building in it.
        level.getChunk(at);
        place(helper, at, 9);
        // A forced placement over a finished gate is refused.
        final com.valsalor.sgcraft.api.gate.PlacementResult blocked = com.valsalor.sgcraft.api.SGCraftApi.get().stargates().place(
            com.valsalor.sgcraft.api.gate.GatePlacement.builder()
                .position(net.minecraft.core.GlobalPos.of(level.dimension(), at))
                .orientation(net.minecraft.core.FrontAndTop.NORTH_UP)
                .type(type(helper, GateTypes.MILKY_WAY))
                .chevrons(9)
                .mode(PlacementMode.FORCE)
                .noFixtures()
                .build(),
            server(helper));
        // Even FORCE mode refuses to place over a finished gate.
        helper.assertTrue(blocked.status() == PlacementResult.Status.GATE_IN_THE_WAY,
            "A finished gate wasn't in the way: " + blocked.status());
        // Breaking the base forgets the gate.
        level.destroyBlock(at, false);
        helper.assertTrue(com.valsalor.sgcraft.api.SGCraftApi.get().stargates().at(net.minecraft.core.GlobalPos.of(level.dimension(), at)).isEmpty(),
            "The gate is still known after its base broke");
        final com.valsalor.sgcraft.mod.block.GateSpawnerBlock spawner =
            com.valsalor.sgcraft.mod.block.GateSpawnerBlock.forGate(GateTypes.MILKY_WAY, false).orElseThrow();
        level.setBlock(at, spawner.defaultBlockState(), Block.UPDATE_ALL);
        // setPlacedBy with no placer stands in for placing the spawner by hand.
        spawner.setPlacedBy(level, at, spawner.defaultBlockState(), null, new net.minecraft.world.item.ItemStack(spawner));
        // Checks for the rebuilt gate two ticks later.
        helper.runAfterDelay(2, () -> {
            helper.assertTrue(com.valsalor.sgcraft.api.SGCraftApi.get().stargates().at(net.minecraft.core.GlobalPos.of(level.dimension(), at)).isPresent(),
                "The spawner didn't build over the broken gate");
            helper.succeed();
        });
    }

    /** A gate built in water is waterlogged and keeps the water inside its ring. */
    private static void gateInWater(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(A);
        level.getChunk(at);
        // A 7 by 6 by 5 block of water around the spot, from the base's level upward, set with
        // UPDATE_CLIENTS only, so neighbours get no updates.
        for (final BlockPos pos : BlockPos.betweenClosed(at.offset(-3, 0, -2), at.offset(3, 5, 2))) {
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        final Stargate gate = place(helper, at, 9);
        // The gate is placed into the water. Its base at the bottom and its ring block four up
        // must both be waterlogged.
        helper.assertTrue(level.getBlockState(gate.position().pos()).getValue(BlockStateProperties.WATERLOGGED),
            "The base isn't waterlogged");
        helper.assertTrue(level.getBlockState(at.above(4)).getValue(BlockStateProperties.WATERLOGGED),
            "The top of the ring isn't waterlogged");
        // Two blocks up is inside the ring, where the water must stay.
        helper.assertTrue(level.getBlockState(at.above(2)).is(Blocks.WATER),
            "The inside of the gate lost its water");
        helper.succeed();
    }

    /** A dialled gate that spills fluid pours the water of the gate dialling it, and stops once closed. */
    private static void fluidPours(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(A);
        level.getChunk(at);
        for (final BlockPos pos : BlockPos.betweenClosed(at.offset(-3, 0, -2), at.offset(3, 5, 2))) {
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        final Stargate a = place(helper, at, 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        // B, the dialled gate, is the one that spills.
        b.set(GateProperties.SPILLS_FLUID, true, server(helper));
        // B's base block entity reports the fluid it pours through spill().
        final StargateBaseBlockEntity filler = (StargateBaseBlockEntity) level.getBlockEntity(b.position().pos());
        // One block in front of B's bottom opening row, where poured water shows up.
        final net.minecraft.core.BlockPos front = new com.valsalor.sgcraft.mod.gate.GateFrame(b.position().pos(), net.minecraft.core.Direction.NORTH).block(0, 1, 1);
        final java.util.concurrent.atomic.AtomicReference<DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        final java.util.concurrent.atomic.AtomicBoolean closed = new java.util.concurrent.atomic.AtomicBoolean();
        a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(result::set);
        // Two phases on one retried block: while closed is false, the block waits for pouring,
        // then disconnects and sets closed. From then on only the checks after the if run, each
        // tick, until they pass.
        helper.succeedWhen(() -> {
            if (!closed.get()) {
                helper.assertTrue(result.get() == DialResult.CONNECTED, "The gates haven't connected");
                // The spill must be water with an amount above 0.9.
                helper.assertTrue(filler.spill().map(s -> s.fluid() == Fluids.WATER && s.amount() > 0.9f).orElse(false),
                    "B isn't pouring water: " + filler.spill());
                helper.assertTrue(level.getFluidState(front).is(Fluids.WATER), "No water was put in front of B");
                // Closes the connection once the water is seen.
                a.disconnect(server(helper));
                closed.set(true);
            }
            // Once closed, B stops pouring and the water in front of it goes.
            helper.assertTrue(filler.spill().isEmpty(), "B still shows water pouring");
            // After closing, no water source may stay in front of B.
            helper.assertTrue(!level.getFluidState(front).isSource(), "The water in front of B is still there");
        });
    }

    /** A gate in a pond drains the water in its opening through the connection, but not the water beside it. */
    private static void pondDrains(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(A);
        level.getChunk(at);
        for (final BlockPos pos : BlockPos.betweenClosed(at.offset(-4, -1, -2), at.offset(4, 5, 2))) {
            // Water fills the inner box (x -3 to 3, z -1 to 1, y 0 to 4 relative to the base); all
            // other blocks of the outer box become glass. So the pond is sealed and its water can
            // only leave through the gate.
            final boolean inside = Math.abs(pos.getX() - at.getX()) < 4
                && Math.abs(pos.getZ() - at.getZ()) < 2
                && pos.getY() >= at.getY()
                && pos.getY() < at.getY() + 5;
            level.setBlock(pos, (inside ? Blocks.WATER : Blocks.GLASS).defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        final Stargate a = SGGameTestsNeoForge.place(helper, at, 9);
        final Stargate b = SGGameTestsNeoForge.place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        final com.valsalor.sgcraft.mod.gate.GateFrame frame = new com.valsalor.sgcraft.mod.gate.GateFrame(a.position().pos(), net.minecraft.core.Direction.NORTH);
        // Where B pours.
        final net.minecraft.core.BlockPos front = new com.valsalor.sgcraft.mod.gate.GateFrame(b.position().pos(), net.minecraft.core.Direction.NORTH).block(0, 1, 1);
        final java.util.concurrent.atomic.AtomicReference<com.valsalor.sgcraft.api.gate.DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        final java.util.concurrent.atomic.AtomicBoolean poured = new java.util.concurrent.atomic.AtomicBoolean();
        a.dial(SGGameTestsNeoForge.addressOf(b, a), com.valsalor.sgcraft.api.gate.DialMode.QUICK, server(helper)).thenAccept(result::set);
        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() == com.valsalor.sgcraft.api.gate.DialResult.CONNECTED, "The gates haven't connected");
            // Remembers that B poured at some point.
            if (level.getFluidState(front).isSource()) {
                poured.set(true);
            }
            helper.assertTrue(poured.get(), "B never poured the pond's water");
            // A's opening must hold no fluid once the pond has drained through the connection.
            helper.assertTrue(com.valsalor.sgcraft.mod.gate.FluidSpill.in(level, frame).isEmpty(),
                "A's opening still has water: " + com.valsalor.sgcraft.mod.gate.FluidSpill.in(level, frame));
            helper.assertTrue(!level.getFluidState(front).isSource(), "B still pours water");
            // The water beside A's opening stays.
            helper.assertTrue(level.getFluidState(at.offset(-3, 0, 0)).isSource(),
                "The water below A's opening drained too");
            // Runs only on the passing try.
            a.disconnect(server(helper));
        });
    }

    /** A gate pours only from as many rows as the other gate's opening is under water. */
    private static void poursAsMuchAsCovered(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(A);
        level.getChunk(at);
        for (final BlockPos pos : BlockPos.betweenClosed(at.offset(-4, -1, -2), at.offset(4, 5, 2))) {
            // Inside the glass shell, only the base level and one above are water; higher blocks
            // are air. So of the opening's three rows (y 1 to 3) only the bottom one is under
            // water.
            final boolean inside = Math.abs(pos.getX() - at.getX()) < 4
                && Math.abs(pos.getZ() - at.getZ()) < 2
                && pos.getY() >= at.getY();
            final BlockState block;
            if (!inside) {
                block = Blocks.GLASS.defaultBlockState();
            } else if (pos.getY() < at.getY() + 2) {
                block = Blocks.WATER.defaultBlockState();
            } else {
                block = Blocks.AIR.defaultBlockState();
            }
            level.setBlock(pos, block, Block.UPDATE_CLIENTS);
        }
        final Stargate a = SGGameTestsNeoForge.place(helper, at, 9);
        final Stargate b = SGGameTestsNeoForge.place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        // A doesn't spill, so the only pouring checked is B's.
        a.set(GateProperties.SPILLS_FLUID, false, server(helper));
        final com.valsalor.sgcraft.mod.gate.GateFrame far = new com.valsalor.sgcraft.mod.gate.GateFrame(b.position().pos(), net.minecraft.core.Direction.NORTH);
        final java.util.concurrent.atomic.AtomicReference<com.valsalor.sgcraft.api.gate.DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        a.dial(SGGameTestsNeoForge.addressOf(b, a), com.valsalor.sgcraft.api.gate.DialMode.QUICK, server(helper)).thenAccept(result::set);
        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() == com.valsalor.sgcraft.api.gate.DialResult.CONNECTED, "The gates haven't connected");
            // Only A's bottom row is under water, so only B's bottom row pours.
            for (int x = -1; x <= 1; x++) {
                helper.assertTrue(level.getFluidState(far.block(x, 1, 1)).isSource(), "B's bottom row isn't pouring at " + x);
                helper.assertTrue(!level.getFluidState(far.block(x, 2, 1)).isSource(), "B pours from its second row at " + x + ", though only a third of A is under water");
            }
            a.disconnect(server(helper));
        });
    }

    /** A gate pours out of its front only, keeps its event horizon, and empties its opening once closed. */
    private static void poursOutOfTheFront(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(A);
        // A gate in a pool of its own, and one over open ground.
        final BlockPos dry = origin.offset(B);
        level.getChunk(at);
        level.getChunk(dry);
        for (final BlockPos pos : BlockPos.betweenClosed(at.offset(-3, 0, -2), at.offset(3, 5, 2))) {
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // A 21 by 21 glass floor one block below B's base, so water poured out of B lies on it.
        for (final BlockPos pos : BlockPos.betweenClosed(dry.offset(-10, -1, -10), dry.offset(10, -1, 10))) {
            level.setBlock(pos, Blocks.GLASS.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        final Stargate a = SGGameTestsNeoForge.place(helper, at, 9);
        final Stargate b = SGGameTestsNeoForge.place(helper, dry, 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        a.set(GateProperties.SPILLS_FLUID, false, server(helper));
        final com.valsalor.sgcraft.mod.gate.GateFrame far = new com.valsalor.sgcraft.mod.gate.GateFrame(b.position().pos(), net.minecraft.core.Direction.NORTH);
        final java.util.concurrent.atomic.AtomicReference<com.valsalor.sgcraft.api.gate.DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        final java.util.concurrent.atomic.AtomicBoolean closed = new java.util.concurrent.atomic.AtomicBoolean();
        final java.util.concurrent.atomic.AtomicInteger pouring = new java.util.concurrent.atomic.AtomicInteger();
        a.dial(SGGameTestsNeoForge.addressOf(b, a), com.valsalor.sgcraft.api.gate.DialMode.QUICK, server(helper)).thenAccept(result::set);
        helper.succeedWhen(() -> {
            if (!closed.get()) {
                helper.assertTrue(result.get() == com.valsalor.sgcraft.api.gate.DialResult.CONNECTED, "The gates haven't connected");
                helper.assertTrue(level.getFluidState(far.block(0, 1, 1)).isSource(), "B isn't pouring");
                // B's opening stays the event horizon, and no water runs out of its back.
                for (int x = -1; x <= 1; x++) {
                    for (int y = 1; y <= 3; y++) {
                        helper.assertTrue(level.getBlockState(far.block(x, y, 0)).is(com.valsalor.sgcraft.mod.block.SGBlocks.EVENT_HORIZON),
                            "B's opening at " + x + ", " + y + " isn't the event horizon");
                        helper.assertTrue(level.getFluidState(far.block(x, y, -1)).isEmpty(),
                            "Water ran out of the back of B at " + x + ", " + y);
                    }
                }
                // Lets B pour for more than 60 checks before closing.
                helper.assertTrue(pouring.incrementAndGet() > 60, "Still watching B pour");
                a.disconnect(server(helper));
                closed.set(true);
            }
            // After closing, B must be idle and its opening emptied.
            helper.assertTrue(b.state() == com.valsalor.sgcraft.api.gate.GateState.IDLE, "B hasn't closed");
            // Once closed, B's opening is empty.
            helper.assertTrue(level.getBlockState(far.block(0, 2, 0)).isAir(), "B's opening wasn't emptied");
        });
    }

    /** Water in front of an open gate goes through it; water behind the gate stays. */
    private static void horizonTakesFluidIn(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(A);
        final BlockPos dry = origin.offset(B);
        level.getChunk(at);
        level.getChunk(dry);
        // A glass floor under both gates.
        for (final BlockPos place : List.of(at, dry)) {
            for (final BlockPos pos : BlockPos.betweenClosed(place.offset(-10, -1, -10), place.offset(10, -1, 10))) {
                level.setBlock(pos, Blocks.GLASS.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        final Stargate a = SGGameTestsNeoForge.place(helper, at, 9);
        final Stargate b = SGGameTestsNeoForge.place(helper, dry, 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        final com.valsalor.sgcraft.mod.gate.GateFrame near = new com.valsalor.sgcraft.mod.gate.GateFrame(a.position().pos(), net.minecraft.core.Direction.NORTH);
        final com.valsalor.sgcraft.mod.gate.GateFrame far = new com.valsalor.sgcraft.mod.gate.GateFrame(b.position().pos(), net.minecraft.core.Direction.NORTH);
        // One block in front of A's opening at the bottom row, and one behind it.
        final net.minecraft.core.BlockPos front = near.block(0, 1, 1);
        final net.minecraft.core.BlockPos back = near.block(0, 1, -1);
        final java.util.concurrent.atomic.AtomicReference<com.valsalor.sgcraft.api.gate.DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        final java.util.concurrent.atomic.AtomicBoolean placed = new java.util.concurrent.atomic.AtomicBoolean();
        final java.util.concurrent.atomic.AtomicBoolean poured = new java.util.concurrent.atomic.AtomicBoolean();
        a.dial(SGGameTestsNeoForge.addressOf(b, a), com.valsalor.sgcraft.api.gate.DialMode.QUICK, server(helper)).thenAccept(result::set);
        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() == com.valsalor.sgcraft.api.gate.DialResult.CONNECTED, "The gates haven't connected");
            // A's horizon must be sending before any water goes in.
            helper.assertTrue(com.valsalor.sgcraft.mod.block.EventHorizonBlock.isSending(level.getBlockState(near.block(0, 1, 0))),
                "A's horizon isn't open to fluid");
            // Puts water in front of and behind A once, after the connection is open.
            if (!placed.getAndSet(true)) {
                for (final net.minecraft.core.BlockPos pos : List.of(front, back)) {
                    // Glass under each water block, so it stays put rather than flowing down.
                    level.setBlock(pos.below(), Blocks.GLASS.defaultBlockState(), Block.UPDATE_ALL);
                    level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            // Remembers that B poured at some point.
            if (level.getFluidState(far.block(0, 1, 1)).isSource()) {
                poured.set(true);
            }
            helper.assertTrue(poured.get(), "B never poured the water that ran into A");
            helper.assertTrue(!level.getFluidState(front).isSource(), "The water in front of A didn't drain");
            helper.assertTrue(level.getFluidState(back).isSource(), "The water behind A went too");
            a.disconnect(server(helper));
        });
    }

    /** A bucket empties only into the front of a sending gate and never replaces the event horizon. */
    private static void bucketsKeepTheHorizon(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(A);
        final BlockPos dry = origin.offset(B);
        level.getChunk(at);
        level.getChunk(dry);
        final Stargate a = SGGameTestsNeoForge.place(helper, at, 9);
        final Stargate b = SGGameTestsNeoForge.place(helper, dry, 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        final com.valsalor.sgcraft.mod.gate.GateFrame near = new com.valsalor.sgcraft.mod.gate.GateFrame(a.position().pos(), net.minecraft.core.Direction.NORTH);
        final com.valsalor.sgcraft.mod.gate.GateFrame far = new com.valsalor.sgcraft.mod.gate.GateFrame(b.position().pos(), net.minecraft.core.Direction.NORTH);
        // The vanilla water bucket item, used directly through emptyContents without a player
        // click.
        final net.minecraft.world.item.BucketItem bucket = (net.minecraft.world.item.BucketItem) net.minecraft.world.item.Items.WATER_BUCKET;
        final net.minecraft.server.level.ServerPlayer player = helper.makeMockServerPlayerInLevel();
        final java.util.concurrent.atomic.AtomicReference<com.valsalor.sgcraft.api.gate.DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        a.dial(SGGameTestsNeoForge.addressOf(b, a), com.valsalor.sgcraft.api.gate.DialMode.QUICK, server(helper)).thenAccept(result::set);
        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() == com.valsalor.sgcraft.api.gate.DialResult.CONNECTED, "The gates haven't connected");
            helper.assertTrue(com.valsalor.sgcraft.mod.block.EventHorizonBlock.isSending(level.getBlockState(near.block(0, 2, 0))),
                "A's horizon isn't open to fluid");
            // B doesn't send, so a bucket can't be emptied into it.
            player.snapTo(net.minecraft.world.phys.Vec3.atCenterOf(far.block(0, 2, 2)));
            helper.assertFalse(bucket.emptyContents(player, level, far.block(0, 2, 0), null),
                "A bucket was emptied into B, which doesn't send");
            // Nor into the back of A.
            player.snapTo(net.minecraft.world.phys.Vec3.atCenterOf(near.block(0, 2, -2)));
            helper.assertFalse(bucket.emptyContents(player, level, near.block(0, 2, 0), null),
                "A bucket was emptied into the back of A");
            // The front of A takes it.
            player.snapTo(net.minecraft.world.phys.Vec3.atCenterOf(near.block(0, 2, 3)));
            helper.assertTrue(bucket.emptyContents(player, level, near.block(0, 2, 0), null),
                "A bucket couldn't be emptied into the front of A");
            // Neither gate's opening block may have been replaced by water.
            for (final com.valsalor.sgcraft.mod.gate.GateFrame gate : List.of(near, far)) {
                helper.assertTrue(level.getBlockState(gate.block(0, 2, 0)).is(com.valsalor.sgcraft.mod.block.SGBlocks.EVENT_HORIZON),
                    "A bucket replaced the event horizon");
            }
            // The emptied water ends up just in front of A, and none behind it.
            helper.assertTrue(level.getFluidState(near.block(0, 2, 1)).is(net.minecraft.world.level.material.Fluids.WATER),
                "The bucket emptied into A didn't pour in front of it");
            helper.assertTrue(level.getFluidState(near.block(0, 2, -1)).isEmpty(),
                "Water got behind A");
            a.disconnect(server(helper));
        });
    }

    /**
     * A spawner used in water builds a gate there, and the gate's base keeps its water.
     */
    private static void spawnerInWater(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(SGGameTestsNeoForge.A);
        level.getChunk(at);
        // Sand below the base's level, water from it up.
        for (final BlockPos pos : BlockPos.betweenClosed(at.offset(-4, -1, -4), at.offset(4, 7, 4))) {
            // Sand fills the layer below the base and water fills everything from the base's level
            // up, over a 9 by 9 area.
            level.setBlock(pos, pos.getY() < at.getY() ? Blocks.SAND.defaultBlockState() : Blocks.WATER.defaultBlockState(), 3);
        }
        // Seagrass where the ring will stand.
        level.setBlock(at.east(), Blocks.SEAGRASS.defaultBlockState(), 3);
        level.setBlock(at.above().west(), Blocks.SEAGRASS.defaultBlockState(), 3);
        final GateSpawnerBlock spawner = GateSpawnerBlock.forGate(GateTypes.MILKY_WAY, false).orElseThrow();
        // The spawner is used on the top face of the sand under the spot.
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The player stands three blocks north and looks slightly down.
        player.snapTo(Vec3.atCenterOf(at.north(3)), 0f, 30f);
        final ItemStack stack = new ItemStack(spawner);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Uses the spawner on the top face of the sand under the spot, the way a right-click does.
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, new BlockHitResult(
                Vec3.atCenterOf(at.below()).add(0, 0.5D, 0), Direction.UP, at.below(), false));
        // Two ticks for the spawner to build.
        helper.runAfterDelay(2L, () -> SGGameTestsNeoForge.spawnedInWater(helper, level, at));
    }

    /** Checks that a gate stands at the spot and its base still holds water. */
    private static void spawnedInWater(final GameTestHelper helper, final ServerLevel level, final BlockPos at) {
        // The failure message lists the blocks around the spot through describe().
        helper.assertTrue(SGCraftApi.get().stargates().at(GlobalPos.of(level.dimension(), at)).isPresent(),
                "The spawner built no gate in water: " + SGGameTestsNeoForge.describe(level, at));
        helper.assertTrue(level.getFluidState(at).is(Fluids.WATER),
            "The base of a gate built in water holds no water: " + level.getBlockState(at));
        helper.succeed();
    }

    /** The blocks around a gate's base, layer by layer from the top down, for the failure message. */
    private static String describe(final ServerLevel level, final BlockPos base) {
        final StringBuilder out = new StringBuilder();
        // Five layers from y 4 down to 0, each of five positions from x -2 to 2, a '/' after each
        // layer. relative(WEST, -2) is two blocks east.
        for (int y = 4; y >= 0; y--) {
            for (int x = -2; x <= 2; x++) {
                out.append(level.getBlockState(base.relative(Direction.WEST, x).above(y))).append(' ');
            }
            out.append('/');
        }
        return out.toString();
    }

    /** The base's camouflage takes only allowed blocks, and shows what a slot holds. */
    private static void camouflage(final GameTestHelper helper, final BlockPos origin) {
        final Stargate gate = SGGameTestsNeoForge.place(helper, origin.offset(SGGameTestsNeoForge.A), 9);
        final StargateBaseBlockEntity base = (StargateBaseBlockEntity) helper.getLevel().getBlockEntity(gate.position().pos());
        helper.assertTrue(base != null, "The gate has no base");
        // The base's camouflage container decides which items are allowed.
        final Container camouflage = base.camouflage();
        helper.assertTrue(camouflage.canPlaceItem(0, new ItemStack(Items.STONE_BRICKS)), "Stone bricks aren't allowed");
        helper.assertTrue(!camouflage.canPlaceItem(0, new ItemStack(Items.STICK)), "A stick is allowed");
        // A stargate ring block can't camouflage the ring.
        helper.assertTrue(!camouflage.canPlaceItem(0, new ItemStack(SGBlocks.STARGATE_RING)),
            "A ring block is allowed");
        camouflage.setItem(4, new ItemStack(Items.STONE_BRICKS));
        // Slot 4 shows as a stone-brick block state; slot 0, still empty, shows nothing.
        helper.assertTrue(base.camouflageState(4).map(state -> state.is(Blocks.STONE_BRICKS)).orElse(false),
            "The camouflage isn't drawn as stone bricks");
        helper.assertTrue(base.camouflageState(0).isEmpty(), "An empty slot has camouflage");
        helper.succeed();
    }

    /** The GDO closes the local gate's iris. */
    private static void gdoIris(final GameTestHelper helper, final BlockPos origin) {
        final Stargate gate = SGGameTestsNeoForge.place(helper, origin.offset(SGGameTestsNeoForge.A), 9);
        gate.set(GateProperties.IRIS, IrisTypes.METAL, SGGameTestsNeoForge.server(helper));
        final ServerPlayer player = SGGameTestsNeoForge.playerAt(helper, gate);
        // CLOSE_LOCAL shuts the iris of the gate at this base.
        ToolActions.gdo(player, new ToolPayloads.GdoAction(gate.position().pos(), ToolPayloads.GdoAction.Kind.CLOSE_LOCAL));
        // Checked at once: the iris starts closing during the call.
        helper.assertTrue(gate.iris().orElseThrow().state() == IrisState.CLOSING, "The GDO didn't close the iris");
        helper.succeed();
    }

    /** A Tok'ra trades both crystals and works at a DHD, which no other villager can claim. */
    private static void tokra(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(SGGameTestsNeoForge.A);
        level.getChunk(at);
        final Stargate gate = SGGameTestsNeoForge.place(helper, at, 9);
        // A stone floor in front of the gate, with a DHD on it.
        for (int x = -3; x <= 3; x++) {
            for (int z = -6; z <= -1; z++) {
                level.setBlock(at.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        final BlockPos dhd = at.offset(2, 0, -4);
        // The DHD on that floor, two east and four north of the base.
        level.setBlock(dhd, SGBlocks.DHD.defaultBlockState(), 3);
        // spawnTokra finds a spot near the gate's front and returns empty when there is no room.
        final Villager tokra = SGVillagers.spawnTokra(level, at, gate.orientation().front()).orElseThrow(
            () -> helper.assertionException(Component.literal("There was no room for the Tok'ra")));
        helper.assertTrue(tokra.getVillagerData().profession().is(SGVillagers.TOKRA),
            "The villager is a " + tokra.getVillagerData().profession());
        final MerchantOffers offers = tokra.getOffers();
        // The offers must include both crystals.
        helper.assertTrue(offers.stream().anyMatch(o -> o.getResult().is(SGItems.CORE_CRYSTAL))
            && offers.stream().anyMatch(o -> o.getResult().is(SGItems.CONTROLLER_CRYSTAL)),
            "The Tok'ra doesn't trade both crystals: " + offers.size() + " trades");
        // The profession's own predicate takes the DHD; the one for any villager doesn't.
        final Holder<PoiType> poi = level.getPoiManager().getType(dhd).orElseThrow(
            () -> helper.assertionException(Component.literal("The DHD isn't a place to work")));
        helper.assertTrue(poi.is(SGVillagers.DHD), "The DHD is a " + poi);
        // The Tok'ra's job-site predicate accepts the DHD, and vanilla's predicate for all
        // acquirable jobs rejects it, so no other villager can claim it.
        helper.assertTrue(tokra.getVillagerData().profession().value().acquirableJobSite().test(poi),
            "A Tok'ra can't work at a DHD");
        helper.assertTrue(!VillagerProfession.ALL_ACQUIRABLE_JOBS.test(poi), "Any villager can work at a DHD");
        // The Tok'ra must keep its profession until the check passes; then it is discarded.
        helper.succeedWhen(() -> {
            helper.assertTrue(tokra.getVillagerData().profession().is(SGVillagers.TOKRA),
                "The Tok'ra lost its job");
            tokra.discard();
        });
    }

    /**
     * Breaking an open gate's base harms what stands in front of it, and the far gate closes.
     */
    private static void breach(final GameTestHelper helper, final BlockPos origin) {
        final Stargate dialer = SGGameTestsNeoForge.place(helper, origin.offset(SGGameTestsNeoForge.A), 9);
        final Stargate target = SGGameTestsNeoForge.place(helper, origin.offset(SGGameTestsNeoForge.B), 9);
        dialer.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        dialer.set(GateProperties.OPENING_DAMAGE, false, SGGameTestsNeoForge.server(helper));
        // A breach explosion of strength 3.0, with fire and block breaking off, so only harm to
        // entities is tested.
        dialer.set(GateProperties.BREACH_EXPLOSION, 3.0D, SGGameTestsNeoForge.server(helper));
        dialer.set(GateProperties.BREACH_FIRE, false, SGGameTestsNeoForge.server(helper));
        dialer.set(GateProperties.BREACH_BREAKS_BLOCKS, false, SGGameTestsNeoForge.server(helper));
        final AtomicReference<DialResult> result = new AtomicReference<>();
        dialer.dial(SGGameTestsNeoForge.addressOf(target, dialer), DialMode.QUICK, SGGameTestsNeoForge.server(helper))
            .thenAccept(result::set);
        helper.runAfterDelay(130L, () -> {
            helper.assertTrue(result.get() == DialResult.CONNECTED, "The dial ended " + result.get());
            // No free will and no gravity: the pig stays where it's put, in front of the gate.
            final Mob pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, BlockPos.ZERO.above());
            pig.setNoGravity(true);
            // Local (0, 2.5, 2) is two blocks in front of the opening at mid height.
            final Vec3 front = new GateFrame(dialer.position().pos(), Direction.NORTH).toWorld(new Vec3(0.0D, 2.5D, 2.0D));
            pig.setPos(front.x, front.y, front.z);
            // Breaking the base of a connected gate sets off the breach.
            helper.getLevel().destroyBlock(dialer.position().pos(), false);
            // The pig either died or lost health.
            helper.assertTrue(!pig.isAlive() || pig.getHealth() < pig.getMaxHealth(),
                "Breaking the open gate didn't harm the pig in front of it");
            // The far end closes with the wormhole.
            helper.assertTrue(target.state() == GateState.IDLE || target.state() == GateState.CLOSING,
                "Gate B is still " + target.state());
            helper.succeed();
        });
    }

    /**
     * When the reached gate breaks, the wormhole moves to another gate with the same address in
     * that cell.
     */
    private static void wormholeJumps(final GameTestHelper helper, final BlockPos origin) {
        final Stargate dialer = SGGameTestsNeoForge.place(helper, origin.offset(SGGameTestsNeoForge.A), 9);
        final BlockPos atFar = origin.offset(SGGameTestsNeoForge.B);
        final Stargate first = SGGameTestsNeoForge.place(helper, atFar, 9);
        // The second gate goes in another chunk of the same cell, half a cell away in Z modulo the cell.
        final int cell = SGCraftApi.get().addressing().partition(helper.getLevel().dimension()).cellChunks();
        final int chunkZ = SectionPos.blockToSectionCoord(atFar.getZ());
        final int cellZ = Math.floorDiv(chunkZ, cell) * cell;
        // Moves half a cell along z, wrapping inside the cell. Example with 4-chunk cells: chunkZ
        // 1 gives cellZ 0 and otherZ = 0 + floorMod(1 + 2, 4) = 3, so the second gate lands in
        // chunk 3 at block z 48.
        final int otherZ = cellZ + Math.floorMod(chunkZ - cellZ + cell / 2, cell);
        // The block z keeps B's offset inside its chunk, so the second gate sits at the same spot
        // within its own chunk.
        final Stargate second = SGGameTestsNeoForge.place(helper,
            new BlockPos(atFar.getX(), atFar.getY(), otherZ * 16 + Math.floorMod(atFar.getZ(), 16)), 9);
        // Both far gates must have the same address from the dialer, which is what makes the jump
        // possible.
        helper.assertTrue(SGGameTestsNeoForge.addressOf(first, dialer).equals(SGGameTestsNeoForge.addressOf(second, dialer)),
            "Gates B and C aren't in one cell");
        dialer.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        dialer.set(GateProperties.OPENING_DAMAGE, false, SGGameTestsNeoForge.server(helper));
        // No explosion when the reached gate is broken.
        first.set(GateProperties.BREACH_EXPLOSION, 0.0D, SGGameTestsNeoForge.server(helper));
        second.set(GateProperties.BREACH_EXPLOSION, 0.0D, SGGameTestsNeoForge.server(helper));
        final AtomicReference<DialResult> result = new AtomicReference<>();
        dialer.dial(SGGameTestsNeoForge.addressOf(first, dialer), DialMode.QUICK, SGGameTestsNeoForge.server(helper))
            .thenAccept(result::set);
        helper.runAfterDelay(130L, () -> {
            helper.assertTrue(result.get() == DialResult.CONNECTED, "The dial ended " + result.get());
            // Break whichever of the two took the connection.
            final Stargate reached = first.state() == GateState.CONNECTED ? first : second;
            final Stargate other = reached == first ? second : first;
            helper.getLevel().destroyBlock(reached.position().pos(), false);
            // The dialing gate stays connected, now to the other gate.
            helper.assertTrue(dialer.state() == GateState.CONNECTED, "The dialing gate is " + dialer.state());
            helper.assertTrue(other.state() == GateState.CONNECTED, "The other gate in the cell is " + other.state());
            // The dialer's connection target must now be the other gate.
            helper.assertTrue(dialer.connection().map(connection -> connection.target().equals(other)).orElse(false),
                "The wormhole doesn't reach the other gate");
            dialer.disconnect(SGGameTestsNeoForge.server(helper));
            helper.succeed();
        });
    }

    /** A new PDD gets the server's default addresses, locked ones can't be removed, and an emptied PDD isn't refilled. */
    private static void defaultAddresses(final GameTestHelper helper, final BlockPos origin) {
        final SGServer server = SGServer.require();
        // Keeps the server's default list to put back in finally.
        final List<DefaultAddresses.Entry> before = server.defaultAddresses();
        final AddressBookEntry home = new AddressBookEntry(Address.parse("ABCD-EFG").orElseThrow(), Component.literal("Home"));
        // A single locked entry: "Home" at ABCD-EFG.
        server.setDefaultAddresses(List.of(new DefaultAddresses.Entry(home, true)));
        try {
            final ServerPlayer player = helper.makeMockServerPlayerInLevel();
            final ItemStack pdd = new ItemStack(SGItems.PDD);
            player.setItemInHand(InteractionHand.MAIN_HAND, pdd);
            // Opening a new PDD fills it with the defaults.
            ToolActions.openPdd(player);
            helper.assertTrue(pdd.getOrDefault(SGDataComponents.ADDRESSES, List.<AddressBookEntry>of()).equals(List.of(home)),
                "The new PDD holds " + pdd.get(SGDataComponents.ADDRESSES));
            // A locked address can't be removed.
            helper.assertTrue(ItemAddressBook.of(pdd).remove(home.address(), SGGameTestsNeoForge.server(helper))
                    == ActionResult.DENIED,
                "The locked address could be removed");
            // Emptied, it isn't filled again.
            pdd.set(SGDataComponents.ADDRESSES, List.of());
            ToolActions.openPdd(player);
            helper.assertTrue(pdd.getOrDefault(SGDataComponents.ADDRESSES, List.<AddressBookEntry>of()).isEmpty(),
                "The emptied PDD took the default addresses again");
        } finally {
            // Puts the server's list back even when an assertion fails.
            server.setDefaultAddresses(before);
        }
        helper.succeed();
    }

    /**
     * Breaking a base drops the upgrades fitted to it, but nothing for chevrons and an iris the gate
     * was given otherwise.
     */
    private static void baseDropsUpgrades(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(SGGameTestsNeoForge.A);
        level.getChunk(at);
        final Stargate gate = SGGameTestsNeoForge.place(helper, at, 7);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Three blocks north of the base; useOnRing aims at the ring from there.
        player.snapTo(Vec3.atCenterOf(at.north(3)), 180f, 0f);
        gate.setOwner(Optional.of(player.getUUID()), SGGameTestsNeoForge.server(helper));
        // Two chevron upgrades take the gate from seven to nine, then an iris upgrade.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.CHEVRON_UPGRADE));
        // Two uses of the chevron upgrade take the gate from seven to nine.
        for (int use = 0; use < 2; use++) {
            SGGameTestsNeoForge.useOnRing(player, level, at);
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.IRIS_UPGRADE));
        SGGameTestsNeoForge.useOnRing(player, level, at);
        helper.assertTrue(gate.chevrons() == 9 && gate.iris().isPresent(), "The upgrades weren't fitted");
        final BlockPos base = gate.position().pos();
        level.destroyBlock(base, false);
        // Counted within two blocks of the base: two chevron upgrades and one iris upgrade.
        final int chevrons = SGGameTestsNeoForge.dropped(level, base, SGItems.CHEVRON_UPGRADE);
        final int irises = SGGameTestsNeoForge.dropped(level, base, SGItems.IRIS_UPGRADE);
        helper.assertTrue(chevrons == 2 && irises == 1,
            "The base dropped " + chevrons + " chevron upgrades and " + irises + " iris upgrades");
        // A gate given its chevrons and iris directly drops no upgrades.
        final BlockPos otherAt = origin.offset(SGGameTestsNeoForge.B);
        level.getChunk(otherAt);
        final Stargate given = SGGameTestsNeoForge.place(helper, otherAt, 7);
        given.setChevrons(9, SGGameTestsNeoForge.server(helper));
        given.set(GateProperties.IRIS, IrisTypes.METAL, SGGameTestsNeoForge.server(helper));
        final BlockPos givenBase = given.position().pos();
        level.destroyBlock(givenBase, false);
        // Breaking it drops no upgrades.
        final int givenChevrons = SGGameTestsNeoForge.dropped(level, givenBase, SGItems.CHEVRON_UPGRADE);
        final int givenIrises = SGGameTestsNeoForge.dropped(level, givenBase, SGItems.IRIS_UPGRADE);
        helper.assertTrue(givenChevrons == 0 && givenIrises == 0,
            "A gate given its chevrons and iris dropped " + givenChevrons + " chevron upgrades and "
                + givenIrises + " iris upgrades");
        helper.succeed();
    }

    /** Uses the held item on the ring block east of the base, the way a right-click goes. */
    private static void useOnRing(final ServerPlayer player, final ServerLevel level, final BlockPos base) {
        // Uses the held stack on the ring block east of the base, hitting its north face, through
        // the player's game mode.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(base.east()), Direction.NORTH, base.east(), false));
    }

    /** Counts the dropped items of a kind within two blocks of a position. */
    private static int dropped(final ServerLevel level, final BlockPos base, final Item item) {
        // Sums the counts of the stacks of that item lying within two blocks of the position.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(2.0D)).stream()
            .filter(drop -> drop.getItem().is(item)).mapToInt(drop -> drop.getItem().getCount()).sum();
    }

    /**
     * A Pegasus upgrade changes the gate's type, which it keeps when it forms again; a Universe upgrade
     * then changes it again and gives the Pegasus upgrade back, and breaking the base drops the
     * Universe upgrade.
     */
    private static void typeUpgrade(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(SGGameTestsNeoForge.A);
        level.getChunk(at);
        final Stargate gate = SGGameTestsNeoForge.place(helper, at, 9);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.snapTo(Vec3.atCenterOf(at.north(3)), 180f, 0f);
        gate.setOwner(Optional.of(player.getUUID()), SGGameTestsNeoForge.server(helper));
        // Survival mode, so using an upgrade consumes it.
        player.setGameMode(GameType.SURVIVAL);
        // Two uses: only the first takes an upgrade.
        final ItemStack stack = new ItemStack(SGItems.PEGASUS_UPGRADE, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Two uses of a stack of two: the first changes the type and takes one, the second finds
        // the gate already Pegasus and leaves one.
        for (int use = 0; use < 2; use++) {
            player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at.east()), Direction.NORTH, at.east(), false));
        }
        helper.assertTrue(gate.type().is(GateTypes.PEGASUS), "The gate is " + gate.type());
        helper.assertTrue(stack.getCount() == 1, "The upgrades left are " + stack.getCount() + ", not 1");
        // Break a ring block and put it back so the gate forms again.
        final BlockState ring = level.getBlockState(at.east());
        level.destroyBlock(at.east(), false);
        level.setBlock(at.east(), ring.getBlock().defaultBlockState(), 3);
        // The gate found at the base after reforming must still be Pegasus.
        final Optional<Stargate> formed = SGCraftApi.get().stargates().at(gate.position());
        helper.assertTrue(formed.isPresent(), "The gate didn't form again");
        helper.assertTrue(formed.get().type().is(GateTypes.PEGASUS),
            "The gate formed again as " + formed.get().type());
        // The gate formed again is owned anew, then takes a Universe upgrade.
        formed.get().setOwner(Optional.of(player.getUUID()), SGGameTestsNeoForge.server(helper));
        final ItemStack universe = new ItemStack(SGItems.UNIVERSE_UPGRADE);
        player.setItemInHand(InteractionHand.MAIN_HAND, universe);
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(at.east()), Direction.NORTH, at.east(), false));
        helper.assertTrue(formed.get().type().is(GateTypes.UNIVERSE),
            "The gate is " + formed.get().type());
        helper.assertTrue(universe.isEmpty(), "The Universe upgrade wasn't used up");
        // Changing to Universe drops the Pegasus upgrade back near the base.
        final int returned = SGGameTestsNeoForge.dropped(level, gate.position().pos(), SGItems.PEGASUS_UPGRADE);
        helper.assertTrue(returned == 1, "Changing type gave back " + returned + " Pegasus upgrades, not 1");
        // Breaking the base drops the Universe upgrade and no more Pegasus ones.
        level.destroyBlock(gate.position().pos(), false);
        // Breaking the base drops one Universe upgrade.
        final int upgrades = SGGameTestsNeoForge.dropped(level, gate.position().pos(), SGItems.UNIVERSE_UPGRADE);
        helper.assertTrue(upgrades == 1, "The base dropped " + upgrades + " Universe upgrades, not 1");
        // Still exactly one Pegasus upgrade nearby, the one dropped by the type change, so
        // breaking the base added none.
        final int pegasus = SGGameTestsNeoForge.dropped(level, gate.position().pos(), SGItems.PEGASUS_UPGRADE);
        helper.assertTrue(pegasus == 1, "The base dropped " + (pegasus - 1) + " more Pegasus upgrades");
        helper.succeed();
    }

    /** Each chevron upgrade adds one chevron, up to nine. */
    private static void chevronUpgrade(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(SGGameTestsNeoForge.A);
        level.getChunk(at);
        final Stargate gate = SGGameTestsNeoForge.place(helper, at, 7);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.snapTo(Vec3.atCenterOf(at.north(3)), 180f, 0f);
        gate.setOwner(Optional.of(player.getUUID()), SGGameTestsNeoForge.server(helper));
        final ItemStack stack = new ItemStack(SGItems.CHEVRON_UPGRADE, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Seven to eight, eight to nine, and the third use finds the gate already at nine.
        for (final int expected : new int[] { 8, 9, 9 }) {
            player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at.east()), Direction.NORTH, at.east(), false));
            helper.assertTrue(gate.chevrons() == expected,
                "The gate has " + gate.chevrons() + " chevrons, not " + expected);
        }
        helper.succeed();
    }

    /**
     * A shut iris blocks the opening for collisions, and an open one doesn't.
     */
    private static void shutIrisIsSolid(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final Stargate gate = place(helper, origin.offset(A), 9);
        final BlockPos pos = gate.position().pos();
        final ChunkPos chunk = ChunkPos.containing(pos);
        // Forced so the chunk stays loaded through both delays; released at the last one.
        level.setChunkForced(chunk.x(), chunk.z(), true);
        gate.set(GateProperties.IRIS, IrisTypes.METAL, server(helper));
        gate.iris().orElseThrow().close(server(helper));

        final GateFrame frame = new GateFrame(pos, Direction.NORTH);
        // A small box at the centre of the opening, in the horizon's plane, between local heights
        // 1.5 and 2.5.
        final AABB opening = frame.box(new Vec3(-0.3, 1.5, -0.3), new Vec3(0.3, 2.5, 0.3));
        // After 75 ticks the closed iris must block collisions in that box; then it is opened.
        helper.runAfterDelay(75L, () -> {
            helper.assertTrue(!level.getEntityCollisions(null, opening).isEmpty(),
                    "The shut iris isn't solid");
            gate.iris().orElseThrow().open(server(helper));
        });
        // Another 75 ticks later, the opened iris must no longer block the box.
        helper.runAfterDelay(150L, () -> {
            level.setChunkForced(chunk.x(), chunk.z(), false);
            helper.assertTrue(level.getEntityCollisions(null, opening).isEmpty(),
                    "The open iris is still solid");
            helper.succeed();
        });
    }

    /**
     * Opening the iris also removes a plate that the base never put up.
     */
    private static void orphanIrisPlateGoes(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final Stargate gate = place(helper, origin.offset(A), 9);
        final BlockPos pos = gate.position().pos();
        final ChunkPos chunk = ChunkPos.containing(pos);
        level.setChunkForced(chunk.x(), chunk.z(), true);
        gate.set(GateProperties.IRIS, IrisTypes.METAL, server(helper));
        gate.iris().orElseThrow().close(server(helper));

        final GateFrame frame = new GateFrame(pos, Direction.NORTH);
        // Iris plates are searched for within eight blocks of the base.
        final AABB area = new AABB(pos).inflate(8.0);
        final AtomicReference<IrisPlateEntity> orphan = new AtomicReference<>();
        // After 75 ticks the closed iris has put up plates of its own.
        helper.runAfterDelay(75L, () -> {
            final List<IrisPlateEntity> plates = level.getEntitiesOfClass(IrisPlateEntity.class, area);
            helper.assertTrue(!plates.isEmpty(), "The shut iris put up no plates");
            final BlockEntity base = level.getBlockEntity(pos);
            if (base instanceof StargateBaseBlockEntity entity) {
                // A plate that the base doesn't hold.
                final IrisPlateEntity extra = IrisPlateEntity.create(level, frame.toWorld(new Vec3(0.0, 2.5, 0.05)),
                        frame.front(), frame.top(), 1.0, 1.0, pos);
                level.addFreshEntity(extra);
                // holdsPlate reports only the base's own plates, so this one must be unknown to
                // it.
                helper.assertTrue(!entity.holdsPlate(extra),
                        "The base holds a plate it never put up");
                orphan.set(extra);
                gate.iris().orElseThrow().open(server(helper));
                // return skips the exception below, which only fires when there is no base entity.
                return;
            }
            throw helper.assertionException(Component.literal("The gate has no base"));
        });
        // 110 ticks after opening, the orphan must be removed and no plates may remain anywhere
        // near.
        helper.runAfterDelay(185L, () -> {
            level.setChunkForced(chunk.x(), chunk.z(), false);
            helper.assertTrue(orphan.get().isRemoved(),
                    "The plate the base doesn't hold is still there");
            final List<IrisPlateEntity> remaining = level.getEntitiesOfClass(IrisPlateEntity.class, area);
            helper.assertTrue(remaining.isEmpty(),
                    remaining.size() + " plates still stand across the open iris");
            helper.succeed();
        });
    }

    /**
     * The power unit takes FE through its capability, keeps nothing from an undone transfer, gives
     * nothing back out, and pays for dialing.
     */
    private static void powerUnit(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        // Two blocks north and three east of the base.
        final BlockPos unitPos = a.position().pos().north(2).east(3);
        level.setBlock(unitPos, SGBlocks.POWER_UNIT.defaultBlockState(), 3);
        // The power unit's FE capability, read from its top face.
        final EnergyHandler unit = (EnergyHandler) level.getCapability(Capabilities.Energy.BLOCK, unitPos, Direction.UP);
        helper.assertTrue(unit != null, "The power unit takes no FE");

        // The transaction closes without commit, so the 1000 inserted are rolled back and the unit
        // reads 0.
        try (final Transaction tx = Transaction.openRoot()) {
            // Never committed, so the transfer is rolled back.
            unit.insert(1_000, tx);
        }
        helper.assertTrue(unit.getAmountAsLong() == 0L,
                "An undone transfer left " + unit.getAmountAsLong() + " FE");

        // Committed this time: all 1000000 go in and stay.
        try (final Transaction tx = Transaction.openRoot()) {
            helper.assertTrue(unit.insert(1_000_000, tx) == 1_000_000, "The unit refused FE");
            tx.commit();
        }
        helper.assertTrue(unit.getAmountAsLong() == 1_000_000L,
                "The unit holds " + unit.getAmountAsLong() + " FE");
        // Extracting returns 0, so the unit gives nothing back out; the transaction isn't
        // committed.
        try (final Transaction tx = Transaction.openRoot()) {
            helper.assertTrue(unit.extract(1_000, tx) == 0,
                    "A cable drew FE back out of the unit");
        }

        // The dial must connect and take some energy from the unit.
        expectDial(helper, a, b, server(helper), DialResult.CONNECTED, () -> helper.assertTrue(
                unit.getAmountAsLong() < 1_000_000L,
                "Dialing took nothing from the unit: " + unit.getAmountAsLong() + " FE left"));
    }

    /**
     * A connected gate lights its ring and a wavering event horizon, and both go dark again once it
     * closes.
     */
    private static void gateGivesLight(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final Stargate gateA = place(helper, origin.offset(A), 9);
        final Stargate gateB = place(helper, origin.offset(B), 9);
        gateA.set(GateProperties.REQUIRES_POWER, false, server(helper));
        gateA.set(GateProperties.OPENING_DAMAGE, false, server(helper));

        final GateFrame frame = new GateFrame(gateA.position().pos(), Direction.NORTH);
        // The top chevron, four blocks up in the ring.
        final BlockPos chevron = frame.block(0, 4, 0);
        // The centre of the opening.
        final BlockPos horizon = frame.block(0, 2, 0);
        helper.assertTrue(level.getBlockState(chevron).getLightEmission(level, chevron) == 0,
                "A's ring gives light before it dials");
        final AtomicReference<DialResult> dial = new AtomicReference<>();
        final AtomicBoolean closed = new AtomicBoolean();
        // Distinct light levels the horizon has shown, gathered across retries.
        final Set<Integer> levels = new HashSet<>();
        gateA.dial(addressOf(gateB, gateA), DialMode.QUICK, server(helper)).thenAccept(dial::set);
        // Retried every tick: the horizon's light levels gather across tries until the gate is
        // disconnected, then the closed gate is checked.
        helper.succeedWhen(() -> {
            if (!closed.get()) {
                helper.assertTrue(dial.get() == DialResult.CONNECTED, "The gates haven't connected");
                helper.assertTrue(level.getBlockState(chevron).getLightEmission(level, chevron) == 12,
                        "A's top chevron doesn't light the ring");
                final BlockState opening = level.getBlockState(horizon);
                helper.assertTrue(opening.is(SGBlocks.EVENT_HORIZON), "A's opening isn't the event horizon");
                levels.add(opening.getLightEmission(level, horizon));
                helper.assertTrue(levels.size() >= 3, "A's horizon hasn't wavered, only " + levels);
                // Two blocks in front of the opening, block light must be above 0.
                helper.assertTrue(level.getBrightness(LightLayer.BLOCK, frame.block(0, 2, 2)) > 0,
                        "Nothing in front of A is lit");
                gateA.disconnect(server(helper));
                closed.set(true);
            }
            // After closing: gate idle, chevron dark, opening empty.
            helper.assertTrue(gateA.state() == GateState.IDLE, "A hasn't closed");
            helper.assertTrue(level.getBlockState(chevron)
                    .getLightEmission(level, chevron) == 0, "A's ring still gives light");
            helper.assertTrue(level.getBlockState(horizon).isAir(), "A's opening wasn't emptied");
        });
    }

    /**
     * Like place(), but with the orientation given, for gates lying flat. A failure also prints
     * the placement's reason.
     */
    private static Stargate placeFlat(final GameTestHelper helper, final BlockPos at, final FrontAndTop orientation) {
        final PlacementResult result = SGCraftApi.get().stargates().place(GatePlacement.builder()
                .position(GlobalPos.of(helper.getLevel().dimension(), at))
                .orientation(orientation)
                .type(type(helper, GateTypes.MILKY_WAY))
                .chevrons(9)
                .mode(PlacementMode.FORCE)
                .noFixtures()
                .build(), server(helper));
        if (result.status() != PlacementResult.Status.PLACED) {
            throw helper.assertionException(Component.literal("Placing a flat gate failed: " + result.status() + " "
                    + result.reason().map(Component::getString).orElse("")));
        }
        return result.gate().orElseThrow();
    }

    /**
     * A ring built lying face up forms a gate facing up, with a merged chevron at its top.
     */
    private static void flatGateForms(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos base = origin.offset(A);
        level.getChunk(base);
        // Builds a standard ring lying face up and sets the base last, so the gate forms when the
        // base goes in.
        GateFormation.buildRing(level, new GateFrame(base, Direction.NORTH,
                GateOrientation.FACE_UP,
                GateShape.STANDARD));
        level.setBlock(base, SGBlocks.STARGATE_BASE.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH), 3);
        final Optional<Stargate> gate = SGCraftApi.get().stargates().at(GlobalPos.of(level.dimension(), base));
        helper.assertTrue(gate.isPresent(), "The flat ring didn't form");
        // Face up forms as UP_SOUTH.
        helper.assertTrue(gate.get().orientation() == FrontAndTop.UP_SOUTH,
                "The flat gate formed " + gate.get().orientation() + ", not facing up");
        // Lying flat, the ring's top is four blocks south of the base.
        final BlockState top = level.getBlockState(base.south(4));
        helper.assertTrue(top.is(SGBlocks.STARGATE_CHEVRON)
                && top.getValue(RingBlock.MERGED),
                "The top of the ring isn't a merged chevron: " + top);
        // A block two west of the top, which is in the flat ring, must be found as part of the
        // gate.
        helper.assertTrue(SGCraftApi.get().stargates()
                .at(GlobalPos.of(level.dimension(), base.south(4).west(2))).isPresent(),
                "The flat ring's corner isn't part of the gate");
        // The base block entity stores the FACE_UP orientation.
        final BlockEntity saved = level.getBlockEntity(base);
        helper.assertTrue(saved instanceof StargateBaseBlockEntity entity
                && entity.orientation() == GateOrientation.FACE_UP,
                "The base doesn't hold the gate lying face up");
        helper.succeed();
    }

    /**
     * A flat gate turns through the configurator, the command and the API; it only flips between
     * face up and face down, a standing gate can't lie down, and a mended ring forms again the way
     * it lay.
     */
    private static void flatGateTurns(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final Stargate gate = placeFlat(helper, origin.offset(A), FrontAndTop.UP_SOUTH);
        final BlockPos base = gate.position().pos();
        final ServerPlayer player = playerAt(helper, gate);
        gate.setOwner(Optional.of(player.getUUID()), server(helper));

        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(SGItems.CONFIGURATOR));
        // The last payload value turns the gate face down.
        ToolActions.configurator(player, new ToolPayloads.ConfiguratorApply(
                gate.position().dimension().identifier().toString(), base, "", 0,
                List.of(), "", false, "face_down"));
        helper.assertTrue(gate.orientation() == FrontAndTop.DOWN_SOUTH,
                "The configurator didn't turn the gate face down: " + gate.orientation());
        final BlockEntity entity = level.getBlockEntity(base);
        helper.assertTrue(entity instanceof StargateBaseBlockEntity saved
                && saved.orientation() == GateOrientation.FACE_DOWN,
                "The base doesn't hold the gate face down");

        // Runs "sgcraft gate x y z orientation face_up" as the server.
        level.getServer().getCommands().performPrefixedCommand(
                level.getServer().createCommandSourceStack().withLevel(level).withSuppressedOutput(),
                "sgcraft gate " + base.getX() + " " + base.getY() + " " + base.getZ() + " orientation face_up");
        helper.assertTrue(gate.orientation() == FrontAndTop.UP_SOUTH,
                "The command didn't turn the gate face up: " + gate.orientation());

        final Cause cause = server(helper);
        // Through the API: DOWN_SOUTH is DONE once, then NO_CHANGE.
        helper.assertTrue(gate.setOrientation(FrontAndTop.DOWN_SOUTH, cause) == ActionResult.DONE,
                "The API didn't turn the gate face down");
        helper.assertTrue(gate.setOrientation(FrontAndTop.DOWN_SOUTH, cause) == ActionResult.NO_CHANGE,
                "Turning the gate the way it lies changed it");
        // Orientations off the flat ring's axis, DOWN_NORTH and SOUTH_UP, are NOT_POSSIBLE.
        helper.assertTrue(gate.setOrientation(FrontAndTop.DOWN_NORTH, cause) == ActionResult.NOT_POSSIBLE
                && gate.setOrientation(FrontAndTop.SOUTH_UP, cause) == ActionResult.NOT_POSSIBLE,
                "The flat gate turned off its ring");

        final Stargate upright = place(helper, origin.offset(B), 9);
        // A standing gate can't lie down.
        helper.assertTrue(upright.setOrientation(FrontAndTop.UP_SOUTH, cause) == ActionResult.NOT_POSSIBLE,
                "A standing gate lay down");

        // Breaking the ring forgets the gate; putting the chevron back forms it again, still face down.
        final BlockPos rim = base.south(4);
        level.destroyBlock(rim, false);
        helper.assertTrue(SGCraftApi.get().stargates().at(gate.position()).isEmpty(),
                "The gate is still known after its ring broke");
        level.setBlock(rim, SGBlocks.STARGATE_CHEVRON.defaultBlockState(), 3);
        final Optional<Stargate> mended = SGCraftApi.get().stargates().at(gate.position());
        // The mended gate must still face down.
        helper.assertTrue(mended.isPresent() && mended.get().orientation() == FrontAndTop.DOWN_SOUTH,
                "The mended ring didn't form face down: " + mended.map(Stargate::orientation));

        // A face-down gate placed directly, 16 blocks south of B.
        final Stargate faceDown = placeFlat(helper, origin.offset(B).offset(0, 0, 16), FrontAndTop.DOWN_SOUTH);
        helper.assertTrue(faceDown.orientation() == FrontAndTop.DOWN_SOUTH,
                "A gate placed face down lies " + faceDown.orientation());
        helper.succeed();
    }

    /**
     * A traveler crossing between a flat and a standing gate must step out the front of its
     * partner, not its back.
     */
    private static void flatToStanding(final GameTestHelper helper, final BlockPos origin) {
        final Stargate flat = placeFlat(helper, origin.offset(A), FrontAndTop.UP_SOUTH);
        final Stargate standing = place(helper, origin.offset(B), 9);
        // The frame is A's, face up. Start and step positions are 0.8 and -0.4 along the frame's
        // z, in that frame's local coordinates.
        crossingBetween(helper, flat, standing,
                new GateFrame(flat.position().pos(), Direction.NORTH,
                        GateOrientation.FACE_UP,
                        GateShape.STANDARD),
                new Vec3(0.0, 2.0, 0.80), new Vec3(0.0, 2.0, -0.40));
    }

    private static void standingToFlat(final GameTestHelper helper, final BlockPos origin) {
        final Stargate standing = place(helper, origin.offset(A), 9);
        final Stargate flat = placeFlat(helper, origin.offset(B), FrontAndTop.DOWN_SOUTH);
        // From a standing gate to a face-down one, one block up in the frame.
        crossingBetween(helper, standing, flat,
                new GateFrame(standing.position().pos(), Direction.NORTH),
                new Vec3(0.0, 1.0, 0.80), new Vec3(0.0, 1.0, -0.40));
    }

    private static void headFirst(final GameTestHelper helper, final BlockPos origin) {
        final Stargate flat = placeFlat(helper, origin.offset(A), FrontAndTop.DOWN_SOUTH);
        final Stargate standing = place(helper, origin.offset(B), 9);
        // From a face-down gate, at z 2.0 then 0.6: the pig comes from below, head first.
        crossingBetween(helper, flat, standing,
                new GateFrame(flat.position().pos(), Direction.NORTH,
                        GateOrientation.FACE_DOWN,
                        GateShape.STANDARD),
                new Vec3(0.0, 2.0, 2.0), new Vec3(0.0, 2.0, 0.60));
    }

    /**
     * Shared by the flat-gate crossings: dials A to B, puts a pig at front in near's coordinates,
     * moves it to behind three ticks later, then checks where it came out of B.
     */
    private static void crossingBetween(final GameTestHelper helper, final Stargate a, final Stargate b,
            final GateFrame near, final Vec3 front, final Vec3 behind) {
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        final AtomicReference<DialResult> dial = new AtomicReference<>();
        final AtomicInteger arrivals = new AtomicInteger();
        final AtomicReference<Vec3> arrival = new AtomicReference<>();
        // Records how many crossings went through A and where the traveler was when the event
        // fired.
        final EventBus.Registration travels = SGCraftApi.get().eventBus().register(TravelEvent.Post.class,
                event -> {
                    if (event.gate().equals(a)) {
                        arrivals.incrementAndGet();
                        arrival.set(event.traveler().position());
                    }
                });
        a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(dial::set);
        final AtomicReference<Mob> pig = new AtomicReference<>();
        helper.runAfterDelay(130L, () -> {
            helper.assertTrue(dial.get() == DialResult.CONNECTED,
                    "The dial ended " + dial.get());
            // No free will and no gravity, so the pig stays where it is put.
            final Mob spawned = helper.spawnWithNoFreeWill(EntityTypes.PIG, BlockPos.ZERO.above());
            spawned.setNoGravity(true);
            final Vec3 start = near.toWorld(front);
            spawned.setPos(start.x, start.y, start.z);
            pig.set(spawned);
        });
        helper.runAfterDelay(133L, () -> {
            // Moving it behind the opening carries it through the horizon.
            final Vec3 step = near.toWorld(behind);
            pig.get().setPos(step.x, step.y, step.z);
        });
        // Unregistered before asserting, so a failure can't leave the listener.
        helper.runAfterDelay(140L, () -> {
            travels.unregister();
            // Exactly one arrival, a live pig, and an arrival point within four blocks of B's
            // base.
            helper.assertTrue(arrivals.get() == 1 && pig.get().isAlive()
                            && new AABB(b.position().pos()).inflate(4.0).contains(arrival.get()),
                    "The traveler didn't come out of gate B: " + arrivals.get() + " arrived, at "
                            + arrival.get() + ", B at " + b.position().pos().toShortString());
            // A face-down B must put the traveler out below its base; a standing B out in front of it.
            final double bottomY = b.position().pos().getY() + 0.5;
            if (b.orientation() == FrontAndTop.DOWN_SOUTH) {
                // For a face-down B, the pig's top (arrival y plus its height) must be below
                // bottomY, so the pig came out underneath.
                helper.assertTrue(arrival.get().y + pig.get().getBbHeight() < bottomY,
                        "The traveler came out of B's back: at " + arrival.get());
            } else {
                // For a standing B, the arrival point in B's local frame must have positive z, in
                // front of the gate.
                helper.assertTrue(new GateFrame(b.position().pos(), Direction.NORTH)
                        .toLocal(arrival.get()).z > 0.0,
                        "The traveler came out of B's back: at " + arrival.get());
            }
            helper.succeed();
        });
    }

    //
    // Flat gates
    //

    private static void flatHorizon(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();

        final Stargate a = placeFlat(helper, origin.offset(A), FrontAndTop.UP_SOUTH);
        final Stargate b = placeFlat(helper, origin.offset(B), FrontAndTop.DOWN_SOUTH);

        // No power needed and no opening damage on A.
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));

        final GateFrame near = new GateFrame(a.position().pos(), Direction.NORTH, GateOrientation.FACE_UP,
                GateShape.STANDARD);
        final GateFrame far = new GateFrame(b.position().pos(), Direction.NORTH, GateOrientation.FACE_DOWN,
                GateShape.STANDARD);
        final AtomicReference<DialResult> result = new AtomicReference<>();
        final AtomicBoolean closed = new AtomicBoolean();

        a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(result::set);

        helper.succeedWhen(() -> {
            if (!closed.get()) {
                helper.assertTrue(result.get() == DialResult.CONNECTED, "The gates haven't connected");

                for (final var frame : List.of(near, far)) {
                    // The horizon must face up at A and down at B.
                    final var faces = frame == near ? Direction.UP : Direction.DOWN;

                    // The horizon faces up at A and down at B, and fills only the flat opening.
                    for (int x = -1; x <= 1; x++) {
                        for (int y = 1; y <= 3; y++) {
                            final BlockPos pos = frame.block(x, y, 0);
                            final BlockState horizon = level.getBlockState(pos);
                            // The opening's nine blocks must all be at the base's y, so the
                            // opening lies flat.
                            helper.assertTrue(pos.getY() == frame.block(0, 0, 0).getY() &&
                                    horizon.is(SGBlocks.EVENT_HORIZON) &&
                                    horizon.getValue(BlockStateProperties.FACING) == faces,
                                "The opening at " + pos.toShortString() + " isn't a horizon facing " + faces + ": " + horizon);
                        }
                    }

                    // One above the centre must not be horizon, so the horizon stays in the ring's
                    // plane.
                    helper.assertTrue(!level.getBlockState(frame.block(0, 2, 1)).is(SGBlocks.EVENT_HORIZON),
                        "The horizon reaches out of the flat opening");
                }

                // A's top chevron glows, and the space above A is lit.
                final BlockPos top = near.block(0, 4, 0);
                // The top chevron gives light 12, as standing gates do.
                helper.assertTrue(level.getBlockState(top).getLightEmission(level, top) == 12,
                    "A's top chevron doesn't light its flat ring");
                // Block light two above the centre of A.
                helper.assertTrue(level.getBrightness(LightLayer.BLOCK, near.block(0, 2, 2)) > 0,
                    "Nothing above A is lit");

                a.disconnect(server(helper));
                closed.set(true);
            }

            // After closing, A is idle and its opening empty.
            helper.assertTrue(a.state() == GateState.IDLE, "A hasn't closed");
            helper.assertTrue(level.getBlockState(near.block(0, 2, 0)).isAir(), "A's opening wasn't emptied");
        });
    }

    private static void kawooshBreaksUnbreakable(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();

        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));

        // Bedrock just in front of the opening, where the kawoosh reaches.
        final GateFrame frame = new GateFrame(a.position().pos(), Direction.NORTH);
        // One block out of the opening at mid height, where the kawoosh reaches.
        final BlockPos front = frame.block(0, 2, 1);
        level.setBlock(front, Blocks.BEDROCK.defaultBlockState(), 3);

        // Let the kawoosh break unbreakable blocks for this test.
        SGServer.require().stargates().setKawooshBreaksUnbreakable(true);

        final AtomicReference<DialResult> result = new AtomicReference<>();
        a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(result::set);

        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() == DialResult.CONNECTED, "The gates haven't connected");
            // The bedrock must be gone.
            helper.assertTrue(level.getBlockState(front).isAir(), "The kawoosh left the bedrock");

            // The horizon in the gate's own opening stays.
            helper.assertTrue(level.getBlockState(frame.block(0, 2, 0)).is(SGBlocks.EVENT_HORIZON),
                "The kawoosh cleared A's horizon");

            SGServer.require().stargates().setKawooshBreaksUnbreakable(false);
        });
    }

    //
    // Rerouting a live wormhole somewhere else
    //

    private static void stormReroutes(final GameTestHelper helper, final BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        // Three gates: A dials B, then the live wormhole is sent on to C.
        final Stargate c = place(helper, origin.offset(C), 9);

        a.set(GateProperties.REQUIRES_POWER, false, server(helper));

        // Counts the opens of A's connection.
        final AtomicInteger opened = new AtomicInteger();
        // Counts Open events for A's connection, so the reroute can be shown not to open it again.
        final EventBus.Registration listener = SGCraftApi.get().eventBus().register(ConnectionEvent.Open.class,
            event -> {
                if (event.connection().dialer().equals(a)) {
                    opened.incrementAndGet();
                }
            });

        a.dial(addressOf(b, a), DialMode.QUICK, server(helper));

        final AtomicBoolean rerouted = new AtomicBoolean();
        helper.succeedWhen(() -> {
            // Waits until A's connection has been open at least one tick.
            helper.assertTrue(a.connection().map(Connection::ticksOpen).orElse(0) > 0,
                "The wormhole isn't open");

            // getAndSet runs the reroute only on the first try where the wormhole is open; later
            // tries only check the result.
            if (!rerouted.getAndSet(true)) {
                // Casting reaches the implementation's live connection and reroute(); true means
                // the wormhole moved.
                helper.assertTrue(((SGConnection) ((SGStargate) a).liveConnection().orElseThrow()).reroute((SGStargate) c, server(helper)),
                    "The wormhole didn't go to C");

                // B is dropped from the connection and starts closing.
                helper.assertTrue(b.state() == GateState.CLOSING, "B is " + b.state() + ", not closing");
                helper.assertTrue(b.connection().isEmpty(), "B is still part of the connection");
            }

            helper.assertTrue(a.connection().orElseThrow().target().equals(c), "The wormhole doesn't reach C");
            helper.assertTrue(c.state() == GateState.CONNECTED, "C is " + c.state());
            helper.assertTrue(c.connection().isPresent(), "C isn't part of the connection");

            // On a later try B has finished closing.
            helper.assertTrue(b.state() == GateState.IDLE, "B hasn't finished closing");

            // The reroute doesn't open the connection again.
            helper.assertTrue(opened.get() == 1, "The connection opened " + opened.get() + " times");

            // Unregistered and disconnected only on the passing try.
            listener.unregister();
            a.disconnect(server(helper));
        });
    }

    private static void stormRerouteCanceled(final GameTestHelper helper, final BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        final Stargate c = place(helper, origin.offset(C), 9);

        a.set(GateProperties.REQUIRES_POWER, false, server(helper));

        // Cancelling the disconnect makes the reroute fail, and the wormhole keeps going to B.
        final EventBus.Registration listener = SGCraftApi.get().eventBus().register(ConnectionEvent.Disconnect.class,
            event -> {
                if (event.connection().dialer().equals(a)) {
                    event.setCanceled(true);
                }
            });

        a.dial(addressOf(b, a), DialMode.QUICK, server(helper));

        helper.succeedWhen(() -> {
            helper.assertTrue(a.connection().map(Connection::ticksOpen).orElse(0) > 0,
                "The wormhole isn't open");

            // Called on every try; once the wormhole is open it must report false.
            final boolean moved = ((SGConnection) ((SGStargate) a).liveConnection().orElseThrow()).reroute((SGStargate) c, server(helper));

            // Unregister before the asserts: a failed one throws, and a listener that outlives the
            // test cancels closes in every test after it.
            listener.unregister();

            // A still reaches B, and C stays idle.
            helper.assertTrue(!moved, "The wormhole went to C anyway");
            helper.assertTrue(a.connection().orElseThrow().target().equals(b), "The wormhole doesn't reach B");
            helper.assertTrue(c.state() == GateState.IDLE, "C is " + c.state());

            a.disconnect(server(helper));
        });
    }

    /**
     * Per-gate energy settings: a DHD's naquadah is worth `ENERGY_PER_NAQUADAH`, and with no
     * distance factor opening costs the server's configured open cost.
     */
    private static void gateEnergySettings(final GameTestHelper helper, final BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);

        // A full buffer, no distance factor, and a thousand energy per naquadah.
        a.set(GateProperties.ENERGY_CAPACITY, 100_000L, server(helper));
        // A full buffer, so nothing else limits the dial.
        a.energy().insert(100_000L, false);

        // With a distance factor of 0, the opening cost should be the server's configured open
        // cost.
        a.set(GateProperties.DISTANCE_FACTOR_MULTIPLIER, 0.0, server(helper));
        a.set(GateProperties.ENERGY_PER_NAQUADAH, 1_000.0, server(helper));

        final AtomicLong openCost = new AtomicLong(-1);
        // DialEvent.Cost reports the opening cost for A.
        final EventBus.Registration listener = SGCraftApi.get().eventBus().register(DialEvent.Cost.class, event -> {
            if (event.gate().equals(a)) {
                openCost.set(event.openCost());
            }
        });

        // A DHD four blocks north of A, fueled with two naquadah.
        final BlockPos dhd = a.position().pos().north(4);
        helper.getLevel().setBlock(dhd, SGBlocks.DHD.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH), 3);
        final DhdBlockEntity entity = (DhdBlockEntity) helper.getLevel().getBlockEntity(dhd);
        // Two naquadah at 1000 each.
        entity.fuel().setItem(0, new ItemStack(SGItems.NAQUADAH, 2));
        // The configured open cost, rounded below for comparison.
        final double serverOpen = SGServer.require().config().dialCosts().open().energy();

        helper.runAfterDelay(30, () -> {
            helper.assertTrue(entity.gate().isPresent(), "The DHD didn't link to its gate");
            // Example: 2 * 1000 = 2000 offered.
            helper.assertTrue(entity.available() == 2 * 1_000L, "Two naquadah give " + entity.available() + ", not 2000");

            a.dial(addressOf(b, a), DialMode.QUICK, server(helper));

            // Unregistered straight after the dial call, and openCost is read at once. This relies
            // on the Cost event firing during dial().
            listener.unregister();
            // Compared with the configured cost rounded to a whole number.
            helper.assertTrue(openCost.get() == Math.round(serverOpen),
                "Opening cost " + openCost.get() + " with no distance factor, not " + serverOpen);

            a.disconnect(server(helper));
            helper.succeed();
        });
    }

    /**
     * How ore patterns name worlds: exactly, or as everything a namespace holds, with `!` taking a
     * world back out.
     */
    private static void oreWorldPatterns(final GameTestHelper helper, final BlockPos origin) {
        final var defaults = NaquadahOreSettings.DEFAULTS;
        // A made-up world outside minecraft's namespace.
        final var custom = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("example", "moon"));

        // By default ore generates in the Overworld and in data pack worlds, not in the Nether or
        // the End.
        helper.assertTrue(defaults.generatesIn(Level.OVERWORLD), "No ore in the Overworld by default");
        helper.assertTrue(defaults.generatesIn(custom), "No ore in a data pack's world by default");
        helper.assertFalse(defaults.generatesIn(Level.NETHER), "Ore in the Nether by default");
        helper.assertFalse(defaults.generatesIn(Level.END), "Ore in the End by default");

        // Old chunks get ore by default.
        helper.assertTrue(defaults.addOresToExistingWorlds(), "Old chunks don't get ore by default");

        // A `!` pattern takes one world out of its namespace's wildcard.
        final var example = defaults.withWorlds(List.of("example:*", "!example:moon"));
        helper.assertFalse(example.generatesIn(custom), "A world left out still got ore");

        // Without the exclusion, the namespace's wildcard takes the world in.
        helper.assertTrue(example.withWorld("!example:moon", false).generatesIn(custom),
            "A namespace's pattern didn't take its world in");
        // The overworld matches neither pattern.
        helper.assertFalse(example.generatesIn(Level.OVERWORLD), "A world no pattern takes in got ore");
        // Turning ore off stops generation even where the patterns match.
        helper.assertFalse(defaults.withEnableNaquadahOre(false).generatesIn(Level.OVERWORLD), "Ore generated while switched off");

        // Empty text, a bare `!`, a name without a namespace, upper case, extra colons and a double
        // wildcard aren't patterns.
        for (final var bad : List.of("", "!", "moon", "Example:moon", "example:*:*", "**")) {
            helper.assertFalse(NaquadahOreSettings.isPattern(bad), "\"" + bad + "\" was taken as a pattern");
        }

        helper.succeed();
    }

    /**
     * The feature places naquadah ore under lava, and only in the worlds its settings name.
     */
    private static void oreUnderLava(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final var chunk = ChunkPos.containing(origin);
        // Keeps the current settings to put back in finally.
        final var before = NaquadahOre.settings();

        // A stone floor with lava on it over the whole chunk, a block above the world's bottom.
        final Runnable restore = lavaFloor(level, chunk);

        try {
            // The registered ore feature must be the mod's NaquadahOreFeature.
            final Feature<?> feature = level.registryAccess().lookupOrThrow(Registries.FEATURE).getValue(NaquadahOre.FEATURE);
            helper.assertTrue(feature instanceof NaquadahOreFeature, "The ore's feature is " + feature);

            // The chunk's corner at the world's bottom, the place the feature is run from.
            final BlockPos corner = chunk.getBlockAt(0, level.getMinY(), 0);

            // No isolated nodes, so the only ore can be the ore under lava.
            final var lavaOnly = NaquadahOreSettings.Count.GEN_ISOLATED_ODDS.with(NaquadahOreSettings.DEFAULTS, 0);
            // "*" takes every world and "!" plus this world's id takes this one back out.
            NaquadahOre.use(lavaOnly.withWorlds(List.of("*", "!" + level.dimension().identifier())));

            // Every world but this one: nothing is placed here.
            helper.assertFalse(feature.place(level, level.getChunkSource().getGenerator(), RandomSource.create(1), corner),
                "The feature generated in a world it isn't set to");
            // Nothing is placed, and no ore is found in the chunk's bottom 48 layers.
            helper.assertTrue(oreIn(level, chunk) == 0, "Ore generated in a world it isn't set to");

            // Now only this world is named.
            NaquadahOre.use(lavaOnly.withWorlds(List.of(level.dimension().identifier().toString())));
            feature.place(level, level.getChunkSource().getGenerator(), RandomSource.create(1), corner);

            // Counts ore in the stone layer one block above the bottom, the floor that lavaFloor
            // laid.
            final int floor = oreIn(level, chunk, level.getMinY() + 1);
            helper.assertTrue(floor > 0, "No ore generated under the lava");
            // All ore in the bottom 48 layers must be in that floor layer.
            helper.assertTrue(floor == oreIn(level, chunk), "Ore generated away from the lava");
        } finally {
            // Restores the settings and the blocks even when an assertion fails.
            NaquadahOre.use(before);
            restore.run();
        }

        helper.succeed();
    }

    /**
     * The pass that adds ore to old chunks: freshly generated chunks are marked and skipped, old
     * ones get their ore on the next tick and are marked after it, and a marked chunk is never
     * looked at again.
     */
    private static void oreAddedToOldChunks(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final LevelChunk chunk = level.getChunkAt(origin);
        final var pos = chunk.getPos();
        // The chunk marks kept for this world; a marked chunk doesn't get ore added again.
        final var marks = OreChunks.of(level);

        // Remember the chunk's mark, to give it back at the end.
        final boolean wasMarked = marks.marked(pos);
        final var before = NaquadahOre.settings();
        // Lays stone and lava over the chunk, so ore under lava has somewhere to go.
        final Runnable restore = lavaFloor(level, pos);

        try {
            // Only ore under lava, in this world's namespace, with old chunks getting ore.
            NaquadahOre.use(NaquadahOreSettings.Count.GEN_ISOLATED_ODDS.with(NaquadahOreSettings.DEFAULTS, 0)
                .withWorlds(List.of(level.dimension().identifier().getNamespace() + ":*"))
                .withAddOresToExistingWorlds(true));
            marks.unmark(pos);

            // A chunk just generated: marked, and nothing left waiting.
            NaquadahOre.onChunkLoad(level, chunk, true);
            helper.assertTrue(marks.marked(pos), "A chunk just generated wasn't marked");
            helper.assertFalse(NaquadahOre.pending(level, pos), "A chunk just generated waits for ore");
            helper.assertTrue(oreIn(level, pos) == 0, "A chunk just generated got ore again");

            // An old chunk: waiting for the pass, ore only on its tick, and the mark after it.
            marks.unmark(pos);
            // false marks it as old: it waits for the next tick and gets no ore yet.
            NaquadahOre.onChunkLoad(level, chunk, false);
            helper.assertTrue(NaquadahOre.pending(level, pos), "An old chunk isn't waiting for ore");
            helper.assertTrue(oreIn(level, pos) == 0, "An old chunk got ore before its tick");

            // The tick adds the ore and marks the chunk.
            NaquadahOre.tick(level.getServer());
            final int ore = oreIn(level, pos);
            helper.assertTrue(marks.marked(pos), "An old chunk wasn't marked after getting ore");
            helper.assertTrue(ore > 0, "An old chunk got no ore");

            // A marked chunk isn't looked at again.
            NaquadahOre.onChunkLoad(level, chunk, false);
            helper.assertFalse(NaquadahOre.pending(level, pos), "A marked chunk waits for ore again");
            NaquadahOre.tick(level.getServer());
            helper.assertTrue(oreIn(level, pos) == ore, "A marked chunk got ore again");

            // The chunk command: unmarking clears the mark, and generating marks the chunk it gave ore.
            final String chunkCommand = "sgcraft ore chunk " + origin.getX() + " " + origin.getZ();
            command(level, chunkCommand + " unmark");
            helper.assertFalse(marks.marked(pos), "The command didn't unmark the chunk");

            // generate gives the chunk ore and marks it.
            command(level, chunkCommand + " generate");
            helper.assertTrue(marks.marked(pos), "The command didn't mark the chunk it gave ore");
        } finally {
            NaquadahOre.use(before);
            restore.run();

            // Unmark the chunk again if it wasn't marked before the test.
            if (!wasMarked) {
                marks.unmark(pos);
            }
        }

        helper.succeed();
    }

    /** Runs a command as the server in the given level, with its output suppressed. */
    private static void command(final ServerLevel level, final String command) {
        // Runs as the server in the given level, with nothing printed.
        level.getServer().getCommands().performPrefixedCommand(
            level.getServer().createCommandSourceStack().withLevel(level).withSuppressedOutput(), command);
    }

    /**
     * Covers the whole chunk with a stone floor a block above the world's bottom and lava on top
     * of it, and returns what puts the old blocks back.
     */
    private static Runnable lavaFloor(final ServerLevel level, final ChunkPos chunk) {
        // The stone floor is one above the bottom, with lava one above that.
        final int floor = level.getMinY() + 1;
        final Map<BlockPos, BlockState> saved = new LinkedHashMap<>();
        // 16 by 16 columns by 2 layers, 512 blocks, each saved before it is overwritten.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = floor; y <= floor + 1; y++) {
                    final BlockPos pos = chunk.getBlockAt(x, y, z);
                    saved.put(pos, level.getBlockState(pos));
                    level.setBlock(pos, y == floor ? Blocks.STONE.defaultBlockState() : Blocks.LAVA.defaultBlockState(), 514);
                }
            }
        }

        // The returned runnable puts every saved state back with flag 2.
        return () -> saved.forEach((pos, state) -> level.setBlock(pos, state, 2));
    }

    /**
     * Sums ore in the chunk's bottom 48 layers, from the world's bottom up.
     */
    private static int oreIn(final ServerLevel level, final ChunkPos chunk) {
        int ore = 0;
        for (int y = level.getMinY(); y < level.getMinY() + 48; y++) {
            ore += oreIn(level, chunk, y);
        }
        return ore;
    }

    /**
     * Counts naquadah ore in one 16 by 16 layer of the chunk.
     */
    private static int oreIn(final ServerLevel level, final ChunkPos chunk, final int y) {
        int ore = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                if (level.getBlockState(chunk.getBlockAt(x, y, z)).is(SGBlocks.NAQUADAH_ORE)) {
                    ore++;
                }
            }
        }
        return ore;
    }

    /**
     * Isolated nodes: ore placed in stone with no lava near it, never in a barrel or stone bricks.
     */
    private static void oreIsolatedNodes(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final var chunk = ChunkPos.containing(origin);

        // 20 blocks below the origin.
        final int bottom = origin.getY() - 20;

        // A box of stone across the chunk, with every third x column built of barrels and stone
        // bricks instead.
        final List<BlockPos> box = BlockPos.betweenClosedStream(
            chunk.getBlockAt(0, bottom + 16, 0), chunk.getBlockAt(15, bottom + 32, 15)).map(BlockPos::immutable).toList();
        // Columns whose world x is a multiple of 3, by Java's remainder.
        final List<BlockPos> built = box.stream().filter(pos -> pos.getX() % 3 == 0).toList();

        // Other columns become stone; the chosen columns become barrels where z is even and stone
        // bricks where it is odd.
        box.forEach(pos -> level.setBlock(pos, !built.contains(pos) ? Blocks.STONE.defaultBlockState() :
            pos.getZ() % 2 == 0 ? Blocks.BARREL.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState(), 2));

        try {
            final var feature = (NaquadahOreFeature) level.registryAccess().lookupOrThrow(Registries.FEATURE).getValue(NaquadahOre.FEATURE);

            // No ore under lava, only isolated nodes.
            final var isolatedOnly = NaquadahOreSettings.Count.GEN_UNDER_LAVA_ODDS.with(NaquadahOreSettings.DEFAULTS, 0);
            // Generates from bottom to bottom + 100 in the chunk, with a fixed seed; returns how
            // many blocks it turned to ore.
            final int placed = feature.generate(level, chunk, RandomSource.create(2), isolatedOnly, bottom, bottom + 100);

            final long ore = box.stream().filter(pos -> level.getBlockState(pos).is(SGBlocks.NAQUADAH_ORE)).count();
            // The upper bound on placed: at most eight blocks per isolated node.
            final int most = isolatedOnly.maxIsolatedNodes() * 8;

            helper.assertTrue(placed > 0 && placed <= most, placed + " blocks were turned to ore, not 1 to " + most);
            // Every placed block must be in the stone box, and none may be in the barrel or brick
            // columns.
            helper.assertTrue(ore == placed, ore + " blocks of the stone are ore, not the " + placed + " placed");
            helper.assertTrue(built.stream().noneMatch(pos -> level.getBlockState(pos).is(SGBlocks.NAQUADAH_ORE)),
                "Ore replaced a barrel or stone bricks");

            // With no odds of isolated nodes, nothing generates.
            helper.assertTrue(feature.generate(level, chunk, RandomSource.create(2),
                NaquadahOreSettings.Count.GEN_ISOLATED_ODDS.with(isolatedOnly, 0), bottom, bottom + 100) == 0,
                "Nodes generated with no odds of them");
        } finally {
            // Clears the box to air whatever happens.
            box.forEach(pos -> level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2));
        }

        helper.succeed();
    }
}
