/*
 * Builds one full-size overlay view in the constructor and reuses it. showAt adds it as the last
 * child of the given container, isShowing checks whether it has a parent, and dismiss removes it.
 * The button only forwards to the listener, so the overlay leaves only when dismiss is called.
 */
package com.talverix.b7shop.view.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The shop agreement overlay: covers the given layout (a FrameLayout such as the order list's
 * SwipeToLoadLayout, so it hides with its tab) with a short note and one button that runs the
 * listener. It stays until dismiss is called, so the owner cannot use the list before accepting.
 */
public class LoadingHelper {

    private final LinearLayout content;
    private Listener listener;

    public LoadingHelper(Context context) {
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(Color.WHITE);
        // A clickable view consumes touches, so taps on the overlay never reach the list beneath
        // it.
        content.setClickable(true);
        TextView messageText = new TextView(context);
        messageText.setText("请阅读并同意商家服务协议后再接单");
        messageText.setGravity(Gravity.CENTER);
        Button actionButton = new Button(context);
        actionButton.setText("同意协议");
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before setListener has been called does nothing.
                if (listener != null) {
                    listener.onAction();
                }
            }
        });
        content.addView(messageText);
        content.addView(actionButton);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void showAt(View view) {
        // The view must be a ViewGroup. Adding the overlay while it already has a parent would
        // throw, so a repeat call is ignored, even one for a different container.
        if (!isShowing()) {
            ((ViewGroup) view).addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public boolean isShowing() {
        return content.getParent() != null;
    }

    public void dismiss() {
        ((ViewGroup) content.getParent()).removeView(content);
    }

    public interface Listener {
        void onAction();
    }
}
