/*
 * Sets up process-wide state when the app starts: the static instance and context, a default crash
 * handler, a TLS socket factory, the storage folders, the shared text sizes, the image loader and
 * push registration. initDirectories picks a base folder and publishes its subfolders through
 * static fields in AppConfig, JsonFileStore and Logger. initImageLoader then uses
 * AppConfig.tempDir as its disk cache, so initDirectories must run first. If installing the TLS
 * factory fails, the error is logged and startup goes on.
 */
package com.talverix.b7shop.view;

import android.os.Build;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talverix.b7core.AppConfig;
import com.talverix.b7core.CrashHandler;
import com.talverix.b7core.JsonFileStore;
import com.talverix.b7core.Logger;
import com.talverix.b7core.view.BaseApplication;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.TlsSocketFactory;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.io.File;

public class ShopApplication extends BaseApplication {

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onCreate() {
        super.onCreate();

        // Both are set first, because later code, such as row inflation via getContext, depends
        // on them.
        instance = this;
        context = getApplicationContext();
        // Set early, so an uncaught exception thrown later in onCreate, for example while making
        // folders, goes to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        try {
            TlsSocketFactory.install();
        } catch (Exception e) {
            Logger.error(e);
        }

        initEnvironment();
        registerPush();
    }

    private void registerPush() {
        PushAgent mPushAgent = PushAgent.getInstance(this);
        // Registers with the Umeng push service. Both outcomes are only logged at verbose level,
        // and the device token is not kept.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.v("haha", deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.v("haha", s + s1);
            }
        });
    }

    public void initEnvironment() {
        initDirectories();
        initImageLoader();
    }

    private void initDirectories() {
        String dir;
        File save = Environment.getExternalStorageDirectory();
        // When the external storage directory is unavailable, the app's private data folder is
        // used instead, and only the external case creates a subfolder named by the dir_name
        // string.
        if (save != null) {
            dir = save.getAbsolutePath() + "/" + getString(R.string.dir_name);
            File directory = new File(dir);
            if (!directory.exists()) {
                // mkdir creates a single level, and the config, temp and log folders below are
                // made inside it.
                directory.mkdir();
            }
        } else {
            dir = getApplicationInfo().dataDir;
        }
        AppConfig.appDir = dir;

        // Each folder below is a child of dir (dir + /config, /temp and /log) and is created only
        // if it is absent.
        JsonFileStore.storageDir = dir + "/config";
        File directory = new File(JsonFileStore.storageDir);
        if (!directory.exists()) {
            directory.mkdir();
        }

        // The temp folder path is kept in AppConfig.tempDir, and initImageLoader reads it from
        // there.
        AppConfig.tempDir = dir + "/temp";
        directory = new File(AppConfig.tempDir);
        if (!directory.exists()) {
            directory.mkdir();
        }

        Logger.logDir = dir + "/log";
        directory = new File(Logger.logDir);
        if (!directory.exists()) {
            directory.mkdir();
        }

        // Text sizes
        AppSettings.textSize11 = AppSettings.pxToSp(11.0F);
        // Each size goes through AppSettings.pxToSp once here and is then read as a static field
        // by the screens, as with textSize18 on titles. These must be set before any activity
        // applies text sizes.
        AppSettings.textSize12 = AppSettings.pxToSp(12.0F);
        AppSettings.textSize13 = AppSettings.pxToSp(13.0F);
        AppSettings.textSize14 = AppSettings.pxToSp(14.0F);
        
        AppSettings.textSize15 = AppSettings.pxToSp(15.0F);
        AppSettings.textSize16 = AppSettings.pxToSp(16.0F);
        AppSettings.textSize17 = AppSettings.pxToSp(17.0F);
        AppSettings.textSize18 = AppSettings.pxToSp(18.0F);

        AppSettings.textSize20 = AppSettings.pxToSp(20.0F);
        
        AppSettings.textSize22 = AppSettings.pxToSp(22.0F);
        
        AppSettings.textSize24 = AppSettings.pxToSp(24.0F);

        AppSettings.textSize30 = AppSettings.pxToSp(30.0F);

        AppSettings.textSize36 = AppSettings.pxToSp(36.0F);

        AppSettings.textSize48 = AppSettings.pxToSp(48.0F);

        // The named sizes use the same conversion with their own inputs: tag 13, large 14, and
        // small, content, label and title 15.
        AppSettings.tagTextSize = AppSettings.pxToSp(13.0F);
        AppSettings.textSizeLarge = AppSettings.pxToSp(14.0F);
        AppSettings.textSizeSmall = AppSettings.pxToSp(15.0F);
        AppSettings.contentTextSize = AppSettings.pxToSp(15.0F);
        AppSettings.labelTextSize = AppSettings.pxToSp(15.0F);
        AppSettings.titleTextSize = AppSettings.pxToSp(15.0F);
    }

    private void initImageLoader() {
        // The disk cache lives in the temp folder made by initDirectories; UnlimitedDiskCache puts
        // no size limit on it.
        File cache = new File(AppConfig.tempDir);

        // Memory is capped at 2 MiB (2 * 1024 * 1024 = 2,097,152 bytes) by a frequency-limited
        // cache that keeps one size per image, each at most 480 by 800. Three worker threads take
        // the newest request first (LIFO). Downloads use a 5,000 ms connect timeout and a 30,000
        // ms read timeout.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(new UnlimitedDiskCache(cache))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(getApplicationContext(), 5 * 1000, 30 * 1000))
                .writeDebugLogs()
                .build();

        // Must run before any ImageLoader display call, which is why it happens in the
        // application's onCreate.
        ImageLoader.getInstance().init(configuration);
    }
}
