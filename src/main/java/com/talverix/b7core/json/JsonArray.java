/*
 * Wraps an org.json JSONArray. get and add convert between the wrapper types and org.json values
 * through JsonObject's wrap and unwrap, so callers see JsonObject, JsonArray and plain values, and
 * a Money goes in as text. Wrappers returned by get share storage with this array, so edits made
 * through them show up here.
 */
package com.talverix.b7core.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON array over org.json. Elements are kept as added, so the byte[] chunks of a print job come
 * back unchanged from get; objects and arrays come back wrapped over the same storage.
 */
public class JsonArray {

    /**
     * Package-private so that JsonObject.unwrap can hand the raw array to org.json.
     */
    final JSONArray json;

    public JsonArray() {
        this.json = new JSONArray();
    }

    JsonArray(JSONArray json) {
        this.json = json;
    }

    public int size() {
        return json.length();
    }

    public JsonObject getJsonObject(int index) {
        Object value = json.opt(index);
        // Gives null for an index out of range and for an element that is not an object.
        return value instanceof JSONObject ? new JsonObject((JSONObject) value) : null;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(int index) {
        return (T) JsonObject.wrap(json.opt(index));
    }

    public void add(Object value) {
        // A Money is added as its plain text.
        json.put(JsonObject.unwrap(value));
    }

    public void remove(int index) {
        // Later elements shift down by one.
        json.remove(index);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
