package com.valsalor.sgcraft.mod.address;

import com.valsalor.sgcraft.api.address.Symbol;

import java.util.Optional;

/// What a world's addresses are made of: its layout, its group and the group's symbol (the ninth-chevron symbol),
/// and its own symbol within the group (the eighth).
public record WorldAddress(AddressLayout layout, String group, Optional<Symbol> groupSymbol, Optional<Symbol> worldSymbol) {

    /// Whether going from this to `other` changes the address of every gate in the world: the cells are cut or
    /// numbered differently.
    public boolean changesEveryAddress(final WorldAddress other) {
        // Only the cell size and the secret count here; a new group or symbol alone leaves this
        // false.
        return this.layout.cellChunks() != other.layout.cellChunks() || this.layout.secret() != other.layout.secret();
    }

    /// Whether it changes the addresses that reach the world from other worlds, of 8 and 9 symbols.
    public boolean changesLongAddresses(final WorldAddress other) {
        // Optionals compare by content, so gaining, losing or swapping a symbol all count as a
        // change.
        return !this.group.equals(other.group) || !this.groupSymbol.equals(other.groupSymbol)
               || !this.worldSymbol.equals(other.worldSymbol);
    }
}
