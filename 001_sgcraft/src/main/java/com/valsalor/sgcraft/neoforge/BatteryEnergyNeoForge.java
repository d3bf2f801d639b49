/*
 * Exposes a stack of battery items as one NeoForge FE handler, reached through an ItemAccess.
 * Non-battery resources read as empty and move nothing. Amount and capacity scale with the stack
 * count. Each transfer splits the requested FE across the stack, writes the new energy onto a
 * changed copy of the resource, and lets the access exchange the stack within the transaction.
 */
package com.valsalor.sgcraft.neoforge;

import com.valsalor.sgcraft.mod.item.BatteryItem;
import com.valsalor.sgcraft.mod.item.SGDataComponents;
import com.valsalor.sgcraft.mod.item.SGItems;

import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/// NeoForge FE energy for [com.valsalor.sgcraft.mod.item.BatteryItem]s, read and written through
/// the item's energy component.
final class BatteryEnergyNeoForge implements EnergyHandler {

    private final ItemAccess access;

    BatteryEnergyNeoForge(final ItemAccess access) {
        this.access = access;
    }

    private double stored(final ItemResource resource) {
        return resource.is(SGItems.BATTERY) ? BatteryItem.energy(resource.getComponents()) : 0.0;
    }

    @Override
    public long getAmountAsLong() {
        final ItemResource resource = this.access.getResource();
        return resource.is(SGItems.BATTERY) ? this.access.getAmount() * BatteryItem.fe(resource.getComponents()) : 0L;
    }

    @Override
    public long getCapacityAsLong() {
        return this.access.getResource().is(SGItems.BATTERY) ? this.access.getAmount() * BatteryItem.feCapacity() : 0L;
    }

    @Override
    public int insert(final int amount, final TransactionContext transaction) {
        return this.change(amount, transaction, true);
    }

    @Override
    public int extract(final int amount, final TransactionContext transaction) {
        return this.change(amount, transaction, false);
    }

    private int change(final int amount, final TransactionContext transaction, final boolean in) {
        final ItemResource resource = this.access.getResource();
        final int count = this.access.getAmount();
        if (count <= 0 || amount <= 0 || !resource.is(SGItems.BATTERY)) {
            return 0;
        }

        final double stored = this.stored(resource);
        // Integer division spreads the request per item. A request for 10 FE on a stack of 3 asks
        // at most 3 FE of each item. A request smaller than the count asks zero per item.
        final long each = BatteryItem.feMovable(stored, amount / count, in);
        if (each <= 0L) {
            return 0; // already min/max
        }

        final ItemResource changed = resource.with(SGDataComponents.ENERGY, BatteryItem.afterFe(stored, each, in));
        // The reported total is the per-item FE times the number of items the access actually
        // exchanged, so a partial exchange counts only what moved.
        return (int) (each * this.access.exchange(changed, count, transaction));
    }
}
