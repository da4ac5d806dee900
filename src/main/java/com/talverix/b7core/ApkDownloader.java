/*
 * Fetches an apk from a URL on a plain background thread, copies it into a file in the temp folder
 * named after the app version, and hands that file to the system installer only after the copy has
 * finished. The activity given to the constructor is used both to get back onto the UI thread and
 * to launch the installer.
 */
package com.talverix.b7core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads an apk into the temp folder (AppConfig.tempDir) in the background, then opens the
 * package installer on it. A failed download is logged and nothing is installed.
 */
public class ApkDownloader {

    private final Activity activity;

    public ApkDownloader(Activity activity) {
        this.activity = activity;
    }

    public void download(final String apkFile, String appVersion) {
        // For appVersion "1.2" the file is b7shop_1.2.apk. FileOutputStream truncates an existing
        // file, so a second download of the same version replaces the first.
        final File file = new File(AppConfig.tempDir, "b7shop_" + appVersion + ".apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(apkFile).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at end of stream, and the loop also stops on a read of 0.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    Logger.error(e);
                    // Returning here skips the installer, so nothing is launched after a failed
                    // copy.
                    return;
                }
                // By this point try-with-resources has closed both streams, so the file is fully
                // written before the installer reads it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        // The installer is started as its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                });
            }
        }).start();
    }
}
