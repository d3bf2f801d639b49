/*
 * Checks the address book that ItemAddressBook reads and writes directly on a PDD item stack. Each
 * add, move, rename and remove returns an ActionResult, and the stack's locked addresses and the
 * entry limit restrict those changes. DefaultAddresses loads the JSON file of entries that new
 * PDDs start with, from the config folder TestPlatform installs.
 */
package com.valsalor.sgcraft.mod.addressbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.addressbook.AddressBook;
import com.valsalor.sgcraft.mod.TestPlatform;
import com.valsalor.sgcraft.mod.item.SGDataComponents;
import com.valsalor.sgcraft.mod.item.SGItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/// A PDD's address book, kept in the item, and the file of the default addresses new PDDs take.
class AddressBookTest {

    /**
     * One cause for every change, tied to a bare server that is never started.
     */
    private static final Cause CAUSE = Cause.of(new MinecraftServer());

    private static Address address(final String text) {
        return Address.parse(text).orElseThrow();
    }

    @Test
    void aPddsBookAddsMovesRenamesAndRemovesInTheStackItself() {
        final ItemStack pdd = new ItemStack(SGItems.PDD);
        final AddressBook book = ItemAddressBook.of(pdd);
        assertEquals(ActionResult.DONE, book.add(address("ABCD-EFG"), Component.literal("One"), CAUSE));
        // Adding an address that is already there changes nothing, even under a new name.
        assertEquals(ActionResult.NO_CHANGE, book.add(address("ABCD-EFG"), Component.literal("Again"), CAUSE));
        assertEquals(ActionResult.DONE, book.add(address("HIJK-LMN"), Component.literal("Two"), CAUSE));
        // Moving to index 0 puts "Two" first. With only two entries, index 2 is past the end and
        // can't be reached.
        assertEquals(ActionResult.DONE, book.move(address("HIJK-LMN"), 0, CAUSE));
        assertEquals(ActionResult.NOT_POSSIBLE, book.move(address("HIJK-LMN"), 2, CAUSE));
        assertEquals(ActionResult.DONE, book.rename(address("ABCD-EFG"), Component.literal("Uno"), CAUSE));
        assertEquals(ActionResult.NO_CHANGE, book.rename(address("ABCD-EFG"), Component.literal("Uno"), CAUSE));
        assertEquals(List.of("Two", "Uno"), book.stream().map(entry -> entry.name().getString()).toList());
        // The entries travel with a copy; the book follows its stack.
        final ItemStack copy = pdd.copy();
        assertEquals(ActionResult.DONE, book.remove(address("ABCD-EFG"), CAUSE));
        assertEquals(ActionResult.NOT_POSSIBLE, book.remove(address("ABCD-EFG"), CAUSE));
        assertEquals(2, ItemAddressBook.of(copy).size());
        assertEquals(1, ItemAddressBook.of(pdd).size());
    }

    @Test
    void lockedAddressesStayAndAFullBookTakesNoMore() {
        final ItemStack pdd = new ItemStack(SGItems.PDD);
        final AddressBook book = ItemAddressBook.of(pdd);
        final String symbols = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // Each address is "A" plus two letters picked by i / 26 and i % 26, so i = 27 gives "ABB".
        // The names stay distinct up to 676 entries.
        for (int i = 0; i < ItemAddressBook.MAX_ENTRIES; i++) {
            book.add(address("A" + symbols.charAt(i / symbols.length()) + symbols.charAt(i % symbols.length())), Component.literal(""), CAUSE);
        }
        assertEquals(ActionResult.NOT_POSSIBLE, book.add(address("BAA"), Component.literal(""), CAUSE));
        // The lock is read from the stack's component when remove is called. Setting it after the
        // adds still denies removing AAA, while the unlocked AAB can go.
        pdd.set(SGDataComponents.LOCKED_ADDRESSES, List.of(address("AAA")));
        assertEquals(ActionResult.DENIED, book.remove(address("AAA"), CAUSE));
        assertEquals(ActionResult.DONE, book.remove(address("AAB"), CAUSE));
    }

    @Test
    void defaultAddressesReadFromTheirFile(@TempDir final Path config) throws IOException {
        TestPlatform.install(config);
        // With no file, the defaults are an empty list rather than an error.
        assertEquals(List.of(), DefaultAddresses.load(), "Without a file");
        Files.writeString(config.resolve(DefaultAddresses.FILE_NAME), """
                [{"address": "ABCD-EFG", "name": "Home", "locked": true}, {"address": "HIJK-LMN", "name": "Work"}]""");
        final List<DefaultAddresses.Entry> defaults = DefaultAddresses.load();
        assertEquals(2, defaults.size());
        assertTrue(defaults.getFirst().locked() && !defaults.getLast().locked());
        assertEquals("Home", defaults.getFirst().entry().name().getString());
        // A single address that doesn't parse makes the whole file load as empty.
        Files.writeString(config.resolve(DefaultAddresses.FILE_NAME), "[{\"address\": \"not one\"}]");
        assertEquals(List.of(), DefaultAddresses.load(), "A file that doesn't read");
    }
}
