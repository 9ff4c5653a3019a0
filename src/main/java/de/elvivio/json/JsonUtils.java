/*
 * Wraps one shared Gson and JsonParser. createFrom turns objects into JSON text. The read methods
 * turn text or parsed elements into objects, and they map null input, empty text and parse errors
 * to null, so callers test for null instead of catching.
 */
package de.elvivio.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

/**
 * JSON through Gson. Reading gives null for null, empty or broken content.
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();
    private static final JsonParser PARSER = new JsonParser();

    public static JsonParser getParser() {
        return PARSER;
    }

    public static String createFrom(Object object) {
        return GSON.toJson(object);
    }

    public static String createFrom(Object object, Type type) {
        return GSON.toJson(object, type);
    }

    public static <T> T readFromContent(String content, Class<T> cls) {
        // The cast selects the Type overload, so both overloads share one path for null and for
        // errors.
        return readFromContent(content, (Type) cls);
    }

    public static <T> T readFromContent(String content, Type type) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(content, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static <T> T readFromElement(JsonElement element, Class<T> cls) {
        // JsonObject.get gives null for a missing member, so an absent root key ends here as a
        // null result.
        if (element == null) {
            return null;
        }
        try {
            return GSON.fromJson(element, cls);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
