/*
 * Shows a confirm dialog with a message plus cancel and yes buttons, kept in one static field so
 * opening a new one first closes the old. The buttons do not close the dialog; they only call the
 * matching DialogCallBack method, so the caller is expected to call hideRemindDialog from that
 * callback. With a null callback a click does nothing.
 */
package com.velnono.jiayou.userside.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.velnono.jiayou.userside.R;

/**
 * 提示对话框：内容 + 取消 / 确定，点击结果交给 DialogCallBack（由回调自己关闭对话框）
 */
public class RemindDialogUtil {

    private static Dialog dialog;

    public interface DialogCallBack {
        void clickYes();

        void clickCancel();
    }

    public static void showRemindDialog(Context context, String msg, DialogCallBack callBack) {
        // Integer.MAX_VALUE places no practical limit on the number of lines shown.
        showRemindDialog(context, msg, Integer.MAX_VALUE, callBack);
    }

    /**
     * @param maxLines 内容最多显示的行数
     */
    public static void showRemindDialog(Context context, String msg, int maxLines, final DialogCallBack callBack) {
        hideRemindDialog();
        dialog = new Dialog(context, R.style.DialogThemeNoTitle);
        dialog.setContentView(R.layout.dialog_remind);

        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_dialog_remind_content);
        // The line limit is set before the text, and longer text is cut off at that many lines.
        tv_content.setMaxLines(maxLines);
        tv_content.setText(msg);

        dialog.findViewById(R.id.tv_dialog_remind_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.clickCancel();
                }
            }
        });
        dialog.findViewById(R.id.tv_dialog_remind_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.clickYes();
                }
            }
        });
        dialog.show();
    }

    public static void hideRemindDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
