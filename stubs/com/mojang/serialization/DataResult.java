// Stand-in for DataFixerUpper's DataResult: a decoded/encoded value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    /** The value, or empty if this is an error. */
    public Optional<R> result() {
        return message == null ? Optional.ofNullable(value) : Optional.empty();
    }

    /** The error, or empty if this is a success. */
    public Optional<Error> error() {
        return message == null ? Optional.empty() : Optional.of(new Error(message));
    }

    /** The value; an error result throws {@link IllegalStateException} carrying its message. */
    public R getOrThrow() {
        if (message != null) {
            throw new IllegalStateException(message.get());
        }
        return value;
    }

    boolean isError() {
        return message != null;
    }

    String errorMessage() {
        return message.get();
    }

    <U> DataResult<U> map(Function<? super R, ? extends U> mapper) {
        return message == null ? success(mapper.apply(value)) : error(message);
    }

    <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> mapper) {
        return message == null ? mapper.apply(value) : error(message);
    }

    /** Same result, with {@code prefix} put before an error message. */
    DataResult<R> prefixError(String prefix) {
        if (message == null) {
            return this;
        }
        Supplier<String> inner = message;
        return error(() -> prefix + inner.get());
    }

    @Override
    public String toString() {
        return message == null ? "DataResult.success[" + value + "]" : "DataResult.error[" + message.get() + "]";
    }

    /** An error result's message. */
    public static final class Error {
        private final Supplier<String> message;

        private Error(Supplier<String> message) {
            this.message = message;
        }

        public String message() {
            return message.get();
        }
    }
}
