// Stand-in for Fabric API's Storage: something resources of type T can be put into and taken out of.
package net.fabricmc.fabric.api.transfer.v1.storage;

import java.util.Iterator;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

/**
 * Moves go through a transaction: what insert and extract do is undone unless the outermost
 * transaction commits. Iterating lists the storage's current contents, one view per slot.
 */
public interface Storage<T> extends Iterable<StorageView<T>> {

    /** Whether insert may ever accept anything; false tells callers not to try. */
    default boolean supportsInsertion() {
        return true;
    }

    /** Puts up to {@code maxAmount} of {@code resource} in; returns how much went in. */
    long insert(T resource, long maxAmount, TransactionContext transaction);

    /** Whether extract may ever give anything; false tells callers not to try. */
    default boolean supportsExtraction() {
        return true;
    }

    /** Takes up to {@code maxAmount} of {@code resource} out; returns how much came out. */
    long extract(T resource, long maxAmount, TransactionContext transaction);

    @Override
    Iterator<StorageView<T>> iterator();
}
