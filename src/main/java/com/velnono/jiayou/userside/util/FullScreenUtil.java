/*
 * Hides the status bar by setting FLAG_FULLSCREEN on the given activity's window.
 */
package com.velnono.jiayou.userside.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 全屏显示（隐藏状态栏）
 */
public class FullScreenUtil {

    public static void setFullScreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
