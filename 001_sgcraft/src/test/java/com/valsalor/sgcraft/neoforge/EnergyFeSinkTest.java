/*
 * Wraps a TestFeSink with a 1,000,000 FE limit in FeSinkEnergyNeoForge and runs it through three
 * root transactions. The first is closed without commit, so its insert is rolled back. The second
 * commits two inserts that add up to 4000. The third asks for an extraction, which returns 0 and
 * leaves the stored amount unchanged.
 */
package com.valsalor.sgcraft.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsalor.sgcraft.mod.energy.TestFeSink;

import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

/// FE going into a sink through its NeoForge handler: kept when the transfer is committed, gone when it is undone,
/// and never drawn back out.
class EnergyFeSinkTest {

    @Test
    void aTransferStandsOnlyWhenCommittedAndNothingComesBackOut() {
        final TestFeSink sink = new TestFeSink(1_000_000.0);
        final EnergyHandler handler = new FeSinkEnergyNeoForge(sink);
        // Closing a root transaction without commit() aborts it, so the insert is visible inside
        // the block but gone once the block ends.
        try (Transaction transaction = Transaction.openRoot()) {
            assertEquals(1000, handler.insert(1000, transaction));
            assertEquals(1000L, handler.getAmountAsLong());
        }
        assertEquals(0L, handler.getAmountAsLong());
        try (Transaction transaction = Transaction.openRoot()) {
            handler.insert(1000, transaction);
            handler.insert(3000, transaction);
            transaction.commit();
        }
        assertEquals(4000L, handler.getAmountAsLong());
        try (Transaction transaction = Transaction.openRoot()) {
            assertEquals(0, handler.extract(1000, transaction));
        }
        assertEquals(4000L, handler.getAmountAsLong());
        // The reported capacity equals the limit the sink was built with, 1,000,000.
        assertEquals(sink.feLimit(), handler.getCapacityAsLong());
    }
}
