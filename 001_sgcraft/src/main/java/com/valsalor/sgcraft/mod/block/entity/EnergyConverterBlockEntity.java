package com.valsalor.sgcraft.mod.block.entity;

import com.valsalor.sgcraft.mod.Platform;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.energy.FeRate;
import com.valsalor.sgcraft.mod.energy.FeSink;
import com.valsalor.sgcraft.mod.energy.GeStore;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/// An energy converter: each tick it takes gate energy from the store behind it (a ZPM device, see [GeStore]), up to
/// its [#rate()], and gives it as FE, at [FeRate#perGeOut()], to the block it faces; it takes only what that block
/// takes in, and nothing from blocks that don't give energy out.
public final class EnergyConverterBlockEntity extends BlockEntity {

    /// Gate energy moved a tick at a converter setting of 1.
    private static final double PER_TICK = 1_000.0;

    public EnergyConverterBlockEntity(final BlockPos pos, final BlockState state) {
        super(SGBlockEntityTypes.ENERGY_CONVERTER, pos, state);
    }

    /// The most gate energy a converter moves a tick: the server's converter setting times a thousand.
    public static double rate() {
        return SGServer.current().map(SGServer::config).orElse(SGConfig.DEFAULTS).converterRate() * PER_TICK;
    }

    /// Once a tick on the server: moves energy from the store behind to the block in front.
    public static void serverTick(final ServerLevel level, final BlockPos pos, final BlockState state,
                                  final EnergyConverterBlockEntity converter) {
        final Direction facing = state.getValue(DirectionalBlock.FACING);
        if (!(level.getBlockEntity(pos.relative(facing.getOpposite())) instanceof final GeStore store)) {
            return;
        }
        final BlockPos target = pos.relative(facing);
        // Offers the FE worth of at most one tick's rate, and no more than the store can give.
        final long offered = toFe(Math.min(rate(), store.givable()));
        // This is a simulated insert, so the store is drawn only for what the target would take. A
        // target that takes nothing leaves the store untouched.
        final long wanted = offered > 0L ? giveFe(level, target, facing.getOpposite(), offered, true) : 0L;
        if (wanted > 0L) {
            // Turns the FE wanted back into gate energy. The store then gives what it can, and
            // only that amount, as FE, is really inserted.
            final double given = store.give(wanted / FeRate.perGeOut());
            giveFe(level, target, facing.getOpposite(), toFe(given), false);
        }
    }

    /// Gives the block at `pos` up to `fe` FE through its `side`: straight to SGCraft's own blocks, through the loader
    /// to others. How much it took.
    private static long giveFe(final ServerLevel level, final BlockPos pos, final Direction side, final long fe, final boolean simulate) {
        return level.getBlockEntity(pos) instanceof final FeSink sink ? sink.insertFe(fe, simulate)
                : Platform.get().insertFe(level, pos, side, fe, simulate);
    }

    /// Whole FE that `ge` gate energy gives going out, allowing for the rounding of the rates.
    private static long toFe(final double ge) {
        // The small margin keeps rounding from losing a whole unit: 999.9999999 FE counts as 1000,
        // not 999.
        return (long) Math.floor(FeRate.toFeOut(ge) + 1.0E-6);
    }
}
