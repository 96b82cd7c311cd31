/*
 * Shows short toasts through the application context and keeps at most one loading dialog in
 * sLoading. showLoading dismisses any earlier dialog before showing the next, and hideLoading does
 * nothing when none is shown.
 */
package com.velmedex.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.velmedex.common.CommonAppContext;

public class ToastUtil {

    private static Dialog sLoading;

    public static void show(int res) {
        show(WordUtil.getString(res));
    }

    public static void show(String s) {
        Toast.makeText(CommonAppContext.getInstance(), s, Toast.LENGTH_SHORT).show();
    }

    public static void showLoading(Context context, String text) {
        hideLoading();
        sLoading = DialogUitl.loadingDialog(context);
        sLoading.setTitle(text);
        sLoading.show();
    }

    public static void hideLoading() {
        if (sLoading != null) {
            sLoading.dismiss();
            sLoading = null;
        }
    }
}
