// Small working replacement for Mojang's serialization library (not the real one): only the members the project calls.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * A data format codecs write to and read from: numbers, booleans, strings, lists and string-keyed maps of values
 * of type {@code T}. {@link JsonOps} is the JSON one; a format with typed numbers (NBT) overrides the
 * {@code createInt}-style methods.
 */
public interface DynamicOps<T> {

    /** The "no value" of the format (JSON null). */
    T empty();

    T createNumeric(Number value);

    default T createByte(final byte value) {
        return createNumeric(value);
    }

    default T createShort(final short value) {
        return createNumeric(value);
    }

    default T createInt(final int value) {
        return createNumeric(value);
    }

    default T createLong(final long value) {
        return createNumeric(value);
    }

    default T createFloat(final float value) {
        return createNumeric(value);
    }

    default T createDouble(final double value) {
        return createNumeric(value);
    }

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    /** A map keeping the given entries in their iteration order. */
    T createMap(Map<String, T> entries);

    default T emptyList() {
        return createList(Stream.empty());
    }

    /**
     * Map keys are plain strings in this stub, unlike the library's DynamicOps, where a key is
     * itself a T.
     */
    default T emptyMap() {
        return createMap(Map.of());
    }

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    /** The elements of a list. */
    DataResult<Stream<T>> getStream(T input);

    /** The entries of a map in their order; entries holding {@link #empty()} are left out. */
    DataResult<Map<String, T>> getMap(T input);
}
