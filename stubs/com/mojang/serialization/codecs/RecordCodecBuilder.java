// Stand-in for DataFixerUpper's RecordCodecBuilder: builds a record codec from named fields and a constructor.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One member of a record: how to read it from the record ({@code getter}) and its map codec. */
public final class RecordCodecBuilder<O, F> {
    /**
     * One shared, non-generic Instance serves every record type here, whereas the library hands
     * out a fresh Instance typed by the record through RecordCodecBuilder.instance().
     */
    private static final Instance INSTANCE = new Instance();

    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    /** A codec for a map value holding the record's fields. */
    public static <O> Codec<O> create(Function<Instance, RecordCodecBuilder<O, O>> builder) {
        MapCodec<O> fieldsCodec = mapCodec(builder);
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, O value) {
                DataResult<Map<String, T>> fields = fieldsCodec.encode(value, ops, new LinkedHashMap<>());
                Optional<DataResult.Error> error = fields.error();
                if (error.isPresent()) {
                    // The error is rebuilt from its message alone, so any partial result the field
                    // encoding carried is dropped, which the library's DataResult would keep.
                    return DataResult.error(error.get()::message);
                }
                return DataResult.success(ops.createMap(fields.getOrThrow()));
            }

            @Override
            public <T> DataResult<O> parse(DynamicOps<T> ops, T input) {
                DataResult<Map<String, T>> fields = ops.getMap(input);
                Optional<DataResult.Error> error = fields.error();
                if (error.isPresent()) {
                    return DataResult.error(error.get()::message);
                }
                return fieldsCodec.decode(ops, fields.getOrThrow());
            }
        };
    }

    /** The record's fields as a map codec, to be merged into another record. */
    public static <O> MapCodec<O> mapCodec(Function<Instance, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(INSTANCE).codec;
    }

    private <T> DataResult<F> decodeField(DynamicOps<T> ops, Map<String, T> fields) {
        return codec.decode(ops, fields);
    }

    private <T> DataResult<Map<String, T>> encodeField(O record, DynamicOps<T> ops, Map<String, T> fields) {
        return codec.encode(getter.apply(record), ops, fields);
    }

    /** Joins members into one record codec; {@code constructor} gets the decoded values in order. */
    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> members, Function<Object[], O> constructor) {
        MapCodec<O> joined = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> fields) {
                // Unlike the library, where members are combined through an applicative Instance,
                // the stub decodes every member in list order against the same field map and
                // collects all failures before deciding.
                Object[] values = new Object[members.size()];
                List<String> errors = new ArrayList<>();
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> decoded = members.get(i).decodeField(ops, fields);
                    Optional<DataResult.Error> error = decoded.error();
                    if (error.isPresent()) {
                        errors.add(error.get().message());
                    } else {
                        values[i] = decoded.getOrThrow();
                    }
                }
                if (!errors.isEmpty()) {
                    String message = String.join("; ", errors);
                    // The joined error carries only the "; "-joined messages and never a partial
                    // result, even when each failing member's error held one; the library's
                    // DataResult can keep a partial value here.
                    return DataResult.error(() -> message);
                }
                return DataResult.success(constructor.apply(values));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O value, DynamicOps<T> ops, Map<String, T> fields) {
                // Encoding stops at the first member that fails and returns that error alone,
                // leaving the fields earlier members already wrote in the map; the library keeps
                // encoding the remaining members and reports their errors together.
                for (RecordCodecBuilder<O, ?> member : members) {
                    DataResult<Map<String, T>> encoded = member.encodeField(value, ops, fields);
                    if (encoded.error().isPresent()) {
                        return encoded;
                    }
                }
                return DataResult.success(fields);
            }
        };
        // The joined codec is wrapped with an identity getter, so the finished builder's getter
        // takes the whole record, as the create and mapCodec paths expect.
        return new RecordCodecBuilder<>(Function.identity(), joined);
    }

    /** Passed to the builder function; groups members for {@code apply}. */
    public static final class Instance {
        private Instance() {
        }

        public <O, T1> P1<O, T1> group(RecordCodecBuilder<O, T1> m1) {
            return new P1<>(m1);
        }

        public <O, T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2) {
            return new P2<>(m1, m2);
        }

        public <O, T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3) {
            return new P3<>(m1, m2, m3);
        }

        public <O, T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4) {
            return new P4<>(m1, m2, m3, m4);
        }

        public <O, T1, T2, T3, T4, T5> P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5) {
            return new P5<>(m1, m2, m3, m4, m5);
        }

        public <O, T1, T2, T3, T4, T5, T6> P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6) {
            return new P6<>(m1, m2, m3, m4, m5, m6);
        }

        public <O, T1, T2, T3, T4, T5, T6, T7> P7<O, T1, T2, T3, T4, T5, T6, T7> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7) {
            return new P7<>(m1, m2, m3, m4, m5, m6, m7);
        }

        public <O, T1, T2, T3, T4, T5, T6, T7, T8> P8<O, T1, T2, T3, T4, T5, T6, T7, T8> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8) {
            return new P8<>(m1, m2, m3, m4, m5, m6, m7, m8);
        }

        public <O, T1, T2, T3, T4, T5, T6, T7, T8, T9> P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9) {
            return new P9<>(m1, m2, m3, m4, m5, m6, m7, m8, m9);
        }

        public <O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9, RecordCodecBuilder<O, T10> m10) {
            return new P10<>(m1, m2, m3, m4, m5, m6, m7, m8, m9, m10);
        }

        public <O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9, RecordCodecBuilder<O, T10> m10, RecordCodecBuilder<O, T11> m11) {
            return new P11<>(m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11);
        }

        public <O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9, RecordCodecBuilder<O, T10> m10, RecordCodecBuilder<O, T11> m11, RecordCodecBuilder<O, T12> m12) {
            return new P12<>(m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12);
        }

        public <O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9, RecordCodecBuilder<O, T10> m10, RecordCodecBuilder<O, T11> m11, RecordCodecBuilder<O, T12> m12, RecordCodecBuilder<O, T13> m13) {
            return new P13<>(m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12, m13);
        }

        public <O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9, RecordCodecBuilder<O, T10> m10, RecordCodecBuilder<O, T11> m11, RecordCodecBuilder<O, T12> m12, RecordCodecBuilder<O, T13> m13, RecordCodecBuilder<O, T14> m14) {
            return new P14<>(m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12, m13, m14);
        }

        public <O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9, RecordCodecBuilder<O, T10> m10, RecordCodecBuilder<O, T11> m11, RecordCodecBuilder<O, T12> m12, RecordCodecBuilder<O, T13> m13, RecordCodecBuilder<O, T14> m14, RecordCodecBuilder<O, T15> m15) {
            return new P15<>(m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12, m13, m14, m15);
        }

        public <O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> group(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9, RecordCodecBuilder<O, T10> m10, RecordCodecBuilder<O, T11> m11, RecordCodecBuilder<O, T12> m12, RecordCodecBuilder<O, T13> m13, RecordCodecBuilder<O, T14> m14, RecordCodecBuilder<O, T15> m15, RecordCodecBuilder<O, T16> m16) {
            return new P16<>(m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12, m13, m14, m15, m16);
        }
    }

    /** 1 grouped member. */
    public static final class P1<O, T1> {
        private final RecordCodecBuilder<O, T1> m1;

        private P1(RecordCodecBuilder<O, T1> m1) {
            this.m1 = m1;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function<T1, O> constructor) {
            // The instance argument is never used by any apply here; the library's apply passes
            // the constructor through that Instance to combine the members.
            return build(List.of(m1), v -> constructor.apply((T1) v[0]));
        }
    }

    /** 2 grouped members. */
    public static final class P2<O, T1, T2> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;

        private P2(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2) {
            this.m1 = m1;
            this.m2 = m2;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, BiFunction<T1, T2, O> constructor) {
            return build(List.of(m1, m2), v -> constructor.apply((T1) v[0], (T2) v[1]));
        }
    }

    /** 3 grouped members. */
    public static final class P3<O, T1, T2, T3> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;
        private final RecordCodecBuilder<O, T3> m3;

        private P3(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3) {
            this.m1 = m1;
            this.m2 = m2;
            this.m3 = m3;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function3<T1, T2, T3, O> constructor) {
            return build(List.of(m1, m2, m3), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }

    /** 4 grouped members. */
    public static final class P4<O, T1, T2, T3, T4> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;
        private final RecordCodecBuilder<O, T3> m3;
        private final RecordCodecBuilder<O, T4> m4;

        private P4(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4) {
            this.m1 = m1;
            this.m2 = m2;
            this.m3 = m3;
            this.m4 = m4;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function4<T1, T2, T3, T4, O> constructor) {
            return build(List.of(m1, m2, m3, m4), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }
    }

    /** 5 grouped members. */
    public static final class P5<O, T1, T2, T3, T4, T5> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;
        private final RecordCodecBuilder<O, T3> m3;
        private final RecordCodecBuilder<O, T4> m4;
        private final RecordCodecBuilder<O, T5> m5;

        private P5(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5) {
            this.m1 = m1;
            this.m2 = m2;
            this.m3 = m3;
            this.m4 = m4;
            this.m5 = m5;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function5<T1, T2, T3, T4, T5, O> constructor) {
            return build(List.of(m1, m2, m3, m4, m5), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
        }
    }

    /** 6 grouped members. */
    public static final class P6<O, T1, T2, T3, T4, T5, T6> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;
        private final RecordCodecBuilder<O, T3> m3;
        private final RecordCodecBuilder<O, T4> m4;
        private final RecordCodecBuilder<O, T5> m5;
        private final RecordCodecBuilder<O, T6> m6;

        private P6(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6) {
            this.m1 = m1;
            this.m2 = m2;
            this.m3 = m3;
            this.m4 = m4;
            this.m5 = m5;
            this.m6 = m6;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function6<T1, T2, T3, T4, T5, T6, O> constructor) {
            return build(List.of(m1, m2, m3, m4, m5, m6), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
        }
    }

    /** 7 grouped members. */
    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;
        private final RecordCodecBuilder<O, T3> m3;
        private final RecordCodecBuilder<O, T4> m4;
        private final RecordCodecBuilder<O, T5> m5;
        private final RecordCodecBuilder<O, T6> m6;
        private final RecordCodecBuilder<O, T7> m7;

        private P7(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7) {
            this.m1 = m1;
            this.m2 = m2;
            this.m3 = m3;
            this.m4 = m4;
            this.m5 = m5;
            this.m6 = m6;
            this.m7 = m7;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function7<T1, T2, T3, T4, T5, T6, T7, O> constructor) {
            return build(List.of(m1, m2, m3, m4, m5, m6, m7), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6]));
        }
    }

    /** 8 grouped members. */
    public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;
        private final RecordCodecBuilder<O, T3> m3;
        private final RecordCodecBuilder<O, T4> m4;
        private final RecordCodecBuilder<O, T5> m5;
        private final RecordCodecBuilder<O, T6> m6;
        private final RecordCodecBuilder<O, T7> m7;
        private final RecordCodecBuilder<O, T8> m8;

        private P8(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8) {
            this.m1 = m1;
            this.m2 = m2;
            this.m3 = m3;
            this.m4 = m4;
            this.m5 = m5;
            this.m6 = m6;
            this.m7 = m7;
            this.m8 = m8;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> constructor) {
            return build(List.of(m1, m2, m3, m4, m5, m6, m7, m8), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7]));
        }
    }

    /** 9 grouped members. */
    public static final class P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;
        private final RecordCodecBuilder<O, T3> m3;
        private final RecordCodecBuilder<O, T4> m4;
        private final RecordCodecBuilder<O, T5> m5;
        private final RecordCodecBuilder<O, T6> m6;
        private final RecordCodecBuilder<O, T7> m7;
        private final RecordCodecBuilder<O, T8> m8;
        private final RecordCodecBuilder<O, T9> m9;

        private P9(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9) {
            this.m1 = m1;
            this.m2 = m2;
            this.m3 = m3;
            this.m4 = m4;
            this.m5 = m5;
            this.m6 = m6;
            this.m7 = m7;
            this.m8 = m8;
            this.m9 = m9;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, O> constructor) {
            return build(List.of(m1, m2, m3, m4, m5, m6, m7, m8, m9), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8]));
        }
    }

    /** 10 grouped members. */
    public static final class P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;
        private final RecordCodecBuilder<O, T3> m3;
        private final RecordCodecBuilder<O, T4> m4;
        private final RecordCodecBuilder<O, T5> m5;
        private final RecordCodecBuilder<O, T6> m6;
        private final RecordCodecBuilder<O, T7> m7;
        private final RecordCodecBuilder<O, T8> m8;
        private final RecordCodecBuilder<O, T9> m9;
        private final RecordCodecBuilder<O, T10> m10;

        private P10(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9, RecordCodecBuilder<O, T10> m10) {
            this.m1 = m1;
            this.m2 = m2;
            this.m3 = m3;
            this.m4 = m4;
            this.m5 = m5;
            this.m6 = m6;
            this.m7 = m7;
            this.m8 = m8;
            this.m9 = m9;
            this.m10 = m10;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, O> constructor) {
            return build(List.of(m1, m2, m3, m4, m5, m6, m7, m8, m9, m10), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9]));
        }
    }

    /** 11 grouped members. */
    public static final class P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;
        private final RecordCodecBuilder<O, T3> m3;
        private final RecordCodecBuilder<O, T4> m4;
        private final RecordCodecBuilder<O, T5> m5;
        private final RecordCodecBuilder<O, T6> m6;
        private final RecordCodecBuilder<O, T7> m7;
        private final RecordCodecBuilder<O, T8> m8;
        private final RecordCodecBuilder<O, T9> m9;
        private final RecordCodecBuilder<O, T10> m10;
        private final RecordCodecBuilder<O, T11> m11;

        private P11(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9, RecordCodecBuilder<O, T10> m10, RecordCodecBuilder<O, T11> m11) {
            this.m1 = m1;
            this.m2 = m2;
            this.m3 = m3;
            this.m4 = m4;
            this.m5 = m5;
            this.m6 = m6;
            this.m7 = m7;
            this.m8 = m8;
            this.m9 = m9;
            this.m10 = m10;
            this.m11 = m11;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, O> constructor) {
            return build(List.of(m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10]));
        }
    }

    /** 12 grouped members. */
    public static final class P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;
        private final RecordCodecBuilder<O, T3> m3;
        private final RecordCodecBuilder<O, T4> m4;
        private final RecordCodecBuilder<O, T5> m5;
        private final RecordCodecBuilder<O, T6> m6;
        private final RecordCodecBuilder<O, T7> m7;
        private final RecordCodecBuilder<O, T8> m8;
        private final RecordCodecBuilder<O, T9> m9;
        private final RecordCodecBuilder<O, T10> m10;
        private final RecordCodecBuilder<O, T11> m11;
        private final RecordCodecBuilder<O, T12> m12;

        private P12(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9, RecordCodecBuilder<O, T10> m10, RecordCodecBuilder<O, T11> m11, RecordCodecBuilder<O, T12> m12) {
            this.m1 = m1;
            this.m2 = m2;
            this.m3 = m3;
            this.m4 = m4;
            this.m5 = m5;
            this.m6 = m6;
            this.m7 = m7;
            this.m8 = m8;
            this.m9 = m9;
            this.m10 = m10;
            this.m11 = m11;
            this.m12 = m12;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, O> constructor) {
            return build(List.of(m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11]));
        }
    }

    /** 13 grouped members. */
    public static final class P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;
        private final RecordCodecBuilder<O, T3> m3;
        private final RecordCodecBuilder<O, T4> m4;
        private final RecordCodecBuilder<O, T5> m5;
        private final RecordCodecBuilder<O, T6> m6;
        private final RecordCodecBuilder<O, T7> m7;
        private final RecordCodecBuilder<O, T8> m8;
        private final RecordCodecBuilder<O, T9> m9;
        private final RecordCodecBuilder<O, T10> m10;
        private final RecordCodecBuilder<O, T11> m11;
        private final RecordCodecBuilder<O, T12> m12;
        private final RecordCodecBuilder<O, T13> m13;

        private P13(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9, RecordCodecBuilder<O, T10> m10, RecordCodecBuilder<O, T11> m11, RecordCodecBuilder<O, T12> m12, RecordCodecBuilder<O, T13> m13) {
            this.m1 = m1;
            this.m2 = m2;
            this.m3 = m3;
            this.m4 = m4;
            this.m5 = m5;
            this.m6 = m6;
            this.m7 = m7;
            this.m8 = m8;
            this.m9 = m9;
            this.m10 = m10;
            this.m11 = m11;
            this.m12 = m12;
            this.m13 = m13;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, O> constructor) {
            return build(List.of(m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12, m13), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12]));
        }
    }

    /** 14 grouped members. */
    public static final class P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;
        private final RecordCodecBuilder<O, T3> m3;
        private final RecordCodecBuilder<O, T4> m4;
        private final RecordCodecBuilder<O, T5> m5;
        private final RecordCodecBuilder<O, T6> m6;
        private final RecordCodecBuilder<O, T7> m7;
        private final RecordCodecBuilder<O, T8> m8;
        private final RecordCodecBuilder<O, T9> m9;
        private final RecordCodecBuilder<O, T10> m10;
        private final RecordCodecBuilder<O, T11> m11;
        private final RecordCodecBuilder<O, T12> m12;
        private final RecordCodecBuilder<O, T13> m13;
        private final RecordCodecBuilder<O, T14> m14;

        private P14(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9, RecordCodecBuilder<O, T10> m10, RecordCodecBuilder<O, T11> m11, RecordCodecBuilder<O, T12> m12, RecordCodecBuilder<O, T13> m13, RecordCodecBuilder<O, T14> m14) {
            this.m1 = m1;
            this.m2 = m2;
            this.m3 = m3;
            this.m4 = m4;
            this.m5 = m5;
            this.m6 = m6;
            this.m7 = m7;
            this.m8 = m8;
            this.m9 = m9;
            this.m10 = m10;
            this.m11 = m11;
            this.m12 = m12;
            this.m13 = m13;
            this.m14 = m14;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, O> constructor) {
            return build(List.of(m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12, m13, m14), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13]));
        }
    }

    /** 15 grouped members. */
    public static final class P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;
        private final RecordCodecBuilder<O, T3> m3;
        private final RecordCodecBuilder<O, T4> m4;
        private final RecordCodecBuilder<O, T5> m5;
        private final RecordCodecBuilder<O, T6> m6;
        private final RecordCodecBuilder<O, T7> m7;
        private final RecordCodecBuilder<O, T8> m8;
        private final RecordCodecBuilder<O, T9> m9;
        private final RecordCodecBuilder<O, T10> m10;
        private final RecordCodecBuilder<O, T11> m11;
        private final RecordCodecBuilder<O, T12> m12;
        private final RecordCodecBuilder<O, T13> m13;
        private final RecordCodecBuilder<O, T14> m14;
        private final RecordCodecBuilder<O, T15> m15;

        private P15(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9, RecordCodecBuilder<O, T10> m10, RecordCodecBuilder<O, T11> m11, RecordCodecBuilder<O, T12> m12, RecordCodecBuilder<O, T13> m13, RecordCodecBuilder<O, T14> m14, RecordCodecBuilder<O, T15> m15) {
            this.m1 = m1;
            this.m2 = m2;
            this.m3 = m3;
            this.m4 = m4;
            this.m5 = m5;
            this.m6 = m6;
            this.m7 = m7;
            this.m8 = m8;
            this.m9 = m9;
            this.m10 = m10;
            this.m11 = m11;
            this.m12 = m12;
            this.m13 = m13;
            this.m14 = m14;
            this.m15 = m15;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, O> constructor) {
            return build(List.of(m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12, m13, m14, m15), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14]));
        }
    }

    /** 16 grouped members. */
    public static final class P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> {
        private final RecordCodecBuilder<O, T1> m1;
        private final RecordCodecBuilder<O, T2> m2;
        private final RecordCodecBuilder<O, T3> m3;
        private final RecordCodecBuilder<O, T4> m4;
        private final RecordCodecBuilder<O, T5> m5;
        private final RecordCodecBuilder<O, T6> m6;
        private final RecordCodecBuilder<O, T7> m7;
        private final RecordCodecBuilder<O, T8> m8;
        private final RecordCodecBuilder<O, T9> m9;
        private final RecordCodecBuilder<O, T10> m10;
        private final RecordCodecBuilder<O, T11> m11;
        private final RecordCodecBuilder<O, T12> m12;
        private final RecordCodecBuilder<O, T13> m13;
        private final RecordCodecBuilder<O, T14> m14;
        private final RecordCodecBuilder<O, T15> m15;
        private final RecordCodecBuilder<O, T16> m16;

        private P16(RecordCodecBuilder<O, T1> m1, RecordCodecBuilder<O, T2> m2, RecordCodecBuilder<O, T3> m3, RecordCodecBuilder<O, T4> m4, RecordCodecBuilder<O, T5> m5, RecordCodecBuilder<O, T6> m6, RecordCodecBuilder<O, T7> m7, RecordCodecBuilder<O, T8> m8, RecordCodecBuilder<O, T9> m9, RecordCodecBuilder<O, T10> m10, RecordCodecBuilder<O, T11> m11, RecordCodecBuilder<O, T12> m12, RecordCodecBuilder<O, T13> m13, RecordCodecBuilder<O, T14> m14, RecordCodecBuilder<O, T15> m15, RecordCodecBuilder<O, T16> m16) {
            this.m1 = m1;
            this.m2 = m2;
            this.m3 = m3;
            this.m4 = m4;
            this.m5 = m5;
            this.m6 = m6;
            this.m7 = m7;
            this.m8 = m8;
            this.m9 = m9;
            this.m10 = m10;
            this.m11 = m11;
            this.m12 = m12;
            this.m13 = m13;
            this.m14 = m14;
            this.m15 = m15;
            this.m16 = m16;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, O> constructor) {
            return build(List.of(m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12, m13, m14, m15, m16), v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14], (T16) v[15]));
        }
    }

    /**
     * These arity-specific function types are nested in this stub class, whereas the library
     * declares Function3 through Function16 in com.mojang.datafixers.util, so code naming those
     * types by their library package does not match this stub.
     */
    @FunctionalInterface
    public interface Function3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }

    @FunctionalInterface
    public interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    @FunctionalInterface
    public interface Function5<T1, T2, T3, T4, T5, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
    }

    @FunctionalInterface
    public interface Function6<T1, T2, T3, T4, T5, T6, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6);
    }

    @FunctionalInterface
    public interface Function7<T1, T2, T3, T4, T5, T6, T7, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7);
    }

    @FunctionalInterface
    public interface Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8);
    }

    @FunctionalInterface
    public interface Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9);
    }

    @FunctionalInterface
    public interface Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10);
    }

    @FunctionalInterface
    public interface Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11);
    }

    @FunctionalInterface
    public interface Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12);
    }

    @FunctionalInterface
    public interface Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13);
    }

    @FunctionalInterface
    public interface Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13, T14 t14);
    }

    @FunctionalInterface
    public interface Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13, T14 t14, T15 t15);
    }

    @FunctionalInterface
    public interface Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13, T14 t14, T15 t15, T16 t16);
    }
}
