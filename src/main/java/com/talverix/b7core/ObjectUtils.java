/*
 * Static helpers test emptiness, check network state, build the API request text and compute MD5
 * hashes, while instance helpers convert dp, save JPEGs and trim text. encodeParams reads the
 * session token and app constants from AppConfig. isNetworkAvailable reaches the system service
 * through BaseApplication's context.
 */
package com.talverix.b7core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7core.view.BaseApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

public class ObjectUtils {

    /** True for null, empty text, an empty collection and an empty JsonObject or JsonArray. */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        // Blank text such as " " is not empty here, unlike in Validator.isNull.
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof JsonArray) {
            return ((JsonArray) obj).size() == 0;
        }
        // A JsonObject prints as "{}" only when it has no keys. Any other type, such as an
        // Integer, never counts as empty.
        return obj instanceof JsonObject && obj.toString().equals("{}");
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) BaseApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, so the result is false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The reply's "message": "ok" or the error text; "" when absent. */
    public static String getMessage(JsonObject json) {
        String message = json.getString("message");
        return message == null ? "" : message;
    }

    /** The request's JSON text with the session token, app id and client type added. */
    public static String encodeParams(JsonObject params) {
        // Reparsing the text builds a separate object, so the three keys are never added to the
        // caller's params.
        JsonObject request = new JsonObject(params.toString());
        // put replaces any key of the same name that params already holds.
        request.put("user_token", AppConfig.getUserToken());
        request.put("app_id", AppConfig.APP_ID);
        request.put("client_type", AppConfig.CLIENT_TYPE);
        return request.toString();
    }

    /** Lower-case MD5 hex of the UTF-8 text. */
    public static String encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            // Signum 1 reads the digest as unsigned, and %032x pads leading zeros, so the result
            // is always 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The int dp is widened to float and passed on to AppConfig.dpToPx.
     */
    public int dpToPx(Context context, int dp) {
        return dp2px(context, dp);
    }

    public int dp2px(Context context, float dp) {
        return AppConfig.dpToPx(dp);
    }

    /** Writes the bitmap to path as JPEG; a write error is logged. */
    public void saveBitmap(Bitmap bitmap, String path, int quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // quality runs from 0 to 100 as Bitmap.compress expects. FileOutputStream creates or
            // truncates the file at path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /** The feedback text as sent: surrounding blanks and line breaks dropped. */
    public String convertString(String text) {
        return text.trim();
    }
}
