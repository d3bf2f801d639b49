package com.valsalor.sgcraft.api.address;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.ChunkPos;

/// Turns a cell of a world into position symbols and back; an element of the `address_reach` registry.
public interface AddressReach {

    /// The `count` position symbols of the cell holding `chunk`; empty when the cell lies beyond what that many
    /// symbols name.
    Optional<List<Symbol>> encode(ChunkPos chunk, AddressPartition partition, int count);

    /// The corner chunk of the cell the symbols name; empty when they name none.
    Optional<ChunkPos> decode(List<Symbol> symbols, AddressPartition partition);
}
