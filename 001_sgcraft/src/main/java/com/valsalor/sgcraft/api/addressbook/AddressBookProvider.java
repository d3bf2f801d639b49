package com.valsalor.sgcraft.api.addressbook;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/// Finds the address book an item holds; an element of the `address_book_provider` registry, so items of other
/// mods can serve as address books.
public interface AddressBookProvider {

    /// The book the stack holds, reading and writing the stack itself; empty when it holds none.
    Optional<AddressBook> of(ItemStack stack);
}
