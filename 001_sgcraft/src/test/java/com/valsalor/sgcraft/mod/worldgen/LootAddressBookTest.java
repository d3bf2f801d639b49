/*
 * Checks that GateAddressBookFunction.book turns a blank written book into a tattered copy, with
 * generation 3, whose first page names one of the given gate addresses, and that an empty address
 * list gives an empty stack. One seeded random source is shared across twenty rolls, so the run
 * repeats exactly and still shows both addresses being picked.
 */
package com.valsalor.sgcraft.mod.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.address.Address;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/// The books `sgcraft:gate_address_book` writes.
class LootAddressBookTest {

    /**
     * Parsed once for the class; orElseThrow makes a malformed literal fail at class set-up
     * instead of leaving the list short.
     */
    private static final List<Address> ADDRESSES = List.of(Address.parse("ABCD-EFG").orElseThrow(),
                                                           Address.parse("HIJK-LMN").orElseThrow());

    @Test
    void theBookIsATatteredCopyNamingOneOfTheAddresses() {
        final Set<String> named = new HashSet<>();
        final RandomSource random = RandomSource.create(7L);
        // Twenty rolls from seed 7 must between them name both addresses, so a book that always
        // named the first address would fail the final assertion.
        for (int roll = 0; roll < 20; roll++) {
            final ItemStack book = GateAddressBookFunction.book(new ItemStack(Items.WRITTEN_BOOK), ADDRESSES, random);
            final WrittenBookContent content = book.get(DataComponents.WRITTEN_BOOK_CONTENT);
            assertNotNull(content, "The book has nothing written in it");
            assertEquals(3, content.generation(), "The book isn't tattered");
            final String page = content.pages().getFirst().raw().getString();
            // Collects each address whose text appears on the first page; only the first page is
            // read.
            ADDRESSES.stream().map(Address::toString).filter(page::contains).forEach(named::add);
        }
        assertEquals(Set.of("ABCD-EFG", "HIJK-LMN"), named, "The books don't name the addresses at random");
    }

    @Test
    void withoutAGateThereIsNoBook() {
        assertTrue(GateAddressBookFunction.book(new ItemStack(Items.WRITTEN_BOOK), List.of(), RandomSource.create(7L)).isEmpty());
    }
}
