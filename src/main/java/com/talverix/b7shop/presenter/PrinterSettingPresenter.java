/*
 * Lets the user pick a paired Bluetooth printer. initBluetooth gets the default adapter, closes
 * the activity when the device has none, and asks for Bluetooth to be turned on. listPairedDevices
 * then fills the activity's printer list with one map per bonded device, passes each device's
 * details to AppSettings, and shows a chooser dialog whose clicks go to the caller's listener. The
 * adapter is a static field, so initBluetooth must run before listPairedDevices on first use.
 * showToast is a separate helper for a centered toast.
 */
package com.talverix.b7shop.presenter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talverix.b7core.view.BaseApplication;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7core.MessageUtil;
import com.talverix.b7shop.view.PrinterSettingActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrinterSettingPresenter extends BasePresenter {

    private PrinterSettingActivity activity;

    public PrinterSettingPresenter(PrinterSettingActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns false without showing a dialog when nothing is bonded; the activity's printer list
     * has still been cleared.
     */
    public boolean listPairedDevices(DialogInterface.OnClickListener clickListener) {
        activity.getPrinters().clear();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            String UUID, Name, Address;
            for (BluetoothDevice device : pairedDevices) {
                Name = device.getName();
                Address = device.getAddress();
                if (device.getUuids() != null && device.getUuids().length > 0) {
                    // Uses the first service UUID the device reports, or an empty string when it
                    // reports none.
                    UUID = device.getUuids()[0].getUuid().toString();
                } else {
                    UUID = "";
                }
                AppSettings.saveAddressIfAbsent(Address, Name, UUID);
                Map<String, String> map = new HashMap<>();
                map.put("UUID", UUID);
                map.put("Name", Name);
                // The two-line "name, CRLF, address" label is what the chooser dialog displays.
                map.put("NameAddress", Name + "\r\n" + Address);
                map.put("Address", Address);
                activity.getPrinters().add(map);
            }

            showDeviceDialog(activity.getPrinters(), clickListener);
        } else {
            return false;
        }

        return true;
    }

    public void initBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            MessageUtil.showToast(activity.getString(R.string.bt_no_find_desc));
            activity.finish();
            return;
        }
        // enable() first tries to switch Bluetooth on directly; only if that returns false is the
        // system prompt started, with request code 2.
        if (!bluetoothAdapter.isEnabled() && !bluetoothAdapter.enable()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 2);
        }
    }

    /**
     * 通用的自定义Toast显示方法(默认显示在屏幕中间)
     *
     * @param str 内容
     */
    private Toast toast = null;
    public void showToast(Object str) {
        String s = "";
        if (str != null) {
            s = str.toString();
        }
        // The toast is created once and reused; later calls change its text, and the 17sp size and
        // centered gravity are reapplied on every call.
        if (toast == null) {
            toast = Toast.makeText(BaseApplication.getContext(), s, Toast.LENGTH_SHORT);
        }
        LinearLayout linearLayout = (LinearLayout) toast.getView();
        TextView messageTextView = (TextView) linearLayout.getChildAt(0);

        messageTextView.setTextSize(17);
        messageTextView.setText(s);

        //then the toast position
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // 蓝牙适配器
    private static BluetoothAdapter bluetoothAdapter;

    /**
     * Dialog items follow list order, so the index passed to the listener is an index into
     * activity.getPrinters().
     */
    void showDeviceDialog(List<Map<String, String>> list, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.bt_setting_dialog);

        final CharSequence[] items = new CharSequence[list.size()];
        for (int idx = 0; idx < items.length; idx++) {
            items[idx] = list.get(idx).get("NameAddress");
        }

        builder.setItems(items, listener);
        builder.show();
    }

}
