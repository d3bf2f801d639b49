package com.valsalor.sgcraft.mod.power;

import com.valsalor.sgcraft.api.energy.EnergyBridge;
import com.valsalor.sgcraft.api.energy.EnergySource;
import com.valsalor.sgcraft.mod.Platform;
import com.valsalor.sgcraft.mod.energy.FeRate;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/// Reaches the FE that other mods' blocks give out, through the loader ([Platform]), offering it as gate energy
/// bought at [FeRate#perGeIn()]: the `energy_bridge` registry's `sgcraft:fe`. A block giving no FE now is no source.
public final class FeBridge implements EnergyBridge {

    @Override
    public Optional<EnergySource> sourceAt(final ServerLevel level, final BlockPos pos, final Direction side) {
        // A simulated pull of as much as possible only probes the block. A block giving nothing
        // now offers no source.
        return Platform.get().extractFe(level, pos, side, Long.MAX_VALUE, true) > 0L
                ? Optional.of(new Source(level, pos, side)) : Optional.empty();
    }

    private record Source(ServerLevel level, BlockPos pos, Direction side) implements EnergySource {

        @Override
        public long available() {
            return toGe(Platform.get().extractFe(this.level, this.pos, this.side, Long.MAX_VALUE, true));
        }

        @Override
        public int draw(final int amount, final boolean simulate) {
            // A negative amount asks for nothing. The small nudge stops floating error from
            // flooring a whole FE away. For example, 3 gate energy at 2.5 FE each asks for 7 FE.
            final long fe = (long) Math.floor(Math.max(0, amount) * FeRate.perGeIn() + 1.0E-6);
            final long wanted = Platform.get().extractFe(this.level, this.pos, this.side, fe, true);
            final long given = toGe(wanted);
            if (!simulate && given > 0L) {
                // Takes only the FE the whole gate energy given costs, rounded up, so fractions
                // left over stay in the block. For example, 2 gate energy at 2.5 costs 5 FE.
                Platform.get().extractFe(this.level, this.pos, this.side, (long) Math.ceil(given * FeRate.perGeIn() - 1.0E-6), false);
            }
            // given comes from FE asked for about amount, so it is no more than amount and fits an
            // int.
            return (int) given;
        }

        /// Whole gate energy `fe` FE buys.
        private static long toGe(final long fe) {
            return (long) Math.floor(FeRate.toGeIn(fe) + 1.0E-6);
        }
    }
}
