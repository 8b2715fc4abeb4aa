// Stand-in for DataFixerUpper's Codec: encodes a value into, and decodes it from, any DynamicOps format.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.LongStream;

public interface Codec<A> {
    Codec<String> STRING = Codecs.STRING;
    Codec<Integer> INT = Codecs.INT;
    Codec<Long> LONG = Codecs.LONG;
    Codec<LongStream> LONG_STREAM = LONG.listOf().xmap(
            list -> list.stream().mapToLong(Long::longValue), stream -> stream.boxed().toList());
    Codec<Boolean> BOOL = Codecs.BOOL;
    /** Bytes, stored as a list of byte numbers. */
    Codec<ByteBuffer> BYTE_BUFFER = Codecs.BYTE_BUFFER;
    /** Any value, kept as-is with its format; encoding converts it into the target format. */
    Codec<Dynamic<?>> PASSTHROUGH = Codecs.PASSTHROUGH;

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** A string codec that fails on strings shorter than {@code min} or longer than {@code max}. */
    static Codec<String> string(int min, int max) {
        Function<String, DataResult<String>> check = s -> s.length() >= min && s.length() <= max
                ? DataResult.success(s)
                : DataResult.error(() -> "String \"" + s + "\" length " + s.length() + " is not in [" + min + ", " + max + "]");
        return Codecs.mapped(Codecs.STRING, check, check);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return Codecs.mapped(this, a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return Codecs.mapped(this, to, s -> DataResult.success(from.apply(s)));
    }

    default Codec<List<A>> listOf() {
        return Codecs.list(this);
    }

    /** A required field: a missing or undecodable value is an error. */
    default MapCodec<A> fieldOf(String name) {
        return Codecs.field(this, name);
    }

    /** An optional field: absent reads as empty, an undecodable value is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return Codecs.optionalField(this, name, false);
    }

    /** An optional field: absent reads as {@code defaultValue}, an undecodable value is an error. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return Codecs.withDefault(Codecs.optionalField(this, name, false), defaultValue);
    }

    /** An optional field: absent or undecodable reads as empty. */
    default MapCodec<Optional<A>> lenientOptionalFieldOf(String name) {
        return Codecs.optionalField(this, name, true);
    }

    /** An optional field: absent or undecodable reads as {@code defaultValue}. */
    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        return Codecs.withDefault(Codecs.optionalField(this, name, true), defaultValue);
    }
}
