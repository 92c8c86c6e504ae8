/*
 * Application start-up hook that gives the static preferences helper the application context once,
 * before any screen reads or writes it.
 */
package com.velnono.jiayou.userside;

import android.app.Application;

import com.velnono.jiayou.userside.util.SharedPreUtils;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化本地存储（各处以静态方法调用，无需 Context）
        SharedPreUtils.init(this);
    }
}
