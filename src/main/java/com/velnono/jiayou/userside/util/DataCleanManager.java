/*
 * Empties app storage directories by deleting every file found under them, walking subdirectories
 * recursively but leaving all directories, including nested ones, in place. Each public method
 * picks one directory and passes it to the shared recursive helper.
 */
package com.velnono.jiayou.userside.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 清除缓存：删除各目录里的文件（目录本身保留）
 */
public class DataCleanManager {

    /** 内部缓存 /data/data/包名/cache */
    public static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    /** 外部缓存 /sdcard/Android/data/包名/cache */
    public static void cleanExternalCache(Context context) {
        // The external cache is touched only while external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteFilesByDirectory(context.getExternalCacheDir());
        }
    }

    /** 数据库 /data/data/包名/databases */
    public static void cleanDatabases(Context context) {
        // getDatabasePath builds a path inside the databases directory, so its parent is that
        // directory; the name only serves to build the path.
        deleteFilesByDirectory(context.getDatabasePath("clean").getParentFile());
    }

    /** 文件 /data/data/包名/files */
    public static void cleanFiles(Context context) {
        deleteFilesByDirectory(context.getFilesDir());
    }

    /** 自定义目录 */
    public static void cleanCustomCache(String filePath) {
        deleteFilesByDirectory(new File(filePath));
    }

    private static void deleteFilesByDirectory(File directory) {
        // A null path, a missing path or a plain file is ignored rather than deleted.
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        // listFiles returns null on an I/O error or when access is denied, so such a directory is
        // skipped.
        if (files == null) {
            return;
        }
        for (File item : files) {
            if (item.isDirectory()) {
                deleteFilesByDirectory(item);
            } else {
                // The boolean result is ignored, so a file that cannot be deleted stays without
                // any error.
                item.delete();
            }
        }
    }
}
