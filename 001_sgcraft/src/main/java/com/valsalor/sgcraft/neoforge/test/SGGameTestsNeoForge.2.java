package com.valsalor.sgcraft.neoforge.test;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GatePlacement;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateState;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.PlacementResult;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.address.SGAddressing;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.DhdBlockEntity;
import com.valsalor.sgcraft.mod.gate.ChevronSpacing;
import com.valsalor.sgcraft.mod.item.SGDataComponents;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.tool.TabletGate;
import com.valsalor.sgcraft.mod.tool.ToolActions;
import com.valsalor.sgcraft.mod.tool.ToolPayloads;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.SectionPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

public final class SGGameTestsNeoForge {
    private static final BlockPos A = BlockPos.ZERO;
    private static final BlockPos B = new BlockPos(128, 0, 0);

    /**
     * Cross-world dialing: once the Nether chunk holding gate B has unloaded, gate A dials it
     * and the dial connects.
     */
    private static void dialReachesUnloadedGate(GameTestHelper helper, BlockPos origin) {
        final ServerLevel nether = helper.getLevel().getServer().getLevel(Level.NETHER);
        if (nether == null) {
            throw helper.assertionException(Component.literal("There is no Nether"));
        }
        final Stargate a = place(helper, origin, 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        // Gate B sits 12288 blocks out, at the centre of its chunk.
        final BlockPos far = new BlockPos(SectionPos.blockToSectionCoord(origin.getX() + 12288) * 16 + 8, 100, SectionPos.blockToSectionCoord(origin.getZ()) * 16 + 8);
        // FORCE with no fixtures places the gate even though nothing near it is loaded or
        // prepared. Without FORCE the placement could be refused, and the test stops at the status
        // check below.
        final PlacementResult placed = SGCraftApi.get().stargates().place(
            GatePlacement.builder().position(GlobalPos.of(Level.NETHER, far)).orientation(FrontAndTop.NORTH_UP)
                .type(type(helper, GateTypes.MILKY_WAY)).chevrons(9).mode(PlacementMode.FORCE).noFixtures().build(),
            server(helper)
        );
        if (placed.status() != PlacementResult.Status.PLACED) {
            throw helper.assertionException(Component.literal("Placing gate B failed: " + placed.status()));
        }
        final Stargate b = placed.gate().orElseThrow();
        final ChunkPos chunk = ChunkPos.containing(far);
        // Dialing waits for the first tick on which gate B's chunk is unloaded.
        final java.util.concurrent.atomic.AtomicReference<DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        // A value of -1 means the dial hasn't started yet. It is kept apart from the dial's result
        // so the failure message can say which step stalled: the unload or the dial itself.
        final java.util.concurrent.atomic.AtomicInteger dialedAt = new java.util.concurrent.atomic.AtomicInteger(-1);
        final java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        helper.onEachTick(() -> {
            final int now = ticks.incrementAndGet();
            // This checks the chunk source directly, so the test alone never loads the chunk. The
            // dial starts only once, on the first tick the chunk is gone.
            if (dialedAt.get() < 0 && !nether.getChunkSource().hasChunk(chunk.x(), chunk.z())) {
                dialedAt.set(now);
                a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(result::set);
            }
        });
        // The assertions run again each tick until they all pass or the test times out. The
        // disconnect runs only on the passing attempt, so the open connection doesn't outlast the
        // test.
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
        final Stargate a = place(helper, origin, 7);
        final Stargate b = place(helper, origin.east(128), 7);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        final SGAddressing addressing = SGServer.require().addressing();
        final net.minecraft.resources.ResourceKey<Level> here = helper.getLevel().dimension();
        final Address nearby = addressOf(b, a);
        // The lasting form adds the world to the address. That is why it must be longer than the
        // nearby address it came from.
        final Address kept = addressing.lasting(nearby, here);
        helper.assertTrue(kept.size() > nearby.size(), "The kept address " + kept + " doesn't name its world");
        // Resolving the kept address from the Nether must reach the same target as resolving the
        // short address from its own world.
        helper.assertTrue(addressing.resolve(kept, Level.NETHER).equals(addressing.resolve(nearby, here)), "The kept address points elsewhere from the Nether");
        // Seen from the Nether, the short address must not reach any gate in this world. Only the
        // kept form crosses worlds.
        helper.assertTrue(addressing.resolve(nearby, Level.NETHER).filter(target -> target.world().equals(here)).isEmpty(),
            "The short address reaches the overworld from the Nether");
        helper.assertTrue(addressing.shortest(kept, here).equals(nearby), "The kept address doesn't shorten to " + nearby);
        // A seven chevron gate can't dial the longer kept address.
        expectDialTo(helper, a, kept, DialResult.NOT_ENOUGH_CHEVRONS, () -> {
        });
    }

    /**
     * Dials {@code address} from {@code a}, checks how it ended and then runs {@code after}.
     */
    private static void expectDialTo(GameTestHelper helper, Stargate a, Address address, DialResult expected, Runnable after) {
        final java.util.concurrent.atomic.AtomicReference<DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        // The result is set from whatever thread completes the future. It is read through an
        // AtomicReference so the tick check sees it.
        a.dial(address, DialMode.QUICK, server(helper)).thenAccept(result::set);
        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() == expected, "The dial ended " + result.get() + ", not " + expected);
            after.run();
        });
    }

    /**
     * Dials {@code a} to {@code b} as {@code cause} and checks how it ended.
     */
    static void expectDial(GameTestHelper helper, Stargate a, Stargate b, Cause cause, DialResult expected, Runnable after) {
        final java.util.concurrent.atomic.AtomicReference<DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        a.dial(addressOf(b, a), DialMode.QUICK, cause).thenAccept(result::set);
        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() != null, "The dial hasn't finished");
            helper.assertTrue(result.get() == expected, "The dial ended " + result.get() + ", not " + expected);
            after.run();
        });
    }

    /**
     * A nine chevron gate is placed and checked. Then a second placement at the same position,
     * even with another type and chevron count, must report GATE_IN_THE_WAY.
     */
    private static void placement(GameTestHelper helper, BlockPos origin) {
        final Stargate gate = place(helper, origin.offset(A), 9);
        helper.assertTrue(gate.exists(), "The gate doesn't exist");
        helper.assertTrue(gate.chevrons() == 9, "The gate has " + gate.chevrons() + " chevrons, not 9");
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

    /**
     * Power is still required by default here, and no energy capacity or charge is set, so the
     * dial must end NOT_ENOUGH_ENERGY.
     */
    private static void dialNeedsEnergy(GameTestHelper helper, BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        // Nothing is stored.
        expectDial(helper, a, b, server(helper), DialResult.NOT_ENOUGH_ENERGY, () -> {
        });
    }

    private static void dialWithStoredEnergy(GameTestHelper helper, BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.ENERGY_CAPACITY, 100000L, server(helper));
        // The gate's capacity is raised before inserting. Otherwise the insert would be limited by
        // the default capacity.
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
        // A STANDARD dial locks its chevrons over several ticks. This gives a window in which the
        // gate is still DIALING.
        a.dial(addressOf(b, a), DialMode.STANDARD, server(helper));
        helper.succeedWhen(() -> {
            helper.assertTrue(a.state() == GateState.DIALING, "The gate is " + a.state() + ", not dialing");
            // The window is between 100000 and 96000 stored. Below 100000 means at least one
            // chevron has been charged. Above 96000 means the 4000 or more taken on opening hasn't
            // been charged yet.
            helper.assertTrue(a.energy().stored() < 100000L, "No chevron has been paid for yet");
            helper.assertTrue(a.energy().stored() > 96000L, "The opening was paid for while dialing");
        });
    }

    private static void dialNeedsEnergyForChevrons(GameTestHelper helper, BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        // 4100 is short of what the whole dial needs.
        a.set(GateProperties.ENERGY_CAPACITY, 4100L, server(helper));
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
        // All three cost switches are turned off while no energy is stored. The dial can connect
        // only if the gate's own settings override the server's.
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
        a.set(GateProperties.DHD_FUEL, false, server(helper));
        // The DHD sits four blocks north of the gate base. The dhdRange test shows that nine
        // blocks north is out of reach by default.
        final BlockPos dhd = a.position().pos().north(4);
        // Flag 3 updates neighbours and sends the change to clients. Through that update, the new
        // block entity exists for the cast on the next line.
        helper.getLevel().setBlock(dhd, SGBlocks.DHD.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH), 3);
        final DhdBlockEntity entity = (DhdBlockEntity) helper.getLevel().getBlockEntity(dhd);
        entity.fuel().setItem(0, new ItemStack(SGItems.NAQUADAH, 1));
        final java.util.concurrent.atomic.AtomicReference<DialResult> result = new java.util.concurrent.atomic.AtomicReference<>();
        // Wait for the DHD to link to its gate, then dial.
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(entity.gate().isPresent(), "The DHD didn't link to its gate");
            a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(result::set);
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() == DialResult.NOT_ENOUGH_ENERGY, "The dial ended " + result.get());
            // The naquadah must still be in fuel slot 0. This shows the DHD_FUEL=false gate
            // refused it rather than burning it.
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
        // With the ring speed set to 360.0, a STANDARD dial spins the ring. The test only checks
        // that the dial still ends CONNECTED.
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
        // Nine blocks north is beyond the default DHD reach, but within the range of 12 set later
        // and outside the range of 6.
        final BlockPos dhd = a.position().pos().north(9);
        helper.getLevel().setBlock(dhd, SGBlocks.DHD.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH), 3);
        final DhdBlockEntity entity = (DhdBlockEntity) helper.getLevel().getBlockEntity(dhd);
        // Each range change is checked one tick after it is made.
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(entity.gate().isEmpty(), "The DHD linked from beyond the default reach");
            a.set(GateProperties.DHD_RANGE, 12.0, server(helper));
        });
        // One tick later the DHD must have linked. The range is then lowered to 6, which is less
        // than 9.
        helper.runAfterDelay(31, () -> {
            helper.assertTrue(entity.gate().isPresent(), "The DHD didn't link within the gate's reach");
            a.set(GateProperties.DHD_RANGE, 6.0, server(helper));
        });
        // The unlink is polled from 32 ticks onward rather than checked once, so it may happen
        // after a short delay.
        helper.runAfterDelay(32, () -> helper.succeedWhen(() ->
            helper.assertTrue(entity.gate().isEmpty(), "The DHD stayed linked beyond the gate's shrunken reach")
        ));
    }

    /**
     * Camouflage presses a nine chevron gate's chevrons closer than the natural 40, and the
     * squeeze moves each chevron to the angle of the new spacing.
     */
    private static void chevronSpacing(GameTestHelper helper, BlockPos origin) {
        final net.minecraft.world.SimpleContainer camouflage = new net.minecraft.world.SimpleContainer(5);
        // With a bare five slot camouflage container, a nine chevron gate keeps the natural
        // spacing of 40.
        helper.assertTrue(ChevronSpacing.of(9, camouflage) == 40.0, "Bare, the chevrons moved");
        camouflage.setItem(4, new ItemStack(net.minecraft.world.item.Items.STONE_SLAB));
        // A slab in slot 4 narrows the spacing to 33. Adding stone in slot 0 narrows it to 30. The
        // order matters because each check builds on the items already set.
        helper.assertTrue(ChevronSpacing.of(9, camouflage) == 33.0, "Over a slab: " + ChevronSpacing.of(9, camouflage));
        camouflage.setItem(0, new ItemStack(net.minecraft.world.item.Items.STONE));
        helper.assertTrue(ChevronSpacing.of(9, camouflage) == 30.0, "Over stone: " + ChevronSpacing.of(9, camouflage));
        // A seven chevron gate keeps its spacing.
        helper.assertTrue(ChevronSpacing.of(7, camouflage) == 40.0, "A seven chevron gate's chevrons moved");
        // Every chevron lands where the spacing says it does.
        for (int position = 0; position < 9; position++) {
            // Each chevron's angle at spacing 40, once squeezed to 30, must match that chevron's
            // angle at spacing 30, to within 1e-9.
            final double moved = ChevronSpacing.squeeze(ChevronSpacing.angle(position, 40.0), 30.0);
            helper.assertTrue(Math.abs(moved - ChevronSpacing.angle(position, 30.0)) < 1.0E-9, "Chevron " + position + " landed at " + moved);
        }
        // The top chevron is the pivot.
        helper.assertTrue(ChevronSpacing.squeeze(90.0, 30.0) == 90.0, "The top moved");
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
        final net.minecraft.world.level.storage.loot.LootTable library = level.getServer().reloadableRegistries().getLootTable(
            ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, Identifier.withDefaultNamespace("chests/stronghold_library"))
        );
        final net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(helper.absolutePos(origin)))
            .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST);
        int crystals = 0;
        // 100 rolls make it very unlikely that a nonzero crystal chance gives none. The test still
        // depends on chance and can fail rarely.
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
        // The gate is marked GENERATED so the list below holds at least one address that a book
        // can name.
        gate.set(GateProperties.GENERATED, true, server(helper));
        final java.util.List<String> generated = new java.util.ArrayList<>();
        for (final Stargate each : SGCraftApi.get().stargates().in(level.dimension())) {
            if (each.get(GateProperties.GENERATED).orElse(false)) {
                SGCraftApi.get().addressing().addressOf(each.position(), level.dimension())
                    .ifPresent(address -> generated.add(address.toString()));
            }
        }
        final net.minecraft.world.level.storage.loot.LootTable pyramid = level.getServer().reloadableRegistries().getLootTable(
            ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, SGCraft.id("chests/desert_pyramid"))
        );
        final net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(helper.absolutePos(origin)))
            .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST);
        int books = 0;
        for (int roll = 0; roll < 100; roll++) {
            for (final ItemStack stack : pyramid.getRandomItems(params)) {
                final net.minecraft.world.item.component.WrittenBookContent content = stack.get(net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT);
                // Every stack from this table must be a written book that has content. Any other
                // item fails the test.
                helper.assertTrue(stack.is(net.minecraft.world.item.Items.WRITTEN_BOOK) && content != null, "The table gave " + stack);
                final String page = content.pages().getFirst().raw().getString();
                helper.assertTrue(generated.stream().anyMatch(page::contains), "The book's page reads " + page);
                // Generation 3 is the tattered level of a written book.
                helper.assertTrue(content.generation() == 3, "The book isn't tattered");
                books++;
            }
        }
        helper.assertTrue(books > 0, "A hundred desert pyramids held no address books");
        helper.succeed();
    }

    private static void tabletDials(GameTestHelper helper, BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        final ServerPlayer player = playerAt(helper, b);
        final ItemStack tablet = new ItemStack(SGItems.GATE_CONTROL_TABLET);
        // Tablet entry 0 is gate A. The DIAL action below uses index 0 to pick it.
        tablet.set(SGDataComponents.TABLET_GATES, java.util.List.of(new TabletGate(a.position(), "Home")));
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, tablet);
        // The tablet's first gate, A, dials B's address.
        ToolActions.tablet(player, new ToolPayloads.TabletAction(ToolPayloads.TabletAction.Kind.DIAL, 0, addressOf(b, a).toString(), "", 0));
        // Only a change away from IDLE on both gates is checked, not a finished connection.
        helper.succeedWhen(() -> helper.assertTrue(
            a.state() != GateState.IDLE && b.state() != GateState.IDLE,
            "The tablet didn't dial: A is " + a.state() + ", B is " + b.state()
        ));
    }

    private static void gateGone(GameTestHelper helper, BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        final Address address = addressOf(b, a);
        final net.minecraft.resources.ResourceKey<Level> from = a.position().dimension();
        helper.assertTrue(ToolActions.status(address, from).equals("idle"), "The gate shows as " + ToolActions.status(address, from));
        // Breaking B's base with no drops is done first. Status is then polled until it reads
        // no_gate, since removal may not show up at once.
        helper.getLevel().destroyBlock(b.position().pos(), false);
        helper.succeedWhen(() -> helper.assertTrue(ToolActions.status(address, from).equals("no_gate"),
            "The broken gate shows as " + ToolActions.status(address, from)));
    }

}
