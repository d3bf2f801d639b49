package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.PlacementResult;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.Fluids;

public final class SGGameTestsNeoForge {

    /**
     * Every test builds its first gate at its origin and any second gate at B, 128 blocks east, so
     * the two don't touch.
     */
    private static final BlockPos A = BlockPos.ZERO;
    /** Plenty of room between two gates. */
    private static final BlockPos B = new BlockPos(128, 0, 0);

    /** A gate built with a desert pyramid stands on the pyramid. */
    private static void gateInPyramid(final GameTestHelper helper, final BlockPos origin) {
        // The gate may stand up to 32 blocks away from the spot on X or Z.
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
        final int reach = 4;
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                // With a reach of 4 this forces a 9 by 9 square of 81 chunks around the
                // structure's chunk.
                level.setChunkForced(center.x() + x, center.z() + z, true);
            }
        }
        // Gates already known in the dimension, so only a new one counts.
        final java.util.Set<net.minecraft.core.GlobalPos> before = new java.util.HashSet<>();
        com.valsalor.sgcraft.api.SGCraftApi.get().stargates().in(level.dimension()).forEach(gate -> before.add(gate.position()));
        // Gates are told apart by position, so any gate already at a position before the placement
        // is ignored even if the structure rebuilds it.
        com.valsalor.sgcraft.mod.worldgen.StructureGates.always(true);
        // The flag is set only around the placement call; the gate may appear on a later tick,
        // which is why the check below polls.
        try {
            net.minecraft.server.commands.PlaceCommand.placeStructure(
                level.getServer().createCommandSourceStack().withLevel(level).withSuppressedOutput(),
                level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
                    .getOrThrow(structure),
                at);
        } catch (final com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            throw helper.assertionException(
                Component.literal(structure.identifier() + " wasn't placed: " + e.getMessage()));
        } finally {
            // Reset in finally so the flag never leaks into later tests, even when the placement
            // throws.
            com.valsalor.sgcraft.mod.worldgen.StructureGates.always(false);
        }
        // Waits for a new gate near the spot.
        helper.succeedWhen(() -> {
            final java.util.Optional<Stargate> gate = com.valsalor.sgcraft.api.SGCraftApi.get().stargates().in(level.dimension()).stream()
                .filter(found -> !before.contains(found.position()))
                .filter(found -> Math.abs(found.position().pos().getX() - at.getX()) <= far
                    && Math.abs(found.position().pos().getZ() - at.getZ()) <= far)
                .findFirst();
            helper.assertTrue(gate.isPresent(), "No gate was built with " + structure.identifier());
            // The position is passed on, so a check can look at the blocks around the gate, such
            // as the one below it.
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
        for (final String biome : java.util.List.of("plains", "desert", "savanna", "snowy", "taiga")) {
            final net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool pool =
                pools.getValue(net.minecraft.resources.Identifier.withDefaultNamespace("village/" + biome + "/houses"));
            // Checked before use, as the pool is looked up by name and may be absent.
            helper.assertTrue(pool != null, "There is no " + biome + " houses pool");
            // Compared with contains because a pool entry's string wraps the plaza's id rather
            // than equalling it.
            final String plaza = com.valsalor.sgcraft.mod.SGCraft.id("stargate/village_" + biome).toString();
            helper.assertTrue(
                pool.getTemplates().stream().anyMatch(entry -> entry.getFirst().toString().contains(plaza)),
                "The " + biome + " houses pool has no gate plaza");
            // More than one entry means the plaza was added beside the houses rather than in place
            // of them.
            helper.assertTrue(pool.getTemplates().size() > 1,
                "The " + biome + " houses pool lost its houses");
        }
        helper.succeed();
    }

    /** A spawner rebuilds a gate over one whose base was broken. */
    private static void spawnerRebuilds(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(A);
        // Loads the chunk before any block is set in it.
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
        // A forced placement still has to report the finished gate rather than build over it.
        helper.assertTrue(blocked.status() == PlacementResult.Status.GATE_IN_THE_WAY,
            "A finished gate wasn't in the way: " + blocked.status());
        // Breaking the base forgets the gate.
        level.destroyBlock(at, false);
        // The gate is forgotten on the same tick the base breaks, with no delay.
        helper.assertTrue(com.valsalor.sgcraft.api.SGCraftApi.get().stargates().at(net.minecraft.core.GlobalPos.of(level.dimension(), at)).isEmpty(),
            "The gate is still known after its base broke");
        final com.valsalor.sgcraft.mod.block.GateSpawnerBlock spawner =
            com.valsalor.sgcraft.mod.block.GateSpawnerBlock.forGate(GateTypes.MILKY_WAY, false).orElseThrow();
        level.setBlock(at, spawner.defaultBlockState(), Block.UPDATE_ALL);
        // setBlock doesn't call setPlacedBy, so it is called here by hand, with no placer, to
        // start the spawner.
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
        // A box 7 wide, 6 high and 5 deep around the base, large enough to cover the whole ring
        // and its inside.
        for (final BlockPos pos : BlockPos.betweenClosed(at.offset(-3, 0, -2), at.offset(3, 5, 2))) {
            // UPDATE_CLIENTS sends no neighbour updates, so the water is set block by block
            // without reacting to its neighbours while the box fills.
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        final Stargate gate = place(helper, at, 9);
        helper.assertTrue(level.getBlockState(gate.position().pos()).getValue(BlockStateProperties.WATERLOGGED),
            "The base isn't waterlogged");
        // at.above(4) is the top of the ring, four blocks over the base.
        helper.assertTrue(level.getBlockState(at.above(4)).getValue(BlockStateProperties.WATERLOGGED),
            "The top of the ring isn't waterlogged");
        // at.above(2) is inside the ring, which has to stay water rather than air.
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
        // Opening damage is turned off so the opening doesn't clear the water around A when it
        // opens.
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        // B, the dialled gate, is the one that spills.
        b.set(GateProperties.SPILLS_FLUID, true, server(helper));
        final StargateBaseBlockEntity filler = (StargateBaseBlockEntity) level.getBlockEntity(b.position().pos());
        // block(0, 1, 1) is one block above B's base and one block out of its front, the first
        // block B pours into.
        final net.minecraft.core.BlockPos front = new com.valsalor.sgcraft.mod.gate.GateFrame(b.position().pos(), net.minecraft.core.Direction.NORTH).block(0, 1, 1);
        final java.util.concurrent.atomic.AtomicReference<DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        final java.util.concurrent.atomic.AtomicBoolean closed = new java.util.concurrent.atomic.AtomicBoolean();
        // Dialling completes later, so the result is kept here and read by the checks below, which
        // retry each tick until they pass.
        a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(result::set);
        helper.succeedWhen(() -> {
            // The first passing attempt checks the pouring and closes the gate; every later
            // attempt skips straight to the checks after closing.
            if (!closed.get()) {
                helper.assertTrue(result.get() == DialResult.CONNECTED, "The gates haven't connected");
                // The spill has to be water at more than 0.9 of a full amount, not just a trace.
                helper.assertTrue(filler.spill().map(s -> s.fluid() == Fluids.WATER && s.amount() > 0.9f).orElse(false),
                    "B isn't pouring water: " + filler.spill());
                helper.assertTrue(level.getFluidState(front).is(Fluids.WATER), "No water was put in front of B");
                // Closes the connection once the water is seen.
                a.disconnect(server(helper));
                closed.set(true);
            }
            // Once closed, B stops pouring and the water in front of it goes.
            helper.assertTrue(filler.spill().isEmpty(), "B still shows water pouring");
            // Only source water counts; flowing water left behind may still be draining away.
            helper.assertTrue(!level.getFluidState(front).isSource(), "The water in front of B is still there");
        });
    }

    /** A gate in a pond drains the water in its opening through the connection, but not the water beside it. */
    private static void pondDrains(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(A);
        level.getChunk(at);
        for (final BlockPos pos : BlockPos.betweenClosed(at.offset(-4, -1, -2), at.offset(4, 5, 2))) {
            // Water fills x from -3 to 3, z from -1 to 1 and y from 0 to 4; every other block of
            // the box becomes glass, a floor at y -1, walls at x ±4 and z ±2 and a lid at y 5, so
            // the pond can't spread.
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
            helper.assertTrue(com.valsalor.sgcraft.mod.gate.FluidSpill.in(level, frame).isEmpty(),
                "A's opening still has water: " + com.valsalor.sgcraft.mod.gate.FluidSpill.in(level, frame));
            helper.assertTrue(!level.getFluidState(front).isSource(), "B still pours water");
            // The water beside A's opening stays.
            helper.assertTrue(level.getFluidState(at.offset(-3, 0, 0)).isSource(),
                "The water below A's opening drained too");
            a.disconnect(server(helper));
        });
    }

    /** A gate pours only from as many rows as the other gate's opening is under water. */
    private static void poursAsMuchAsCovered(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(A);
        level.getChunk(at);
        for (final BlockPos pos : BlockPos.betweenClosed(at.offset(-4, -1, -2), at.offset(4, 5, 2))) {
            // No upper bound here: the space inside the glass is water for the two lowest rows and
            // air above them.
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
        // A doesn't spill, so only B pours and A's own water stays put.
        a.set(GateProperties.SPILLS_FLUID, false, server(helper));
        final com.valsalor.sgcraft.mod.gate.GateFrame far = new com.valsalor.sgcraft.mod.gate.GateFrame(b.position().pos(), net.minecraft.core.Direction.NORTH);
        final java.util.concurrent.atomic.AtomicReference<com.valsalor.sgcraft.api.gate.DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        a.dial(SGGameTestsNeoForge.addressOf(b, a), com.valsalor.sgcraft.api.gate.DialMode.QUICK, server(helper)).thenAccept(result::set);
        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() == com.valsalor.sgcraft.api.gate.DialResult.CONNECTED, "The gates haven't connected");
            // Only A's bottom row is under water, so only B's bottom row pours.
            for (int x = -1; x <= 1; x++) {
                helper.assertTrue(level.getFluidState(far.block(x, 1, 1)).isSource(), "B's bottom row isn't pouring at " + x);
                // Rows count from the base: row 1 is the bottom row of the opening, row 2 the one
                // above it.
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
        // A glass floor 21 by 21 under B, so its water lands on something and can be seen in front
        // of the gate.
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
                // block(0, 1, 1) is just out of B's front at the bottom row of its opening.
                helper.assertTrue(level.getFluidState(far.block(0, 1, 1)).isSource(), "B isn't pouring");
                // B's opening stays the event horizon, and no water runs out of its back.
                for (int x = -1; x <= 1; x++) {
                    for (int y = 1; y <= 3; y++) {
                        helper.assertTrue(level.getBlockState(far.block(x, y, 0)).is(com.valsalor.sgcraft.mod.block.SGBlocks.EVENT_HORIZON),
                            "B's opening at " + x + ", " + y + " isn't the event horizon");
                        // z -1 is the block behind the gate, z 1 the block in front.
                        helper.assertTrue(level.getFluidState(far.block(x, y, -1)).isEmpty(),
                            "Water ran out of the back of B at " + x + ", " + y);
                    }
                }
                // Lets B pour for more than 60 checks before closing.
                helper.assertTrue(pouring.incrementAndGet() > 60, "Still watching B pour");
                a.disconnect(server(helper));
                closed.set(true);
            }
            // Checked every attempt after closing, as B goes back to idle a few ticks after the
            // disconnect.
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
        final net.minecraft.core.BlockPos front = near.block(0, 1, 1);
        final net.minecraft.core.BlockPos back = near.block(0, 1, -1);
        final java.util.concurrent.atomic.AtomicReference<com.valsalor.sgcraft.api.gate.DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        final java.util.concurrent.atomic.AtomicBoolean placed = new java.util.concurrent.atomic.AtomicBoolean();
        final java.util.concurrent.atomic.AtomicBoolean poured = new java.util.concurrent.atomic.AtomicBoolean();
        a.dial(SGGameTestsNeoForge.addressOf(b, a), com.valsalor.sgcraft.api.gate.DialMode.QUICK, server(helper)).thenAccept(result::set);
        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() == com.valsalor.sgcraft.api.gate.DialResult.CONNECTED, "The gates haven't connected");
            // The water is put down only once A's horizon takes fluid, or it would settle before
            // the gate could take it in.
            helper.assertTrue(com.valsalor.sgcraft.mod.block.EventHorizonBlock.isSending(level.getBlockState(near.block(0, 1, 0))),
                "A's horizon isn't open to fluid");
            // Puts water in front of and behind A once, after the connection is open.
            if (!placed.getAndSet(true)) {
                for (final net.minecraft.core.BlockPos pos : List.of(front, back)) {
                    // Glass under each block gives the water a floor, so it stays a source where
                    // it was put.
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
            // The back is z -1; its water has to stay a source.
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
        final net.minecraft.world.item.BucketItem bucket = (net.minecraft.world.item.BucketItem) net.minecraft.world.item.Items.WATER_BUCKET;
        // A mock player is needed as the one emptying the bucket.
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
            // Checked on both gates, as the water A takes in comes out at B.
            for (final com.valsalor.sgcraft.mod.gate.GateFrame gate : List.of(near, far)) {
                helper.assertTrue(level.getBlockState(gate.block(0, 2, 0)).is(com.valsalor.sgcraft.mod.block.SGBlocks.EVENT_HORIZON),
                    "A bucket replaced the event horizon");
            }
            // A bucket emptied into the front of A shows up as water right in front of A.
            helper.assertTrue(level.getFluidState(near.block(0, 2, 1)).is(net.minecraft.world.level.material.Fluids.WATER),
                "The bucket emptied into A didn't pour in front of it");
            helper.assertTrue(level.getFluidState(near.block(0, 2, -1)).isEmpty(),
                "Water got behind A");
            a.disconnect(server(helper));
        });
    }

}
