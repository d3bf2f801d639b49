package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.event.EventBus;
import com.valsalor.sgcraft.api.event.gate.TravelEvent;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GatePlacement;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateState;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.Iris;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.PlacementResult;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.block.RingBlock;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.entity.IrisPlateEntity;
import com.valsalor.sgcraft.mod.gate.GateFormation;
import com.valsalor.sgcraft.mod.gate.GateFrame;
import com.valsalor.sgcraft.mod.gate.GateOrientation;
import com.valsalor.sgcraft.mod.gate.GateShape;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.tool.ToolActions;
import com.valsalor.sgcraft.mod.tool.ToolPayloads;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class SGGameTestsNeoForge {

    private static final BlockPos A = BlockPos.ZERO;
    private static final BlockPos B = new BlockPos(128, 0, 0);

    /**
     * A shut iris blocks the opening for collisions, and an open one doesn't.
     */
    private static void shutIrisIsSolid(final GameTestHelper helper, final BlockPos origin) {
        final ServerLevel level = helper.getLevel();
        final Stargate gate = place(helper, origin.offset(A), 9);
        final BlockPos pos = gate.position().pos();
        final ChunkPos chunk = ChunkPos.containing(pos);
        // The gate's chunk is forced loaded so its iris keeps ticking while the checks wait; it is
        // released at the last step.
        level.setChunkForced(chunk.x(), chunk.z(), true);
        gate.set(GateProperties.IRIS, IrisTypes.METAL, server(helper));
        ((Iris) gate.iris().orElseThrow()).close(server(helper));

        final GateFrame frame = new GateFrame(pos, Direction.NORTH);
        final AABB opening = frame.box(new Vec3(-0.3, 1.5, -0.3), new Vec3(0.3, 2.5, 0.3));
        // After 75 ticks the shut iris has had time to put up its plates, which are what collide
        // in the opening.
        helper.runAfterDelay(75L, () -> {
            helper.assertTrue(!level.getEntityCollisions(null, opening).isEmpty(),
                    "The shut iris isn't solid");
            ((Iris) gate.iris().orElseThrow()).open(server(helper));
        });
        // Another 75 ticks let the opening iris clear its plates before collisions are checked
        // again.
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
        ((Iris) gate.iris().orElseThrow()).close(server(helper));

        final GateFrame frame = new GateFrame(pos, Direction.NORTH);
        final AABB area = new AABB(pos).inflate(8.0);
        final AtomicReference<IrisPlateEntity> orphan = new AtomicReference<>();
        helper.runAfterDelay(75L, () -> {
            final List<IrisPlateEntity> plates = level.getEntitiesOfClass(IrisPlateEntity.class, area);
            helper.assertTrue(!plates.isEmpty(), "The shut iris put up no plates");
            final BlockEntity base = level.getBlockEntity(pos);
            // The extra plate is made only when the block at the gate's position is the base;
            // otherwise the test fails at once.
            if (base instanceof StargateBaseBlockEntity entity) {
                // A plate that the base doesn't hold.
                final IrisPlateEntity extra = IrisPlateEntity.create(level, frame.toWorld(new Vec3(0.0, 2.5, 0.05)),
                        frame.front(), frame.top(), 1.0, 1.0, pos);
                level.addFreshEntity(extra);
                // The plate is added to the world but never handed to the base, so the base must
                // not claim it.
                helper.assertTrue(!entity.holdsPlate(extra),
                        "The base holds a plate it never put up");
                orphan.set(extra);
                ((Iris) gate.iris().orElseThrow()).open(server(helper));
                return;
            }
            throw helper.assertionException(Component.literal("The gate has no base"));
        });
        // Opening must remove this plate too, and no plates may remain within 8 blocks of the
        // base.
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
        // The unit sits two blocks north and three east of A's base, off the ring.
        final BlockPos unitPos = a.position().pos().north(2).east(3);
        level.setBlock(unitPos, SGBlocks.POWER_UNIT.defaultBlockState(), 3);
        // The capability is looked up from the top face.
        final EnergyHandler unit = (EnergyHandler) level.getCapability(Capabilities.Energy.BLOCK, unitPos, Direction.UP);
        helper.assertTrue(unit != null, "The power unit takes no FE");

        // The transaction is closed without commit, so the inserted 1,000 FE must roll back and
        // the unit must hold 0.
        try (final Transaction tx = Transaction.openRoot()) {
            // Never committed, so the transfer is rolled back.
            unit.insert(1_000, tx);
        }
        helper.assertTrue(unit.getAmountAsLong() == 0L,
                "An undone transfer left " + unit.getAmountAsLong() + " FE");

        // A committed transaction keeps its transfer; the full 1,000,000 FE must be taken.
        try (final Transaction tx = Transaction.openRoot()) {
            helper.assertTrue(unit.insert(1_000_000, tx) == 1_000_000, "The unit refused FE");
            tx.commit();
        }
        helper.assertTrue(unit.getAmountAsLong() == 1_000_000L,
                "The unit holds " + unit.getAmountAsLong() + " FE");
        // Extracting is never committed; the unit must give back 0 FE whatever happens.
        try (final Transaction tx = Transaction.openRoot()) {
            helper.assertTrue(unit.extract(1_000, tx) == 0,
                    "A cable drew FE back out of the unit");
        }

        // Dialing must lower the stored amount below the 1,000,000 FE put in.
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
        final BlockPos chevron = frame.block(0, 4, 0);
        final BlockPos horizon = frame.block(0, 2, 0);
        helper.assertTrue(level.getBlockState(chevron).getLightEmission(level, chevron) == 0,
                "A's ring gives light before it dials");
        final AtomicReference<DialResult> dial = new AtomicReference<>();
        final AtomicBoolean closed = new AtomicBoolean();
        final Set<Integer> levels = new HashSet<>();
        gateA.dial(addressOf(gateB, gateA), DialMode.QUICK, server(helper)).thenAccept(dial::set);
        // Retried every tick: the horizon's light levels gather across tries until the gate is
        // disconnected, then the closed gate is checked.
        helper.succeedWhen(() -> {
            // The disconnect runs only once; after that each try just waits for the gate to be
            // idle, the ring dark and the opening empty.
            if (!closed.get()) {
                helper.assertTrue(dial.get() == DialResult.CONNECTED, "The gates haven't connected");
                // The top chevron must give light level 12 while the gate is connected.
                helper.assertTrue(level.getBlockState(chevron).getLightEmission(level, chevron) == 12,
                        "A's top chevron doesn't light the ring");
                final BlockState opening = level.getBlockState(horizon);
                helper.assertTrue(opening.is(SGBlocks.EVENT_HORIZON), "A's opening isn't the event horizon");
                levels.add(opening.getLightEmission(level, horizon));
                helper.assertTrue(levels.size() >= 3, "A's horizon hasn't wavered, only " + levels);
                // Two blocks out in front of the horizon, the block light must be above zero, so
                // the horizon's light really spreads.
                helper.assertTrue(level.getBrightness(LightLayer.BLOCK, frame.block(0, 2, 2)) > 0,
                        "Nothing in front of A is lit");
                gateA.disconnect(server(helper));
                closed.set(true);
            }
            // These checks also run on the tick that disconnects, and they fail until the gate has
            // fully closed, so the check is simply tried again.
            helper.assertTrue(gateA.state() == GateState.IDLE, "A hasn't closed");
            helper.assertTrue(level.getBlockState(chevron)
                    .getLightEmission(level, chevron) == 0, "A's ring still gives light");
            helper.assertTrue(level.getBlockState(horizon).isAir(), "A's opening wasn't emptied");
        });
    }

    /**
     * A gate placed by force with no fixtures, so flat placement does not depend on the ground
     * around it; any status but placed fails the test with its reason.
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
        // Loading the chunk first, so the ring can be built into it.
        level.getChunk(base);
        GateFormation.buildRing(level, new GateFrame(base, Direction.NORTH,
                GateOrientation.FACE_UP,
                GateShape.STANDARD));
        // The base goes down after the ring, so placing it is what forms the gate.
        level.setBlock(base, SGBlocks.STARGATE_BASE.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH), 3);
        final Optional<Stargate> gate = SGCraftApi.get().stargates().at(GlobalPos.of(level.dimension(), base));
        helper.assertTrue(gate.isPresent(), "The flat ring didn't form");
        helper.assertTrue(gate.get().orientation() == FrontAndTop.UP_SOUTH,
                "The flat gate formed " + gate.get().orientation() + ", not facing up");
        // For a face-up gate, the top of the ring lies four blocks south of the base.
        final BlockState top = level.getBlockState(base.south(4));
        helper.assertTrue(top.is(SGBlocks.STARGATE_CHEVRON)
                && top.getValue(RingBlock.MERGED),
                "The top of the ring isn't a merged chevron: " + top);
        // Two west of the top, the corner block must belong to the same gate.
        helper.assertTrue(SGCraftApi.get().stargates()
                .at(GlobalPos.of(level.dimension(), base.south(4).west(2))).isPresent(),
                "The flat ring's corner isn't part of the gate");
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
        // The configurator is held in the main hand, and the tool call asks for face down; the
        // other fields are left empty.
        ToolActions.configurator(player, new ToolPayloads.ConfiguratorApply(
                gate.position().dimension().identifier().toString(), base, "", 0,
                List.of(), "", false, "face_down"));
        helper.assertTrue(gate.orientation() == FrontAndTop.DOWN_SOUTH,
                "The configurator didn't turn the gate face down: " + gate.orientation());
        final BlockEntity entity = level.getBlockEntity(base);
        helper.assertTrue(entity instanceof StargateBaseBlockEntity saved
                && saved.orientation() == GateOrientation.FACE_DOWN,
                "The base doesn't hold the gate face down");

        // Output is suppressed; the command turns the gate back face up.
        level.getServer().getCommands().performPrefixedCommand(
                level.getServer().createCommandSourceStack().withLevel(level).withSuppressedOutput(),
                "sgcraft gate " + base.getX() + " " + base.getY() + " " + base.getZ() + " orientation face_up");
        helper.assertTrue(gate.orientation() == FrontAndTop.UP_SOUTH,
                "The command didn't turn the gate face up: " + gate.orientation());

        final Cause cause = server(helper);
        // Turning to the same way a second time must report no change.
        helper.assertTrue(gate.setOrientation(FrontAndTop.DOWN_SOUTH, cause) == ActionResult.DONE,
                "The API didn't turn the gate face down");
        helper.assertTrue(gate.setOrientation(FrontAndTop.DOWN_SOUTH, cause) == ActionResult.NO_CHANGE,
                "Turning the gate the way it lies changed it");
        // A flat gate may only flip between face up and face down; a different top or a standing
        // facing is refused.
        helper.assertTrue(gate.setOrientation(FrontAndTop.DOWN_NORTH, cause) == ActionResult.NOT_POSSIBLE
                && gate.setOrientation(FrontAndTop.SOUTH_UP, cause) == ActionResult.NOT_POSSIBLE,
                "The flat gate turned off its ring");

        // A standing gate may not be laid flat.
        final Stargate upright = place(helper, origin.offset(B), 9);
        helper.assertTrue(upright.setOrientation(FrontAndTop.UP_SOUTH, cause) == ActionResult.NOT_POSSIBLE,
                "A standing gate lay down");

        // Breaking the ring forgets the gate; putting the chevron back forms it again, still face down.
        final BlockPos rim = base.south(4);
        // The rim chevron is broken without drops; the gate must be forgotten at once.
        level.destroyBlock(rim, false);
        helper.assertTrue(SGCraftApi.get().stargates().at(gate.position()).isEmpty(),
                "The gate is still known after its ring broke");
        // A plain chevron put back must form the gate again face down, as it lay.
        level.setBlock(rim, SGBlocks.STARGATE_CHEVRON.defaultBlockState(), 3);
        final Optional<Stargate> mended = SGCraftApi.get().stargates().at(gate.position());
        helper.assertTrue(mended.isPresent() && mended.get().orientation() == FrontAndTop.DOWN_SOUTH,
                "The mended ring didn't form face down: " + mended.map(Stargate::orientation));

        // The second flat gate goes 16 blocks south of B, clear of the upright gate already there.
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
        // Both points are in the flat gate's own frame; the pig goes from in front to behind its
        // opening.
        final Stargate flat = placeFlat(helper, origin.offset(A), FrontAndTop.UP_SOUTH);
        final Stargate standing = place(helper, origin.offset(B), 9);
        crossingBetween(helper, flat, standing,
                new GateFrame(flat.position().pos(), Direction.NORTH,
                        GateOrientation.FACE_UP,
                        GateShape.STANDARD),
                new Vec3(0.0, 2.0, 0.80), new Vec3(0.0, 2.0, -0.40));
    }

    private static void standingToFlat(final GameTestHelper helper, final BlockPos origin) {
        final Stargate standing = place(helper, origin.offset(A), 9);
        final Stargate flat = placeFlat(helper, origin.offset(B), FrontAndTop.DOWN_SOUTH);
        crossingBetween(helper, standing, flat,
                new GateFrame(standing.position().pos(), Direction.NORTH),
                new Vec3(0.0, 1.0, 0.80), new Vec3(0.0, 1.0, -0.40));
    }

    /**
     * A face-down gate to a standing one; its front is on the other side, so the points differ
     * from face up.
     */
    private static void headFirst(final GameTestHelper helper, final BlockPos origin) {
        final Stargate flat = placeFlat(helper, origin.offset(A), FrontAndTop.DOWN_SOUTH);
        final Stargate standing = place(helper, origin.offset(B), 9);
        crossingBetween(helper, flat, standing,
                new GateFrame(flat.position().pos(), Direction.NORTH,
                        GateOrientation.FACE_DOWN,
                        GateShape.STANDARD),
                new Vec3(0.0, 2.0, 2.0), new Vec3(0.0, 2.0, 0.60));
    }

    private static void crossingBetween(final GameTestHelper helper, final Stargate a, final Stargate b,
            final GateFrame near, final Vec3 front, final Vec3 behind) {
        // Power and opening damage are turned off only on A, the gate that dials; the pig would
        // otherwise take harm from the opening.
        a.set(GateProperties.REQUIRES_POWER, false, server(helper));
        a.set(GateProperties.OPENING_DAMAGE, false, server(helper));
        final AtomicReference<DialResult> dial = new AtomicReference<>();
        final AtomicInteger arrivals = new AtomicInteger();
        final AtomicReference<Vec3> arrival = new AtomicReference<>();
        final EventBus.Registration travels = SGCraftApi.get().eventBus().register(TravelEvent.Post.class,
                event -> {
                    // Only arrivals through A count, so a crossing that comes back through B, or
                    // any other gate's travel, leaves the count and position alone.
                    if (event.gate().equals(a)) {
                        arrivals.incrementAndGet();
                        arrival.set(event.traveler().position());
                    }
                });
        a.dial(addressOf(b, a), DialMode.QUICK, server(helper)).thenAccept(dial::set);
        final AtomicReference<Mob> pig = new AtomicReference<>();
        // Tick 130 leaves the quick dial time to connect; the pig is spawned only after the gates
        // are linked, so it cannot cross too early.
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
        // Three ticks after the pig is set in front, so it is already placed when it is moved
        // behind; the move across the opening is what carries it through.
        helper.runAfterDelay(133L, () -> {
            // Moving it behind the opening carries it through the horizon.
            final Vec3 step = near.toWorld(behind);
            pig.get().setPos(step.x, step.y, step.z);
        });
        // Seven ticks after the move the arrival must have been seen; the listener is dropped here
        // either way, so later travel through A during other tests isn't counted.
        helper.runAfterDelay(140L, () -> {
            travels.unregister();
            // Exactly one arrival is required, so a traveler bounced back and forth between the
            // gates fails the check even if it ends near B.
            helper.assertTrue(arrivals.get() == 1 && pig.get().isAlive()
                            && new AABB(b.position().pos()).inflate(4.0).contains(arrival.get()),
                    "The traveler didn't come out of gate B: " + arrivals.get() + " arrived, at "
                            + arrival.get() + ", B at " + b.position().pos().toShortString());
            // A face-down B must put the traveler out below its base; a standing B out in front of it.
            final double bottomY = b.position().pos().getY() + 0.5;
            if (b.orientation() == FrontAndTop.DOWN_SOUTH) {
                // The pig's whole box, feet plus its height, has to sit under the base's centre
                // for a face-down B.
                helper.assertTrue(arrival.get().y + pig.get().getBbHeight() < bottomY,
                        "The traveler came out of B's back: at " + arrival.get());
            } else {
                // For a standing B the arrival is turned into B's own frame, where positive z is
                // in front of the ring.
                helper.assertTrue(new GateFrame(b.position().pos(), Direction.NORTH)
                        .toLocal(arrival.get()).z > 0.0,
                        "The traveler came out of B's back: at " + arrival.get());
            }
            helper.succeed();
        });
    }

}
