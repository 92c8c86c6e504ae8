/*
 * Base screen for the app's activities: on creation it locks the screen to portrait, drops the
 * title bar and switches the window to full screen.
 */
package com.velnono.jiayou.userside.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.velnono.jiayou.userside.util.FullScreenUtil;

public class BaseActivity extends FragmentActivity {

    public static String BROCAST_FINISH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 强制为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A window feature has to be requested before any content view is set, so subclasses call
        // super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FullScreenUtil.setFullScreen(BaseActivity.this);


    }

}
