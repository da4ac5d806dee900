/*
 * Checks three ObjectUtils helpers under Robolectric: which values count as empty, how request
 * parameters gain the session and app identity, and the fixed hex digests that encode returns. The
 * App subclass fills the base application's static instance and context fields in onCreate, so
 * both point at the test application before any test runs.
 */
package com.talverix.b7core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7core.view.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ObjectUtilsTest.App.class)
public class ObjectUtilsTest {

    public static class App extends BaseApplication {
        @Override
        public void onCreate() {
            super.onCreate();
            instance = this;
            context = this;
        }
    }

    @Test
    public void isEmptyCoversCallerKinds() {
        assertTrue(ObjectUtils.isEmpty(null));
        assertTrue(ObjectUtils.isEmpty(""));
        assertTrue(ObjectUtils.isEmpty(new ArrayList<String>()));
        assertTrue(ObjectUtils.isEmpty(new JsonArray()));
        assertTrue(ObjectUtils.isEmpty(new JsonObject()));
        // A single space counts as present, so isEmpty does not trim strings.
        assertFalse(ObjectUtils.isEmpty(" "));
        assertFalse(ObjectUtils.isEmpty(Collections.singletonList(1)));
        assertFalse(ObjectUtils.isEmpty(new JsonObject("{\"a\":1}")));
        // An empty Bundle and a new Money are expected to count as present, unlike the empty list
        // and the empty JSON values above.
        assertFalse(ObjectUtils.isEmpty(new Bundle()));
        assertFalse(ObjectUtils.isEmpty(new Money()));
    }

    @Test
    public void encodeParamsAddsSession() {
        // The token is set before encoding because the sent object is expected to carry it;
        // encodeParams returns a JSON string, which is parsed back so each field can be checked.
        AppConfig.setUserToken("tok1");
        JsonObject param = new JsonObject();
        param.put("action", "get_shop_info");
        JsonObject sent = new JsonObject(ObjectUtils.encodeParams(param));
        assertEquals("get_shop_info", sent.getString("action"));
        assertEquals("tok1", sent.getString("user_token"));
        assertEquals(AppConfig.APP_ID, sent.getString("app_id"));
        assertEquals(AppConfig.CLIENT_TYPE, sent.getString("client_type"));
    }

    @Test
    public void encodeIsLowerCaseMd5Hex() {
        // The expected values are 32 lowercase hex digits, so uppercase or shortened output fails.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", ObjectUtils.encode("123456"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", ObjectUtils.encode("a"));
    }
}
