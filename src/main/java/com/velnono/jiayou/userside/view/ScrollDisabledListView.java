/*
 * Makes the list take the full height of all its rows, so that it never scrolls itself and the
 * enclosing page scrolls it.
 */
package com.velnono.jiayou.userside.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 自身不滚动的 ListView：按全部内容的高度测量，由外层页面滚动
 */
public class ScrollDisabledListView extends ListView {

    public ScrollDisabledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifted by two to fit the size bits of a measure spec; AT_MOST with this bound makes
        // ListView sum every row's height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
