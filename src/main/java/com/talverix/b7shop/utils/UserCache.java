/*
 * Keeps the device's account list in one JsonFileStore file. Every call opens a fresh store, which
 * loads the file, then rewrites the whole "users" array and saves it. All methods are static and
 * synchronized on the class, so within this process one save cannot lose another's change.
 */
package com.talverix.b7shop.utils;

import com.talverix.b7core.JsonFileStore;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;

/**
 * The accounts logged in on this device: each login's data object, one per user_iid, kept in the
 * "users" array of the JsonFileStore file "UserCache", so the list outlives a restart.
 */
public class UserCache {

    private static final String FILE_NAME = "UserCache";

    /**
     * Null when no account was ever saved.
     */
    public static synchronized JsonArray loadUsers() {
        // Reads the file anew on each call; nothing is held in memory between calls.
        return new JsonFileStore(FILE_NAME).data.getJsonArray("users");
    }

    /**
     * A user already in the list is replaced in place, so logging in again keeps one entry.
     */
    public static synchronized void saveUser(JsonObject user) {
        JsonFileStore store = new JsonFileStore(FILE_NAME);
        // A new array is built, which keeps the saved order and puts a replacement at the old
        // entry's position.
        JsonArray users = new JsonArray();
        boolean replaced = false;
        JsonArray saved = store.data.getJsonArray("users");
        for (int i = 0; saved != null && i < saved.size(); i++) {
            // Entries match only by user_iid. Example: with saved ids [3, 8], saving 8 gives [3,
            // new 8], and saving 5 gives [3, 8, 5].
            boolean same = saved.getJsonObject(i).getInt("user_iid") == user.getInt("user_iid");
            users.add(same ? user : saved.getJsonObject(i));
            replaced |= same;
        }
        if (!replaced) {
            users.add(user);
        }
        store.data.put("users", users);
        store.saveData();
    }

    public static synchronized void removeUser(int userIid) {
        JsonFileStore store = new JsonFileStore(FILE_NAME);
        JsonArray users = new JsonArray();
        JsonArray saved = store.data.getJsonArray("users");
        for (int i = 0; saved != null && i < saved.size(); i++) {
            // Removing an id that is not present rewrites the same list, and every entry with that
            // id is dropped.
            if (saved.getJsonObject(i).getInt("user_iid") != userIid) {
                users.add(saved.getJsonObject(i));
            }
        }
        store.data.put("users", users);
        store.saveData();
    }

    public static synchronized void clearUsers() {
        JsonFileStore store = new JsonFileStore(FILE_NAME);
        store.data.put("users", new JsonArray());
        store.saveData();
    }
}
