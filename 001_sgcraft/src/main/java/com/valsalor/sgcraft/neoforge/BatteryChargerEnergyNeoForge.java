/*
 * Adapts a battery charger to NeoForge's transactional energy handler as an insert-only FE store.
 * Amount and capacity come straight from the charger. Insertion is simulated first, and the
 * charger's stored value is journaled only when something would be accepted, so an aborted
 * transaction can put it back through revertToSnapshot.
 */
package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.mod.block.entity.BatteryChargerBlockEntity;

import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/// NeoForge FE energy exposure for battery chargers.
final class BatteryChargerEnergyNeoForge extends SnapshotJournal<Double> implements EnergyHandler {

    private final BatteryChargerBlockEntity charger;

    BatteryChargerEnergyNeoForge(final BatteryChargerBlockEntity charger) {
        this.charger = charger;
    }

    @Override
    public long getAmountAsLong() {
        return this.charger.feStored();
    }

    @Override
    public long getCapacityAsLong() {
        return BatteryChargerBlockEntity.feCapacity();
    }

    @Override
    public int insert(final int amount, final TransactionContext transaction) {
        // The simulated call finds how much fits, so no snapshot is taken for a transfer that
        // changes nothing, and the real insert uses exactly the accepted amount.
        final long accepted = this.charger.insertFe(amount, true);
        if (accepted > 0) {
            this.updateSnapshots(transaction);
            this.charger.insertFe(accepted, false);
        }

        return (int) accepted;
    }

    @Override
    public int extract(final int amount, final TransactionContext transaction) {
        return 0;
    }

    /**
     * The charger's raw stored double is snapshotted rather than its FE reading, so a rollback
     * restores the exact value.
     */
    @Override
    protected Double createSnapshot() {
        return this.charger.stored();
    }

    @Override
    protected void revertToSnapshot(final Double snapshot) {
        this.charger.setStored(snapshot);
    }
}
