// Stand-in for NeoForge's TransactionContext (not the real loader): only the members the project calls.
package net.neoforged.neoforge.transfer.transaction;

/** An open transaction, as the handlers taking part in it see it. */
public interface TransactionContext {
}
