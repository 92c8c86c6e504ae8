/*
 * Loads a local image at reduced resolution: it first reads only the image bounds, then picks a
 * power-of-two sample size and decodes the pixels with it.
 */
package com.velnono.jiayou.userside.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片处理
 */
public class PictureDispose {

    private static final int REQ_WIDTH = 480;
    private static final int REQ_HEIGHT = 800;

    /**
     * 按采样率压缩读取本地图片，避免大图占用过多内存
     */
    public static Bitmap decodeSampledBitmapFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, REQ_WIDTH, REQ_HEIGHT);
        options.inJustDecodeBounds = false;
        // Returns null if the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Doubles the factor while both halved sides still reach 800x480, e.g. a 3000x4000 photo:
        // 2 (2000 ≥ 800, 1500 ≥ 480), 4 (1000, 750), then 8 fails (500 < 800), so 4 is used and it
        // decodes at 750x1000.
        while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
