/*
 * Wraps an org.json JSONObject. put converts JsonObject, JsonArray and Money to org.json values
 * through unwrap, and the getters convert back through wrap or the opt methods, so no checked
 * JSONException reaches callers. wrap and unwrap are package-level so that JsonArray uses the same
 * conversion.
 */
package com.talverix.b7core.json;

import com.talverix.b7core.Money;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object over org.json. Absent keys read as null (0 for getInt and getDouble). Nested
 * objects and arrays come back wrapped and share their storage with this object. A Money is
 * stored as its plain decimal text.
 */
public class JsonObject {

    final JSONObject json;

    public JsonObject() {
        this.json = new JSONObject();
    }

    JsonObject(JSONObject json) {
        this.json = json;
    }

    /** Throws IllegalArgumentException when the text is not a JSON object. */
    public JsonObject(String text) {
        try {
            this.json = new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void put(String key, Object value) {
        try {
            // org.json throws for a NaN or infinite number, and a null value removes the key.
            json.put(key, unwrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A number gives its text, e.g. 3 gives "3". */
    public String getString(String key) {
        Object value = json.opt(key);
        // JSONObject.NULL.equals is true for both a JSON null and the null that opt returns for a
        // missing key, so both give null.
        return JSONObject.NULL.equals(value) ? null : value.toString();
    }

    /** Numeric text is parsed. */
    public int getInt(String key) {
        // An absent or non-numeric value gives 0, and a double such as 2.7 is truncated to 2.
        return json.optInt(key);
    }

    public double getDouble(String key) {
        // An absent or non-numeric value gives 0 rather than NaN.
        return json.optDouble(key, 0);
    }

    public JsonArray getJsonArray(String key) {
        Object value = json.opt(key);
        return value instanceof JSONArray ? new JsonArray((JSONArray) value) : null;
    }

    public JsonObject getJsonObject(String key) {
        Object value = json.opt(key);
        return value instanceof JSONObject ? new JsonObject((JSONObject) value) : null;
    }

    public Money getMoney(String key) {
        Object value = json.opt(key);
        // Numbers and numeric text both parse. Non-numeric text makes Money throw
        // NumberFormatException.
        return JSONObject.NULL.equals(value) ? null : new Money(value);
    }

    /** The value as parsed: String, Integer, Long, Double, Boolean, JsonObject or JsonArray. */
    public Object get(String key) {
        return wrap(json.opt(key));
    }

    @Override
    public String toString() {
        return json.toString();
    }

    static Object wrap(Object value) {
        if (value instanceof JSONObject) {
            return new JsonObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return new JsonArray((JSONArray) value);
        }
        // A JSON null becomes Java null, so callers never see JSONObject.NULL.
        return JSONObject.NULL.equals(value) ? null : value;
    }

    static Object unwrap(Object value) {
        if (value instanceof JsonObject) {
            return ((JsonObject) value).json;
        }
        if (value instanceof JsonArray) {
            return ((JsonArray) value).json;
        }
        // A Money is stored as text such as "12.50", so its scale survives a later getMoney.
        return value instanceof Money ? value.toString() : value;
    }
}
