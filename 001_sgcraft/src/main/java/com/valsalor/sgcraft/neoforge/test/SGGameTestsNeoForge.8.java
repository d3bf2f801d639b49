package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.event.EventBus;
import com.valsalor.sgcraft.api.event.gate.ConnectionEvent;
import com.valsalor.sgcraft.api.event.gate.DialEvent;
import com.valsalor.sgcraft.api.gate.Connection;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateState;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.DhdBlockEntity;
import com.valsalor.sgcraft.mod.gate.GateFrame;
import com.valsalor.sgcraft.mod.gate.GateOrientation;
import com.valsalor.sgcraft.mod.gate.GateShape;
import com.valsalor.sgcraft.mod.gate.SGConnection;
import com.valsalor.sgcraft.mod.gate.SGStargate;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.worldgen.NaquadahOre;
import com.valsalor.sgcraft.mod.worldgen.NaquadahOreFeature;
import com.valsalor.sgcraft.mod.worldgen.NaquadahOreSettings;
import com.valsalor.sgcraft.mod.worldgen.OreChunks;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class SGGameTestsNeoForge {

    /** Gate offsets from the test's origin. */
    private static final BlockPos A = BlockPos.ZERO;

    /**
     * B is 128 blocks along x from A. The dial tests rely on both gates sitting at these fixed
     * offsets.
     */
    private static final BlockPos B = new BlockPos(128, 0, 0);

    private static final BlockPos C = new BlockPos(0, 0, 48);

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

        // succeedWhen reruns this check every tick until it passes. The closed flag makes the
        // horizon checks and the disconnect run only once; later runs only wait for A to reach
        // IDLE.
        helper.succeedWhen(() -> {
            if (!closed.get()) {
                helper.assertTrue(result.get() == DialResult.CONNECTED, "The gates haven't connected");

                for (final var frame : List.of(near, far)) {
                    // Face-up frame A expects horizons facing UP, and face-down frame B expects
                    // DOWN. This must match the orientations given to the two GateFrames.
                    final var faces = frame == near ? Direction.UP : Direction.DOWN;

                    // The horizon faces up at A and down at B, and fills only the flat opening.
                    for (int x = -1; x <= 1; x++) {
                        for (int y = 1; y <= 3; y++) {
                            final BlockPos pos = frame.block(x, y, 0);
                            final BlockState horizon = level.getBlockState(pos);
                            // For a flat gate the frame's y axis lies along the ground, so every
                            // opening block must share the world Y of the frame's origin. A
                            // horizon that stood upright would fail this.
                            helper.assertTrue(pos.getY() == frame.block(0, 0, 0).getY() &&
                                    horizon.is(SGBlocks.EVENT_HORIZON) &&
                                    horizon.getValue(BlockStateProperties.FACING) == faces,
                                "The opening at " + pos.toShortString() + " isn't a horizon facing " + faces + ": " + horizon);
                        }
                    }

                    // Offset z = 1 is one block out of the gate's plane. A horizon there would
                    // mean it spread beyond the flat ring.
                    helper.assertTrue(!level.getBlockState(frame.block(0, 2, 1)).is(SGBlocks.EVENT_HORIZON),
                        "The horizon reaches out of the flat opening");
                }

                // A's top chevron glows, and the space above A is lit.
                final BlockPos top = near.block(0, 4, 0);
                // 12 is the light level the test expects from a lit top chevron; any other
                // emission fails.
                helper.assertTrue(level.getBlockState(top).getLightEmission(level, top) == 12,
                    "A's top chevron doesn't light its flat ring");
                helper.assertTrue(level.getBrightness(LightLayer.BLOCK, near.block(0, 2, 2)) > 0,
                    "Nothing above A is lit");

                // The disconnect happens inside the check, so closing is only started after the
                // open state has been verified.
                a.disconnect(server(helper));
                closed.set(true);
            }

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
        final BlockPos front = frame.block(0, 2, 1);
        level.setBlock(front, Blocks.BEDROCK.defaultBlockState(), 3);

        // Let the kawoosh break unbreakable blocks for this test.
        SGServer.require().stargates().setKawooshBreaksUnbreakable(true);

        final AtomicReference<DialResult> result = new AtomicReference<>();
        a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(result::set);

        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() == DialResult.CONNECTED, "The gates haven't connected");
            helper.assertTrue(level.getBlockState(front).isAir(), "The kawoosh left the bedrock");

            // The horizon in the gate's own opening stays.
            helper.assertTrue(level.getBlockState(frame.block(0, 2, 0)).is(SGBlocks.EVENT_HORIZON),
                "The kawoosh cleared A's horizon");

            // The global kawoosh setting is reset only on the run where all asserts pass, since a
            // failed assert throws before reaching this line.
            SGServer.require().stargates().setKawooshBreaksUnbreakable(false);
        });
    }

    //
    // Rerouting a live wormhole somewhere else
    //

    private static void stormReroutes(final GameTestHelper helper, final BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        final Stargate c = place(helper, origin.offset(C), 9);

        a.set(GateProperties.REQUIRES_POWER, false, server(helper));

        // Counts the opens of A's connection.
        final AtomicInteger opened = new AtomicInteger();
        final EventBus.Registration listener = SGCraftApi.get().eventBus().register(ConnectionEvent.Open.class,
            event -> {
                if (event.connection().dialer().equals(a)) {
                    opened.incrementAndGet();
                }
            });

        a.dial(addressOf(b, a), DialMode.QUICK, server(helper));

        final AtomicBoolean rerouted = new AtomicBoolean();
        helper.succeedWhen(() -> {
            helper.assertTrue(a.connection().map(Connection::ticksOpen).orElse(0) > 0,
                "The wormhole isn't open");

            // getAndSet makes the reroute run once across all retries. B's CLOSING state is
            // checked only right after the reroute, because later retries expect B to be IDLE.
            if (!rerouted.getAndSet(true)) {
                helper.assertTrue(((SGConnection) ((SGStargate) a).liveConnection().orElseThrow()).reroute((SGStargate) c, server(helper)),
                    "The wormhole didn't go to C");

                // B is dropped from the connection and starts closing.
                helper.assertTrue(b.state() == GateState.CLOSING, "B is " + b.state() + ", not closing");
                helper.assertTrue(b.connection().isEmpty(), "B is still part of the connection");
            }

            helper.assertTrue(a.connection().orElseThrow().target().equals(c), "The wormhole doesn't reach C");
            helper.assertTrue(c.state() == GateState.CONNECTED, "C is " + c.state());
            helper.assertTrue(c.connection().isPresent(), "C isn't part of the connection");

            helper.assertTrue(b.state() == GateState.IDLE, "B hasn't finished closing");

            // The reroute doesn't open the connection again.
            helper.assertTrue(opened.get() == 1, "The connection opened " + opened.get() + " times");

            // The listener is removed only once every assert has passed. A failing run keeps it
            // until a later retry succeeds.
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

            // The reroute is tried on every retry until the asserts pass. With the Disconnect
            // listener cancelling, each try is expected to return false.
            final boolean moved = ((SGConnection) ((SGStargate) a).liveConnection().orElseThrow()).reroute((SGStargate) c, server(helper));

            // Unregister before the asserts: a failed one throws, and a listener that outlives the
            // test cancels closes in every test after it.
            listener.unregister();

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
        a.energy().insert(100_000L, false);

        a.set(GateProperties.DISTANCE_FACTOR_MULTIPLIER, 0.0, server(helper));
        a.set(GateProperties.ENERGY_PER_NAQUADAH, 1_000.0, server(helper));

        // -1 marks that no DialEvent.Cost for A has been seen yet. It can never equal a rounded
        // open cost of zero or more.
        final AtomicLong openCost = new AtomicLong(-1);
        final EventBus.Registration listener = SGCraftApi.get().eventBus().register(DialEvent.Cost.class, event -> {
            if (event.gate().equals(a)) {
                openCost.set(event.openCost());
            }
        });

        // A DHD four blocks north of A, fueled with two naquadah.
        final BlockPos dhd = a.position().pos().north(4);
        helper.getLevel().setBlock(dhd, SGBlocks.DHD.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH), 3);
        final DhdBlockEntity entity = (DhdBlockEntity) helper.getLevel().getBlockEntity(dhd);
        entity.fuel().setItem(0, new ItemStack(SGItems.NAQUADAH, 2));
        final double serverOpen = SGServer.require().config().dialCosts().open().energy();

        // The 30-tick wait gives the DHD time to find and link to its gate before its fuel is
        // read.
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(entity.gate().isPresent(), "The DHD didn't link to its gate");
            // Two naquadah at 1,000 each: 2 × 1,000 = 2,000 available energy.
            helper.assertTrue(entity.available() == 2 * 1_000L, "Two naquadah give " + entity.available() + ", not 2000");

            a.dial(addressOf(b, a), DialMode.QUICK, server(helper));

            listener.unregister();
            // openCost is a long while the configured cost is a double. For example, a configured
            // 250.4 rounds to 250.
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
        helper.assertFalse(example.generatesIn(Level.OVERWORLD), "A world no pattern takes in got ore");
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
        final var before = NaquadahOre.settings();

        // A stone floor with lava on it over the whole chunk, a block above the world's bottom.
        final Runnable restore = lavaFloor(level, chunk);

        try {
            final Feature<?> feature = level.registryAccess().lookupOrThrow(Registries.FEATURE).getValue(NaquadahOre.FEATURE);
            helper.assertTrue(feature instanceof NaquadahOreFeature, "The ore's feature is " + feature);

            final BlockPos corner = chunk.getBlockAt(0, level.getMinY(), 0);

            // No isolated nodes, so the only ore can be the ore under lava.
            final var lavaOnly = NaquadahOreSettings.Count.GEN_ISOLATED_ODDS.with(NaquadahOreSettings.DEFAULTS, 0);
            // "*" takes in every world, and "!" plus this world's id takes this one back out, so
            // the feature must refuse to place here.
            NaquadahOre.use(lavaOnly.withWorlds(List.of("*", "!" + level.dimension().identifier())));

            // Every world but this one: nothing is placed here.
            helper.assertFalse(feature.place(level, level.getChunkSource().getGenerator(), RandomSource.create(1), corner),
                "The feature generated in a world it isn't set to");
            helper.assertTrue(oreIn(level, chunk) == 0, "Ore generated in a world it isn't set to");

            // Only this world's exact id is named, so this time the feature is expected to place
            // ore.
            NaquadahOre.use(lavaOnly.withWorlds(List.of(level.dimension().identifier().toString())));
            feature.place(level, level.getChunkSource().getGenerator(), RandomSource.create(1), corner);

            // minY + 1 is the stone layer under the lava laid by lavaFloor. All ore must be in
            // that one layer for the next assert to hold.
            final int floor = oreIn(level, chunk, level.getMinY() + 1);
            helper.assertTrue(floor > 0, "No ore generated under the lava");
            helper.assertTrue(floor == oreIn(level, chunk), "Ore generated away from the lava");
        } finally {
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
        final var marks = OreChunks.of(level);

        // Remember the chunk's mark, to give it back at the end.
        final boolean wasMarked = marks.marked(pos);
        final var before = NaquadahOre.settings();
        final Runnable restore = lavaFloor(level, pos);

        try {
            // Only ore under lava, in this world's namespace, with old chunks getting ore.
            NaquadahOre.use(NaquadahOreSettings.Count.GEN_ISOLATED_ODDS.with(NaquadahOreSettings.DEFAULTS, 0)
                .withWorlds(List.of(level.dimension().identifier().getNamespace() + ":*"))
                .withAddOresToExistingWorlds(true));
            // Starts from an unmarked chunk so that onChunkLoad decides the mark, not whatever
            // state the world already had.
            marks.unmark(pos);

            // A chunk just generated: marked, and nothing left waiting.
            NaquadahOre.onChunkLoad(level, chunk, true);
            helper.assertTrue(marks.marked(pos), "A chunk just generated wasn't marked");
            helper.assertFalse(NaquadahOre.pending(level, pos), "A chunk just generated waits for ore");
            helper.assertTrue(oreIn(level, pos) == 0, "A chunk just generated got ore again");

            // An old chunk: waiting for the pass, ore only on its tick, and the mark after it.
            marks.unmark(pos);
            NaquadahOre.onChunkLoad(level, chunk, false);
            helper.assertTrue(NaquadahOre.pending(level, pos), "An old chunk isn't waiting for ore");
            helper.assertTrue(oreIn(level, pos) == 0, "An old chunk got ore before its tick");

            // The old-chunk pass only adds ore when ticked, which is why the ore count is still
            // zero before this call.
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
        level.getServer().getCommands().performPrefixedCommand(
            level.getServer().createCommandSourceStack().withLevel(level).withSuppressedOutput(), command);
    }

    /**
     * Covers the whole chunk with a stone floor a block above the world's bottom and lava on top
     * of it, and returns what puts the old blocks back.
     */
    private static Runnable lavaFloor(final ServerLevel level, final ChunkPos chunk) {
        final int floor = level.getMinY() + 1;
        final Map<BlockPos, BlockState> saved = new LinkedHashMap<>();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = floor; y <= floor + 1; y++) {
                    final BlockPos pos = chunk.getBlockAt(x, y, z);
                    saved.put(pos, level.getBlockState(pos));
                    // Each column saves the old state before overwriting it: stone at floor, lava
                    // at floor + 1.
                    level.setBlock(pos, y == floor ? Blocks.STONE.defaultBlockState() : Blocks.LAVA.defaultBlockState(), 514);
                }
            }
        }

        // The LinkedHashMap keeps save order, so the restore walks the columns in the same order
        // they were overwritten, each stone layer before the lava above it.
        return () -> saved.forEach((pos, state) -> level.setBlock(pos, state, 2));
    }

    private static int oreIn(final ServerLevel level, final ChunkPos chunk) {
        int ore = 0;
        // Only the lowest 48 layers are counted. Ore placed higher up would not be seen by the
        // "ore away from the lava" check.
        for (int y = level.getMinY(); y < level.getMinY() + 48; y++) {
            ore += oreIn(level, chunk, y);
        }
        return ore;
    }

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

        // The box spans bottom + 16 to bottom + 32, which is 17 layers. The generate range of
        // bottom to bottom + 100 fully contains it.
        final int bottom = origin.getY() - 20;

        // A box of stone across the chunk, with every third x column built of barrels and stone
        // bricks instead.
        final List<BlockPos> box = BlockPos.betweenClosedStream(
            chunk.getBlockAt(0, bottom + 16, 0), chunk.getBlockAt(15, bottom + 32, 15)).map(BlockPos::immutable).toList();
        // World X decides the built columns. Java's remainder is 0 for negative multiples too, for
        // example -3 % 3 == 0, so the pattern holds on either side of zero.
        final List<BlockPos> built = box.stream().filter(pos -> pos.getX() % 3 == 0).toList();

        box.forEach(pos -> level.setBlock(pos, !built.contains(pos) ? Blocks.STONE.defaultBlockState() :
            pos.getZ() % 2 == 0 ? Blocks.BARREL.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState(), 2));

        try {
            final var feature = (NaquadahOreFeature) level.registryAccess().lookupOrThrow(Registries.FEATURE).getValue(NaquadahOre.FEATURE);

            // No ore under lava, only isolated nodes.
            final var isolatedOnly = NaquadahOreSettings.Count.GEN_UNDER_LAVA_ODDS.with(NaquadahOreSettings.DEFAULTS, 0);
            final int placed = feature.generate(level, chunk, RandomSource.create(2), isolatedOnly, bottom, bottom + 100);

            final long ore = box.stream().filter(pos -> level.getBlockState(pos).is(SGBlocks.NAQUADAH_ORE)).count();
            // The upper bound allows at most 8 blocks per node. For example, 3 nodes allow up to
            // 24 ore blocks.
            final int most = isolatedOnly.maxIsolatedNodes() * 8;

            helper.assertTrue(placed > 0 && placed <= most, placed + " blocks were turned to ore, not 1 to " + most);
            // Every block the feature reports as placed must be inside the stone box. Ore placed
            // outside it would make these counts differ.
            helper.assertTrue(ore == placed, ore + " blocks of the stone are ore, not the " + placed + " placed");
            helper.assertTrue(built.stream().noneMatch(pos -> level.getBlockState(pos).is(SGBlocks.NAQUADAH_ORE)),
                "Ore replaced a barrel or stone bricks");

            // With no odds of isolated nodes, nothing generates.
            helper.assertTrue(feature.generate(level, chunk, RandomSource.create(2),
                NaquadahOreSettings.Count.GEN_ISOLATED_ODDS.with(isolatedOnly, 0), bottom, bottom + 100) == 0,
                "Nodes generated with no odds of them");
        } finally {
            // The box is cleared to air rather than restored, so anything there before the test is
            // not put back.
            box.forEach(pos -> level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2));
        }

        helper.succeed();
    }
}
