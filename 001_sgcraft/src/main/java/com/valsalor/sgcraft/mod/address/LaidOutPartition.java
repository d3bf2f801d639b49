package com.valsalor.sgcraft.mod.address;

import com.valsalor.sgcraft.api.address.AddressPartition;
import com.valsalor.sgcraft.api.address.Symbol;

import java.util.Optional;

/// A world's partition as its layout sets it; with an order, its cells are numbered in that secret order.
public record LaidOutPartition(int cellChunks, Optional<Symbol> pointOfOrigin, Optional<SecretOrder> order)
        implements AddressPartition {

    public LaidOutPartition {
        // GridReach divides chunk coordinates by the cell size, so zero or less has no meaning
        // there.
        if (cellChunks < 1) {
            throw new IllegalArgumentException("A cell is at least one chunk across, not " + cellChunks);
        }
    }
}
