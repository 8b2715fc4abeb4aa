// Stand-in for Fabric API's Transaction: groups storage moves so they are all kept or all undone.
package net.fabricmc.fabric.api.transfer.v1.transaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Opened with {@link #openOuter()}, used in try-with-resources. {@link #commit()} keeps the moves
 * made in it; closing it without a commit undoes them, newest first.
 */
public final class Transaction implements TransactionContext, AutoCloseable {
    private final Deque<Runnable> rollbacks = new ArrayDeque<>();
    private final List<Runnable> commitActions = new ArrayList<>();
    private boolean open = true;

    private Transaction() {
    }

    public static Transaction openOuter() {
        return new Transaction();
    }

    @Override
    public void addRollback(Runnable undo) {
        ensureOpen();
        rollbacks.push(undo);
    }

    @Override
    public void afterCommit(Runnable action) {
        ensureOpen();
        commitActions.add(action);
    }

    /** Keeps every move made in this transaction and closes it. */
    public void commit() {
        ensureOpen();
        open = false;
        rollbacks.clear();
        for (Runnable action : commitActions) {
            action.run();
        }
    }

    /** Undoes every move made in this transaction and closes it. */
    public void abort() {
        ensureOpen();
        open = false;
        while (!rollbacks.isEmpty()) {
            rollbacks.pop().run();
        }
    }

    /** Aborts unless already committed or aborted. */
    @Override
    public void close() {
        if (open) {
            abort();
        }
    }

    private void ensureOpen() {
        if (!open) {
            throw new IllegalStateException("Transaction is closed");
        }
    }
}
