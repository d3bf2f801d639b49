package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.block.RingBlock;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.StargateBaseBlock;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

/// How gates form from their blocks: a base with a whole ring of unmerged ring blocks around it, standing or lying
/// flat, makes a gate when the last block goes in; a supergate base finds its ring at any radius. The ring's blocks
/// then merge, and unmerge when the gate breaks.
public final class GateFormation {

    /**
     * The four sideways directions; a base never faces up or down.
     */
    private static final Direction[] FACINGS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    /// Set while the mod sets gate blocks itself, so they don't try to form gates one by one.
    private static final ThreadLocal<Boolean> BUILDING = ThreadLocal.withInitial(() -> false);

    private GateFormation() {
    }

    /// Builds the frame's ring, all but its base, of unmerged ring and chevron blocks; blocks standing in water
    /// keep it.
    public static void buildRing(final ServerLevel level, final GateFrame frame) {
        building(() -> {
            for (final GateShape.Cell cell : frame.shape().ring()) {
                // The cell at (0, 0) is the base, which build() sets apart.
                if (cell.x() != 0 || cell.y() != 0) {
                    final Block block = frame.shape().isSupergate() ? SGBlocks.SUPERGATE_RING
                            : frame.shape().isChevron(cell) ? SGBlocks.STARGATE_CHEVRON : SGBlocks.STARGATE_RING;
                    final BlockPos pos = frame.block(cell);
                    level.setBlock(pos, wet(level, pos, block.defaultBlockState()), Block.UPDATE_ALL);
                }
            }
        });
    }

    /// Builds a whole gate, its base remembering its type and chevrons, without forming it.
    static void build(final ServerLevel level, final GateFrame frame, final ResourceKey<GateType> type, final int chevrons) {
        buildRing(level, frame);
        building(() -> {
            final Block base = frame.shape().isSupergate() ? SGBlocks.SUPERGATE_BASE : SGBlocks.STARGATE_BASE;
            level.setBlock(frame.base(), wet(level, frame.base(), base.defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, frame.facing())), Block.UPDATE_ALL);
        });
        // The base's block entity exists only once the base is set. What it remembers here is what
        // tryForm reads when the gate forms.
        if (level.getBlockEntity(frame.base()) instanceof StargateBaseBlockEntity entity) {
            entity.remember(type, chevrons, frame.orientation());
            entity.giveChevrons(chevrons);
        }
    }

    /// The state, waterlogged where water stands now.
    private static BlockState wet(final ServerLevel level, final BlockPos pos, final BlockState state) {
        // Only a water source waterlogs; flowing water or any other fluid leaves it dry.
        return state.setValue(BlockStateProperties.WATERLOGGED, level.getFluidState(pos).isSourceOfType(Fluids.WATER));
    }

    /// A base was placed: forms its gate if its ring is whole. `builder` owns the gate.
    public static Optional<SGStargate> basePlaced(final ServerLevel level, final BlockPos pos, final Optional<UUID> builder) {
        // Blocks set inside building() form no gate.
        if (BUILDING.get()) {
            return Optional.empty();
        }
        return SGServer.current().flatMap(server -> tryForm(server.stargates(), level, pos, builder));
    }

    /// A ring block was placed: forms the gate whose ring it completes, if any. `builder` owns the gate.
    public static Optional<SGStargate> ringPlaced(final ServerLevel level, final BlockPos pos, final Optional<UUID> builder) {
        if (BUILDING.get() || !(level.getBlockState(pos).getBlock() instanceof RingBlock ring)) {
            return Optional.empty();
        }
        return SGServer.current().flatMap(server -> {
            // Every frame whose ring could hold this block is tried, and the first whole one wins.
            for (final GateFrame frame : candidates(pos, ring.isSupergate())) {
                if (level.getBlockState(frame.base()).getBlock() instanceof StargateBaseBlock) {
                    final Optional<SGStargate> formed = tryForm(server.stargates(), level, frame.base(), builder);
                    if (formed.isPresent()) {
                        return formed;
                    }
                }
            }
            return Optional.empty();
        });
    }

    /// A block of a gate is gone, or changed into something else: the gate breaks.
    public static void partRemoved(final ServerLevel level, final BlockPos pos) {
        // The gate breaks only if the block now there isn't a part of the same kind. A ring block
        // merged or unmerged by merge() is still a part, so it keeps the gate.
        SGServer.current().ifPresent(server -> server.stargates().partAt(GlobalPos.of(level.dimension(), pos))
                .filter(gate -> !isPart(level.getBlockState(pos), gate.frame().shape().isSupergate()))
                .ifPresent(gate -> server.stargates().unform(gate, level)));
    }

    /// The player who placed the block owns the gate it completes: formed here when the block's onPlace is still to
    /// come, as when the loader places it from an item, or formed this tick and owned by no one.
    public static void claim(final ServerLevel level, final BlockPos pos, final Player player) {
        final Optional<UUID> builder = Optional.of(player.getUUID());
        // The block is tried first as a base, then as a ring block.
        if (basePlaced(level, pos, builder).or(() -> ringPlaced(level, pos, builder)).isPresent()) {
            return;
        }
        // A gate formed this very tick was formed by the block's own placing, before the player
        // was known.
        SGServer.current().flatMap(server -> server.stargates().partAt(GlobalPos.of(level.dimension(), pos)))
                .filter(gate -> gate.formedAt() == level.getGameTime())
                .ifPresent(gate -> gate.claim(player.getUUID()));
    }

    /// Breaks the whole ring of the gate whose base stands at `pos`, without drops.
    public static void breakRing(final ServerLevel level, final BlockPos pos) {
        SGServer.current().flatMap(server -> server.stargates().partAt(GlobalPos.of(level.dimension(), pos)))
                .ifPresent(gate -> {
                    for (final BlockPos part : gate.frame().ring()) {
                        // The base stays.
                        if (!part.equals(gate.frame().base())) {
                            level.setBlock(part, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        }
                    }
                });
    }

    /// Merges or unmerges the ring's blocks.
    static void merge(final ServerLevel level, final GateFrame frame, final boolean merged) {
        building(() -> {
            for (final BlockPos pos : frame.ring()) {
                final BlockState state = level.getBlockState(pos);
                if (state.getBlock() instanceof RingBlock && state.getValue(RingBlock.MERGED) != merged) {
                    // UPDATE_CLIENTS sends the change to clients without updating neighbours. The
                    // block stays a RingBlock, so partRemoved doesn't break the gate.
                    level.setBlock(pos, state.setValue(RingBlock.MERGED, merged), Block.UPDATE_CLIENTS);
                }
            }
        });
    }

    /// Forms the gate of the base at `pos`, trying the way its base remembers first.
    private static Optional<SGStargate> tryForm(final SGStargates gates, final ServerLevel level, final BlockPos pos,
                                               final Optional<UUID> builder) {
        final BlockState state = level.getBlockState(pos);
        // The base must be a base block, not already part of a gate, and have its block entity.
        if (!(state.getBlock() instanceof StargateBaseBlock base)
            || gates.partAt(GlobalPos.of(level.dimension(), pos)).isPresent()
            || !(level.getBlockEntity(pos) instanceof StargateBaseBlockEntity entity)) {
            return Optional.empty();
        }
        final Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        final List<GateFrame> frames = new ArrayList<>();
        if (base.isSupergate()) {
            // Radii are tried from the smallest up, so the smallest whole ring wins.
            for (int radius = GateShape.MIN_SUPERGATE; radius <= GateShape.MAX_SUPERGATE; radius++) {
                frames.add(new GateFrame(pos, facing, GateShape.supergate(radius)));
            }
        } else {
            // The remembered orientation comes first, then every orientation in turn.
            frames.add(new GateFrame(pos, facing, entity.orientation(), GateShape.STANDARD));
            for (final GateOrientation orientation : GateOrientation.values()) {
                frames.add(new GateFrame(pos, facing, orientation, GateShape.STANDARD));
            }
        }
        for (final GateFrame frame : frames) {
            if (whole(gates, level, frame)) {
                // A type that is unset or no longer registered gives the default type.
                Holder<GateType> type = entity.type().<Holder<GateType>>flatMap(key -> gates.types().get(key))
                        .orElseGet(gates::defaultType);
                // An Ori type forms only on a supergate; a standard ring takes the default type.
                if (SGGateTypes.kind(type.value()).isOri() && !frame.shape().isSupergate()) {
                    type = gates.defaultType();
                }
                // An Ori gate always has OriGate.CHEVRONS. Any other gate keeps its remembered
                // count unless it is below MIN_CHEVRONS.
                final int chevrons = SGGateTypes.kind(type.value()).isOri() ? OriGate.CHEVRONS
                        : entity.chevrons() >= SGStargate.MIN_CHEVRONS ? entity.chevrons() : gates.defaultChevrons();
                return Optional.of(gates.form(level, frame, type, chevrons, builder));
            }
        }
        return Optional.empty();
    }

    /// Whether each block of the frame's ring but the base is a ring block of the base's kind, free of any gate.
    private static boolean whole(final SGStargates gates, final ServerLevel level, final GateFrame frame) {
        for (final BlockPos pos : frame.ring()) {
            if (!pos.equals(frame.base()) && (!isPart(level.getBlockState(pos), frame.shape().isSupergate())
                                              || gates.partAt(GlobalPos.of(level.dimension(), pos)).isPresent())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPart(final BlockState state, final boolean supergate) {
        // Supergate blocks go only with supergate frames, and standard blocks only with standard
        // ones.
        return state.getBlock() instanceof RingBlock ring && ring.isSupergate() == supergate
               || state.getBlock() instanceof StargateBaseBlock base && base.isSupergate() == supergate;
    }

    /// The frames whose ring holds a block at `pos`.
    private static List<GateFrame> candidates(final BlockPos pos, final boolean supergate) {
        final List<GateFrame> frames = new ArrayList<>();
        for (final Direction facing : FACINGS) {
            final List<GateFrame> shapes = new ArrayList<>();
            if (supergate) {
                for (int radius = GateShape.MIN_SUPERGATE; radius <= GateShape.MAX_SUPERGATE; radius++) {
                    shapes.add(new GateFrame(BlockPos.ZERO, facing, GateShape.supergate(radius)));
                }
            } else {
                for (final GateOrientation orientation : GateOrientation.values()) {
                    shapes.add(new GateFrame(BlockPos.ZERO, facing, orientation, GateShape.STANDARD));
                }
            }
            for (final GateFrame shape : shapes) {
                for (final GateShape.Cell cell : shape.shape().ring()) {
                    final BlockPos offset = shape.block(cell);
                    // The base is placed so this cell lands on `pos`: base = pos - offset. A cell
                    // at (0, 3, 0) from the base gives base = pos - (0, 3, 0). The list holds
                    // every facing, shape and ring cell.
                    frames.add(new GateFrame(pos.offset(-offset.getX(), -offset.getY(), -offset.getZ()), facing,
                                             shape.orientation(), shape.shape()));
                }
            }
        }
        return frames;
    }

    private static void building(final Runnable work) {
        // The old value is restored, not cleared, so a nested call keeps the flag set for its
        // caller. `finally` restores it even when the work throws.
        final boolean before = BUILDING.get();
        BUILDING.set(true);
        try {
            work.run();
        } finally {
            BUILDING.set(before);
        }
    }
}
