// Stand-in for DataFixerUpper's codecs: the primitive codecs and the combinators behind Codec's methods.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

final class Codecs {
    private Codecs() {
    }

    static final Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }

        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    static final Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer value) {
            return DataResult.success(ops.createInt(value));
        }

        @Override
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };

    static final Codec<Long> LONG = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Long value) {
            return DataResult.success(ops.createLong(value));
        }

        @Override
        public <T> DataResult<Long> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }
    };

    static final Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }

        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };

    static final Codec<ByteBuffer> BYTE_BUFFER = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ByteBuffer value) {
            return DataResult.success(ops.createByteList(value));
        }

        @Override
        public <T> DataResult<ByteBuffer> parse(DynamicOps<T> ops, T input) {
            return ops.getByteBuffer(input);
        }
    };

    static final Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Dynamic<?> value) {
            return value.convert(ops);
        }

        @Override
        public <T> DataResult<Dynamic<?>> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(new Dynamic<>(ops, input));
        }
    };

    /** {@code base} with both directions passed through functions that may fail. */
    static <A, S> Codec<S> mapped(Codec<A> base,
                                  Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return from.apply(value).flatMap(a -> base.encodeStart(ops, a));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(a -> to.apply(a).map(s -> s));
            }
        };
    }

    /** A list whose elements all use {@code element}; any failing element fails the list. */
    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> out = new ArrayList<>(value.size());
                for (int i = 0; i < value.size(); i++) {
                    DataResult<T> encoded = element.encodeStart(ops, value.get(i));
                    if (encoded.isError()) {
                        return encoded.prefixError("[" + i + "]: ");
                    }
                    out.add(encoded.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                DataResult<List<T>> elements = ops.getList(input);
                if (elements.isError()) {
                    return DataResult.error(elements::errorMessage);
                }
                List<T> in = elements.getOrThrow();
                List<A> out = new ArrayList<>(in.size());
                for (int i = 0; i < in.size(); i++) {
                    // DataFixerUpper's list codec keeps decoding past a bad element and returns
                    // the elements it could decode as a partial result alongside the error; this
                    // stub stops at the first bad element and returns no partial result.
                    DataResult<A> decoded = element.parse(ops, in.get(i));
                    if (decoded.isError()) {
                        DataResult<List<A>> failed = DataResult.error(decoded::errorMessage);
                        return failed.prefixError("[" + i + "]: ");
                    }
                    out.add(decoded.getOrThrow());
                }
                return DataResult.success(List.copyOf(out));
            }
        };
    }

    /** A required field named {@code name}. */
    static <A> MapCodec<A> field(Codec<A> codec, String name) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields) {
                T raw = fields.get(name);
                if (raw == null) {
                    return DataResult.error(() -> "Missing field \"" + name + "\"");
                }
                return codec.parse(ops, raw).prefixError(name + ": ");
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> fields) {
                return codec.encodeStart(ops, value).prefixError(name + ": ").map(encoded -> {
                    fields.put(name, encoded);
                    return fields;
                });
            }
        };
    }

    /** A field that may be absent; if {@code lenient}, an undecodable value reads as absent too. */
    static <A> MapCodec<Optional<A>> optionalField(Codec<A> codec, String name, boolean lenient) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> fields) {
                T raw = fields.get(name);
                if (raw == null) {
                    return DataResult.success(Optional.empty());
                }
                DataResult<A> decoded = codec.parse(ops, raw);
                if (decoded.isError() && lenient) {
                    return DataResult.success(Optional.empty());
                }
                return decoded.map(Optional::of).prefixError(name + ": ");
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> fields) {
                if (value.isEmpty()) {
                    return DataResult.success(fields);
                }
                return codec.encodeStart(ops, value.get()).prefixError(name + ": ").map(encoded -> {
                    fields.put(name, encoded);
                    return fields;
                });
            }
        };
    }

    /** {@code optional} reading an empty value as {@code defaultValue}; every value is written. */
    static <A> MapCodec<A> withDefault(MapCodec<Optional<A>> optional, A defaultValue) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields) {
                return optional.decode(ops, fields).map(value -> value.orElse(defaultValue));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> fields) {
                // DataFixerUpper's optionalFieldOf with a default leaves the field out when the
                // value equals the default; this stub writes every value, the default included.
                return optional.encode(Optional.of(value), ops, fields);
            }
        };
    }
}
