/*
 * A NumberPicker whose selection divider colour can be changed after creation, by replacing
 * NumberPicker's private divider drawable through reflection.
 */
package com.velnono.jiayou.userside.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * 可设置分割线颜色的 NumberPicker
 */
public class MyNumberPicker extends NumberPicker {

    public MyNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 通过反射设置选中项上下分割线的颜色（失败则保持原样）
     */
    public void setNumberPickerDividerColor(int color) {
        try {
            // Looked up on NumberPicker rather than this subclass, because getDeclaredField only
            // sees fields declared by the given class.
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(this, new ColorDrawable(color));
            // Redraws at once so the new divider shows.
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
