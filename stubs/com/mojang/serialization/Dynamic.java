// Stand-in for DataFixerUpper's Dynamic: a value kept together with the ops of its format.
package com.mojang.serialization;

public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    /** This value rebuilt in {@code out}'s format. */
    <U> DataResult<U> convert(DynamicOps<U> out) {
        return ops.convertTo(out, value);
    }
}
