/*
 * Backs the settings screen: it opens other screens, logs out, checks for an app update, and
 * measures and clears the image cache. The picasso-cache folder under the app cache directory is
 * sized and deleted on background threads. These threads report back through CacheHandler
 * messages: what 1 carries the size text and what 2 signals a finished clear. This way the
 * TextView is updated from the handler rather than the worker. checkVersion fills both version
 * codes and onUpdateClick compares them, so before a successful check both are zero and the click
 * shows the toast, not the dialog.
 */
package com.talverix.b7shop.presenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.talverix.b7core.ApkDownloader;
import com.talverix.b7core.AppConfig;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.AccountManagementActivity;
import com.talverix.b7shop.view.HelpActivity;
import com.talverix.b7shop.view.LoginChangePwdActivity;
import com.talverix.b7shop.view.MineSetActivity;
import com.talverix.b7shop.view.MineSetFeedbackActivity;
import com.talverix.b7shop.view.OrderRemindActivity;
import com.talverix.b7shop.view.PrinterSettingActivity;

import java.io.File;
import java.lang.ref.WeakReference;

public class MineSetPresenter extends BasePresenter {

    private MineSetActivity activity;

    /**
     * Created before initViews, because calculateCache, called from initViews, starts a worker
     * that posts to it.
     */
    private CacheHandler cacheHandler;
    private TextView newVersionText;
    private TextView cacheSizeText;
    /**
     * Both codes stay 0 until onVersionResult runs, which keeps onUpdateClick on its toast branch
     * until then.
     */
    private int currentVersionCode = 0;
    private int latestVersionCode = 0;
    private String apkFile = "";
    private String apkVersion = "";

    public MineSetPresenter(MineSetActivity activity) {
        this.activity = activity;
        createHandler();
        initViews();
    }

    private void createHandler() {
        cacheHandler = new CacheHandler(this);
    }

    private void initViews() {
        newVersionText = (TextView) activity.findViewById(R.id.tv_version_new);
        cacheSizeText = (TextView) activity.findViewById(R.id.tv_cache);
        calculateCache();
    }

    public void checkVersion() {
        apiClient.getNewAppVersion(new ResultListener() {
            @Override
            public void onSuccess(JsonObject data) {
                onVersionResult(data);
            }

            @Override
            public void onFailure(JsonObject data) {
            }
        });
    }

    private void onVersionResult(JsonObject data) {
        // apkFile and apkVersion are kept for the update dialog's download button.
        apkFile = data.getString("apk_file");
        apkVersion = data.getString("app_version");
        // The installed version is the fixed code 1011, the same figure showAboutInfo prints.
        // app_version must parse as an integer, or new Integer throws NumberFormatException. For
        // example, "1012" is newer and shows the new-version text.
        currentVersionCode = 1011;
        latestVersionCode = new Integer(apkVersion);
        if (currentVersionCode < latestVersionCode) {
            newVersionText.setText(activity.getString(R.string.main_set_new_version));
        } else {
            newVersionText.setText(activity.getString(R.string.main_set_current_version) + getAppVersionName());
        }
    }

    public void clearSession() {
        // Both callbacks are empty, so the result of clearing the session is not acted on here.
        apiClient.clearSession(new ResultListener() {
            @Override
            public void onSuccess(JsonObject data) {

            }

            @Override
            public void onFailure(JsonObject data) {

            }
        });
    }

    /**
     * 打开账号管理页面
     */
    public void openAccountManagement() {
        Intent intent = new Intent(activity, AccountManagementActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开修改密码页面
     */
    public void openChangePassword() {
        Intent intent = new Intent(activity, LoginChangePwdActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开订单提醒设置页面
     */
    public void openOrderRemind() {
        Intent intent = new Intent(activity, OrderRemindActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 登出当前账号
     */
    public void logout() {
        // Clears the stored token, then returns result code 2 with the exit flag extra to the
        // activity that started this screen, and closes it.
        AppConfig.setUserToken(null);
        Intent intent = new Intent();
        intent.putExtra(activity.getString(R.string.main_is_exit), true);
        activity.setResult(2, intent);
        activity.finish();
    }

    /**
     * 清除缓存
     */
    public void clearCache() {
        // Deletion runs on a new thread. When it finishes, it posts message 2, and the handler
        // toasts the size text still shown, then resets it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteDirectory(new File(activity.getCacheDir(), "picasso-cache"));
                //执行耗时的方法之后发送消息给handler
                if (!ObjectUtils.isEmpty(cacheHandler)) {
                    Message msg = cacheHandler.obtainMessage(2);
                    cacheHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Empties dir recursively: subfolders are emptied and then deleted, and plain files are
     * deleted. The top folder itself is kept. listFiles returns null for a plain file or a missing
     * folder, so the recursive call on a file does nothing. Exceptions from delete are ignored.
     */
    private static void deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            int i = 0;
            while (i < files.length) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                    try {
                        files[i].delete();
                    } catch (Exception e) {
                    }
                } else if (files[i].exists()) {
                    deleteDirectory(files[i]);
                    try {
                        files[i].delete();
                    } catch (Exception e) {
                    }
                }
                i++;
            }
        }
    }

    public void openFeedback() {
        activity.startActivity(new Intent().setClass(activity.getApplicationContext(), MineSetFeedbackActivity.class));
    }

    public void openHelp() {
        activity.startActivity(new Intent(activity, HelpActivity.class));
    }

    public void openPrinterSettings() {
        Intent intent = new Intent(activity, PrinterSettingActivity.class);
        activity.startActivity(intent);
    }

    public void onUpdateClick() {
        if (latestVersionCode > currentVersionCode) {
            showUpdateDialog();
        } else {
            AppSettings.uiManager.showToast(activity.getString(R.string.new_version));
        }
    }

    //点击查看关于信息
    public void showAboutInfo() {
        // The version figures in this text are fixed: app 1011 and API 102.
        String aboutInfo = activity.getString(R.string.main_set_current_app_version) + "1011" + "\n";
        aboutInfo = aboutInfo + activity.getString(R.string.main_set_current_api_version) + "102";
        AppSettings.uiManager.showToast(aboutInfo);
    }

    /**
     * @Title: calculateCache
     * @Description: 计算缓存的大小
     */
    private void calculateCache() {
        final File cacheDir = new File(activity.getCacheDir(), "picasso-cache");
        // If the cache folder does not exist, no thread starts and the size label keeps its layout
        // text.
        if (cacheDir.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //得到文件夹的大小
                    long cacheSize = computeDirSize(cacheDir);
                    String result;
                    //根据文件夹大小：大于1048576为M，否则为KB
                    if (cacheSize > 1048576) {
                        result = (cacheSize / (1024 * 1024)) + "M";
                    } else {
                        result = (cacheSize / 1024) + "KB";
                    }
                    //执行耗时的方法之后发送消息给handler
                    if (!ObjectUtils.isEmpty(cacheHandler)) {
                        Message msg = cacheHandler.obtainMessage(1, result);
                        cacheHandler.sendMessage(msg);
                    } else if (cacheSize >= 50 * 1024 * 1024) {
                        clearCache();
                    }

                }
            }).start();
        }
    }

    /**
     * Adds file lengths recursively. Any exception, such as listFiles returning null for an
     * unreadable folder, is printed, and the sum counted so far is returned.
     */
    private long computeDirSize(File dir) {
        long dirSize = 0;
        try {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    dirSize += computeDirSize(files[i]);
                } else {
                    dirSize += files[i].length();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return dirSize;
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.update_app))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(activity.getString(R.string.update_ask))
                .setPositiveButton(activity.getString(R.string.update_now),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Downloads using the apkFile and apkVersion stored by the last
                                // successful version check.
                                new ApkDownloader(activity).download(apkFile, apkVersion);
                            }
                        })
                .setNegativeButton(activity.getString(R.string.update_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //获取版本名称
    private String getAppVersionName() {
        PackageManager pkManager = activity.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = pkManager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns the package versionName prefixed with V, for example V1.2, or an empty string if
        // the package lookup failed.
        return !ObjectUtils.isEmpty(packInfo) ? "V" + packInfo.versionName : "";
    }

    /**
     * @Description: 缓存更新时的处理handler
     */
    private static class CacheHandler extends Handler {
        /**
         * Holds the presenter weakly so that queued messages do not keep it or its activity
         * reachable. Messages that arrive after it is collected are dropped.
         */
        private WeakReference<MineSetPresenter> presenterRef;

        private CacheHandler(MineSetPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            if (presenterRef == null) {
                return;
            }
            MineSetPresenter presenter = presenterRef.get();
            if (presenter == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    String msgStr = (String) msg.obj;
                    presenter.cacheSizeText.setText(msgStr);
                    break;
                case 2:
                    // The toast reads the size text before the next line replaces it with the
                    // zeroed label, so these two steps must stay in this order.
                    AppSettings.uiManager.showToast(presenter.activity.getString(R.string.main_set_cleared) +
                            presenter.cacheSizeText.getText().toString().trim());
                    presenter.cacheSizeText.setText(presenter.activity.getString(R.string.main_set_flag0));
                    break;
            }
        }
    }

}
