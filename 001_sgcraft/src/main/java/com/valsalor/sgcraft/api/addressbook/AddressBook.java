package com.valsalor.sgcraft.api.addressbook;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.address.Address;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.network.chat.MutableComponent;

/// An ordered list of named addresses, each address at most once. Changes answer [ActionResult#NOT_POSSIBLE]
/// when the book is full or the address is missing, [ActionResult#NO_CHANGE] when it is already as asked.
public interface AddressBook {

    /// Adds the address at the end.
    ActionResult add(Address address, MutableComponent name, Cause cause);

    /**
     * Answers NOT_POSSIBLE when the address isn't in the book.
     */
    ActionResult remove(Address address, Cause cause);

    ActionResult rename(Address address, MutableComponent name, Cause cause);

    /// Moves the address to `index`, counted from 0.
    ActionResult move(Address address, int index, Cause cause);

    /**
     * Empty when the address isn't in the book; no more than one entry can match, as each address
     * appears once.
     */
    Optional<AddressBookEntry> find(Address address);

    /// The entries in order.
    Stream<AddressBookEntry> stream();

    int size();

    default boolean isEmpty() {
        return this.size() == 0;
    }
}
