/*
 * Wraps an FeSink as an insert-only NeoForge FE handler with transactional rollback. Insertion is
 * simulated, and the sink's stored value is journaled only when something would be accepted, just
 * before the real insert of that amount. If the transaction aborts, revertToSnapshot restores that
 * stored value. Extraction always yields zero.
 */
package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.mod.energy.FeSink;

import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/// NeoForge FE energy exposure for [FeSink] blocks.
final class FeSinkEnergyNeoForge extends SnapshotJournal<Double> implements EnergyHandler {

    private final FeSink sink;

    FeSinkEnergyNeoForge(final FeSink sink) {
        this.sink = sink;
    }

    @Override
    public long getAmountAsLong() {
        return this.sink.feAmount();
    }

    @Override
    public long getCapacityAsLong() {
        return this.sink.feLimit();
    }

    @Override
    public int insert(final int amount, final TransactionContext transaction) {
        // Simulating first avoids journaling a snapshot for a transaction that would not change
        // the sink.
        final long accepted = this.sink.insertFe(amount, true);
        if (accepted > 0) {
            this.updateSnapshots(transaction);
            this.sink.insertFe(accepted, false);
        }

        return (int) accepted;
    }

    @Override
    public int extract(final int amount, final TransactionContext transaction) {
        return 0;
    }

    @Override
    protected Double createSnapshot() {
        return this.sink.stored();
    }

    @Override
    protected void revertToSnapshot(final Double snapshot) {
        this.sink.setStored(snapshot);
    }
}
