package com.valsalor.sgcraft.api.address;

import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/// The addresses of the running server's worlds.
public interface Addressing {

    /// The address that reaches `position` when dialed from a gate in `from`; empty when the position is beyond
    /// what addresses name or its world has no symbol.
    Optional<Address> addressOf(GlobalPos position, ResourceKey<Level> from);

    /// How `world` is cut into cells.
    AddressPartition partition(ResourceKey<Level> world);
}
