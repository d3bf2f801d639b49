package com.valsalor.sgcraft.api.addressbook;

import java.util.UUID;

/// The address books the server keeps for players.
public interface AddressBooks {

    /// The player's own book, kept by the server whether or not the player is online.
    AddressBook forPlayer(UUID player);
}
