/*
 * Asks only when some permission is missing, and then asks for the whole list through
 * ProcessFragment, which calls onAllGranted only if every permission is granted.
 */
package com.velmedex.common.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.velmedex.common.interfaces.PermissionCallback;

public class PermissionUtil {
    /**
     * 权限都已授予时立即回调，否则先申请，全部授予后回调
     */
    public static void request(Activity activity, PermissionCallback callback, String... permissions) {
        // An empty list skips the loop and calls back at once.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ProcessFragment.of(activity).requestPermissions(permissions, callback);
                return;
            }
        }
        callback.onAllGranted();
    }
}
