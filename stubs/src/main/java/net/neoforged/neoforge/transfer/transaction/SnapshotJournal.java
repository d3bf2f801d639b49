// Stand-in for NeoForge's SnapshotJournal (not the real loader): only the members the project calls.
package net.neoforged.neoforge.transfer.transaction;

/** Something whose changes in a transaction are undone by putting back a snapshot taken before them. */
public abstract class SnapshotJournal<T> {

    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    /** Called before a change: takes a snapshot the first time the journal changes in the transaction. */
    public void updateSnapshots(final TransactionContext transaction) {
        final Transaction open = (Transaction) transaction;
        if (!open.recorded(this)) {
            open.record(this, this.createSnapshot());
        }
    }

    @SuppressWarnings("unchecked")
    void revert(final Object snapshot) {
        this.revertToSnapshot((T) snapshot);
    }
}
