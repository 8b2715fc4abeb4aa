// Stand-in for Fabric API's StorageView: one slot of a storage, as seen when iterating it.
package net.fabricmc.fabric.api.transfer.v1.storage;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public interface StorageView<T> {

    /** The resource held; the blank resource when the slot is empty. */
    T getResource();

    boolean isResourceBlank();

    long getAmount();

    /** The most of the current resource this slot can hold. */
    long getCapacity();

    /** Takes up to {@code maxAmount} of {@code resource} out of this slot; returns how much came out. */
    long extract(T resource, long maxAmount, TransactionContext transaction);
}
