package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.gate.GatePlacement;
import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.PlacementResult;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGCraft;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class SGGameTestsNeoForge {

    /**
     * This is the structure template every test loads around its origin.
     */
    private static final Identifier STRUCTURE = SGCraft.id("gate_test");

    /**
     * A, B and C are offsets that tests add to their own origin. B is 128 blocks away on x and C
     * is 48 blocks away on z.
     */
    private static final BlockPos A = BlockPos.ZERO;
    private static final BlockPos B = new BlockPos(128, 0, 0);
    private static final BlockPos C = new BlockPos(0, 0, 48);

    /**
     * SPACING must exceed the largest spread a single test uses. If it is reduced until two tests
     * overlap, tests running next to each other would place gates in each other's space.
     */
    private static final int SPACING = 256;
    /**
     * Origins sit at y = 200 so the gates are built well clear of the ground.
     */
    private static final int HEIGHT = 200;

    /**
     * Insertion order is kept on purpose: it fixes each test's origin, and the same key set names
     * both the test functions and the test instances.
     */
    private static final Map<String, BiConsumer<GameTestHelper, BlockPos>> TESTS = new LinkedHashMap<>();

    static {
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
        TESTS.put("tokra_worlds_set_off_have_none", SGSettingGameTestsNeoForge::tokraWorlds);
        TESTS.put("address_settings_by_world", SGSettingGameTestsNeoForge::addressSettings);
        TESTS.put("cell_size_groups_chunks", SGSettingGameTestsNeoForge::cellSize);
        TESTS.put("thirty_nine_symbols", SGSettingGameTestsNeoForge::thirtyNineSymbols);
        TESTS.put("secret_layout_hides_positions", SGSettingGameTestsNeoForge::secretLayout);
        // Other test classes add their own entries here; their names have to differ from every key
        // already present, because a repeated name replaces the earlier entry in the map.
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

    private SGGameTestsNeoForge() {
    }

    public static void register(final IEventBus modBus) {
        // Each test gets its own origin, SPACING blocks apart along x.
        modBus.addListener((RegisterEvent event) -> event.register(Registries.TEST_FUNCTION, helper -> {
            // The index follows the LinkedHashMap's insertion order, so moving or inserting a put
            // in the static block shifts the origin of every test after it.
            int index = 0;
            for (final var test : TESTS.entrySet()) {
                // Origins step 256 blocks along x from x = 16 at y = 200, so the third test (index
                // 2) starts at (528, 200, 16). Each test's gates, up to C at +48 z and B at +128
                // x, stay well short of the next origin.
                final BlockPos origin = new BlockPos(16 + (index++ * SPACING), HEIGHT, 16);
                // The origin is computed once per entry and captured here, so a test always runs
                // at the same spot however often it is called.
                final var function = (Consumer<GameTestHelper>) h -> test.getValue().accept(h, origin);
                helper.register(SGCraft.id(test.getKey()), function);
            }
        }));

        modBus.addListener((final RegisterGameTestsEvent event) -> {
            // An AllOf over an empty list puts no extra conditions on the world for these tests.
            final Holder<TestEnvironmentDefinition<?>> environment =
                    event.registerEnvironment(SGCraft.id("default"),
                            new TestEnvironmentDefinition.AllOf(List.of()));

            // Every test shares the "gate_test" structure and the empty default environment. The
            // timeout is 600 ticks, and the final flag in TestData is set for all of them.
            TESTS.keySet().forEach(name -> event.registerTest(SGCraft.id(name),
                    new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, SGCraft.id(name)),
                            new TestData(environment, STRUCTURE, 600, 0, true))));
        });
    }

    // --- Helpers ---------------------------------------------------------

    static Cause server(final GameTestHelper helper) {
        // The server acts as the cause, so placements and dials run without a player's rights or
        // ownership.
        return Cause.of(helper.getLevel().getServer());
    }

    /**
     * This places a bare Milky Way gate facing north with the given chevron count. FORCE mode is
     * used so the test does not depend on the frame or the terrain already being in place.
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
        // Any status other than PLACED fails the test right away and names the status in the
        // message.
        if (result.status() != PlacementResult.Status.PLACED) {
            throw helper.assertionException(
                    Component.literal("Placing a gate failed: " + result.status()));
        }
        // A PLACED result is expected to carry the gate, so orElseThrow should not fire here.
        return result.gate().orElseThrow();
    }

    /**
     * This throws if the level's registries have no entry for the key, so a gate type that is not
     * registered fails loudly instead of coming back null.
     */
    static Holder<GateType> type(final GameTestHelper helper, final ResourceKey<GateType> key) {
        return helper.getLevel().registryAccess().lookupOrThrow(SGCraftRegistries.GATE_TYPE).getOrThrow(key);
    }

    /**
     * The address is worked out as seen from the dimension of the dialing gate, which can differ
     * from the address seen from the target's own world. It throws when no address exists from
     * that dimension.
     */
    static Address addressOf(final Stargate gate, final Stargate from) {
        return SGCraftApi.get().addressing()
                .addressOf(gate.position(), from.position().dimension())
                .orElseThrow();
    }

}
