/*
 * Wraps a single private preferences file behind static typed getters and setters. init must run
 * before any other method, because each of them reads the static sp field.
 */
package com.velnono.jiayou.userside.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储：一个名为 "userside" 的 SharedPreferences 文件，由 MyApplication 初始化。
 */
public class SharedPreUtils {

    private static final String FILE_NAME = "userside";

    private static SharedPreferences sp;

    public static void init(Context context) {
        // The application context is stored, so no activity is kept alive through this static
        // field.
        sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        // A missing key gives an empty string, not null.
        return getString(key, "");
    }

    public static String getString(String key, String def) {
        return sp.getString(key, def);
    }

    public static void putString(String key, String value) {
        // commit writes to disk synchronously on the caller's thread before returning, so a value
        // just written can be read back at once.
        sp.edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }

    public static long getLong(String key, long def) {
        return sp.getLong(key, def);
    }

    public static void putLong(String key, long value) {
        sp.edit().putLong(key, value).commit();
    }
}
