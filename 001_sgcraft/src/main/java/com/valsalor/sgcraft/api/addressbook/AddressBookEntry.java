package com.valsalor.sgcraft.api.addressbook;

import com.valsalor.sgcraft.api.address.Address;

import net.minecraft.network.chat.Component;

/// One address in a book, with the name it is listed under.
public record AddressBookEntry(Address address, Component name) {
}
