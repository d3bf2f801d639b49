// Stand-in for NeoForge's EnergyHandler (not the real loader): only the members the project calls.
package net.neoforged.neoforge.transfer.energy;

import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** FE held by a block or item, moved in and out within transactions. */
public interface EnergyHandler {

    long getAmountAsLong();

    long getCapacityAsLong();

    /** Takes in up to {@code amount} FE and returns how much it took; undone if the transaction is. */
    int insert(int amount, TransactionContext transaction);

    /** Gives out up to {@code amount} FE and returns how much it gave; undone if the transaction is. */
    int extract(int amount, TransactionContext transaction);
}
