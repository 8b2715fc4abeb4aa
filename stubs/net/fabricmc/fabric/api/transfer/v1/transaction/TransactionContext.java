// Stand-in for Fabric API's TransactionContext: the open transaction a storage move happens in.
package net.fabricmc.fabric.api.transfer.v1.transaction;

/** Storages record here how to undo a change and what to do once the change is kept. */
public interface TransactionContext {

    /** Runs {@code undo} if the transaction is aborted; undos run newest first. */
    void addRollback(Runnable undo);

    /** Runs {@code action} once the transaction commits. */
    void afterCommit(Runnable action);
}
