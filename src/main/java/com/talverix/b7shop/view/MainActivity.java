/*
 * Hosts three tabs (order, goods and mine), each backed by a fragment added once to the same
 * container and switched by hiding and showing. The fragments are saved in the state bundle under
 * fixed keys and looked up with the same keys when the screen is recreated. Each resume stops the
 * reminder loop service, then starts it again only if the reminder switch is on and the current
 * time falls inside the stored window. Storage permission results (code 0) and returns from
 * settings (code 7) call into MineFragment. Back exits the process only on a second press within 2
 * seconds.
 */
package com.talverix.b7shop.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppConstants;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.ServiceController;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends BaseActivity {
    public static MainActivity instance = null;

    private ShopApplication app;
    private FragmentManager fragmentManager;
    /**
     * Starting at 0 means the first back press is always more than 2000 ms after it, so it shows
     * the toast.
     */
    private long lastBackPressTime = 0;
    private Button btnOrder;
    private Button btnGoods;
    private Button btnMine;

    private OrderFragment orderFragment;
    private GoodsFragment goodsFragment;
    private MineFragment mineFragment;
    private Fragment currentFragment;

    /**
     * Holds the view id of the selected tab. It is 0 until initViews sets the order button's id.
     */
    private int selectedTabId = 0;
    private ServiceController<MainActivity> reminderManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        instance=this;

        // onResume uses reminderManager, which initReminder sets here before any resume can run.
        initViews(savedInstanceState);
        initReminder();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Stopping first means each resume starts from a stopped service, and the service runs
        // again only if the checks below pass.
        reminderManager.stopLoopService();
        refreshReminder();
    }

    private void refreshReminder(){
        boolean state=AppSettings.getBooleanPref(AppConstants.switchStateRemindKey,false);
        if(state) {
            // The current time becomes an HH:mm string and is parsed with the same call and
            // pattern as the stored times. All three values therefore come from the same
            // conversion, with the seconds dropped.
            String currentTimeStr = AppUtils.formatNow(System.currentTimeMillis(), "HH:mm");
            long currentTime = AppUtils.parseToMillis(currentTimeStr, "HH:mm");

            // If nothing is stored, the window defaults to 06:00 to 21:00.
            String startTimeStr = AppSettings.getString(AppConstants.orderRemindStartTimeKey, "06:00");
            long startTime = AppUtils.parseToMillis(startTimeStr, "HH:mm");
            String endTimeStr = AppSettings.getString(AppConstants.orderRemindEndTimeKey, "21:00");
            long endTime = AppUtils.parseToMillis(endTimeStr, "HH:mm");

            Log.i("hahaha", "currentTime:" + currentTimeStr + "---" + currentTime + "---------"
                    + "startTime:" + startTimeStr + "---" + startTime + "---------"
                    + "endTime:" + endTimeStr + "---" + endTime);
            // Both comparisons are strict, so the exact start or end minute counts as outside. If
            // the stored start is later than the end, for example 22:00 to 06:00, both conditions
            // can never hold together and the service stays stopped.
            if (currentTime > startTime && currentTime < endTime) {
                reminderManager.startLoopService();
                Log.i("hahaha", state+"开始提醒服务");
            } else {
                reminderManager.stopLoopService();
                Log.i("hahaha", state+"因为时间不符停止提醒服务");
            }
        }else{
            reminderManager.stopLoopService();
            Log.i("hahaha", state+"因为关闭提醒而停止提醒服务");
        }
    }

    private void initReminder(){
        reminderManager=new ServiceController<MainActivity>(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones getFragment uses in initViews when the screen is
        // recreated.
        fragmentManager.putFragment(outState, "order_fragment", orderFragment);
        fragmentManager.putFragment(outState, "goods_fragment", goodsFragment);
        fragmentManager.putFragment(outState, "mine_fragment", mineFragment);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // storage permission request
            case 0:
                // On a grant, the state is recorded and the gallery opens at once.
                if (AppUtils.isAllValid(grantResults)) {
                    AppSettings.setBooleanPref("storage_state", true);
                    mineFragment.openGallery();
                } else {
                    // A false rationale after a denial means the user has asked not to be asked
                    // again, so the state is stored as off and a failure toast shows. Otherwise
                    // the dialog uses code 7, so the return from settings lands in
                    // onActivityResult.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (!showRationale) {
                        AppSettings.setBooleanPref("storage_state", false);
                        AppSettings.uiManager.showToast(getString(R.string.main_storage_request_fail));
                    } else {
                        showPermissionDialog(7);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // returning from the app settings screen opened for the storage permission
            case 7:
                // Guards against a fragment that was not restored. pickImage runs on return from
                // settings whatever the user did there.
                if (!ObjectUtils.isEmpty(mineFragment)) {
                    mineFragment.pickImage();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        exitApp();
    }

    private void initViews(Bundle bundle) {
        app = (ShopApplication) ShopApplication.getInstance();

        btnOrder = (Button) findViewById(R.id.btn_order);
        btnGoods = (Button) findViewById(R.id.btn_goods);
        btnMine = (Button) findViewById(R.id.btn_mine);

        btnOrder.setOnClickListener(orderTabListener);
        btnGoods.setOnClickListener(goodsTabListener);
        btnMine.setOnClickListener(mineTabListener);

        fragmentManager = getSupportFragmentManager();
        // No saved state means a first start. Goods and mine are added hidden and order is added
        // shown, so all three live in the container from the start.
        if (ObjectUtils.isEmpty(bundle)) {
            orderFragment = new OrderFragment();
            goodsFragment = new GoodsFragment();
            mineFragment = new MineFragment();

            fragmentManager.beginTransaction().add(R.id.main_fragment_content, goodsFragment).hide(goodsFragment).commitAllowingStateLoss();
            fragmentManager.beginTransaction().add(R.id.main_fragment_content, mineFragment).hide(mineFragment).commitAllowingStateLoss();
            fragmentManager.beginTransaction().add(R.id.main_fragment_content, orderFragment).show(orderFragment).commitAllowingStateLoss();
        } else {
            // Runs before the saved fragments are looked up when the screen is recreated.
            app.initEnvironment();

            orderFragment = (OrderFragment) fragmentManager.getFragment(bundle, "order_fragment");
            goodsFragment = (GoodsFragment) fragmentManager.getFragment(bundle, "goods_fragment");
            mineFragment = (MineFragment) fragmentManager.getFragment(bundle, "mine_fragment");

            // getFragment may return null for a key, so each show or hide is guarded.
            if (!ObjectUtils.isEmpty(orderFragment)) {
                fragmentManager.beginTransaction().show(orderFragment).commitAllowingStateLoss();
            }
            if (!ObjectUtils.isEmpty(goodsFragment)) {
                fragmentManager.beginTransaction().hide(goodsFragment).commitAllowingStateLoss();
            }
            if (!ObjectUtils.isEmpty(mineFragment)) {
                fragmentManager.beginTransaction().hide(mineFragment).commitAllowingStateLoss();
            }

            // Clears all tab selections, so the order tab below is the only one selected.
            resetTabs();
        }

        // Both paths end the same way, with the order tab selected and its fragment current, which
        // the restore branch matches by showing order.
        btnOrder.setSelected(true);
        selectedTabId = btnOrder.getId();
        currentFragment = orderFragment;
    }

    private void resetTabs() {
        btnOrder.setSelected(false);
        btnGoods.setSelected(false);
        btnMine.setSelected(false);
    }

    /**
     * Hides the current fragment and shows the target in one transaction. Choosing the current
     * fragment makes no transaction. This uses commit(), unlike the commitAllowingStateLoss calls
     * in initViews.
     */
    private void switchFragment(Fragment fto) {
        if (fto != currentFragment) {
            fragmentManager.beginTransaction().hide(currentFragment).show(fto).commit();
        }
        currentFragment = fto;
    }

    private void exitApp() {
        // Trace: a press at time t shows the toast and stores t. Another press before t+2000 ms
        // exits. A later press starts a new 2-second window instead.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            AppSettings.uiManager.showToast(getString(R.string.main_exit));
            lastBackPressTime = System.currentTimeMillis();
        } else {

            // The analytics agent is told the process is ending before System.exit(0) stops it.
            MobclickAgent.onKillProcess(getApplicationContext());
            System.exit(0);
        }
    }

    private View.OnClickListener orderTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the tab that is already selected does nothing. The stored view id is what
            // decides this.
            if (selectedTabId != v.getId()) {
                resetTabs();
                btnOrder.setSelected(true);
                switchFragment(orderFragment);
                selectedTabId = v.getId();
            }
        }
    };

    private View.OnClickListener goodsTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedTabId != v.getId()) {
                resetTabs();
                btnGoods.setSelected(true);
                switchFragment(goodsFragment);
                selectedTabId = v.getId();
            }
        }
    };

    private View.OnClickListener mineTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedTabId != v.getId()) {
                resetTabs();
                btnMine.setSelected(true);
                switchFragment(mineFragment);
                selectedTabId = v.getId();
            }
        }
    };

    /**
     * The dialog cannot be cancelled. The negative button shows the storage failure toast only for
     * code 7, and the positive button opens settings with the same code so the return reaches
     * onActivityResult.
     */
    private void showPermissionDialog(final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_mine_help);
        builder.setMessage(R.string.main_mine_string_help_text);

        builder.setNegativeButton(R.string.main_mine_quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (requestCode) {
                    case 7:
                        AppSettings.uiManager.showToast(getString(R.string.main_storage_request_fail));
                        break;
                    default:
                        break;
                }
            }
        });

        builder.setPositiveButton(R.string.main_mine_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings(requestCode);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void openAppSettings(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI opens this app's own details page in system settings.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);

        startActivityForResult(intent, requestCode);
    }
}
