/*
 * Reports whether any of the given runtime permissions is currently denied to the app, checking
 * each one through ContextCompat.checkSelfPermission.
 */
package com.talverix.b7shop.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {

    private final Context context;

    public PermissionChecker(Context context) {
        // Holding the application context rather than the passed one means a checker kept in a
        // field does not keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Stops at the first denied permission, and with no arguments the loop never runs, so it
     * returns false.
     */
    public boolean hasMissingPermission(String... permissions) {
        for (String permission : permissions) {
            if (isPermissionDenied(permission)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPermissionDenied(String permission) {
        return (PackageManager.PERMISSION_DENIED == android.support.v4.content.ContextCompat.checkSelfPermission(context, permission));
    }
}
