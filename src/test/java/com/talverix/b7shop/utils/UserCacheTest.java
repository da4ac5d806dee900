/*
 * Checks how UserCache persists accounts through JsonFileStore's static storageDir: saving users,
 * finding them again after moving to another folder and back, and removing one user or all of
 * them. Each folder comes from a TemporaryFolder, so every run starts from empty directories.
 */
package com.talverix.b7shop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talverix.b7core.JsonFileStore;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keepsListsAndRemovesAccountsAcrossRestart() throws Exception {
        String dir = folder.newFolder("config").getPath();
        JsonFileStore.storageDir = dir;
        UserCache.saveUser(user(7, "t1"));
        UserCache.saveUser(user(8, "t2"));
        // Saving user 7 again replaces its entry instead of adding one: the list later holds 2
        // users, with user 7 at index 0 carrying token t3.
        UserCache.saveUser(user(7, "t3"));

        // Another folder holds no accounts; coming back finds them on disk.
        JsonFileStore.storageDir = folder.newFolder("other").getPath();
        // A folder with nothing saved gives null, not an empty array.
        assertNull(UserCache.loadUsers());
        JsonFileStore.storageDir = dir;
        JsonArray users = UserCache.loadUsers();
        assertEquals(2, users.size());
        assertEquals("t3", users.getJsonObject(0).getString("user_token"));
        assertEquals(8, users.getJsonObject(1).getInt("user_iid"));

        // Removal goes by user_iid, so only user 8 with token t2 remains.
        UserCache.removeUser(7);
        users = UserCache.loadUsers();
        assertEquals(1, users.size());
        assertEquals("t2", users.getJsonObject(0).getString("user_token"));

        UserCache.clearUsers();
        // Once cleared, the result is an empty array rather than the null that a never-written
        // folder gives.
        assertEquals(0, UserCache.loadUsers().size());
    }

    private static JsonObject user(int userIid, String token) {
        JsonObject user = new JsonObject();
        user.put("user_iid", userIid);
        user.put("shop_iid", "s" + userIid);
        user.put("user_token", token);
        return user;
    }
}
