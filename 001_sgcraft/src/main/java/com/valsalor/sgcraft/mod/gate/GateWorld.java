package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.mod.block.EventHorizonBlock;
import com.valsalor.sgcraft.mod.block.EventHorizonLightBlock;
import com.valsalor.sgcraft.mod.block.RingBlock;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.entity.IrisPlateEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// What a gate shows in its world: the event horizon across its opening while a wormhole is open, wavering in
/// light, dark behind a shut iris, which lights the gate's back instead; its chevrons lit through a dial; the
/// plates of its shut iris; and its base's copy of the dial. Also the kawoosh and the breach of a broken open gate.
final class GateWorld {

    /// The horizon's light wavers between these levels.
    private static final int HORIZON_LIGHT = 10;
    /**
     * Added to HORIZON_LIGHT as nextInt(5), so the light runs from 10 to 14.
     */
    private static final int HORIZON_WAVER = 5;

    private GateWorld() {
    }

    /// Brings the world in line with the gate.
    static void show(final ServerLevel level, final SGStargate gate) {
        final GateFrame frame = gate.frame();
        // This includes the kawoosh, so the horizon stands from the moment the wormhole forms.
        final SGConnection connection = (SGConnection) gate.liveConnection().orElse(null);
        final boolean open = connection != null;
        final boolean shut = gate.irisShut();
        // A shut iris darkens the horizon to 0. The gate's back is lit further down instead.
        final int light = open && !shut ? HORIZON_LIGHT + level.getRandom().nextInt(HORIZON_WAVER) : 0;
        // `connection` is only read when `open`, so it is never null here. The far end shows
        // sending only on a two-way wormhole.
        final boolean sending = open && (connection.dialer() == gate || connection.twoWay());
        for (final BlockPos pos : frame.opening()) {
            final BlockState there = level.getBlockState(pos);
            // Only the horizon itself or a replaceable block gives way. Anything else standing in
            // the opening stays.
            if (open && (there.is(SGBlocks.EVENT_HORIZON) || there.canBeReplaced())) {
                final BlockState horizon = SGBlocks.EVENT_HORIZON.defaultBlockState()
                        .setValue(EventHorizonBlock.FACING, frame.front())
                        .setValue(EventHorizonBlock.SENDING, sending)
                        .setValue(EventHorizonBlock.LIGHT, light);
                // Skipped when nothing differs, so a steady horizon sends no block updates.
                // Changes reach clients only, without neighbour updates.
                if (!there.equals(horizon)) {
                    level.setBlock(pos, horizon, Block.UPDATE_CLIENTS);
                }
            } else if (!open && there.is(SGBlocks.EVENT_HORIZON)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // One block behind the centre of the opening. The light only goes into air or replaces an
        // earlier light.
        final BlockPos behind = frame.block(0, frame.shape().radius(), -1);
        final BlockState back = level.getBlockState(behind);
        final boolean lightBehind = back.getBlock() instanceof EventHorizonLightBlock;
        if (open && shut && (back.isAir() || lightBehind)) {
            final BlockState glow = SGBlocks.EVENT_HORIZON_LIGHT.defaultBlockState()
                    .setValue(EventHorizonLightBlock.LEVEL, gate.gates().config().eventHorizonLight());
            if (!back.equals(glow)) {
                level.setBlock(behind, glow, Block.UPDATE_ALL);
            }
        } else if (!(open && shut) && lightBehind) {
            level.setBlock(behind, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        final DialPhase phase = gate.view().phase();
        // Chevrons stay dark while idle or fading, and when none is engaged.
        lightChevrons(level, frame, gate.view().engaged() > 0 && phase != DialPhase.IDLE && phase != DialPhase.CLOSING);
        // Plates stand only for a fully closed iris. While it moves they are down, though the base
        // is shown the moving state.
        if (gate.irisState() == IrisState.CLOSED && shut) {
            raisePlates(level, gate);
        } else {
            lowerPlates(level, gate);
        }
        // Without an iris type fitted, the base is shown an open iris whatever `irisState` holds.
        gate.base().ifPresent(base -> base.show(gate.view(), frame.shape().radius(),
                                                shut ? gate.irisState() : IrisState.OPEN));
    }

    /// The gate is gone from the world: its horizon, light, lit chevrons and plates go with it.
    static void clear(final ServerLevel level, final SGStargate gate) {
        final GateFrame frame = gate.frame();
        for (final BlockPos pos : frame.opening()) {
            if (level.getBlockState(pos).is(SGBlocks.EVENT_HORIZON)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        final BlockPos behind = frame.block(0, frame.shape().radius(), -1);
        if (level.getBlockState(behind).getBlock() instanceof EventHorizonLightBlock) {
            level.setBlock(behind, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        lightChevrons(level, frame, false);
        lowerPlates(level, gate);
        gate.base().ifPresent(StargateBaseBlockEntity::unformed);
    }

    private static void lightChevrons(final ServerLevel level, final GateFrame frame, final boolean lit) {
        for (final GateShape.Cell cell : frame.shape().ring()) {
            final BlockPos pos = frame.block(cell);
            final BlockState state = level.getBlockState(pos);
            // Only chevron cells that hold a ring block with a LIT property change. Other blocks
            // on the ring are left alone.
            if (frame.shape().isChevron(cell) && state.getBlock() instanceof RingBlock && state.hasProperty(RingBlock.LIT)
                && state.getValue(RingBlock.LIT) != lit) {
                level.setBlock(pos, state.setValue(RingBlock.LIT, lit), Block.UPDATE_CLIENTS);
            }
        }
    }

    /// Puts up the plates of a shut iris, a row of the opening to each, unless they stand already.
    private static void raisePlates(final ServerLevel level, final SGStargate gate) {
        final GateFrame frame = gate.frame();
        // Any standing plate means the set is up, so redrawing never doubles them.
        if (!plates(level, gate).isEmpty()) {
            return;
        }
        gate.base().ifPresent(base -> {
            final int radius = frame.shape().radius();
            // Rows 1 to 2·radius−1. A row with no opening cells gets no plate.
            for (int y = 1; y < 2 * radius; y++) {
                final int row = y;
                final List<GateShape.Cell> cells = frame.shape().opening().stream().filter(cell -> cell.y() == row).toList();
                if (cells.isEmpty()) {
                    continue;
                }
                final int from = cells.stream().mapToInt(GateShape.Cell::x).min().orElseThrow();
                final int to = cells.stream().mapToInt(GateShape.Cell::x).max().orElseThrow();
                // A plate spans its row, e.g. cells from x −2 to 2 give width 5, centred at x 0
                // and y + 0.5.
                final IrisPlateEntity plate = IrisPlateEntity.create(level, frame.toWorld(new Vec3((from + to) / 2.0, y + 0.5, 0.0)),
                        frame.front(), frame.top(), to - from + 1.0, 1.0, frame.base());
                level.addFreshEntity(plate);
                base.holdPlate(plate);
            }
        });
    }

    /// Takes down every plate standing for the gate's base, those it never put up too.
    private static void lowerPlates(final ServerLevel level, final SGStargate gate) {
        // Plates are found in the world by their base, so strays from before a reload go too.
        for (final IrisPlateEntity plate : plates(level, gate)) {
            plate.discard();
        }
        gate.base().ifPresent(base -> base.releasePlates());
    }

    private static List<IrisPlateEntity> plates(final ServerLevel level, final SGStargate gate) {
        final List<IrisPlateEntity> found = new ArrayList<>();
        for (final IrisPlateEntity plate : level.getEntitiesOfClass(IrisPlateEntity.class, area(gate.frame()))) {
            // Plates of other gates in the same box are kept apart by their base position.
            if (plate.base().equals(gate.frame().base()) && !plate.isRemoved()) {
                found.add(plate);
            }
        }
        return found;
    }

    /// The room around the gate's opening, a few blocks out on either side.
    private static AABB area(final GateFrame frame) {
        final int radius = frame.shape().radius();
        // E.g. radius 3 gives x −4 to 4, y −1 to 8 and z −3 to 3 around the frame.
        return frame.box(new Vec3(-radius - 1.0, -1.0, -3.0), new Vec3(radius + 1.0, 2.0 * radius + 2.0, 3.0));
    }

    /// The kawoosh bursts out of the front of a gate as its wormhole forms: what stands in its way is destroyed,
    /// blocks that can't be broken only when the server lets it.
    static void kawoosh(final ServerLevel level, final SGStargate gate) {
        final GateFrame frame = gate.frame();
        // The burst reaches radius + 1 blocks out of the front.
        final int reach = frame.shape().radius() + 1;
        final boolean unbreakable = gate.gates().kawooshBreaksUnbreakable();
        for (int z = 1; z <= reach; z++) {
            for (final GateShape.Cell cell : frame.shape().opening()) {
                final BlockPos pos = frame.block(cell.x(), cell.y(), z);
                final BlockState state = level.getBlockState(pos);
                // Air, fluids and any gate's own blocks are spared.
                if (state.isAir() || !state.getFluidState().isEmpty()
                    || gate.gates().partAt(GlobalPos.of(level.dimension(), pos)).isPresent()) {
                    continue;
                }
                // A destroy speed below zero marks a block that can't be broken. Blocks go without
                // drops.
                if (unbreakable || state.getDestroySpeed(level, pos) >= 0.0F) {
                    level.destroyBlock(pos, false);
                }
            }
        }
        final int radius = frame.shape().radius();
        // The opening, from row 1 up to 2·radius, from the plane out to the reach. Iris plates are
        // never killed.
        final AABB zone = frame.box(new Vec3(-radius + 0.5, 1.0, 0.0), new Vec3(radius - 0.5, 2.0 * radius, reach + 0.5));
        for (final Entity entity : level.getEntitiesOfClass(Entity.class, zone)) {
            if (!(entity instanceof IrisPlateEntity)) {
                entity.kill(level);
            }
        }
    }

    /// An open gate broken: the wormhole tears out of its front as an explosion, as strong as the gate says.
    static void breach(final ServerLevel level, final SGStargate gate) {
        // With no power set, the default is 0, so a broken gate doesn't explode unless told to.
        final float power = gate.get(GateProperties.BREACH_EXPLOSION).orElse(0.0).floatValue();
        if (power <= 0.0F) {
            return;
        }
        // One block in front of the opening's centre.
        final Vec3 at = gate.frame().toWorld(new Vec3(0.0, gate.frame().shape().centerHeight(), 1.0));
        // Without fire unless set, and breaking blocks unless set otherwise.
        level.explode(null, at.x, at.y, at.z, power, gate.get(GateProperties.BREACH_FIRE).orElse(false),
                      gate.get(GateProperties.BREACH_BREAKS_BLOCKS).orElse(true) ? Level.ExplosionInteraction.TNT
                                                                                 : Level.ExplosionInteraction.NONE);
    }
}
