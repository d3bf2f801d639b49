/*
 * Checks the multi-block dialing computer. ComputerDeskBlock.place gives where each part stands
 * relative to the main block for a facing, and main leads from any part back to that block.
 * updateShape turns a part into air when the neighbour it relies on is gone or doesn't match. The
 * block is never registered, and updateShape gets null for its world arguments, so the paths
 * tested must not use them.
 */
package com.valsalor.sgcraft.mod.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/// A computer's parts: where each stands from the main block, and how breaking one takes the rest.
class ComputerDeskTest {

    /**
     * An unregistered block, which is enough for building states and running its shape logic.
     */
    private static final DialingComputerBlock COMPUTER = new DialingComputerBlock(BlockBehaviour.Properties.of());
    private static final BlockPos MAIN = new BlockPos(100, 64, -30);

    /**
     * The computer's state for one part facing one way.
     */
    private static BlockState part(final Direction facing, final ComputerDeskBlock.Part part) {
        return COMPUTER.defaultBlockState().setValue(ComputerDeskBlock.FACING, facing).setValue(ComputerDeskBlock.PART, part);
    }

    @Test
    void everyPartStandsApartAndFindsTheMainBlockWhicheverWayItFaces() {
        assertSame(ComputerDeskBlock.Part.MAIN, COMPUTER.defaultBlockState().getValue(ComputerDeskBlock.PART));
        // For each horizontal facing, every part must land on its own position and lead back to
        // MAIN.
        for (final Direction facing : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            final Set<BlockPos> places = new HashSet<>();
            for (final ComputerDeskBlock.Part part : ComputerDeskBlock.Part.values()) {
                final BlockPos at = ComputerDeskBlock.place(MAIN, facing, part);
                places.add(at);
                assertEquals(MAIN, ComputerDeskBlock.main(at, part(facing, part)), part + " facing " + facing);
            }
            assertEquals(ComputerDeskBlock.Part.values().length, places.size());
        }
        // Facing north, the computer's right is east, as the game tests lay it out.
        assertEquals(MAIN.east().above(), ComputerDeskBlock.place(MAIN, Direction.NORTH, ComputerDeskBlock.Part.TOP_RIGHT));
    }

    @Test
    void aPartGoesWhenAPartBesideItIsGoneOrDoesNotFit() {
        final BlockPos left = ComputerDeskBlock.place(MAIN, Direction.NORTH, ComputerDeskBlock.Part.LEFT);
        final BlockState state = part(Direction.NORTH, ComputerDeskBlock.Part.LEFT);
        final BlockState air = Blocks.AIR.defaultBlockState();
        // A main block beside the left part, facing the same way, leaves the part unchanged as the
        // very same state object.
        assertSame(state, update(state, left, MAIN, part(Direction.NORTH, ComputerDeskBlock.Part.MAIN)));
        assertEquals(air, update(state, left, MAIN, air));
        // A main block facing east, or a monitor part where the left part's upper neighbour is
        // checked, counts as not fitting and turns the part to air.
        assertEquals(air, update(state, left, MAIN, part(Direction.EAST, ComputerDeskBlock.Part.MAIN)));
        assertEquals(air, update(state, left, left.above(), part(Direction.NORTH, ComputerDeskBlock.Part.MONITOR)));
        // A block outside the computer changes nothing.
        assertSame(state, update(state, left, left.below(), air));
    }

    /**
     * Direction.fromDelta only gives a direction for a one-block step, so neighbour must touch
     * pos. The level, tick access and random source are passed as null.
     */
    private static BlockState update(final BlockState state, final BlockPos pos, final BlockPos neighbour, final BlockState neighbourState) {
        final Direction direction = Direction.fromDelta(neighbour.getX() - pos.getX(), neighbour.getY() - pos.getY(),
                                                        neighbour.getZ() - pos.getZ());
        return COMPUTER.updateShape(state, null, null, pos, direction, neighbour, neighbourState, null);
    }
}
