/*
 * Logs at error level, under the tag "log" when no tag is given.
 */
package com.velmedex.common.utils;

import android.util.Log;

public class L {
    private static final String TAG = "log";

    public static void e(String s) {
        e(TAG, s);
    }

    public static void e(String tag, String s) {
        Log.e(tag, s);
    }
}
