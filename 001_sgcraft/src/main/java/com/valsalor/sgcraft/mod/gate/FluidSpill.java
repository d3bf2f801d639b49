package com.valsalor.sgcraft.mod.gate;

import java.util.Optional;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/// The fluid a gate pours out of its front while its wormhole is open: the fluid the far gate's opening stands
/// in, and how much of the opening stands in it, from 0 (none) to 1 (all of it). An opening stands in a fluid row by
/// row from the bottom: a row does while a source of the fluid stands in one of its cells or against the front of
/// one, so a horizon doesn't keep its opening dry.
public record FluidSpill(Fluid fluid, float amount) {

    /// @throws IllegalArgumentException for an amount out of (0, 1]
    public FluidSpill {
        // Written negated so NaN is rejected too.
        if (!(amount > 0.0F && amount <= 1.0F)) {
            throw new IllegalArgumentException("A gate pours between none and all of its opening, not " + amount);
        }
    }

    /// The fluid the frame's opening stands in; empty when its bottom row is dry.
    public static Optional<FluidSpill> in(final Level level, final GateFrame frame) {
        final int rows = openingRows(frame.shape());
        Fluid fluid = null;
        int covered = 0;
        // Stops at the first dry row: wet rows above it don't count.
        while (covered < rows) {
            // Rows are counted from 1, the first row above the base. The lowest row's fluid fixes
            // the fluid for those above it.
            final Fluid found = rowFluid(level, frame, covered + 1, fluid);
            if (found == null) {
                break;
            }
            fluid = found;
            covered++;
        }
        // Radius 3 gives 5 rows; 2 covered gives 0.4.
        return covered == 0 ? Optional.empty() : Optional.of(new FluidSpill(fluid, covered / (float) rows));
    }

    /// How many of the bottom rows of an opening of `rows` rows pour this: its share of them, at least one.
    public int rows(final int rows) {
        // 0.4 of 5 rows is 2; 0.2 of 2 rounds to 0, raised to 1.
        return Math.clamp(Math.round(this.amount * rows), 1, rows);
    }

    /// The rows of the shape's opening, which runs from just above the base to just below the top.
    static int openingRows(final GateShape shape) {
        // Radius 3 gives 5 rows.
        return 2 * shape.radius() - 1;
    }

    /// The fluid of a source standing in or against the front of a cell of row `y`, `wanted` if given; null if none.
    private static Fluid rowFluid(final Level level, final GateFrame frame, final int y, final Fluid wanted) {
        for (final GateShape.Cell cell : frame.shape().opening()) {
            if (cell.y() != y) {
                continue;
            }
            // Two layers, z 0 and z 1, are checked for each cell.
            for (int z = 0; z <= 1; z++) {
                final FluidState state = level.getFluidState(frame.block(cell.x(), y, z));
                // Only source blocks count; flowing fluid keeps a row dry.
                if (state.isSource() && (wanted == null || state.getType() == wanted)) {
                    return state.getType();
                }
            }
        }
        return null;
    }
}
