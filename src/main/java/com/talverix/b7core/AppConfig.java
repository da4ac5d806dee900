/*
 * Holds app-wide constants, a few mutable static settings, lazily cached values and one set of
 * helpers that read and write typed values in the "b7app" SharedPreferences under a single lock.
 * The user token is written to preferences first and then cached in memory. Reads come from the
 * cache, then from preferences. Screen width, height and density come from the display metrics of
 * the BaseApplication context. That context must therefore be available before any of these
 * methods run.
 */
package com.talverix.b7core;

import android.content.Context;
import android.content.SharedPreferences;

import com.talverix.b7core.view.BaseApplication;

public class AppConfig {

    public final static boolean DEBUG = false;

    public final static String APP_ID = "1011";
    public final static String CLIENT_TYPE = "102";
    public final static String SIGN_KEY = "YOUR_SIGN_KEY";


    public final static String API_URL = "https://android.shop.example/app/android3.php";

    public final static String SOURCE_URL = "https://source.shop.example";

    public final static String UPDATE_URL = "https://android.shop.example/app_update1/android3.apk";

    public static String MESSAGE_URL = "http://web.shop.example/app/wv/app_message3.php";



    private static Object LOCK = new Object();


    public static String appDir = null;

    public static String tempDir = null;

    public static String channel = null;



    /**
     * 会话ID
     */
    private static String userToken = null;

    /**
     * A value of 0 means the width has not been read yet. The same holds for screenHeight below.
     */
    private static int screenWidth = 0;

    private static int screenHeight = 0;

    /**
     * Persists under the key "userToken" before updating the cache, so getUserToken in a later
     * process start still finds the token.
     */
    public static void setUserToken( String _userToken ){
        AppConfig.putString("userToken", _userToken);
        AppConfig.userToken = _userToken;
    }

    /**
     * Returns the cached token, otherwise the stored one, otherwise "". A missing token leaves the
     * cache null, so each call reads preferences again until a token is set.
     */
    public static String getUserToken(){
        if (AppConfig.userToken != null){
            return AppConfig.userToken;
        }
        AppConfig.userToken = AppConfig.getString("userToken", null);
        if (AppConfig.userToken != null){
            return AppConfig.userToken;
        }
        return "";
    }

    public static int getScreenWidth() {
        // Only a positive cached value is trusted. The first non-zero reading is returned on every
        // later call.
        if (AppConfig.screenWidth > 0) {
            return AppConfig.screenWidth;
        }
        android.util.DisplayMetrics metrics = BaseApplication.getContext().getResources().getDisplayMetrics();
        AppConfig.screenWidth = metrics.widthPixels;
        return AppConfig.screenWidth;
    }

    public static int getScreenHeight() {
        if (AppConfig.screenHeight > 0) {
            return AppConfig.screenHeight;
        }
        // Same lazy pattern as getScreenWidth, but for heightPixels.
        android.util.DisplayMetrics metrics = BaseApplication.getContext().getResources().getDisplayMetrics();
        AppConfig.screenHeight = metrics.heightPixels;
        return AppConfig.screenHeight;
    }

    public static int dpToPx( float dp ){
        final float scale = BaseApplication.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel. For
        // example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * scale + 0.5f);
    }




    /**
     * 保存一个String数据
     * <p>首选项存储到sharedPreferences中</p>
     */
    public static void putString(String key, String value) {
        // LOCK is shared by every put and get here, so preference access through this class
        // happens one call at a time. commit() writes synchronously before returning.
        synchronized (LOCK) {
            // All helpers use the same private file "b7app", so keys of every type share one
            // namespace.
            SharedPreferences preferences = BaseApplication.getInstance().getSharedPreferences("b7app", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * 保存一个int数据
     * <p>首选项存储到sharedPreferences中</p>
     */
    public static void putInt(String key, int value) {
        synchronized (LOCK) {
            SharedPreferences preferences = BaseApplication.getInstance().getSharedPreferences("b7app", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    /**
     * 保存一个float数据
     * <p>首选项存储到sharedPreferences中</p>
     */
    public static void putFloat(String key, float value) {
        synchronized (LOCK) {
            SharedPreferences preferences = BaseApplication.getInstance().getSharedPreferences("b7app", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(key, value);
            editor.commit();
        }
    }

    /**
     * 获得字符串值
     * <p>从首选项sharedPreferences中获取</p>
     */
    public static String getString(String key, String defValue){
        // Returns defValue when the key is absent.
        synchronized (LOCK) {
            SharedPreferences preferences = BaseApplication.getInstance().getSharedPreferences("b7app", Context.MODE_PRIVATE);
            return preferences.getString(key, defValue);
        }
    }

    /**
     * 获得int值
     * <p>从首选项sharedPreferences中获取</p>
     */
    public static int getInt(String key, int defValue){
        synchronized (LOCK) {
            SharedPreferences preferences = BaseApplication.getInstance().getSharedPreferences("b7app", Context.MODE_PRIVATE);
            return preferences.getInt(key, defValue);
        }
    }

    /**
     * 获得float值
     * <p>从首选项sharedPreferences中获取</p>
     */
    public static float getFloat(String key, float defValue) {
        synchronized (LOCK) {
            SharedPreferences preferences = BaseApplication.getInstance().getSharedPreferences("b7app", Context.MODE_PRIVATE);
            return preferences.getFloat(key, defValue);
        }
    }

}
