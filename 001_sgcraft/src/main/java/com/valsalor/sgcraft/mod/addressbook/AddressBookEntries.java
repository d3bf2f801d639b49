package com.valsalor.sgcraft.mod.addressbook;

import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.addressbook.AddressBookEntry;

import java.util.List;

/// What the address books kept as lists of entries share.
public final class AddressBookEntries {

    private AddressBookEntries() {
    }

    /// Where the address stands in `entries`; -1 when it isn't there.
    public static int indexOf(final List<AddressBookEntry> entries, final Address address) {
        // Matches by address alone, with equals; names play no part. When an address appears
        // twice, the first one wins.
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).address().equals(address)) {
                return index;
            }
        }
        return -1;
    }
}
