// Stand-in for DataFixerUpper's DynamicOps: how codecs build and read one tree format (JSON, NBT).
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    T createInt(int value);

    T createLong(long value);

    T createBoolean(boolean value);

    /** A number of whatever width {@code value} has. */
    T createNumeric(Number value);

    T createList(List<T> elements);

    /** A map keeping the iteration order of {@code fields}. */
    T createMap(Map<String, T> fields);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<List<T>> getList(T input);

    /** The fields of a map value, in order. */
    DataResult<Map<String, T>> getMap(T input);

    /** Bytes are stored as a list of byte numbers. */
    default T createByteList(ByteBuffer bytes) {
        // DataFixerUpper reads the whole buffer by absolute index from 0 to its capacity; this
        // stub reads only from the position to the limit.
        ByteBuffer source = bytes.duplicate();
        List<T> elements = new ArrayList<>(source.remaining());
        while (source.hasRemaining()) {
            elements.add(createNumeric(source.get()));
        }
        return createList(elements);
    }

    default DataResult<ByteBuffer> getByteBuffer(T input) {
        DataResult<List<T>> list = getList(input);
        if (list.isError()) {
            return DataResult.error(list::errorMessage);
        }
        List<T> elements = list.getOrThrow();
        byte[] bytes = new byte[elements.size()];
        for (int i = 0; i < bytes.length; i++) {
            DataResult<Number> number = getNumberValue(elements.get(i));
            if (number.isError()) {
                return DataResult.error(() -> "Not a byte list: " + number.errorMessage());
            }
            bytes[i] = number.getOrThrow().byteValue();
        }
        return DataResult.success(ByteBuffer.wrap(bytes));
    }

    /** Rebuilds {@code input} in another format: maps, lists, strings, numbers and booleans. */
    default <U> DataResult<U> convertTo(DynamicOps<U> out, T input) {
        if (out == this) {
            @SuppressWarnings("unchecked")
            U same = (U) input;
            return DataResult.success(same);
        }
        DataResult<Map<String, T>> map = getMap(input);
        if (!map.isError()) {
            Map<String, U> fields = new LinkedHashMap<>();
            for (Map.Entry<String, T> field : map.getOrThrow().entrySet()) {
                DataResult<U> converted = convertTo(out, field.getValue());
                if (converted.isError()) {
                    return converted.prefixError(field.getKey() + ": ");
                }
                fields.put(field.getKey(), converted.getOrThrow());
            }
            return DataResult.success(out.createMap(fields));
        }
        DataResult<List<T>> list = getList(input);
        if (!list.isError()) {
            List<U> elements = new ArrayList<>();
            for (T element : list.getOrThrow()) {
                DataResult<U> converted = convertTo(out, element);
                if (converted.isError()) {
                    return converted;
                }
                elements.add(converted.getOrThrow());
            }
            return DataResult.success(out.createList(elements));
        }
        DataResult<String> string = getStringValue(input);
        if (!string.isError()) {
            return DataResult.success(out.createString(string.getOrThrow()));
        }
        DataResult<Number> number = getNumberValue(input);
        if (!number.isError()) {
            return DataResult.success(out.createNumeric(number.getOrThrow()));
        }
        DataResult<Boolean> bool = getBooleanValue(input);
        if (!bool.isError()) {
            return DataResult.success(out.createBoolean(bool.getOrThrow()));
        }
        // DataFixerUpper's convertTo returns the converted value itself rather than a result; here
        // anything that is not a map, list, string, number or boolean ends in an error.
        return DataResult.error(() -> "Cannot convert " + input);
    }
}
