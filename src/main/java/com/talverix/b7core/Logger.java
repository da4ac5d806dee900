/*
 * Sends debug text and exceptions to logcat under one tag, and mirrors each entry as a timestamped
 * line in app.log. logDir is public static shared state, and until something assigns it only
 * logcat receives entries.
 */
package com.talverix.b7core;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and, once logDir is set, appends each entry as a line to logDir/app.log.
 */
public class Logger {

    public static String logDir = null;

    private static final String TAG = "b7shop";

    public static void debug(String msg) {
        Log.d(TAG, msg);
        append(msg);
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
        append(Log.getStackTraceString(e));
    }

    /**
     * Synchronized so that lines from different threads cannot interleave in the file. Each call
     * opens the file in append mode and closes it again.
     */
    private static synchronized void append(String text) {
        if (logDir == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logDir + "/app.log", true)) {
            writer.append(time).append(' ').append(text).append('\n');
        } catch (IOException e) {
            // A file write error goes only to logcat and never back through append, so it cannot
            // recurse.
            Log.e(TAG, "log file", e);
        }
    }
}
