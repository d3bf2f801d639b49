/*
 * Registers five GameTests: four cover the Ori supergate, placed through the SGCraftApi stargate
 * service, and one covers the explorer's per-player visit records. placeOri builds the Ori gate,
 * while Milky Way gates, gate types, addresses and the server come from SGGameTestsNeoForge
 * helpers. The dialling tests turn off the power requirement, start a dial whose future stores its
 * DialResult in an AtomicReference, and let succeedWhen poll that reference until the result
 * arrives. The timing test needs no world: it only adds up OriGate.symbolTicks and checks the
 * total.
 */
package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GatePlacement;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateSize;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.PlacementResult;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.gate.OriGate;
import com.valsalor.sgcraft.mod.tool.ExplorerData;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * GameTests for the Ori supergate, placed as a {@link Stargate} through {@code SGCraftApi}, and for
 * the explorer's visit records.
 */
final class OriGameTestsNeoForge {
    private OriGameTestsNeoForge() {
    }

    /**
     * Adds each test to the caller's map under its name.
     */
    static void register(Map<String, BiConsumer<GameTestHelper, BlockPos>> tests) {
        tests.put("ori_only_ori", OriGameTestsNeoForge::onlyOri);
        tests.put("ori_dials_ori", OriGameTestsNeoForge::dialsOri);
        tests.put("ori_dial_reaches_whoosh_on_time", OriGameTestsNeoForge::dialTiming);
        tests.put("ori_takes_no_upgrades", OriGameTestsNeoForge::noUpgrades);
        tests.put("explorer_counts_visits", OriGameTestsNeoForge::explorerVisits);
    }

    /**
     * Forces an Ori gate into place at the given absolute position, facing north with its top up,
     * with size 4, nine chevrons and no fixtures. Any status other than PLACED fails the test, and
     * orElseThrow covers a PLACED result that carries no gate.
     */
    private static Stargate placeOri(GameTestHelper helper, BlockPos at) {
        final PlacementResult result = SGCraftApi.get().stargates().place(
                GatePlacement.builder()
                        .position(GlobalPos.of(helper.getLevel().dimension(), at))
                        .orientation(FrontAndTop.NORTH_UP)
                        .type(SGGameTestsNeoForge.type(helper, GateTypes.ORI))
                        .size(new GateSize(4))
                        .chevrons(9)
                        .mode(PlacementMode.FORCE)
                        .noFixtures()
                        .build(), SGGameTestsNeoForge.server(helper));
        if (result.status() != PlacementResult.Status.PLACED) {
            throw helper.assertionException(Component.literal("Placing an Ori supergate failed: " + result.status()));
        }
        return result.gate().orElseThrow();
    }

    /** An Ori gate and a Milky Way gate can't dial each other, and a standard gate can't become an Ori gate. */
    private static void onlyOri(GameTestHelper helper, BlockPos origin) {
        final Stargate ori = placeOri(helper, origin);
        // The Milky Way gate stands 128 blocks east, well apart from the Ori gate.
        final Stargate milkyWay = SGGameTestsNeoForge.place(helper, origin.offset(128, 0, 0), 9);
        // Without the power requirement, the dials can only end on the gates' types, not on a lack
        // of energy.
        ori.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        milkyWay.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));

        // These stay null until each dial's future completes; succeedWhen reads them later.
        final AtomicReference<DialResult> out = new AtomicReference<>();
        final AtomicReference<DialResult> in = new AtomicReference<>();
        // addressOf takes the gate being dialled first and the dialling gate second, so here the
        // Ori gate dials the Milky Way gate. The reverse dial below uses QUICK mode, so both modes
        // are covered.
        ori.dial(SGGameTestsNeoForge.addressOf(milkyWay, ori), DialMode.STANDARD, SGGameTestsNeoForge.server(helper))
                .thenAccept(out::set);
        milkyWay.dial(SGGameTestsNeoForge.addressOf(ori, milkyWay), DialMode.QUICK, SGGameTestsNeoForge.server(helper))
                .thenAccept(in::set);

        // Changing the type must be refused outright, with NOT_POSSIBLE, rather than done.
        helper.assertTrue(milkyWay.setType(SGGameTestsNeoForge.type(helper, GateTypes.ORI), SGGameTestsNeoForge.server(helper))
                == ActionResult.NOT_POSSIBLE, "A standard gate became an Ori gate");

        // succeedWhen reruns these checks each tick until both pass or the test times out, so the
        // dials may finish over several ticks.
        helper.succeedWhen(() -> {
            helper.assertTrue(out.get() == DialResult.INCOMPATIBLE, "The Ori gate's dial ended " + out.get());
            helper.assertTrue(in.get() == DialResult.INCOMPATIBLE, "The Milky Way gate's dial ended " + in.get());
        });
    }

    /**
     * The whoosh lands on tick 444 for every chevron count and for both sync waits: sync, then each
     * symbol in turn, then the closing chevron.
     */
    private static void dialTiming(GameTestHelper helper, BlockPos origin) {
        // Each pair of sync wait and symbol count must total 444. For example, six symbols with a
        // 10-tick sync give a fixed part of 5 * 7 + 10 + 1 + 10 = 56. That leaves 388 for the
        // loop, six of which are its +1s, so symbolTicks must sum to 382.
        for (int sync : new int[]{ 10, 30 }) {
            for (int symbols = 6; symbols <= 9; symbols++) {
                int ticks = 0;
                // The fixed part: 7 ticks for each of the symbols - 1 gaps, the sync wait, one
                // tick, and ten more.
                ticks += (symbols - 1) * 7 + sync + 1 + 10;
                for (int index = 0; index < symbols; index++) {
                    // Adds one tick per symbol on top of what symbolTicks returns for that
                    // position.
                    ticks += OriGate.symbolTicks(symbols, index, sync) + 1;
                }
                helper.assertTrue(ticks == 444,
                        symbols + " symbols waiting " + sync + " ticks reach the whoosh in " + ticks
                                + " ticks, not 444");
            }
        }
        helper.succeed();
    }

    /** Two Ori gates dial each other. */
    private static void dialsOri(GameTestHelper helper, BlockPos origin) {
        final Stargate a = placeOri(helper, origin);
        // The second Ori gate also stands 128 blocks east.
        final Stargate b = placeOri(helper, origin.offset(128, 0, 0));
        a.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        b.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));

        final AtomicReference<DialResult> result = new AtomicReference<>();
        a.dial(SGGameTestsNeoForge.addressOf(b, a), DialMode.QUICK, SGGameTestsNeoForge.server(helper))
                .thenAccept(result::set);
        // Forty ticks in, even the QUICK dial must not have produced a result.
        helper.runAfterDelay(40, () -> helper.assertTrue(result.get() == null,
                "The Ori dial finished at once, as " + result.get()));

        // The dial must end CONNECTED, and the dialled gate must report the connection too.
        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() == DialResult.CONNECTED, "The dial ended " + result.get());
            helper.assertTrue(b.connection().isPresent(), "The other Ori gate isn't connected");
        });
    }

    /** An Ori gate takes no iris and keeps its chevrons, and turning a gate Ori again drops its iris. */
    private static void noUpgrades(GameTestHelper helper, BlockPos origin) {
        final Stargate ori = placeOri(helper, origin);

        // Setting an iris on an Ori gate must be refused.
        helper.assertTrue(ori.set(GateProperties.IRIS, IrisTypes.METAL, SGGameTestsNeoForge.server(helper))
                == ActionResult.NOT_POSSIBLE, "An Ori gate took an iris");
        helper.assertTrue(ori.chevrons() == 9, "An Ori gate has " + ori.chevrons() + " chevrons");
        // The nine chevrons set at placement must not change to seven.
        helper.assertTrue(ori.setChevrons(7, SGGameTestsNeoForge.server(helper)) == ActionResult.NOT_POSSIBLE,
                "An Ori gate's chevrons changed");

        // Turning the gate Milky Way must be allowed; the shield iris it then takes is set without
        // checking the result, and turning it Ori again must remove that iris.
        helper.assertTrue(ori.setType(SGGameTestsNeoForge.type(helper, GateTypes.MILKY_WAY), SGGameTestsNeoForge.server(helper))
                == ActionResult.DONE, "The Ori gate didn't turn Milky Way");
        ori.set(GateProperties.IRIS, IrisTypes.SHIELD, SGGameTestsNeoForge.server(helper));
        helper.assertTrue(ori.setType(SGGameTestsNeoForge.type(helper, GateTypes.ORI), SGGameTestsNeoForge.server(helper))
                == ActionResult.DONE, "The gate didn't turn Ori");
        helper.assertTrue(ori.get(GateProperties.IRIS).isEmpty(), "The Ori gate kept its shield");
        helper.succeed();
    }

    /** Explorer data counts visits to generated gates and keeps names, per player. */
    private static void explorerVisits(GameTestHelper helper, BlockPos origin) {
        // Both gates are placed the same way; only the second is flagged GENERATED below.
        final Stargate built = SGGameTestsNeoForge.place(helper, origin, 9);
        final Stargate generated = SGGameTestsNeoForge.place(helper, origin.offset(128, 0, 0), 9);
        // Only a generated gate counts as a visit.
        generated.set(GateProperties.GENERATED, true, SGGameTestsNeoForge.server(helper));
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Visits both positions, but only the GENERATED one may be recorded.
        ExplorerData.visit(player, built.position());
        ExplorerData.visit(player, generated.position());

        // Visits are looked up by server and player UUID, and must hold just the generated gate's
        // position.
        final Set<GlobalPos> visited = ExplorerData.visited(helper.getLevel().getServer(), player.getUUID());
        helper.assertTrue(visited.size() == 1 && visited.contains(generated.position()), "The visits are " + visited);

        // The name is given with surrounding spaces, and the lookup must return "Abydos" without
        // them.
        ExplorerData.rename(helper.getLevel().getServer(), player.getUUID(), generated.position(),
                "  Abydos  ");
        helper.assertTrue(ExplorerData.name(helper.getLevel().getServer(), player.getUUID(),
                        generated.position()).map("Abydos"::equals).orElse(false),
                "The name wasn't kept");
        // Forgetting the player must leave an empty set of visits.
        ExplorerData.forget(helper.getLevel().getServer(), player.getUUID());
        helper.assertTrue(ExplorerData.visited(helper.getLevel().getServer(),
                player.getUUID()).isEmpty(), "The visits weren't forgotten");
        helper.succeed();
    }
}
