/*
 * Resolves a string resource through the application context, not an activity.
 */
package com.velmedex.common.utils;

import com.velmedex.common.CommonAppContext;

public class WordUtil {
    public static String getString(int res) {
        return CommonAppContext.getInstance().getString(res);
    }
}
