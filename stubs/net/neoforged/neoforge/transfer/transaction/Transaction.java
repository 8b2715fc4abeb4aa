// Stand-in for NeoForge's Transaction: groups resource moves so they are all kept or all undone.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Opened with {@link #openRoot()} in try-with-resources. {@link #commit()} keeps the moves made in
 * it; closing it without a commit undoes them, newest first.
 */
public final class Transaction implements TransactionContext, AutoCloseable {
    private final Deque<Runnable> undos = new ArrayDeque<>();
    private final List<Runnable> onCommit = new ArrayList<>();
    private boolean open = true;

    private Transaction() {
    }

    public static Transaction openRoot() {
        return new Transaction();
    }

    @Override
    public void onAbort(Runnable undo) {
        requireOpen();
        undos.push(undo);
    }

    @Override
    public void onCommit(Runnable action) {
        requireOpen();
        onCommit.add(action);
    }

    /** Keeps every move made in this transaction and closes it. */
    public void commit() {
        requireOpen();
        open = false;
        undos.clear();
        onCommit.forEach(Runnable::run);
    }

    /** Undoes every move not committed, and closes the transaction. */
    @Override
    public void close() {
        if (open) {
            open = false;
            while (!undos.isEmpty()) {
                undos.pop().run();
            }
        }
    }

    private void requireOpen() {
        if (!open) {
            throw new IllegalStateException("Transaction is closed");
        }
    }
}
