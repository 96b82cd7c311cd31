/*
 * Opens the server's cash page through WebViewActivity.forward, passing the bare CASH URL.
 */
package com.velmedex.common.utils;

import android.content.Context;

import com.velmedex.common.HtmlConfig;
import com.velmedex.common.activity.WebViewActivity;

public class RouteUtil {
    /**
     * 提现：服务器的提现H5页面
     */
    public static void forwardCash(Context context) {
        WebViewActivity.forward(context, HtmlConfig.CASH);
    }
}
