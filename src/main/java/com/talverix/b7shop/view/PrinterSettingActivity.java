/*
 * Manages the single stored Bluetooth printer. The screen shows the saved printer and lets the
 * user pick one from a dialog built by the presenter, clear it, or open the system Bluetooth
 * settings to pair a device. The presenter prepares Bluetooth on every onStart. A choice from its
 * dialog comes back as a position that choosePrinter reads from the printers list, which is
 * exposed through getPrinters. The add button reads change while an address is stored and add
 * after clearing.
 */
package com.talverix.b7shop.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talverix.b7core.Validator;
import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.PrinterSettingPresenter;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7core.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick a paired Bluetooth printer. Its address and name are stored with
 * savePrinter, and empty strings mean no printer.
 */
public class PrinterSettingActivity extends BaseActivity {
    /**
     * Each entry maps the keys Address and Name to strings. The field is final, so getPrinters
     * returns the same list for the activity's whole life.
     */
    private final List<Map<String, String>> printers = new ArrayList<>();
    private Button addButton;
    private View backView;
    private View settingView;

    private TextView printerNameView;
    private TextView printerAddressView;
    private View deleteView;

    private PrinterSettingPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_setting);

        initPresenter();
        initViews();
        loadSavedPrinter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, including on return from the system Bluetooth
        // settings.
        presenter.initBluetooth();
    }

    public List<Map<String, String>> getPrinters() {
        return printers;
    }

    void choosePrinter(int position) {
        // position is the dialog item index, so the dialog's items must be in the same order as
        // this list.
        Map<String, String> printer = printers.get(position);
        String address = printer.get("Address");
        String name = printer.get("Name");

        // An entry whose address is null or empty is refused with a toast and nothing is saved;
        // the name is not checked.
        if (TextUtils.isEmpty(address)) {
            MessageUtil.showToast(getString(R.string.bt_address_null));
        } else {
            AppSettings.savePrinter(address, name);

            printerNameView.setText(name);
            printerAddressView.setText(address);

            addButton.setText(getString(R.string.change));
            MessageUtil.showToast(getString(R.string.add_success));
        }
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The system settings screen is where devices are paired. Coming back from it runs
            // onStart, and so initBluetooth, again.
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clears the stored printer and the labels; the address label and the add button then
            // match the state loadSavedPrinter would show with nothing stored.
            AppSettings.savePrinter("", "");

            printerNameView.setText("");
            printerAddressView.setText("");

            addButton.setText(getString(R.string.add));
        }
    };

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            presenter.listPairedDevices(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    choosePrinter(i);
                }
            });
        }
    };

    private void initPresenter() {
        presenter = new PrinterSettingPresenter(this);
    }

    private void initViews() {
        backView = findViewById(R.id.go_back);
        settingView = findViewById(R.id.setting);

        printerNameView = (TextView) findViewById(R.id.buyer_name);
        printerAddressView = (TextView) findViewById(R.id.buyer_address);
        deleteView = findViewById(R.id.delete_buyer);
        addButton = (Button) findViewById(R.id.add_buyer);

        backView.setOnClickListener(backClickListener);
        settingView.setOnClickListener(settingClickListener);
        deleteView.setOnClickListener(deleteClickListener);
        addButton.setOnClickListener(addClickListener);
    }

    private void loadSavedPrinter() {
        printerNameView.setText(AppSettings.getPrinterName());
        printerAddressView.setText(AppSettings.getPrinterAddress());

        // The label changes to change only when an address is stored; a stored name alone does not
        // count.
        if (!Validator.isNull(AppSettings.getPrinterAddress())) {
            addButton.setText(getString(R.string.change));
        }
    }
}
