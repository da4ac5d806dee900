package com.talverix.b7core;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talverix.b7core.view.BaseApplication;

public class MessageUtil {

    /**
     * Null shows an empty message; other objects show toString(). It uses the application context,
     * so no activity is needed.
     */
    public static void showToast(Object str) {
        if (str == null){
            str = "";
        }
        String msg = str.toString();
        Toast toast = Toast.makeText(BaseApplication.getInstance(), msg, Toast.LENGTH_LONG);

        // The default toast view, a LinearLayout with the text as its first child, is null where
        // the system draws text toasts itself (target SDK 30 and up).
        LinearLayout ll = (LinearLayout) toast.getView();
        if (ll != null) {
            TextView tv = (TextView) ll.getChildAt(0);
            tv.setTextSize(17);
        }

        toast.setGravity(Gravity.CENTER, 0, 0);

        toast.show();
    }

    /**
     * The context must be able to show a dialog. The OK button only dismisses.
     */
    public static void showDialog(Context context, Object str) {
        if (str == null){
            str = "";
        }
        String msg = str.toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


}
