// Small working replacement for Mojang's serialization library (not the real one): only the members the project calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/** Codecs to and from gson's {@link JsonElement}. Strict: a number is not a string, nor a string a number. */
public final class JsonOps implements DynamicOps<JsonElement> {

    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(final Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(final boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(final String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(final Stream<JsonElement> values) {
        final JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(final Map<String, JsonElement> entries) {
        final JsonObject object = new JsonObject();
        entries.forEach((key, value) -> {
            if (value != null) {
                object.add(key, value);
            }
        });
        return object;
    }

    @Override
    public DataResult<Number> getNumberValue(final JsonElement input) {
        // A boolean is an error in this stub, unlike the library's JsonOps, which reads true and
        // false as 1 and 0.
        if (input instanceof JsonPrimitive primitive && primitive.isNumber()) {
            return DataResult.success(primitive.getAsNumber());
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(final JsonElement input) {
        // A number is an error in this stub, unlike the library's JsonOps, which reads a nonzero
        // number as true.
        if (input instanceof JsonPrimitive primitive && primitive.isBoolean()) {
            return DataResult.success(primitive.getAsBoolean());
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(final JsonElement input) {
        // A number is an error in this stub, unlike the library's JsonOps, which also accepts a
        // numeric primitive as its text.
        if (input instanceof JsonPrimitive primitive && primitive.isString()) {
            return DataResult.success(primitive.getAsString());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(final JsonElement input) {
        if (input instanceof JsonArray array) {
            return DataResult.success(array.asList().stream());
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(final JsonElement input) {
        if (input instanceof JsonObject object) {
            final Map<String, JsonElement> entries = new LinkedHashMap<>();
            for (final Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (!entry.getValue().isJsonNull()) {
                    entries.put(entry.getKey(), entry.getValue());
                }
            }
            return DataResult.success(Collections.unmodifiableMap(entries));
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
