package com.valsalor.sgcraft.mod.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.EventHorizonBlock;
import com.valsalor.sgcraft.mod.block.SGBlocks;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/// Fluid through an open wormhole: how much of a gate's opening stands in a fluid, how much the far gate pours for
/// it, and who gives up and takes back what.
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
        this.near.set(GateProperties.REQUIRES_POWER, false, Cause.of(this.world.server));
    }

    @AfterEach
    void stop() {
        this.world.close();
    }

    private void water(final GateFrame frame, final int y, final int z) {
        for (int x = -1; x <= 1; x++) {
            this.world.level.setBlock(frame.block(x, y, z), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private boolean wet(final BlockPos pos) {
        return this.world.level.getFluidState(pos).isSourceOfType(Fluids.WATER);
    }

    /// Dials the far gate and runs the server until the wormhole is open, then the ticks given.
    private void open(final int ticks) {
        final CompletableFuture<DialResult> dial = this.near.dial(SGServer.require().addressing()
                .addressOf(this.far.position(), this.near.position().dimension()).orElseThrow(), DialMode.QUICK,
                Cause.of(this.world.server));
        for (int tick = 0; tick < 600 && !dial.isDone(); tick++) {
            this.world.tick(1);
        }
        assertEquals(DialResult.CONNECTED, dial.getNow(null));
        this.world.tick(ticks);
    }

    @Test
    void anOpeningStandsInAFluidRowByRowFromTheBottom() {
        final GateFrame frame = new GateFrame(new BlockPos(64, 64, 64), Direction.NORTH);
        assertEquals(Optional.empty(), FluidSpill.in(this.world.level, frame));
        // A source against the front of one cell wets its row; one in the opening itself the next.
        this.world.level.setBlock(frame.block(1, 1, 1), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(Optional.of(new FluidSpill(Fluids.WATER, 1.0F / 3.0F)), FluidSpill.in(this.world.level, frame));
        this.world.level.setBlock(frame.block(0, 2, 0), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        // Lava above the water doesn't count, nor does water behind the gate.
        this.world.level.setBlock(frame.block(0, 3, 1), Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
        this.world.level.setBlock(frame.block(0, 3, -1), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(Optional.of(new FluidSpill(Fluids.WATER, 2.0F / 3.0F)), FluidSpill.in(this.world.level, frame));
        // With its bottom row dry, an opening doesn't stand in anything.
        this.world.level.setBlock(frame.block(1, 1, 1), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(Optional.empty(), FluidSpill.in(this.world.level, frame));
    }

    @Test
    void aGatePoursFromItsShareOfItsRowsAndAtLeastOne() {
        final FluidSpill third = new FluidSpill(Fluids.WATER, 1.0F / 3.0F);
        assertEquals(1, third.rows(3));
        assertEquals(4, third.rows(FluidSpill.openingRows(GateShape.supergate(6))));
        assertEquals(3, new FluidSpill(Fluids.WATER, 1.0F).rows(3));
        assertEquals(1, new FluidSpill(Fluids.WATER, 0.01F).rows(3));
    }

    @Test
    void theFarGatePoursAsManyRowsAsTheNearOneStandsInAndTakesThemBackWhenClosed() {
        // The near gate keeps its water: it doesn't spill.
        this.near.set(GateProperties.SPILLS_FLUID, false, Cause.of(this.world.server));
        this.water(this.near.frame(), 1, 1);
        this.open(2);
        assertEquals(Optional.of(new FluidSpill(Fluids.WATER, 1.0F / 3.0F)), this.far.base().orElseThrow().spill());
        for (int x = -1; x <= 1; x++) {
            assertTrue(this.wet(this.far.frame().block(x, 1, 1)), "The far gate doesn't pour at " + x);
            assertFalse(this.wet(this.far.frame().block(x, 2, 1)), "The far gate pours from its second row at " + x);
            assertFalse(this.wet(this.far.frame().block(x, 1, -1)), "The far gate pours out of its back at " + x);
        }
        assertTrue(this.wet(this.near.frame().block(0, 1, 1)), "The near gate gave up its water");
        this.near.disconnect(Cause.of(this.world.server));
        this.world.tick(1);
        assertEquals(Optional.empty(), this.far.base().orElseThrow().spill());
        assertFalse(this.wet(this.far.frame().block(0, 1, 1)), "The far gate left its water behind");
    }

    @Test
    void aSpillingGateGivesUpItsFluidAndOnlyASpillingGatePours() {
        this.far.set(GateProperties.SPILLS_FLUID, false, Cause.of(this.world.server));
        this.water(this.near.frame(), 1, 1);
        this.open(2);
        assertFalse(this.wet(this.far.frame().block(0, 1, 1)), "A gate that doesn't spill poured");
        assertTrue(this.wet(this.near.frame().block(0, 1, 1)), "Water went nowhere");
        this.far.set(GateProperties.SPILLS_FLUID, true, Cause.of(this.world.server));
        this.world.tick(1);
        assertTrue(this.wet(this.far.frame().block(0, 1, 1)), "The far gate doesn't pour");
        assertFalse(this.wet(this.near.frame().block(0, 1, 1)), "The water in front of the near gate didn't go through");
        // Nothing runs back in, here, so the far gate stops pouring.
        this.world.tick(1);
        assertFalse(this.wet(this.far.frame().block(0, 1, 1)), "The far gate pours water that is gone");
    }

    @Test
    void aBucketEmptiesOnlyIntoTheFrontOfASendingHorizonAndRunsOutInFront() {
        this.open(1);
        final BlockPos opening = this.near.frame().block(0, 2, 0);
        final BlockState horizon = this.world.level.getBlockState(opening);
        final EventHorizonBlock block = (EventHorizonBlock) SGBlocks.EVENT_HORIZON;
        final ServerPlayer before = this.world.player(this.near.frame().toWorld(new Vec3(0.0, 2.0, 3.0)));
        final ServerPlayer behind = this.world.player(this.near.frame().toWorld(new Vec3(0.0, 2.0, -3.0)));
        assertTrue(block.canPlaceLiquid(before, this.world.level, opening, horizon, Fluids.WATER));
        assertFalse(block.canPlaceLiquid(behind, this.world.level, opening, horizon, Fluids.WATER), "Behind the gate");
        assertFalse(block.canPlaceLiquid(null, this.world.level, opening, horizon, Fluids.WATER), "Flowing in");
        final BlockPos farOpening = this.far.frame().block(0, 2, 0);
        assertFalse(block.canPlaceLiquid(this.world.player(this.far.frame().toWorld(new Vec3(0.0, 2.0, 3.0))), this.world.level,
                farOpening, this.world.level.getBlockState(farOpening), Fluids.WATER), "The far gate doesn't send");
        assertTrue(block.placeLiquid(this.world.level, opening, horizon, Fluids.WATER.defaultFluidState()));
        assertTrue(this.wet(this.near.frame().block(0, 2, 1)), "The water didn't run out in front");
        assertTrue(this.world.level.getBlockState(opening).is(SGBlocks.EVENT_HORIZON), "The bucket replaced the horizon");
    }
}
