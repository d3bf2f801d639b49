package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.mod.block.EventHorizonBlock;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

/// Fluid through an open wormhole. Each tick the gate a sending horizon leads to pours out of its front, from the
/// bottom rows of its opening, as much of the fluid as the sending gate's opening stands in (see [FluidSpill]), if it
/// spills fluid; and a sending gate that spills fluid gives up the sources against its horizon to it. A gate that
/// doesn't spill keeps its fluid, and the far end pours from it all the same. A gate that stops pouring takes back
/// the sources it put down.
final class GateFluids {

    private GateFluids() {
    }

    /// Runs on each tick the wormhole is open.
    static void flow(final SGConnection connection) {
        // Each end pours into the other only on a two-way wormhole. On a one-way one the dialing
        // gate pours nothing and takes back what it had put down.
        pour(connection.dialer(), connection.target());
        if (connection.twoWay()) {
            pour(connection.target(), connection.dialer());
        } else {
            stop(connection.dialer());
        }
    }

    /// The gate's end of a wormhole is gone: it stops pouring.
    static void stop(final SGStargate gate) {
        gate.gates().loaded(gate).ifPresent(level -> show(level, gate, Optional.empty()));
    }

    private static void pour(final SGStargate from, final SGStargate to) {
        final Optional<ServerLevel> here = from.gates().loaded(from);
        final Optional<ServerLevel> there = to.gates().loaded(to);
        // The spill is found only when both ends are loaded and the receiving gate spills.
        // Otherwise it is empty, so the receiving gate takes back what it poured.
        final Optional<FluidSpill> spill = here.filter(level -> there.isPresent() && spills(to))
                .flatMap(level -> FluidSpill.in(level, from.frame()));
        there.ifPresent(level -> show(level, to, spill));
        if (spill.isPresent() && spills(from)) {
            // The spill is present only when `here` is.
            drain(here.orElseThrow(), from.frame(), spill.get().fluid());
        }
    }

    private static boolean spills(final SGStargate gate) {
        // A gate without the property spills.
        return gate.get(GateProperties.SPILLS_FLUID).orElse(true);
    }

    /// Pours the spill out of the gate's front, taking back what it poured before and pours no longer.
    private static void show(final ServerLevel level, final SGStargate gate, final Optional<FluidSpill> spill) {
        final Optional<StargateBaseBlockEntity> found = gate.base();
        // The `&&` binds first: nothing is done when no spill was shown before and none is shown
        // now.
        if (found.isEmpty() || found.get().spill().isEmpty() && spill.isEmpty()) {
            return;
        }
        final StargateBaseBlockEntity base = found.get();
        final Set<BlockPos> wanted = spill.map(pouring -> front(gate.frame(), pouring.rows(FluidSpill.openingRows(gate.frame().shape()))))
                .orElse(Set.of());
        final Optional<Fluid> before = base.spill().map(FluidSpill::fluid);
        for (final Iterator<BlockPos> poured = base.poured().iterator(); poured.hasNext(); ) {
            final BlockPos pos = poured.next();
            // A change of fluid takes back every block poured, even those still wanted; the loop
            // below pours them again with the new fluid.
            if (!wanted.contains(pos) || !spill.map(FluidSpill::fluid).equals(before)) {
                // Only a source of the old fluid is removed, so a block changed since it was
                // poured stays.
                before.ifPresent(fluid -> take(level, pos, fluid));
                poured.remove();
            }
        }
        spill.ifPresent(pouring -> {
            for (final BlockPos pos : wanted) {
                final BlockState state = level.getBlockState(pos);
                // Only air or flowing liquid is filled. Sources and solid blocks are left alone
                // and never recorded, so they are never taken back. A block poured earlier is
                // still a source, so it stays recorded and isn't set again.
                if (state.isAir() || state.getBlock() instanceof LiquidBlock && !state.getFluidState().isSource()) {
                    level.setBlock(pos, pouring.fluid().defaultFluidState().createLegacyBlock(), Block.UPDATE_ALL);
                    base.poured().add(pos);
                }
            }
        });
        // The fluid kept here is what the next tick compares against.
        base.setSpill(spill);
    }

    /// The sources against the front of the gate's sending horizon go through it.
    private static void drain(final ServerLevel level, final GateFrame frame, final Fluid fluid) {
        for (final GateShape.Cell cell : frame.shape().opening()) {
            if (EventHorizonBlock.isSending(level.getBlockState(frame.block(cell)))) {
                // `z = 1` is the block just in front of the horizon's cell.
                take(level, frame.block(cell.x(), cell.y(), 1), fluid);
            }
        }
    }

    /// Takes away a source of the fluid standing alone at `pos`.
    private static void take(final ServerLevel level, final BlockPos pos, final Fluid fluid) {
        final BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof LiquidBlock && state.getFluidState().isSourceOfType(fluid)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /// The blocks just out of the front of the bottom `rows` rows of the frame's opening.
    private static Set<BlockPos> front(final GateFrame frame, final int rows) {
        final Set<BlockPos> blocks = new HashSet<>();
        for (final GateShape.Cell cell : frame.shape().opening()) {
            if (cell.y() <= rows) {
                blocks.add(frame.block(cell.x(), cell.y(), 1));
            }
        }
        return blocks;
    }
}
