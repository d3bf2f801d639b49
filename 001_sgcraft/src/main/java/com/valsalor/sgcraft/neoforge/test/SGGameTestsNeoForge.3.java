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
import com.valsalor.sgcraft.api.event.gate.DialEvent;
import com.valsalor.sgcraft.api.event.gate.IrisEvent;
import com.valsalor.sgcraft.api.event.gate.TravelEvent;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.FixtureBuffer;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.Iris;
import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.addressbook.ItemAddressBook;
import com.valsalor.sgcraft.mod.block.EventHorizonLightBlock;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.DhdBlockEntity;
import com.valsalor.sgcraft.mod.gate.GateFrame;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.tool.ToolActions;
import com.valsalor.sgcraft.mod.tool.ToolPayloads;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Each private method is one test body, taking the test's origin so that every test offsets both
 * gates from the same point.
 */
public final class SGGameTestsNeoForge {

    // Offsets of the two gates from a test's origin.
    private static final BlockPos A = BlockPos.ZERO;
    /**
     * Gate B sits 128 blocks east of gate A, so the two gates are far enough apart to be separate
     * gates with separate addresses.
     */
    private static final BlockPos B = new BlockPos(128, 0, 0);

    // --- DHD ----------------------------------------------------------------

    /** A DHD placed on the dialing side powers the dial from its naquadah. */
    private static void dhdFuel(final GameTestHelper helper, final BlockPos origin) {
        // Both gates get the same argument 9 from place, so they are built alike.
        final var a = place(helper, origin.offset(A), 9);
        final var b = place(helper, origin.offset(B), 9);

        // The DHD stands four blocks north of the gate.
        final var dhd = a.position().pos().north(4);
        // Flag 3 both updates neighbours and sends the change to clients, so the DHD's block
        // entity exists and can look for a gate.
        helper.getLevel().setBlock(dhd, SGBlocks.DHD.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH), 3);
        final var entity = (DhdBlockEntity) helper.getLevel().getBlockEntity(dhd);
        // Only slot 0 of the fuel container is used here, and later checks expect that one
        // naquadah there to be consumed.
        final Container fuel = entity.fuel();
        fuel.setItem(0, new ItemStack(SGItems.NAQUADAH, 1));

        final AtomicReference<DialResult> result = new AtomicReference<>();

        // Let the DHD find its gate.
        helper.runAfterDelay(30L, () -> {
            helper.assertTrue(entity.gate().isPresent(), "The DHD didn't link to its gate");
            helper.assertTrue(entity.available() > 0, "The DHD offers no energy: " + entity.available());

            // Checking the registry size first separates "no providers at all" from "providers
            // exist but none sees the DHD".
            final int providers = helper.getLevel().registryAccess().lookupOrThrow(SGCraftRegistries.ENERGY_SOURCE_PROVIDER).size();
            helper.assertTrue(providers > 0, "No energy source providers are registered");
            // The gate must see the DHD's energy through the providers.
            final long offered = helper.getLevel().registryAccess().lookupOrThrow(SGCraftRegistries.ENERGY_SOURCE_PROVIDER).stream()
                    .flatMap(p -> p.sourcesFor(a).stream())
                    .mapToLong(source -> source.available())
                    .sum();
            // The long message dumps link, load and block entity state, so a failure shows why the
            // gate sees no energy.
            helper.assertTrue(offered > 0, "The gate is offered no energy; the DHD has " + entity.available()
                    + ", DHD at " + dhd + " linked " + entity.linked() + ", gate at " + a.position().pos()
                    + ", loaded " + helper.getLevel().isLoaded(dhd) + ", found " + helper.getLevel().getBlockEntity(dhd.mutable()));
            a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(result::set);
        });

        // The dial result arrives through the future, so it is polled each tick until CONNECTED
        // rather than read once.
        helper.succeedWhen(() -> {
            helper.assertTrue(result.get() == DialResult.CONNECTED, "The dial ended " + result.get());
            // The naquadah was spent, and the rest of its energy kept.
            helper.assertTrue(fuel.getItem(0).isEmpty(), "The naquadah wasn't used");
            // One naquadah holds more energy than a quick dial uses, so the DHD must still offer
            // some after the dial.
            helper.assertTrue(entity.available() > 0, "The rest of the naquadah's energy wasn't kept");
        });
    }

    // --- Iris and GateProperty ----------------------------------------------

    /** Closing an iris takes time, and the event reports when it has happened. */
    private static void irisMoves(final GameTestHelper helper, final BlockPos origin) {
        final var gate = place(helper, origin.offset(A), 9);
        final AtomicInteger posts = new AtomicInteger();
        // The listener counts only Post events for this gate, so other tests running at the same
        // time can't change the count.
        final var handle = SGCraftApi.get().eventBus()
                .register(IrisEvent.Post.class, e -> {
                    if (e.gate().equals(gate)) posts.incrementAndGet();
                });

        helper.assertTrue(gate.set(GateProperties.IRIS, IrisTypes.METAL, server(helper)) == ActionResult.DONE, "Fitting the iris failed");
        helper.assertTrue(gate.iris().orElseThrow().state() == IrisState.OPEN, "A fitted iris isn't open");
        // close only starts the motion, and the state right after it must be CLOSING, not yet
        // CLOSED.
        helper.assertTrue(gate.iris().orElseThrow().close(server(helper)) == ActionResult.DONE, "Closing the iris failed");
        // Right after the call the iris is still closing.
        helper.assertTrue(gate.iris().orElseThrow().state() == IrisState.CLOSING, "The iris isn't closing");

        // 75 ticks must be longer than the metal iris takes to close. The listener is removed
        // first, so it is dropped even when an assertion fails.
        helper.runAfterDelay(75L, () -> {
            handle.unregister();
            helper.assertTrue(gate.iris().orElseThrow().state() == IrisState.CLOSED, "The iris didn't shut");
            // Exactly one Post is expected: the motion ends once, and a second event would mean it
            // was reported twice.
            helper.assertTrue(posts.get() == 1, "IrisEvent.Post fired " + posts.get() + " times");
            helper.succeed();
        });
    }

    /** A listener can veto a dial. */
    private static void dialCanceled(final GameTestHelper helper, final BlockPos origin) {
        final var a = place(helper, origin.offset(A), 9);
        final var b = place(helper, origin.offset(B), 9);
        // Power is switched off as a requirement, so the dial can only fail through the listener.
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));

        final var handle = SGCraftApi.get().eventBus()
                .register(DialEvent.Pre.class, e -> {
                    if (e.gate().equals(a)) e.setCanceled(true);
                });
        // The unregister callback is handed to expectDial, so the listener goes away once the
        // dial's outcome is known.
        expectDial(helper, a, b, server(helper), DialResult.CANCELED, handle::unregister);
    }

    /** With no default rights, a player may not dial. */
    private static void rightsDenyDial(final GameTestHelper helper, final BlockPos origin) {
        final var a = place(helper, origin.offset(A), 9);
        final var b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        // An empty set of default rights leaves a player with no right at all, while the server
        // cause used elsewhere is not held back by it.
        a.set(GateProperties.DEFAULT_RIGHTS, Set.of(), server(helper));

        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Dialing as the mock player, not as the server, is what lets the rights check refuse the
        // dial.
        expectDial(helper, a, b, Cause.of(player), DialResult.DENIED, () -> {});
    }

    /** A gate refusing incoming dials is refused, unless an address rule lets the dialer in. */
    private static void addressRules(final GameTestHelper helper, final BlockPos origin) {
        final var a = place(helper, origin.offset(A), 9);
        final var b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));

        b.set(GateProperties.ALLOW_INCOMING, false, server(helper));
        final AtomicReference<DialResult> first = new AtomicReference<>();
        a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(first::set);
        // The first result is read right away, with no wait, so the refusal must complete the
        // future at once. If it is still pending, first.get() is null and the test fails.
        helper.assertTrue(first.get() == DialResult.DENIED, "A gate refusing incoming was dialed: " + first.get());

        // A rule on the far end overrides it, allowing this address specifically.
        b.set(GateProperties.ADDRESS_RULES, Map.of(addressOf(a, b), new AddressRule(true, true)), server(helper));
        expectDial(helper, a, b, server(helper), DialResult.CONNECTED, () -> {});
    }

    // --- AddressBook ---------------------------------------------------------

    /** Adding, moving, renaming and removing entries of a player's address book. */
    private static void addressBook(final GameTestHelper helper, final BlockPos origin) {
        // A random UUID gives a fresh, empty book, so other tests' entries can't upset the sizes
        // and order checked here.
        final AddressBook book = SGCraftApi.get().addressBooks().forPlayer(UUID.randomUUID());
        final var cause = server(helper);
        final var one = Address.parse("ABCD-EFG").orElseThrow();
        final var two = Address.parse("HIJK-LMN").orElseThrow();

        helper.assertTrue(book.add(one, Component.literal("One"), cause) == ActionResult.DONE, "Adding failed");
        // Adding an address already in the book is NO_CHANGE and keeps the first name, even when
        // the name differs.
        helper.assertTrue(book.add(one, Component.literal("Again"), cause) == ActionResult.NO_CHANGE, "Adding twice changed the book");
        helper.assertTrue(book.add(two, Component.literal("Two"), cause) == ActionResult.DONE, "Adding failed");

        // Moving "two" to index 0 puts it before "one", so the first entry in the stream must now
        // be "two".
        helper.assertTrue(book.move(two, 0, cause) == ActionResult.DONE, "Moving failed");
        helper.assertTrue(book.stream().findFirst().orElseThrow().address().equals(two), "Moving didn't move it");

        helper.assertTrue(book.rename(one, Component.literal("Uno"), cause) == ActionResult.DONE, "Renaming failed");
        helper.assertTrue(book.find(one).orElseThrow().name().getString().equals("Uno"), "Renaming didn't rename");

        // After removing "one", only "two" is left, so the size must be 1.
        helper.assertTrue(book.remove(one, cause) == ActionResult.DONE && book.size() == 1, "Removing failed");
        helper.succeed();
    }

    // --- Iris and travel ------------------------------------------------------

    /** A traveler crosses an open gate. */
    private static void travel(final GameTestHelper helper, final BlockPos origin) {
        // In the arguments, irisShut false makes the crossing pass whatever the phase shift
        // settings are.
        crossing(helper, origin, false, false, true);
    }

    /**
     * With the far gate's iris shut, its horizon gives no light and a light block stands behind it instead;
     * once the iris opens, that light block is gone.
     */
    private static void irisLightsBack(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final var a = place(helper, origin.offset(A), 9);
        final var b = place(helper, origin.offset(B), 9);
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        b.set(GateProperties.IRIS, IrisTypes.METAL, server(helper));
        // The iris is closed before the dial, so B already has a shut iris when the horizon forms.
        b.iris().orElseThrow().close(server(helper));

        a.dial(addressOf(b, a), DialMode.QUICK, server(helper));
        final GateFrame front = new GateFrame(a.position().pos(), Direction.NORTH);
        final GateFrame back = new GateFrame(b.position().pos(), Direction.NORTH);
        // The light block behind the iris must carry exactly the light level set in the config.
        final int light = SGServer.require().config().eventHorizonLight();

        // By tick 130 the quick dial has connected, the same wait the crossing tests use.
        helper.runAfterDelay(130L, () -> {
            helper.assertTrue(a.connection().isPresent(), "The gates didn't connect");

            // In frame coordinates z -1 is one block behind the horizon, and the horizon itself is
            // at z 0, two blocks up.
            final BlockState beside = level.getBlockState(back.block(0, 2, -1));
            helper.assertTrue(beside.getBlock() instanceof EventHorizonLightBlock
                            && beside.getValue(EventHorizonLightBlock.LEVEL) == light,
                    "Behind the shut iris is " + beside);
            helper.assertTrue(level.getBlockState(back.block(0, 2, 0)).getLightEmission() == 0,
                    "The horizon behind the shut iris gives light");

            // The gate without an iris lights its horizon, not its back.
            helper.assertTrue(level.getBlockState(front.block(0, 2, 0)).getLightEmission() > 0,
                    "The open gate's horizon gives no light");
            helper.assertTrue(!(level.getBlockState(front.block(0, 2, -1)).getBlock() instanceof EventHorizonLightBlock),
                    "The gate with no iris lit its back");

            // Opening the iris at 130 leaves 80 ticks, until 210, for it to open and for the light
            // block to be taken away.
            b.iris().orElseThrow().open(server(helper));
        });

        // Once the iris has opened, the light block behind it is gone.
        helper.runAfterDelay(210L, () -> {
            helper.assertTrue(!(level.getBlockState(back.block(0, 2, -1)).getBlock() instanceof EventHorizonLightBlock),
                    "The light behind stayed after the iris opened");
            // Disconnecting before success leaves no open connection behind for nearby tests.
            a.disconnect(server(helper));
            helper.succeed();
        });
    }

    /** A phase-shifted traveler passes a shut iris that lets phase shifts through. */
    private static void phaseShift(final GameTestHelper helper, final BlockPos origin) {
        // Arguments are irisShut, phaseShift and irisLetsPhaseThrough; these three cases together
        // cover the iris rules.
        crossing(helper, origin, true, true, true);
    }

    /** A phase-shifted traveler is stopped by a shut iris that doesn't let phase shifts through. */
    private static void phaseShiftStopped(final GameTestHelper helper, final BlockPos origin) {
        crossing(helper, origin, true, true, false);
    }

    /** A shut iris stops a traveler: it doesn't arrive and dies against it. */
    private static void irisStopsTravel(final GameTestHelper helper, final BlockPos origin) {
        // A pig with a shut iris must not arrive, whatever PHASE_SHIFT_PASSES_IRIS says.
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
        // The property is set on B, the far end, even when B has no iris, so that it has no effect
        // in that case.
        b.set(GateProperties.PHASE_SHIFT_PASSES_IRIS, irisLetsPhaseThrough, server(helper));
        // A traveler gets through only if there is no shut iris, or if it carries a phase shift
        // and the iris lets phase shifts through.
        final boolean passes = !irisShut || (phaseShift && irisLetsPhaseThrough);

        // A zombie is used for the phase shift case because it can hold the device in its offhand.
        // The kind also picks which entities count at B.
        final Class<? extends Mob> kind = phaseShift ? Zombie.class : Pig.class;
        final AtomicReference<DialResult> dialResult = new AtomicReference<>();
        final AtomicInteger arrived = new AtomicInteger();
        final var handle = SGCraftApi.get().eventBus()
                .register(TravelEvent.Post.class, e -> {
                    // TravelEvent.Post is counted for gate A, the gate the traveler enters.
                    if (e.gate().equals(a)) arrived.incrementAndGet();
                });

        a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(dialResult::set);

        final GateFrame frame = new GateFrame(a.position().pos(), Direction.NORTH);
        final AtomicReference<Mob> pig = new AtomicReference<>();

        // Once connected, put the traveler in front of the horizon.
        helper.runAfterDelay(130L, () -> {
            helper.assertTrue(dialResult.get() == DialResult.CONNECTED, "The dial ended " + dialResult.get());
            // The traveler spawns only after the connection, so it can't touch a horizon that is
            // still forming. No free will keeps it from wandering off.
            final Mob mob = phaseShift
                    ? helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, BlockPos.ZERO.above())
                    : helper.spawnWithNoFreeWill(EntityTypes.PIG, BlockPos.ZERO.above());
            if (phaseShift) {
                mob.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(SGItems.TOLLAN_PHASE_SHIFT_DEVICE));
            }
            // With no gravity the traveler stays at the height where it is placed until it is
            // moved.
            mob.setNoGravity(true);
            // z 0.8 is in front of the horizon plane, and the later z -0.4 is just behind it. The
            // jump from one to the other crosses the plane between ticks 130 and 133.
            final Vec3 near = frame.toWorld(new Vec3(0, 1, 0.8));
            mob.setPos(near.x, near.y, near.z);
            pig.set(mob);
        });

        // Move it through the horizon.
        helper.runAfterDelay(133L, () -> {
            final Vec3 far = frame.toWorld(new Vec3(0, 1, -0.4));
            pig.get().setPos(far.x, far.y, far.z);
        });

        helper.runAfterDelay(140L, () -> {
            handle.unregister();
            // Within 4 blocks of B counts as having come out of B. A is 128 blocks away, so a
            // traveler still at A is not counted.
            final AABB nearB = new AABB(b.position().pos()).inflate(4);

            final boolean atB = !helper.getLevel().getEntitiesOfClass(kind, nearB).isEmpty();
            if (passes) {
                helper.assertTrue(atB && arrived.get() == 1, "The traveler didn't come out of gate B");
            } else {
                helper.assertTrue(!atB && arrived.get() == 0, "The traveler went through a shut iris");
                // A stopped traveler must also be dead, not merely left standing at A.
                helper.assertTrue(!pig.get().isAlive(), "The traveler didn't die against the iris");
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

        // ATTEMPT must place the DHD at z 4 in the buffer, and the next line finds it four blocks
        // north of the gate.
        helper.assertTrue(gate.placeFixtures(buffer, PlacementMode.ATTEMPT, server(helper)) == ActionResult.DONE, "Building the fixtures failed");
        helper.assertTrue(helper.getLevel().getBlockState(gate.position().pos().north(4)).is(SGBlocks.DHD), "The DHD isn't in front of the gate");
        helper.succeed();
    }

    /** A listener can replace the value of a property change. */
    private static void propertyEvent(final GameTestHelper helper, final BlockPos origin) {
        final var gate = place(helper, origin.offset(A), 9);
        final var handle = SGCraftApi.get().eventBus()
                .register(ChangeGatePropertyEvent.Pre.class, e -> {
                    if (e.gate().equals(gate)) {
                        // The listener replaces the 100 being set with 1234, and the value that
                        // gets stored must be the listener's.
                        e.setNewValue(GateProperties.OPEN_TICKS, Optional.of(1234));
                    }
                });
        gate.set(GateProperties.OPEN_TICKS, 100, server(helper));
        handle.unregister();
        // orElse(0) makes a missing value fail the check instead of throwing.
        helper.assertTrue(gate.get(GateProperties.OPEN_TICKS).orElse(0) == 1234, "The listener's value wasn't kept: " + gate.get(GateProperties.OPEN_TICKS));
        helper.succeed();
    }

    // --- Tools ------------------------------------------------------------------

    /** A mock server player standing three blocks in front of the gate. */
    private static ServerPlayer playerAt(final GameTestHelper helper, final Stargate gate) {
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // In frame coordinates z 3 is three blocks in front of the horizon.
        final Vec3 mouth = new GateFrame(gate.position().pos(), Direction.NORTH).toWorld(new Vec3(0.0D, 0.0D, 3.0D));
        player.teleportTo(mouth.x, mouth.y, mouth.z);
        return player;
    }

    /** The PDD keeps its addresses in the item itself, not in the player's own book. */
    private static void pddBook(final GameTestHelper helper, final BlockPos origin) {
        final var gate = place(helper, origin.offset(A), 9);
        final ServerPlayer player = playerAt(helper, gate);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.PDD));

        final var add = ToolPayloads.PddAction.Kind.ADD;
        ToolActions.pdd(player, new ToolPayloads.PddAction(add, "ABCD-EFG", "Home", 0));
        // An empty name is allowed, and the entry is then shown by its address, as checked further
        // down.
        ToolActions.pdd(player, new ToolPayloads.PddAction(add, "HIJK-LMN", "", 0));

        ToolActions.pdd(player, new ToolPayloads.PddAction(
                ToolPayloads.PddAction.Kind.RENAME, "ABCD-EFG", "House", 0));
        // MOVE with index 0 puts HIJK-LMN first, ahead of the earlier ABCD-EFG.
        ToolActions.pdd(player, new ToolPayloads.PddAction(
                ToolPayloads.PddAction.Kind.MOVE, "HIJK-LMN", "", 0));

        // The book is read from the held stack once. After REMOVE its size is expected to drop, so
        // this view must follow later changes to the item.
        final AddressBook book = ItemAddressBook.of(player.getItemInHand(InteractionHand.MAIN_HAND));
        helper.assertTrue(book.size() == 2, "The book has " + book.size() + " entries");
        // Not in the player's own book.
        helper.assertTrue(SGCraftApi.get().addressBooks().forPlayer(player.getUUID()).isEmpty(), "The addresses went into the player's own book");

        // The entries travel with a copy of the item.
        helper.assertTrue(ItemAddressBook.of(player.getItemInHand(InteractionHand.MAIN_HAND).copy()).size() == 2, "A PDD given away doesn't carry its addresses");

        // This one check covers both the move and the name taken from the address, so its message
        // names both.
        helper.assertTrue(book.stream().findFirst().orElseThrow().name().getString().equals("HIJK-LMN"), "An entry with no name isn't named by its address, or moving failed");
        helper.assertTrue(book.find(Address.parse("ABCD-EFG").orElseThrow()).orElseThrow().name().getString().equals("House"), "Renaming failed");

        ToolActions.pdd(player, new ToolPayloads.PddAction(
                ToolPayloads.PddAction.Kind.REMOVE, "ABCD-EFG", "", 0));
        helper.assertTrue(book.size() == 1, "Removing failed");
        helper.succeed();
    }

}
