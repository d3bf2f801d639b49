package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.addressbook.AddressBookEntry;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateState;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.addressbook.DefaultAddresses;
import com.valsalor.sgcraft.mod.addressbook.ItemAddressBook;
import com.valsalor.sgcraft.mod.block.GateSpawnerBlock;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.gate.GateFrame;
import com.valsalor.sgcraft.mod.item.SGDataComponents;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.tool.ToolActions;
import com.valsalor.sgcraft.mod.tool.ToolPayloads;
import com.valsalor.sgcraft.mod.villager.SGVillagers;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class SGGameTestsNeoForge {

    /** Offsets of the near and the far test gate from a test's origin. */
    private static final BlockPos A = BlockPos.ZERO;

    /**
     * The far gate stands 128 blocks east of the near one, which keeps the two gates in separate
     * chunks.
     */
    private static final BlockPos B = new BlockPos(128, 0, 0);

    /**
     * A spawner used in water builds a gate there, and the gate's base keeps its water.
     */
    private static void spawnerInWater(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final BlockPos at = origin.offset(SGGameTestsNeoForge.A);
        // Loading the chunk first means the blocks set below land in a loaded chunk.
        level.getChunk(at);
        // Sand below the base's level, water from it up.
        for (final BlockPos pos : BlockPos.betweenClosed(at.offset(-4, -1, -4), at.offset(4, 7, 4))) {
            // Flag 3 updates the neighbours and sends the change to clients, so the water spreads
            // and settles like a placed block.
            level.setBlock(pos, pos.getY() < at.getY() ? Blocks.SAND.defaultBlockState() : Blocks.WATER.defaultBlockState(), 3);
        }
        // Seagrass where the ring will stand.
        level.setBlock(at.east(), Blocks.SEAGRASS.defaultBlockState(), 3);
        level.setBlock(at.above().west(), Blocks.SEAGRASS.defaultBlockState(), 3);
        final GateSpawnerBlock spawner = (GateSpawnerBlock) GateSpawnerBlock.forGate(GateTypes.MILKY_WAY, false).orElseThrow();
        // The spawner is used on the top face of the sand under the spot.
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.snapTo(Vec3.atCenterOf(at.north(3)), 0f, 30f);
        final ItemStack stack = new ItemStack(spawner);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The click lands on the top face of the sand under the spot, so the gate is built at the
        // spot itself, which is water.
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, new BlockHitResult(
                Vec3.atCenterOf(at.below()).add(0, 0.5D, 0), Direction.UP, at.below(), false));
        // The gate is checked two ticks later, which gives the spawner's placement time to take
        // effect.
        helper.runAfterDelay(2L, () -> SGGameTestsNeoForge.spawnedInWater(helper, level, at));
    }

    /** Checks that a gate stands at the spot and its base still holds water. */
    private static void spawnedInWater(final GameTestHelper helper, final ServerLevel level, final BlockPos at) {
        helper.assertTrue(SGCraftApi.get().stargates().at(GlobalPos.of(level.dimension(), at)).isPresent(),
                "The spawner built no gate in water: " + SGGameTestsNeoForge.describe(level, at));
        helper.assertTrue(level.getFluidState(at).is(Fluids.WATER),
            "The base of a gate built in water holds no water: " + level.getBlockState(at));
        helper.succeed();
    }

    /** The blocks around a gate's base, layer by layer from the top down, for the failure message. */
    private static String describe(final ServerLevel level, final BlockPos base) {
        final StringBuilder out = new StringBuilder();
        // The rows go from four blocks above the base down to the base itself, and the columns
        // from two blocks east to two west, with a slash between rows.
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
        // The 9 passed to place is the number of chevrons the gate starts with.
        final Stargate gate = SGGameTestsNeoForge.place(helper, origin.offset(SGGameTestsNeoForge.A), 9);
        final StargateBaseBlockEntity base = (StargateBaseBlockEntity) helper.getLevel().getBlockEntity(gate.position().pos());
        helper.assertTrue(base != null, "The gate has no base");
        final Container camouflage = base.camouflage();
        helper.assertTrue(camouflage.canPlaceItem(0, new ItemStack(Items.STONE_BRICKS)), "Stone bricks aren't allowed");
        helper.assertTrue(!camouflage.canPlaceItem(0, new ItemStack(Items.STICK)), "A stick is allowed");
        helper.assertTrue(!camouflage.canPlaceItem(0, new ItemStack(SGBlocks.STARGATE_RING)),
            "A ring block is allowed");
        camouflage.setItem(4, new ItemStack(Items.STONE_BRICKS));
        helper.assertTrue(base.camouflageState(4).map(state -> state.is(Blocks.STONE_BRICKS)).orElse(false),
            "The camouflage isn't drawn as stone bricks");
        // Slot 0 was only tested with canPlaceItem and never filled, so it has to hold no
        // camouflage.
        helper.assertTrue(base.camouflageState(0).isEmpty(), "An empty slot has camouflage");
        helper.succeed();
    }

    /** The GDO closes the local gate's iris. */
    private static void gdoIris(final GameTestHelper helper, final BlockPos origin) {
        final Stargate gate = SGGameTestsNeoForge.place(helper, origin.offset(SGGameTestsNeoForge.A), 9);
        gate.set(GateProperties.IRIS, IrisTypes.METAL, SGGameTestsNeoForge.server(helper));
        final ServerPlayer player = SGGameTestsNeoForge.playerAt(helper, gate);
        // The GDO action is sent with the gate's base position, the way a client's payload would
        // carry it.
        ToolActions.gdo(player, new ToolPayloads.GdoAction(gate.position().pos(), ToolPayloads.GdoAction.Kind.CLOSE_LOCAL));
        // The iris is checked straight after the call, when it is closing rather than fully
        // closed.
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
        level.setBlock(dhd, SGBlocks.DHD.defaultBlockState(), 3);
        // spawnTokra returns empty when there is no room, and the test fails with that message.
        final Villager tokra = SGVillagers.spawnTokra(level, at, gate.orientation().front()).orElseThrow(
            () -> helper.assertionException(Component.literal("There was no room for the Tok'ra")));
        helper.assertTrue(tokra.getVillagerData().profession().is(SGVillagers.TOKRA),
            "The villager is a " + tokra.getVillagerData().profession());
        final MerchantOffers offers = tokra.getOffers();
        helper.assertTrue(offers.stream().anyMatch(o -> o.getResult().is(SGItems.CORE_CRYSTAL))
            && offers.stream().anyMatch(o -> o.getResult().is(SGItems.CONTROLLER_CRYSTAL)),
            "The Tok'ra doesn't trade both crystals: " + offers.size() + " trades");
        // The profession's own predicate takes the DHD; the one for any villager doesn't.
        final Holder<PoiType> poi = level.getPoiManager().getType(dhd).orElseThrow(
            () -> helper.assertionException(Component.literal("The DHD isn't a place to work")));
        helper.assertTrue(poi.is(SGVillagers.DHD), "The DHD is a " + poi);
        helper.assertTrue(tokra.getVillagerData().profession().value().acquirableJobSite().test(poi),
            "A Tok'ra can't work at a DHD");
        // ALL_ACQUIRABLE_JOBS is the predicate any villager uses to look for work, so the DHD must
        // not match it.
        helper.assertTrue(!VillagerProfession.ALL_ACQUIRABLE_JOBS.test(poi), "Any villager can work at a DHD");
        // The check runs until it passes, so the Tok'ra must keep its profession while time
        // passes; it is then discarded so it doesn't outlive the test.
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
        // The dialing gate needs no power and does no opening damage, so only the breach can harm
        // the pig.
        dialer.set(GateProperties.REQUIRES_POWER, false, SGGameTestsNeoForge.server(helper));
        dialer.set(GateProperties.OPENING_DAMAGE, false, SGGameTestsNeoForge.server(helper));
        // A breach explosion of strength 3 with no fire and no broken blocks harms what stands in
        // front without changing the test area.
        dialer.set(GateProperties.BREACH_EXPLOSION, 3.0D, SGGameTestsNeoForge.server(helper));
        dialer.set(GateProperties.BREACH_FIRE, false, SGGameTestsNeoForge.server(helper));
        dialer.set(GateProperties.BREACH_BREAKS_BLOCKS, false, SGGameTestsNeoForge.server(helper));
        final AtomicReference<DialResult> result = new AtomicReference<>();
        dialer.dial(SGGameTestsNeoForge.addressOf(target, dialer), DialMode.QUICK, SGGameTestsNeoForge.server(helper))
            .thenAccept(result::set);
        // After 130 ticks a quick dial is expected to have finished, and its result is then
        // checked.
        helper.runAfterDelay(130L, () -> {
            helper.assertTrue(result.get() == DialResult.CONNECTED, "The dial ended " + result.get());
            // No free will and no gravity: the pig stays where it's put, in front of the gate.
            final Mob pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, BlockPos.ZERO.above());
            pig.setNoGravity(true);
            // The GateFrame places a point 2.5 blocks up and 2 blocks out from the base, given in
            // the gate's own frame facing north.
            final Vec3 front = new GateFrame(dialer.position().pos(), Direction.NORTH).toWorld(new Vec3(0.0D, 2.5D, 2.0D));
            pig.setPos(front.x, front.y, front.z);
            helper.getLevel().destroyBlock(dialer.position().pos(), false);
            // The pig may be killed or only hurt, and either counts as harm.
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
        // floorDiv rounds towards negative infinity, so a negative chunk Z still maps to the start
        // of the cell that holds it.
        final int cellZ = Math.floorDiv(chunkZ, cell) * cell;
        // Shifts the chunk by half a cell within the cell, wrapping back to its start. With
        // 8-chunk cells and chunk Z 3, the cell starts at 0 and the other chunk is 0 + (3 + 4) mod
        // 8 = 7, so the second gate lands in a different chunk of the same cell.
        final int otherZ = cellZ + Math.floorMod(chunkZ - cellZ + cell / 2, cell);
        final Stargate second = SGGameTestsNeoForge.place(helper,
            new BlockPos(atFar.getX(), atFar.getY(), otherZ * 16 + Math.floorMod(atFar.getZ(), 16)), 9);
        // The wormhole can only move to a gate with the same address, so the test fails early if
        // the two gates ended up in different cells.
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
            helper.assertTrue(dialer.connection().map(connection -> connection.target().equals(other)).orElse(false),
                "The wormhole doesn't reach the other gate");
            // Disconnecting ends the wormhole that moved to the other gate, so that it doesn't
            // stay open past the test.
            dialer.disconnect(SGGameTestsNeoForge.server(helper));
            helper.succeed();
        });
    }

    /** A new PDD gets the server's default addresses, locked ones can't be removed, and an emptied PDD isn't refilled. */
    private static void defaultAddresses(final GameTestHelper helper, final BlockPos origin) {
        final SGServer server = SGServer.require();
        // The server's default addresses are saved here and put back in the finally block, so
        // other tests don't see the test's list.
        final List<DefaultAddresses.Entry> before = server.defaultAddresses();
        // The one default entry is locked, which is what the true flag stands for.
        final AddressBookEntry home = new AddressBookEntry(Address.parse("ABCD-EFG").orElseThrow(), Component.literal("Home"));
        server.setDefaultAddresses(List.of(new DefaultAddresses.Entry(home, true)));
        try {
            final ServerPlayer player = helper.makeMockServerPlayerInLevel();
            final ItemStack pdd = new ItemStack(SGItems.PDD);
            player.setItemInHand(InteractionHand.MAIN_HAND, pdd);
            ToolActions.openPdd(player);
            helper.assertTrue(pdd.getOrDefault(SGDataComponents.ADDRESSES, List.<AddressBookEntry>of()).equals(List.of(home)),
                "The new PDD holds " + pdd.get(SGDataComponents.ADDRESSES));
            // A locked address can't be removed.
            helper.assertTrue(ItemAddressBook.of(pdd).remove(home.address(), SGGameTestsNeoForge.server(helper))
                    == ActionResult.DENIED,
                "The locked address could be removed");
            // Emptied, it isn't filled again.
            pdd.set(SGDataComponents.ADDRESSES, List.of());
            // Opening the PDD a second time must not refill it, so an emptied list stays empty.
            ToolActions.openPdd(player);
            helper.assertTrue(pdd.getOrDefault(SGDataComponents.ADDRESSES, List.<AddressBookEntry>of()).isEmpty(),
                "The emptied PDD took the default addresses again");
        } finally {
            server.setDefaultAddresses(before);
        }
        // succeed is only reached after the defaults are restored, even when an assertion fails
        // inside.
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
        // The gate starts with seven chevrons, so two upgrades bring it to nine.
        final Stargate gate = SGGameTestsNeoForge.place(helper, at, 7);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The player stands three blocks north, facing the gate, so the clicks reach the ring.
        player.snapTo(Vec3.atCenterOf(at.north(3)), 180f, 0f);
        // The player owns the gate, which lets the upgrades be fitted.
        gate.setOwner(Optional.of(player.getUUID()), SGGameTestsNeoForge.server(helper));
        // Two chevron upgrades take the gate from seven to nine, then an iris upgrade.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.CHEVRON_UPGRADE));
        for (int use = 0; use < 2; use++) {
            SGGameTestsNeoForge.useOnRing(player, level, at);
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.IRIS_UPGRADE));
        SGGameTestsNeoForge.useOnRing(player, level, at);
        helper.assertTrue(gate.chevrons() == 9 && gate.iris().isPresent(), "The upgrades weren't fitted");
        final BlockPos base = gate.position().pos();
        level.destroyBlock(base, false);
        final int chevrons = SGGameTestsNeoForge.dropped(level, base, SGItems.CHEVRON_UPGRADE);
        final int irises = SGGameTestsNeoForge.dropped(level, base, SGItems.IRIS_UPGRADE);
        helper.assertTrue(chevrons == 2 && irises == 1,
            "The base dropped " + chevrons + " chevron upgrades and " + irises + " iris upgrades");
        // A gate given its chevrons and iris directly drops no upgrades.
        final BlockPos otherAt = origin.offset(SGGameTestsNeoForge.B);
        level.getChunk(otherAt);
        final Stargate given = SGGameTestsNeoForge.place(helper, otherAt, 7);
        // Chevrons and the iris are set directly here, with no upgrade items, so breaking this
        // base must drop no upgrades.
        given.setChevrons(9, SGGameTestsNeoForge.server(helper));
        given.set(GateProperties.IRIS, IrisTypes.METAL, SGGameTestsNeoForge.server(helper));
        final BlockPos givenBase = given.position().pos();
        level.destroyBlock(givenBase, false);
        final int givenChevrons = SGGameTestsNeoForge.dropped(level, givenBase, SGItems.CHEVRON_UPGRADE);
        final int givenIrises = SGGameTestsNeoForge.dropped(level, givenBase, SGItems.IRIS_UPGRADE);
        helper.assertTrue(givenChevrons == 0 && givenIrises == 0,
            "A gate given its chevrons and iris dropped " + givenChevrons + " chevron upgrades and "
                + givenIrises + " iris upgrades");
        helper.succeed();
    }

    /** Uses the held item on the ring block east of the base, the way a right-click goes. */
    private static void useOnRing(final ServerPlayer player, final ServerLevel level, final BlockPos base) {
        // The hit is on the ring block east of the base and on its north face, the side the player
        // looks at.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(base.east()), Direction.NORTH, base.east(), false));
    }

    /** Counts the dropped items of a kind within two blocks of a position. */
    private static int dropped(final ServerLevel level, final BlockPos base, final Item item) {
        // The box reaches two blocks past the base in every direction, so drops that scatter a
        // little are still counted.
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
        // In survival mode a used upgrade is taken from the stack, which lets the stack count show
        // how many were used.
        player.setGameMode(GameType.SURVIVAL);
        // Two uses: only the first takes an upgrade.
        final ItemStack stack = new ItemStack(SGItems.PEGASUS_UPGRADE, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        for (int use = 0; use < 2; use++) {
            player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at.east()), Direction.NORTH, at.east(), false));
        }
        helper.assertTrue(gate.type().is(GateTypes.PEGASUS), "The gate is " + gate.type());
        helper.assertTrue(stack.getCount() == 1, "The upgrades left are " + stack.getCount() + ", not 1");
        // Break a ring block and put it back so the gate forms again.
        final BlockState ring = level.getBlockState(at.east());
        level.destroyBlock(at.east(), false);
        // The ring block is put back as its plain default state, and the gate forms again from it.
        level.setBlock(at.east(), ring.getBlock().defaultBlockState(), 3);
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
        final int returned = SGGameTestsNeoForge.dropped(level, gate.position().pos(), SGItems.PEGASUS_UPGRADE);
        // The Pegasus upgrade that changing type gives back is dropped at the base.
        helper.assertTrue(returned == 1, "Changing type gave back " + returned + " Pegasus upgrades, not 1");
        // Breaking the base drops the Universe upgrade and no more Pegasus ones.
        level.destroyBlock(gate.position().pos(), false);
        final int upgrades = SGGameTestsNeoForge.dropped(level, gate.position().pos(), SGItems.UNIVERSE_UPGRADE);
        helper.assertTrue(upgrades == 1, "The base dropped " + upgrades + " Universe upgrades, not 1");
        final int pegasus = SGGameTestsNeoForge.dropped(level, gate.position().pos(), SGItems.PEGASUS_UPGRADE);
        // The Pegasus upgrade given back earlier is still on the ground, so one is expected and
        // any more came from breaking the base.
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
}
