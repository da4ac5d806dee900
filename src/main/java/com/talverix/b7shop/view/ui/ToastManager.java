/*
 * Eager singleton created when the class loads; showToast only forwards the message to
 * MessageUtil.showToast, so callers need no Context.
 */
package com.talverix.b7shop.view.ui;

import com.talverix.b7core.MessageUtil;

/**
 * App-wide toasts. Created without a Context, since AppSettings' static initialiser asks for it;
 * MessageUtil shows the toast on the application context.
 */
public class ToastManager {

    private static final ToastManager instance = new ToastManager();

    private ToastManager() {
    }

    public static ToastManager getInstance() {
        return instance;
    }

    public void showToast(String message) {
        MessageUtil.showToast(message);
    }
}
