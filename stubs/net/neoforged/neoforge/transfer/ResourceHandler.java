// Stand-in for NeoForge's ResourceHandler: indexed slots of a resource (items, ...) that can be filled and emptied.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * {@code size()} slots, each holding an amount of one resource. Moves happen inside a transaction and
 * return how much moved; the slot-free forms spread the move over the slots.
 */
public interface ResourceHandler<T> {
    int size();

    T getResource(int index);

    long getAmountAsLong(int index);

    long getCapacityAsLong(int index, T resource);

    boolean isValid(int index, T resource);

    int insert(int index, T resource, int amount, TransactionContext transaction);

    int extract(int index, T resource, int amount, TransactionContext transaction);

    /** Inserts into slots already holding {@code resource} first, then into the others, in order. */
    default int insert(T resource, int amount, TransactionContext transaction) {
        int moved = 0;
        for (boolean holding : new boolean[] {true, false}) {
            for (int i = 0; i < size() && moved < amount; i++) {
                if (resource.equals(getResource(i)) == holding) {
                    moved += insert(i, resource, amount - moved, transaction);
                }
            }
        }
        return moved;
    }

    /** Extracts from the slots in order. */
    default int extract(T resource, int amount, TransactionContext transaction) {
        int moved = 0;
        for (int i = 0; i < size() && moved < amount; i++) {
            moved += extract(i, resource, amount - moved, transaction);
        }
        return moved;
    }
}
