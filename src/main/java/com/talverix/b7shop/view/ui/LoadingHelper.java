package com.talverix.b7shop.view.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The shop agreement overlay: covers the given view with a short note and one button that runs
 * the listener. It stays until dismiss is called, so the owner cannot use the list before accepting.
 */
public class LoadingHelper {

    private final PopupWindow popupWindow;
    private Listener listener;

    public LoadingHelper(Context context) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(Color.WHITE);
        TextView messageText = new TextView(context);
        messageText.setText("请阅读并同意商家服务协议后再接单");
        messageText.setGravity(Gravity.CENTER);
        Button actionButton = new Button(context);
        actionButton.setText("同意协议");
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAction();
                }
            }
        });
        content.addView(messageText);
        content.addView(actionButton);
        popupWindow = new PopupWindow(content);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void showAt(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        popupWindow.setWidth(view.getWidth());
        popupWindow.setHeight(view.getHeight());
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1]);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public interface Listener {
        void onAction();
    }
}
