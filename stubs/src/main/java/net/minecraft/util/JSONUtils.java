// Stand-in for the Minecraft host (1.16.5): JSON member readers.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/** Reads members of JSON objects. */
public final class JSONUtils {
    private JSONUtils() {
    }

    /** The string member {@code key}; missing or not a string throws. */
    public static String func_151200_h(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null) {
            throw new JsonSyntaxException("Missing " + key + ", expected to find a string");
        }
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new JsonSyntaxException("Expected " + key + " to be a string, was " + value);
        }
        return value.getAsString();
    }

    /** The int member {@code key}, or {@code fallback} when it is missing; not a number throws. */
    public static int func_151208_a(JsonObject json, String key, int fallback) {
        JsonElement value = json.get(key);
        if (value == null) {
            return fallback;
        }
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new JsonSyntaxException("Expected " + key + " to be an int, was " + value);
        }
        return value.getAsInt();
    }
}
