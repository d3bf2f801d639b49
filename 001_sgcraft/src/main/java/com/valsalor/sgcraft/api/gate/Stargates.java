package com.valsalor.sgcraft.api.gate;

import com.valsalor.sgcraft.api.Cause;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/// The gates of the running server, loaded or not.
public interface Stargates {

    /// The gate whose base stands at the position.
    Optional<Stargate> at(GlobalPos position);

    /// Every gate in the world.
    Collection<Stargate> in(ResourceKey<Level> world);

    /// The most chevrons a gate can have, which is also the longest address it dials.
    int maxChevrons();

    /**
     * Another gate in the way gives a result rather than an exception; check the status before
     * reading the gate.
     */
    PlacementResult place(GatePlacement placement, Cause cause);
}
