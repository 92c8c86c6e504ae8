/*
 * Shows a modal loading dialog held in one static field; each show dismisses the one before, so at
 * most one is tracked and a single hide call clears it.
 */
package com.velnono.jiayou.userside.util;

import android.app.Dialog;
import android.content.Context;

import com.velnono.jiayou.userside.R;

/**
 * 加载中对话框（同一时间只显示一个）
 */
public class MyProgressDialog {

    private static Dialog dialog;

    public static void dialogShow(Context context) {
        dialogHide();
        dialog = new Dialog(context, R.style.DialogThemeNoTitle);
        dialog.setContentView(R.layout.dialog_progress);
        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void dialogHide() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even when the dialog was already gone, so repeated hide calls are harmless.
            dialog = null;
        }
    }
}
