/*
 * Builds the app's external storage paths from one root fixed at class load, and creates its
 * directories.
 */
package com.velnono.jiayou.userside.util;

import android.os.Environment;

import java.io.File;

/**
 * 本地文件路径
 */
public class PathInfo {

    /** 外部存储根目录（末尾不带 "/"） */
    public static final String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /** 图片目录（相对 SDPATH） */
    public static String getImageSubPath() {
        return "/jiayou/image/";
    }

    /** 应用根目录 */
    public static String getRootPath() {
        return SDPATH + "/jiayou/";
    }

    /** 创建应用用到的全部目录 */
    public static void createAllPath() {
        new File(getRootPath()).mkdirs();
        // mkdirs also creates missing parents, and its boolean result is ignored, so a failed
        // create goes unreported.
        new File(SDPATH + getImageSubPath()).mkdirs();
    }
}
