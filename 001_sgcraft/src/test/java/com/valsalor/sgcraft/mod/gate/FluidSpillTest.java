/*
 * Checks how fluid passes through an open wormhole in a live test world. FluidSpill.in measures
 * how much of an opening stands in a source fluid. The far gate pours that share as rows in front
 * of its own opening. The near gate gives its water up only when it spills as well. A bucket
 * empties into a sending horizon only from in front. Each test builds a fresh world with two gates
 * 256 blocks apart, the near one freed from needing power, and closes the world afterwards.
 */
package com.valsalor.sgcraft.mod.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.mod.block.EventHorizonBlock;
import com.valsalor.sgcraft.mod.block.SGBlocks;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/// Fluid through an open wormhole: how much of an opening stands in a fluid, how much the far gate pours for it,
/// who gives it up and takes it back, and buckets emptied into a horizon.
class FluidSpillTest {

    @TempDir
    Path config;
    private GateTestWorld world;
    private SGStargate near;
    private SGStargate far;

    @BeforeEach
    void start() {
        this.world = new GateTestWorld(this.config);
        this.near = this.world.place(new BlockPos(0, 64, 0), FrontAndTop.NORTH_UP);
        this.far = this.world.place(new BlockPos(256, 64, 0), FrontAndTop.NORTH_UP);
        // The near gate is set not to need power before any wormhole opens.
        this.near.set(GateProperties.REQUIRES_POWER, false, Cause.of(this.world.server));
    }

    @AfterEach
    void stop() {
        this.world.close();
    }

    private void put(final Block block, final BlockPos... at) {
        for (final BlockPos pos : at) {
            // UPDATE_ALL notifies neighbours and clients, so the fluid is settled in the world
            // before the gates look at it.
            this.world.level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Frame coordinates run x across, y up and z out from the face: positive z is in front of the
     * gate and negative z behind it.
     */
    private boolean wet(final SGStargate gate, final int x, final int y, final int z) {
        return this.world.level.getFluidState(gate.frame().block(x, y, z)).isSourceOfType(Fluids.WATER);
    }

    /// Water against the near gate's bottom row; then the wormhole opened and the ticks given run.
    private void open(final int ticks) {
        final GateFrame frame = this.near.frame();
        // Fills the three cells in front of the bottom row of the opening, at x -1 to 1, y 1 and z
        // 1.
        this.put(Blocks.WATER, frame.block(-1, 1, 1), frame.block(0, 1, 1), frame.block(1, 1, 1));
        this.world.connect(this.near, this.far);
        this.world.tick(ticks);
    }

    @Test
    void anOpeningStandsInAFluidRowByRowFromTheBottomAndPoursItsShareOfRows() {
        // FluidSpill.in needs only a level and a frame, so a bare frame with no gate built on it
        // is enough.
        final GateFrame frame = new GateFrame(new BlockPos(64, 64, 64), Direction.NORTH);
        assertEquals(Optional.empty(), FluidSpill.in(this.world.level, frame));
        // Against the front of a cell of the bottom row, and in the opening a row up; lava and water behind don't count.
        this.put(Blocks.WATER, frame.block(1, 1, 1), frame.block(0, 2, 0), frame.block(0, 3, -1));
        // Lava in front of the third row doesn't count, and neither does water behind it, so that
        // row stays dry.
        this.put(Blocks.LAVA, frame.block(0, 3, 1));
        final FluidSpill spill = FluidSpill.in(this.world.level, frame).orElseThrow();
        // The bottom row and the row above are wet, so two of the three rows give a share of 2/3.
        assertEquals(new FluidSpill(Fluids.WATER, 2.0F / 3.0F), spill);
        // 2/3 of a three-row opening pours 2 rows.
        assertEquals(2, spill.rows(3));
        // The same share is scaled to the larger opening of a radius-6 supergate.
        assertEquals(7, spill.rows(FluidSpill.openingRows(GateShape.supergate(6))));
        // A tiny share still pours at least one row.
        assertEquals(1, new FluidSpill(Fluids.WATER, 0.01F).rows(3));
        this.put(Blocks.AIR, frame.block(1, 1, 1));
        // Once the bottom row is dry there is no spill, even though the row above still holds
        // water.
        assertEquals(Optional.empty(), FluidSpill.in(this.world.level, frame), "The bottom row is dry");
    }

    @Test
    void aSpillingFarGatePoursAsManyRowsAsTheNearStandsInAndASpillingNearGateGivesItsFluidUp() {
        for (final SGStargate gate : new SGStargate[] {this.near, this.far}) {
            gate.set(GateProperties.SPILLS_FLUID, false, Cause.of(this.world.server));
        }
        // Neither gate spills yet, so after two ticks the far side has to stay dry.
        this.open(2);
        assertTrue(this.far.base().orElseThrow().spill().isEmpty() && !this.wet(this.far, 0, 1, 1), "A gate that doesn't spill poured");
        this.far.set(GateProperties.SPILLS_FLUID, true, Cause.of(this.world.server));
        this.world.tick(1);
        // Only the bottom row of three stands in water, so the far gate's spill is 1/3.
        assertEquals(Optional.of(new FluidSpill(Fluids.WATER, 1.0F / 3.0F)), this.far.base().orElseThrow().spill());
        for (int x = -1; x <= 1; x++) {
            // The far gate pours a single row, across the whole bottom row in front, with nothing
            // above it and nothing behind.
            assertTrue(this.wet(this.far, x, 1, 1) && !this.wet(this.far, x, 2, 1) && !this.wet(this.far, x, 1, -1), "At " + x);
        }
        // While the near gate doesn't spill, its water stays where it was.
        assertTrue(this.wet(this.near, 0, 1, 1), "A gate that doesn't spill gave up its water");
        this.near.set(GateProperties.SPILLS_FLUID, true, Cause.of(this.world.server));
        this.world.tick(1);
        // With both gates spilling, the near gate's water is taken up and the far gate keeps
        // pouring.
        assertTrue(!this.wet(this.near, 0, 1, 1) && this.wet(this.far, 0, 1, 1), "The water didn't go through");
        this.near.disconnect(Cause.of(this.world.server));
        this.world.tick(1);
        // Closing the wormhole ends the far gate's spill and removes the water it poured.
        assertTrue(this.far.base().orElseThrow().spill().isEmpty() && !this.wet(this.far, 0, 1, 1), "The closed gate still pours");
    }

    @Test
    void aBucketEmptiesOnlyIntoTheFrontOfASendingHorizonAndRunsOutInFront() {
        this.open(1);
        final EventHorizonBlock horizon = (EventHorizonBlock) SGBlocks.EVENT_HORIZON;
        final BlockPos opening = this.near.frame().block(0, 2, 0);
        final BlockState state = this.world.level.getBlockState(opening);
        // A player three blocks in front of a sending horizon may empty a bucket into it.
        assertTrue(horizon.canPlaceLiquid(this.world.player(this.near.frame().toWorld(new Vec3(0, 2, 3))), this.world.level, opening,
                                          state, Fluids.WATER));
        assertFalse(horizon.canPlaceLiquid(this.world.player(this.near.frame().toWorld(new Vec3(0, 2, -3))), this.world.level, opening,
                                           state, Fluids.WATER), "Behind the gate");
        // With no player, as when fluid flows in, placing is refused.
        assertFalse(horizon.canPlaceLiquid(null, this.world.level, opening, state, Fluids.WATER), "Flowing in");
        final BlockPos farOpening = this.far.frame().block(0, 2, 0);
        // The far gate receives rather than sends, so it refuses even a player standing in front.
        assertFalse(horizon.canPlaceLiquid(this.world.player(this.far.frame().toWorld(new Vec3(0, 2, 3))), this.world.level, farOpening,
                                           this.world.level.getBlockState(farOpening), Fluids.WATER), "The far gate doesn't send");
        // The liquid goes into the cell in front of the opening, and the horizon block stays where
        // it was.
        assertTrue(horizon.placeLiquid(this.world.level, opening, state, Fluids.WATER.defaultFluidState()));
        assertTrue(this.wet(this.near, 0, 2, 1) && this.world.level.getBlockState(opening).is(SGBlocks.EVENT_HORIZON));
    }
}
