package com.valsalor.sgcraft.api.energy;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/// Reaches energy kept in another mod's units, offering it as gate energy; an element of the `energy_bridge`
/// registry.
public interface EnergyBridge {

    /// The block's energy seen through `side`; empty when the block keeps none this bridge reaches.
    Optional<EnergySource> sourceAt(ServerLevel level, BlockPos pos, Direction side);
}
