// Stand-in for Forge's LazyOptional: a capability answer made on first use and withdrawn on invalidation.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Holds what a supplier makes, made on the first {@link #resolve()} and kept. After
 * {@link #invalidate()} it is empty for good, so holders stop using a removed block's storage.
 */
public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final @Nullable Supplier<? extends T> supplier;
    private @Nullable T value;
    private boolean valid;

    private LazyOptional(@Nullable Supplier<? extends T> supplier) {
        this.supplier = supplier;
        this.valid = supplier != null;
    }

    public static <T> LazyOptional<T> of(Supplier<? extends T> supplier) {
        if (supplier == null) {
            throw new IllegalArgumentException("null supplier");
        }
        return new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    /** This same optional seen as holding an X; the caller vouches for the type. */
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    public synchronized boolean isPresent() {
        return valid;
    }

    /** The value, made now if it was not yet; empty when invalidated. A supplier that makes null fails. */
    public synchronized Optional<T> resolve() {
        if (!valid) {
            return Optional.empty();
        }
        if (value == null) {
            value = supplier.get();
            if (value == null) {
                throw new IllegalStateException("LazyOptional supplier returned null");
            }
        }
        return Optional.of(value);
    }

    public T orElse(T other) {
        return resolve().orElse(other);
    }

    /** Withdraws the value: from now on this is empty. */
    public synchronized void invalidate() {
        valid = false;
        value = null;
    }
}
