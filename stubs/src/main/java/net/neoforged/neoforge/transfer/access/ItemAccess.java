// Stand-in for NeoForge's ItemAccess (not the real loader): only the members the project calls.
package net.neoforged.neoforge.transfer.access;

import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Where an item stack of a capability's query lives, such as a slot: what it holds, and swapping it within a transaction. */
public interface ItemAccess {

    ItemResource getResource();

    int getAmount();

    /** Swaps up to {@code count} of what it holds for {@code resource}; how many were swapped. Undone if the transaction is. */
    int exchange(ItemResource resource, int count, TransactionContext transaction);
}
