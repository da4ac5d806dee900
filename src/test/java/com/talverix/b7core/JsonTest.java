/*
 * Tests the JsonObject and JsonArray getters and JsonFileStore. It covers how absent and null keys
 * read and how numbers and text convert between types. It also checks that get returns the stored
 * objects themselves, that byte arrays can sit in an array, and that text and Money values survive
 * a save and reload.
 */
package com.talverix.b7core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric supplies working Android framework classes on the JVM, and the plain Application
 * keeps the app's own application class from starting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void absentKeysReadAsNullOrZero() {
        JsonObject json = new JsonObject("{\"a\":null}");
        assertNull(json.getString("x"));
        // An explicit JSON null reads as null, the same as a missing key.
        assertNull(json.getString("a"));
        assertNull(json.getJsonArray("x"));
        assertNull(json.getJsonObject("x"));
        assertNull(json.getMoney("x"));
        assertNull(json.get("x"));
        // Only getInt falls back to 0; the object getters return null.
        assertEquals(0, json.getInt("x"));
    }

    @Test
    public void numbersAndTextCoerce() {
        JsonObject json = new JsonObject("{\"tag\":3,\"back\":\"2\",\"price\":\"12.50\",\"rate\":0.5}");
        // A number reads as text, and the text "2" reads as the int 2.
        assertEquals("3", json.getString("tag"));
        assertEquals(2, json.getInt("back"));
        assertEquals(0.5, json.getDouble("rate"), 0);
        // Money keeps the scale of the text, so "12.50" stays at two decimals, while the number
        // 0.5 compares equal by value.
        assertEquals("12.50", json.getMoney("price").toString());
        assertTrue(json.getMoney("rate").isEqualTo("0.5"));
    }

    @Test
    public void getKeepsParsedTypes() {
        JsonObject json = new JsonObject("{\"s\":\"7\",\"i\":7,\"o\":{\"k\":1},\"a\":[{\"k\":2}]}");
        assertEquals("7", json.get("s"));
        assertEquals(Integer.valueOf(7), json.get("i"));
        assertEquals(1, ((JsonObject) json.get("o")).getInt("k"));
        JsonArray array = (JsonArray) json.get("a");
        assertEquals(2, array.getJsonObject(0).getInt("k"));
        // array.get(0) returns the stored object, typed by the assignment.
        JsonObject first = array.get(0);
        first.put("k", 5);
        // The change made through first shows when read again from json, so the getters hand back
        // the held objects, not copies.
        assertEquals(5, json.getJsonArray("a").getJsonObject(0).getInt("k"));
    }

    @Test
    public void byteChunksSurvive() {
        byte[] chunk = {27, 64, 0, -1};
        JsonArray job = new JsonArray();
        job.add(chunk);
        job.add("text");
        // The array holds the byte[] itself, not a copy or a conversion.
        assertSame(chunk, job.get(0));
        assertArrayEquals(new byte[]{27, 64, 0, -1}, (byte[]) job.get(0));
        // Removing index 0 shifts the text down to index 0.
        job.remove(0);
        assertEquals("text", job.get(0));
        assertEquals(1, job.size());
    }

    @Test
    public void textRoundTripsThroughFileStore() throws Exception {
        // Points all stores at a temporary folder before any store is opened, since the
        // constructor loads the file.
        JsonFileStore.storageDir = tmp.getRoot().getPath();
        JsonFileStore store = new JsonFileStore("users");
        JsonArray users = new JsonArray();
        JsonObject user = new JsonObject();
        user.put("user_iid", 8);
        // The quotes and non-ASCII text exercise the escaping on save and load.
        user.put("shop_name", "小店 \"A\"");
        user.put("balance", new Money("0.00"));
        users.add(user);
        store.data.put("users", users);
        store.saveData();

        JsonObject loaded = new JsonFileStore("users").data.getJsonArray("users").getJsonObject(0);
        assertEquals(8, loaded.getInt("user_iid"));
        assertEquals("小店 \"A\"", loaded.getString("shop_name"));
        // The two-decimal scale of "0.00" survives the file.
        assertEquals("0.00", loaded.getMoney("balance").toString());
    }
}
