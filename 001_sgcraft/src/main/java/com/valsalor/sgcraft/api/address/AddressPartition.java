package com.valsalor.sgcraft.api.address;

import java.util.Optional;

/// How a world is cut into cells that share an address.
public interface AddressPartition {

    /// A cell is this many chunks across on each axis; every gate in it has the same address.
    int cellChunks();

    /// The symbol that ends addresses dialed from this world; empty when they end with no point of origin.
    Optional<Symbol> pointOfOrigin();
}
