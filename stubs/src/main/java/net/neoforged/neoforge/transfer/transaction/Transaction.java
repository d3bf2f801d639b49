// Stand-in for NeoForge's Transaction (not the real loader): only the members the project calls.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A transaction: the changes made in it stand when it is committed, and are undone when it closes without one. */
public final class Transaction implements TransactionContext, AutoCloseable {
    /** Each journal that changed in this transaction, with its state from before. */
    private final Map<SnapshotJournal<?>, Object> snapshots = new LinkedHashMap<>();
    private boolean committed;

    private Transaction() {
    }

    /**
     * Makes no check for a transaction already open on this thread, where NeoForge throws.
     */
    public static Transaction openRoot() {
        return new Transaction();
    }

    public void commit() {
        this.committed = true;
        this.snapshots.clear();
    }

    /** Undoes what wasn't committed, the last change first. */
    @Override
    public void close() {
        if (!this.committed) {
            final List<Map.Entry<SnapshotJournal<?>, Object>> changes = new ArrayList<>(this.snapshots.entrySet());
            for (int i = changes.size() - 1; i >= 0; i--) {
                changes.get(i).getKey().revert(changes.get(i).getValue());
            }
            this.snapshots.clear();
        }
    }

    /** Keeps the journal's state from before its first change in this transaction. */
    void record(final SnapshotJournal<?> journal, final Object snapshot) {
        this.snapshots.putIfAbsent(journal, snapshot);
    }

    boolean recorded(final SnapshotJournal<?> journal) {
        return this.snapshots.containsKey(journal);
    }
}
