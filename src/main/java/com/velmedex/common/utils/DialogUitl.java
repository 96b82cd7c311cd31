/*
 * Builds a dialog whose only content is a progress bar, without showing it; the caller shows and
 * dismisses it, as ToastUtil does.
 */
package com.velmedex.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class DialogUitl {
    /**
     * 加载中的弹窗
     */
    public static Dialog loadingDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        return dialog;
    }
}
