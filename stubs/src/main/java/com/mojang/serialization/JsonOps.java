// Stand-in for DataFixerUpper's codec API (JsonOps, over gson), written from the mod's calls alone.
package com.mojang.serialization;

import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

/**
 * {@link DynamicOps} over gson's JSON tree: null, primitives, arrays and objects.
 */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // A JSON boolean is not a number here, whereas DataFixerUpper's JsonOps reads true and
        // false as 1 and 0.
        if (input instanceof JsonPrimitive primitive && primitive.isNumber()) {
            return DataResult.success(plain(primitive.getAsNumber()));
        }
        return DataResult.error("Not a number: " + input);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isBoolean()) {
            return DataResult.success(primitive.getAsBoolean());
        }
        return DynamicOps.super.getBooleanValue(input);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isString()) {
            return DataResult.success(primitive.getAsString());
        }
        return DataResult.error("Not a string: " + input);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray array) {
            return DataResult.success(array.asList().stream());
        }
        return DataResult.error("Not a list: " + input);
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> entries) {
        JsonObject object = new JsonObject();
        entries.forEach(entry -> {
            if (!(entry.getFirst() instanceof JsonPrimitive key)) {
                throw new IllegalArgumentException("Not a key: " + entry.getFirst());
            }
            object.add(key.getAsString(), entry.getSecond());
        });
        return object;
    }

    @Override
    public DataResult<MapLike<JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject object)) {
            return DataResult.error("Not a map: " + input);
        }
        return DataResult.success(new MapLike<>() {
            @Override
            public @Nullable JsonElement get(String key) {
                return object.get(key);
            }

            @Override
            public Stream<Pair<JsonElement, JsonElement>> entries() {
                return object.entrySet().stream()
                        .map(entry -> Pair.<JsonElement, JsonElement>of(new JsonPrimitive(entry.getKey()), entry.getValue()));
            }
        });
    }

    /** A parsed number as an {@code Integer}, a {@code Long} or a {@code Double}, so that it converts by kind. */
    private static Number plain(Number number) {
        // When DataFixerUpper's JsonOps converts a number to other ops, it picks the narrowest of
        // byte, short, int, long, float and double that holds it, whereas here a parsed integer
        // becomes an int, or a long past the int range.
        if (number instanceof Byte || number instanceof Short || number instanceof Integer || number instanceof Long
                || number instanceof Float || number instanceof Double) {
            return number;
        }
        String text = number.toString();
        try {
            long value = Long.parseLong(text);
            return value == (int) value ? (Number) (int) value : (Number) value;
        } catch (NumberFormatException e) {
            return Double.parseDouble(text);
        }
    }
}
