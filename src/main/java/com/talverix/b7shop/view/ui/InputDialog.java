/*
 * AlertDialog wrapper that maps a confirm listener to the positive button and a cancel listener to
 * the negative button, each with a caller-chosen label. Calling a setter again for the same button
 * replaces the earlier one.
 */
package com.talverix.b7shop.view.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with a confirm and a cancel button, each with its own label and listener.
 */
public class InputDialog extends AlertDialog {

    public InputDialog(Context context) {
        super(context);
    }

    public void setConfirmButton(String label, final OnConfirmListener listener) {
        // AlertDialog dismisses itself after a button's listener runs, so listeners need not call
        // dismiss.
        setButton(BUTTON_POSITIVE, label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm();
            }
        });
    }

    public void setCancelButton(String label, final OnCancelListener listener) {
        setButton(BUTTON_NEGATIVE, label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel();
            }
        });
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnCancelListener {
        void onCancel();
    }
}
