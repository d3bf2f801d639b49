package com.valsalor.sgcraft.mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jspecify.annotations.Nullable;

/// A computer on a desk three blocks wide and two high, facing the player who placed it. Placing it places every
/// part; breaking any part breaks them all. Each part sits [Part#column()] blocks to the computer's right and
/// [Part#row()] blocks up from the middle of the desk, its main block, which keeps the block entity and through
/// which every part is used.
public abstract class ComputerDeskBlock extends HorizontalDirectionalBlock {

    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    protected ComputerDeskBlock(final Properties properties) {
        super(properties);
        // Placement sets only FACING, so the placed block is always MAIN, and setPlacedBy adds the
        // rest.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, Part.MAIN));
    }

    /// The right of a computer facing `facing`, as the computer sees it.
    public static Direction right(final Direction facing) {
        // Clockwise seen from above: a computer facing north has its right to the east.
        return facing.getClockWise();
    }

    /// The main block of the computer the part at `pos` belongs to.
    public static BlockPos main(final BlockPos pos, final BlockState state) {
        final Part part = state.getValue(PART);
        // Undoes place. Example: TOP_LEFT (row 1, column -1) at x=5, y=64 of a north-facing
        // computer has its main block at x=6, y=63.
        return pos.relative(right(state.getValue(FACING)), -part.column()).below(part.row());
    }

    /// Where the part of a computer facing `facing` stands, from its main block.
    public static BlockPos place(final BlockPos main, final Direction facing, final Part part) {
        return main.relative(right(facing), part.column()).above(part.row());
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /// Faces the player; none where a part has no room.
    @Override
    public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
        final Direction facing = context.getHorizontalDirection().getOpposite();
        // Every spot is checked, MAIN's (the clicked position) included; one blocked spot cancels
        // the whole placement.
        for (final Part part : Part.values()) {
            if (!context.getLevel().getBlockState(place(context.getClickedPos(), facing, part)).canBeReplaced(context)) {
                return null;
            }
        }
        return this.defaultBlockState().setValue(FACING, facing);
    }

    /// Places the parts beside and above the main block.
    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, final @Nullable LivingEntity placer,
                            final ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server places the other parts; clients get them through the block updates.
        if (!level.isClientSide()) {
            final Direction facing = state.getValue(FACING);
            for (final Part part : Part.values()) {
                if (part != Part.MAIN) {
                    // Each part is the placed state with only PART changed, so all parts share one
                    // FACING.
                    level.setBlock(place(pos, facing, part), state.setValue(PART, part), Block.UPDATE_ALL);
                }
            }
        }
    }

    /// A part whose neighbour in the computer is gone goes too, and so, one after another, do all the others.
    @Override
    protected BlockState updateShape(final BlockState state, final LevelReader level, final ScheduledTickAccess ticks,
                                     final BlockPos pos, final Direction direction, final BlockPos neighborPos,
                                     final BlockState neighborState, final RandomSource random) {
        final Direction facing = state.getValue(FACING);
        final BlockPos main = main(pos, state);
        for (final Part part : Part.values()) {
            // Only a change where one of this computer's parts belongs matters; other neighbours
            // leave the part as it is.
            if (place(main, facing, part).equals(neighborPos)) {
                // It counts only if it is this block with the expected part and facing. A part of
                // another computer there doesn't hold this one up.
                final boolean whole = neighborState.is(this) && neighborState.getValue(PART) == part
                        && neighborState.getValue(FACING) == facing;
                // Turning to air updates this part's own neighbours, which then fail this check,
                // and so on until every part is gone.
                return whole ? state : Blocks.AIR.defaultBlockState();
            }
        }
        return state;
    }

    /// The parts of a computer: the desk's three blocks, the monitor above its middle and the two blocks beside it.
    public enum Part implements StringRepresentable {
        /**
         * Arguments are name, row, column: MONITOR is one up, LEFT one to the left. The names are
         * saved in block states, so renaming one changes how saved worlds read.
         */
        MAIN("main", 0, 0),
        LEFT("left", 0, -1),
        RIGHT("right", 0, 1),
        MONITOR("monitor", 1, 0),
        TOP_LEFT("top_left", 1, -1),
        TOP_RIGHT("top_right", 1, 1);

        private final String name;
        private final int row;
        private final int column;

        Part(final String name, final int row, final int column) {
            this.name = name;
            this.row = row;
            this.column = column;
        }

        /// Blocks up from the main block.
        public int row() {
            return this.row;
        }

        /// Blocks to the computer's right of the main block; to its left when below 0.
        public int column() {
            return this.column;
        }

        @Override
        public String getSerializedName() {
            return this.name;
        }
    }
}
