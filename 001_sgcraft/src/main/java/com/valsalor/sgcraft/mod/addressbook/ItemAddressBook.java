/*
 * Wraps an item stack and treats its ADDRESSES data component as an ordered list of entries. Every
 * call reads the list afresh from the stack, and each change copies it, edits the copy and stores
 * it back through write. Lookups go through AddressBookEntries.indexOf, which takes the first
 * entry with an equal address; remove also reads LOCKED_ADDRESSES, which this class never writes.
 */
package com.valsalor.sgcraft.mod.addressbook;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.addressbook.AddressBook;
import com.valsalor.sgcraft.api.addressbook.AddressBookEntry;
import com.valsalor.sgcraft.mod.item.SGDataComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/// The address book an item, a PDD, holds in itself: its addresses travel with the item and with copies of it. The
/// book reads and writes the stack it was made for, so it follows later changes to it. It holds at most
/// [#MAX_ENTRIES] addresses; those the server gave it as locked defaults can't be removed.
public final class ItemAddressBook implements AddressBook {

    public static final int MAX_ENTRIES = 200;

    private final ItemStack stack;

    private ItemAddressBook(final ItemStack stack) {
        this.stack = stack;
    }

    /// The book the stack holds.
    public static AddressBook of(final ItemStack stack) {
        return new ItemAddressBook(stack);
    }

    /**
     * A stack without the component reads as an empty book; the component appears with the first
     * successful change, and from then on DefaultAddresses.fill leaves the stack alone.
     */
    private List<AddressBookEntry> entries() {
        return this.stack.getOrDefault(SGDataComponents.ADDRESSES, List.of());
    }

    private void write(final List<AddressBookEntry> entries) {
        // The stored list is an unmodifiable copy, which is why every change first copies it into
        // an ArrayList.
        this.stack.set(SGDataComponents.ADDRESSES, List.copyOf(entries));
    }

    private int indexOf(final Address address) {
        return AddressBookEntries.indexOf(this.entries(), address);
    }

    @Override
    public ActionResult add(final Address address, final MutableComponent name, final Cause cause) {
        // A duplicate is reported before the size check, so adding an address already in a full
        // book gives NO_CHANGE, not NOT_POSSIBLE.
        if (this.indexOf(address) >= 0) {
            return ActionResult.NO_CHANGE;
        }
        if (this.size() >= MAX_ENTRIES) {
            return ActionResult.NOT_POSSIBLE;
        }
        final List<AddressBookEntry> entries = new ArrayList<>(this.entries());
        entries.add(new AddressBookEntry(address, name));
        this.write(entries);
        return ActionResult.DONE;
    }

    @Override
    public ActionResult remove(final Address address, final Cause cause) {
        final int index = this.indexOf(address);
        if (index < 0) {
            return ActionResult.NOT_POSSIBLE;
        }
        // The lookup comes first, so an address that is locked but no longer in the book gives
        // NOT_POSSIBLE rather than DENIED.
        if (this.stack.getOrDefault(SGDataComponents.LOCKED_ADDRESSES, List.of()).contains(address)) {
            return ActionResult.DENIED;
        }
        final List<AddressBookEntry> entries = new ArrayList<>(this.entries());
        entries.remove(index);
        this.write(entries);
        return ActionResult.DONE;
    }

    @Override
    public ActionResult rename(final Address address, final MutableComponent name, final Cause cause) {
        final int index = this.indexOf(address);
        if (index < 0) {
            return ActionResult.NOT_POSSIBLE;
        }
        final List<AddressBookEntry> entries = new ArrayList<>(this.entries());
        // Names compare as plain text, so a new name that differs only in style or colour, say a
        // red Home for Home, gives NO_CHANGE and is not stored.
        if (entries.get(index).name().getString().equals(name.getString())) {
            return ActionResult.NO_CHANGE;
        }
        entries.set(index, new AddressBookEntry(address, name));
        this.write(entries);
        return ActionResult.DONE;
    }

    @Override
    public ActionResult move(final Address address, final int index, final Cause cause) {
        final int from = this.indexOf(address);
        if (from < 0 || index < 0 || index >= this.size()) {
            return ActionResult.NOT_POSSIBLE;
        }
        if (from == index) {
            return ActionResult.NO_CHANGE;
        }
        final List<AddressBookEntry> entries = new ArrayList<>(this.entries());
        // Removing first makes index a place in the shortened list, so the entry ends there:
        // moving A to 2 in [A, B, C] leaves [B, C], then [B, C, A].
        entries.add(index, entries.remove(from));
        this.write(entries);
        return ActionResult.DONE;
    }

    @Override
    public Optional<AddressBookEntry> find(final Address address) {
        final int index = this.indexOf(address);
        return index < 0 ? Optional.empty() : Optional.of(this.entries().get(index));
    }

    @Override
    public Stream<AddressBookEntry> stream() {
        return this.entries().stream();
    }

    @Override
    public int size() {
        return this.entries().size();
    }
}
