// Stand-in for NeoForge's TransactionContext: the open transaction a resource move happens in.
package net.neoforged.neoforge.transfer.transaction;

/** Handlers record here how to undo a change, and what to do once the change is kept. */
public interface TransactionContext {
    /** Runs {@code undo} if the transaction is aborted; undos run newest first. */
    void onAbort(Runnable undo);

    /** Runs {@code action} once the transaction commits. */
    void onCommit(Runnable action);
}
