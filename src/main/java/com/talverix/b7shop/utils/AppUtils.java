/*
 * Stateless helpers for date formatting and parsing, permission results, file header checks,
 * screen size, text cleanup, bitmap cropping, substring counting and sized image URLs. Date
 * helpers use the default locale and time zone. Each call builds its own SimpleDateFormat, so
 * calls from several threads never share a formatter.
 */
package com.talverix.b7shop.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers for dates, image URLs, files and text.
 */
public class AppUtils {

    public static String formatNow(long millis, String pattern) {
        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /**
     * Text that does not match the pattern gives 0.
     */
    public static long parseToMillis(String text, String pattern) {
        try {
            // DateFormat.parse reads a leading match, so trailing extra text is ignored rather
            // than rejected.
            return new SimpleDateFormat(pattern).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Tomorrow as "yyyy-MM-dd", the form of an order's issue_date.
     */
    public static String getTomorrowDate() {
        Calendar calendar = Calendar.getInstance();
        // add rolls over the month and year, so the last day of a month gives the first day of the
        // next.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /**
     * "2017-05-02 10:20:30.0" gives "2017-05-02 10:20:30"; null stays null.
     */
    public static String stripDecimalSuffix(String time) {
        // Only a dot followed by digits at the very end is removed. "10:20:30" with no fraction is
        // unchanged.
        return time == null ? null : time.replaceFirst("\\.\\d*$", "");
    }

    /**
     * Every permission of the request granted; an empty result (a cancelled request) is not.
     */
    public static boolean isAllValid(int[] grantResults) {
        // The first entry that is not granted ends the loop with false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // Reached only when every entry is granted. The length check keeps an empty array false.
        return grantResults.length > 0;
    }

    /**
     * True when the file starts with the JPEG marker FF D8 FF.
     */
    public static boolean isJpegFile(File file) {
        byte[] head = new byte[3];
        try (InputStream in = new FileInputStream(file)) {
            // A file shorter than 3 bytes reads fewer bytes and gives false. A missing file raises
            // FileNotFoundException, which is an IOException, so it also gives false.
            return in.read(head) == 3 && head[0] == (byte) 0xFF && head[1] == (byte) 0xD8 && head[2] == (byte) 0xFF;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Tablets: a large or extra-large screen.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout, and the large and xlarge size values
        // compare above normal and small.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Keeps letters, digits, blanks and common punctuation, so emoji and symbols are dropped. A
     * second pass finds nothing to remove.
     */
    public static String removeSpecialChars(String text) {
        // \p{L} includes CJK characters, and the class also keeps the full-width punctuation
        // listed.
        return text.replaceAll("[^\\p{L}\\p{N}\\s,.!?;:，。、！？；：]", "");
    }

    /**
     * Scales the bitmap until it covers width by height, then keeps the centre.
     */
    public static Bitmap scaleAndCrop(Bitmap bitmap, int width, int height) {
        // The larger of the two ratios makes both sides at least the target. For 400x300 to
        // 200x200 the ratios are 0.5 and 0.667, so 0.667 is taken, giving 267x200, and the crop
        // starts at x 33, y 0.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Math.max keeps rounding from leaving a side one pixel short, which would push the crop
        // past the scaled bitmap's edge.
        int scaledWidth = Math.max(width, Math.round(bitmap.getWidth() * scale));
        int scaledHeight = Math.max(height, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
    }

    public static int countOccurrences(String text, String part) {
        int count = 0;
        // Each search resumes after the whole match, so overlapping matches are not counted:
        // "aaaa" with "aa" gives 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            count++;
        }
        return count;
    }

    /**
     * The image URL with the wanted size as query parameters, e.g. "/a.jpg" with 200, 200, 1
     * gives "/a.jpg?w=200&h=200&mode=1"; the image host serves the file ignoring them.
     */
    public static String buildSizedUrl(String url, int width, int height, int mode) {
        // A URL that already has a query gets "&" instead, so "/a.jpg?v=2" becomes
        // "/a.jpg?v=2&w=200&h=200&mode=1".
        return url + (url.contains("?") ? "&" : "?") + "w=" + width + "&h=" + height + "&mode=" + mode;
    }
}
