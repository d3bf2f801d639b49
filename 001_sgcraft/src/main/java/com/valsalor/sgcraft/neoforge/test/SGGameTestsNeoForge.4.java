package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.addressbook.AddressBook;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GatePlacement;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateSize;
import com.valsalor.sgcraft.api.gate.GateState;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.PlacementResult;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.addressbook.ItemAddressBook;
import com.valsalor.sgcraft.mod.block.GateSpawnerBlock;
import com.valsalor.sgcraft.mod.block.RingBlock;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.DhdBlockEntity;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.gate.GateFormation;
import com.valsalor.sgcraft.mod.gate.GateFrame;
import com.valsalor.sgcraft.mod.gate.GateShape;
import com.valsalor.sgcraft.mod.gate.SGStargate;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.malp.MalpSettings;
import com.valsalor.sgcraft.mod.settings.SharedSettings;
import com.valsalor.sgcraft.mod.tool.ActionThrottle;
import com.valsalor.sgcraft.mod.tool.ExplorerDialer;
import com.valsalor.sgcraft.mod.tool.ExplorerPayloads;
import com.valsalor.sgcraft.mod.tool.ToolActions;
import com.valsalor.sgcraft.mod.tool.ToolPayloads;
import com.valsalor.sgcraft.mod.zat.ZatSettings;
import com.valsalor.sgcraft.mod.zpm.ZpmSettings;
import com.valsalor.sgcraft.mod.zpm.Zpms;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

public final class SGGameTestsNeoForge {
    /**
     * The two gates stand 128 blocks apart along x, so tests that place a gate at each of A and B
     * keep them well clear of each other.
     */
    private static final BlockPos A = BlockPos.ZERO;
    /**
     * Only the x offset differs from A, so both gates sit at the same height in the test area.
     */
    private static final BlockPos B = new BlockPos(128, 0, 0);

    /** Applies configurator changes to a gate, then clears one back to its default. */
    private static void configuratorApply(final GameTestHelper helper, final BlockPos origin) {
        final Stargate gate = place(helper, origin.offset(A), 9);
        final ServerPlayer player = playerAt(helper, gate);
        gate.setOwner(Optional.of(player.getUUID()), server(helper));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.CONFIGURATOR));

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
        // The fallback is true, so a property that is missing entirely fails this check.
        helper.assertTrue(
            !gate.get(GateProperties.ONE_WAY_TRAVEL).orElse(true), "One way travel wasn't turned off");

        // The second apply sends an empty type, zero chevrons and a single open_ticks change with
        // no value. The test expects the property to go back to 6000 afterwards, not to be left at
        // 1234.
        ToolActions.configurator(player, new ToolPayloads.ConfiguratorApply(
            gate.position().dimension().identifier().toString(), gate.position().pos(),
            "", 0, List.of(new ToolPayloads.Change("sgcraft:open_ticks", Optional.empty())), "", false, ""
        ));
        // The fallback is 0, so an unset property fails here too, rather than passing by accident.
        helper.assertTrue(
            gate.get(GateProperties.OPEN_TICKS).orElse(0) == 6000, "Clearing didn't restore the default");
        helper.succeed();
    }

    /** Neither the configurator, the API nor the base gives a gate more than nine chevrons. */
    private static void chevronsWithinNine(final GameTestHelper helper, final BlockPos origin) {
        final Stargate gate = place(helper, origin.offset(A), 7);
        final ServerPlayer player = playerAt(helper, gate);
        gate.setOwner(Optional.of(player.getUUID()), server(helper));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SGItems.CONFIGURATOR));

        // Twelve chevrons are asked for, but the gate has to stay at its seven. The configurator
        // refuses the request outright instead of clamping it to nine.
        ToolActions.configurator(player, new ToolPayloads.ConfiguratorApply(
            gate.position().dimension().identifier().toString(), gate.position().pos(),
            "", 12, List.of(), "", false, ""
        ));
        helper.assertTrue(
            gate.chevrons() == 7, "The configurator gave the gate " + gate.chevrons() + " chevrons");
        // Through the API, ten is refused with NOT_POSSIBLE, while nine, the limit, is accepted.
        helper.assertTrue(
            gate.setChevrons(10, server(helper)) == ActionResult.NOT_POSSIBLE,
            "The API gave the gate ten chevrons");
        helper.assertTrue(
            gate.setChevrons(9, server(helper)) == ActionResult.DONE,
            "The API didn't give the gate nine chevrons");
        if (helper.getLevel().getBlockEntity(gate.position().pos())
            instanceof final StargateBaseBlockEntity base) {
            // The base clamps rather than refuses. 42 becomes 9 here and, below, 0 becomes 1, so
            // its range is 1 to 9.
            base.setChevrons(42);
            helper.assertTrue(base.chevrons() == 9, "The base took " + base.chevrons() + " chevrons");
            base.giveChevrons(0);
            helper.assertTrue(base.chevrons() == 1, "The base took " + base.chevrons() + " chevrons");
        } else {
            // A gate without a StargateBaseBlockEntity at its position fails the test rather than
            // skipping the base checks.
            throw helper.assertionException(Component.literal("The gate has no base"));
        }
        helper.succeed();
    }

    /** Overlong addresses are refused by the PDD packet and by the PDD itself. */
    private static void addressLength(final GameTestHelper helper, final BlockPos origin) {
        // The length checks below depend on this limit, so the test first pins it to nine.
        final int most = SGCraftApi.get().stargates().maxChevrons();
        helper.assertTrue(most == 9, "SGCraft's gates have at most " + most + " chevrons");

        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Unpooled buffers are reference counted. The finally block releases the buffer even when
        // the assertion throws.
        try {
            new ToolPayloads.PddAction(
                ToolPayloads.PddAction.Kind.ADD, "A".repeat(1000), "", 0).write(buf);
            boolean refused = false;
            try {
                // Reading the packet back has to throw DecoderException. Reaching the next line
                // without one counts as a failure.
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
        // The address is sent through the PDD's own action, not the packet. The book must then
        // hold no entry longer than the chevron limit, whatever ADD did with the input.
        ToolActions.pdd(player, new ToolPayloads.PddAction(
            ToolPayloads.PddAction.Kind.ADD, "ABCD-EFG-HIJK-LMNO", "", 0));
        final AddressBook book =
            ItemAddressBook.of(player.getItemInHand(InteractionHand.MAIN_HAND));
        helper.assertTrue(
            book.stream().noneMatch(entry -> entry.address().size() > most),
            "The PDD kept an address of more than " + most + " symbols");
        helper.succeed();
    }

    /** On a quick dial the dialed gate locks its chevrons in turn, not all at once. */
    private static void quickDialTargetLocksInTurn(final GameTestHelper helper, final BlockPos origin) {
        final Stargate a = place(helper, origin.offset(A), 9);
        final Stargate b = place(helper, origin.offset(B), 9);
        // Power is turned off on the dialing gate so the quick dial doesn't depend on any energy
        // source.
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));

        final Address address = SGCraftApi.get().addressing()
            .addressOf(b.position(), a.position().dimension()).orElseThrow();
        a.dial(address, DialMode.QUICK, server(helper));

        final SGStargate target = (SGStargate) b;
        // This runs in the same tick as the dial call. Any engaged chevron here means the target
        // locked them all at once.
        helper.assertTrue(
            target.view().engaged() == 0,
            "The gate dialed locked " + target.view().engaged() + " chevrons at once");
        // The first wait needs a tick where some, but not all, chevrons are engaged. The gates are
        // disconnected at the end so the test leaves no open connection.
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
        // As the checks show, this throttle answers one refresh per tick and three button presses
        // before a fourth in the same second is refused.
        final ActionThrottle throttle = new ActionThrottle(10, 3);
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        helper.assertTrue(throttle.allows(player, true), "The first refresh wasn't answered");
        helper.assertTrue(
            !throttle.allows(player, true), "A second refresh in the same tick was answered");
        for (int i = 0; i < 3; i++) {
            helper.assertTrue(throttle.allows(player, false), "Button " + (i + 1) + " wasn't answered");
        }
        helper.assertTrue(
            !throttle.allows(player, false), "A fourth button in the same second was answered");

        // forget is static and keyed by UUID, so it clears this player's counts in the instance
        // too. Both kinds of action are answered again straight away.
        ActionThrottle.forget(player.getUUID());
        helper.assertTrue(
            throttle.allows(player, true) && throttle.allows(player, false),
            "A player who left wasn't forgotten");
        helper.succeed();
    }

    /** The explorer list is capped but keeps visited and named gates, and overlong names are refused. */
    private static void explorerListFits(final GameTestHelper helper, final BlockPos origin) {
        final List<ExplorerPayloads.Listed> all = new ArrayList<>();
        // 4010 plain entries plus the two appended below make 4012, twelve over the cap of 4000
        // checked afterwards.
        for (int i = 0; i < 4010; i++) {
            all.add(new ExplorerPayloads.Listed(
                "minecraft:overworld " + i + " 64 0", "", "",
                "minecraft:overworld", false, "idle"));
        }
        // The visited and named entries come last, behind all the plain ones. Keeping them means
        // the cap drops plain gates rather than cutting from the end.
        all.add(new ExplorerPayloads.Listed(
            "minecraft:overworld -1 64 0", "", "",
            "minecraft:overworld", true, "idle"));
        all.add(new ExplorerPayloads.Listed(
            "minecraft:overworld -2 64 0", "Home", "",
            "minecraft:overworld", false, "idle"));

        final List<ExplorerPayloads.Listed> listed = ExplorerDialer.listed(all);
        helper.assertTrue(
            listed.size() == 4000, listed.size() + " gates were listed");
        helper.assertTrue(
            listed.stream().anyMatch(ExplorerPayloads.Listed::visited)
                && listed.stream().anyMatch(entry -> entry.name().equals("Home")),
            "A visited or named gate was left off the list");

        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            new ExplorerPayloads.Action(
                ExplorerPayloads.Action.Kind.RENAME, "x".repeat(10000), "").write(buf);
            boolean refused = false;
            try {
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
        // A capacity of 1.0e8 must come back as the long 100000000 once the client receives it.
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

        // The client-side settings are static. forget runs in finally so a failed assertion can't
        // leave the received values in place for later tests.
        try {
            SharedSettings.receive(read);
            helper.assertTrue(
                SharedSettings.zpm().capacity() == 100000000L, "The client kept another ZPM capacity");
            helper.assertTrue(
                SharedSettings.malp().batteryCapacity() == 50000L,
                "The client kept another battery capacity");
        } finally {
            SharedSettings.forget();
        }
        // After forget, both settings must equal their DEFAULTS again.
        helper.assertTrue(
            SharedSettings.zpm().equals(ZpmSettings.DEFAULTS)
                && SharedSettings.malp().equals(MalpSettings.DEFAULTS),
            "Leaving didn't bring back the defaults");
        helper.succeed();
    }

    /** Places a supergate, failing the test if it won't go up. */
    private static Stargate placeSupergate(final GameTestHelper helper, final BlockPos at, final int radius) {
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
        final Stargate gate = placeSupergate(helper, origin.offset(A), 6);
        helper.assertTrue(gate.size().radius() == 6, "The supergate's radius is " + gate.size().radius());

        final BlockPos base = gate.position().pos();
        helper.assertTrue(
            helper.getLevel().getBlockState(base).is(SGBlocks.SUPERGATE_BASE),
            "The base isn't a supergate base");

        // With radius 6 the top of the ring is 12 blocks, twice the radius, above the base.
        final BlockPos top = base.above(12);
        final BlockState ring = helper.getLevel().getBlockState(top);
        helper.assertTrue(
            ring.getBlock() instanceof final RingBlock block
                && block.isSupergate()
                && ring.getValue(RingBlock.MERGED),
            "The top of the ring isn't a merged supergate block: " + ring);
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
        // Loading the chunk first makes sure the ring and base are written into a loaded chunk.
        level.getChunk(base);

        // The ring is laid before the base. The gate is then looked up at the base straight after
        // the base is set.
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
        final Stargate a = placeSupergate(helper, origin.offset(A), 4);
        final Stargate b = place(helper, origin.offset(B), 9);
        final Container zpms = ZpmGameTestsNeoForge.fillBase(helper, a);
        // This is the stored energy of the charged ZPMs before dialing. The drop is measured
        // against it once the gates connect.
        final double before = Zpms.energy(Zpms.charged(zpms));

        expectDial(helper, a, b, server(helper), DialResult.CONNECTED,
            () -> helper.assertTrue(
                before - Zpms.energy(Zpms.charged(zpms)) >= 32000.0,
                "Opening a supergate took too little: " + (before - Zpms.energy(Zpms.charged(zpms)))));
    }

    /** The gate spawners build a stargate and a supergate. */
    private static void spawners(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final GateSpawnerBlock stargate =
            GateSpawnerBlock.forGate(GateTypes.MILKY_WAY, false).orElseThrow();
        final GateSpawnerBlock supergate =
            GateSpawnerBlock.forGate(GateTypes.PEGASUS, true).orElseThrow();

        final BlockPos a = origin.offset(A);
        final BlockPos b = origin.offset(B);
        for (final BlockPos pos : List.of(a, b)) {
            level.getChunk(pos);
            final GateSpawnerBlock spawner = pos.equals(a) ? stargate : supergate;
            level.setBlock(pos, spawner.defaultBlockState(), 3);
            // No placer entity is given. The spawner gets only the level, the position and its own
            // item.
            spawner.setPlacedBy(level, pos, spawner.defaultBlockState(), null, new ItemStack(spawner));
        }

        // The check waits two ticks, giving the spawners time to build before the gates are looked
        // up.
        helper.runAfterDelay(2L, () -> spawnersBuilt(helper, level, a, b, supergate));
    }

    /** Checks the gates the spawners built. */
    private static void spawnersBuilt(final GameTestHelper helper, final ServerLevel level, final BlockPos a,
            final BlockPos b, final GateSpawnerBlock supergate) {
        final Stargate built = SGCraftApi.get().stargates().at(GlobalPos.of(level.dimension(), a))
            .orElseThrow(() -> helper.assertionException(
                Component.literal("The stargate spawner built nothing")));
        helper.assertTrue(
            built.size().radius() == GateShape.STANDARD.radius()
                && built.type().is(GateTypes.MILKY_WAY),
            "The stargate spawner built the wrong gate");

        final Stargate big = SGCraftApi.get().stargates().at(GlobalPos.of(level.dimension(), b))
            .orElseThrow(() -> helper.assertionException(
                Component.literal("The supergate spawner built nothing")));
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
            // This is reached only after the gate lookup has succeeded, so the chunk stays forced
            // across the retries before that.
            level.setChunkForced(ChunkPos.containing(at).x(), ChunkPos.containing(at).z(), false);
            helper.assertTrue(
                gate.orientation().front() == Direction.NORTH, "The gate faces " + gate.orientation());
            helper.assertTrue(gate.get(GateProperties.GENERATED).orElse(false), "The gate isn't marked generated");
            helper.assertTrue(
                level.getBlockEntity(base) instanceof final StargateBaseBlockEntity entity
                    && entity.camouflage().isEmpty(),
                "The gate is camouflaged");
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
            // The DHD is searched for within 8 blocks horizontally and 2 vertically of the base, a
            // box of 17 by 5 by 17 blocks. It must hold exactly three naquadah.
            helper.assertTrue(
                BlockPos.betweenClosedStream(base.offset(-8, -2, -8), base.offset(8, 2, 8))
                    .anyMatch(pos -> level.getBlockEntity(pos) instanceof final DhdBlockEntity dhd
                        && dhd.fuel().countItem(SGItems.NAQUADAH) == 3),
                "The swamp hut's gate has no DHD holding three naquadah");
        });
    }
}
