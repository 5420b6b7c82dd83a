package com.ralsatec.global.web;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/** JSON text for values handed to a page's script, and lenient parsing of the page's arguments. */
public final class JsonHelper {
    private JsonHelper() {
    }

    /** A JavaScript literal for the value: strings quoted, maps and lists as JSON, null as null. */
    public static String stringify(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value).toString();
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value).toString();
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? JSONObject.quote(value.toString()) : wrapped.toString();
    }

    /** The object the text holds, or null when it is empty or not a JSON object. */
    public static JSONObject parseObject(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
