/*
 * Plugs a plain ListView into PullToRefreshBase. The base calls createRefreshableView while it is
 * being constructed, then calls isReadyForPullStart or isReadyForPullEnd during a drag to decide
 * whether a pull may begin. Both checks treat a list with no adapter, no items or no laid-out rows
 * as being at both ends, so an empty list can be pulled either way.
 */
package com.velnono.jiayou.userside.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的 ListView
 */
public class ChiPullToRefreshListView extends PullToRefreshBase<ListView> {

    public ChiPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        // 与外层 View 区分开，避免重复的 id
        listView.setId(android.R.id.list);
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        mRefreshableView.setAdapter(adapter);
    }

    /**
     * 空视图放进列表所在的 FrameLayout，由 ListView 按数据是否为空切换显示
     */
    public void setEmptyView(View emptyView) {
        // emptyView must not be null. A view already in the wrapper stays where it is; a view held
        // by another parent is removed from it first, because a view can have only one parent.
        FrameLayout wrapper = getRefreshableViewWrapper();
        ViewParent parent = emptyView.getParent();
        if (parent != wrapper) {
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(emptyView);
            }
            wrapper.addView(emptyView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mRefreshableView.setEmptyView(emptyView);
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListAdapter adapter = mRefreshableView.getAdapter();
        if (adapter == null || adapter.isEmpty() || mRefreshableView.getChildCount() == 0) {
            return true;
        }
        if (mRefreshableView.getFirstVisiblePosition() == 0) {
            View first = mRefreshableView.getChildAt(0);
            // Only a first row at position 0 counts, and it must not be scrolled up under the top
            // padding: top 0 with padding 0 is ready, top -5 is not.
            return first.getTop() >= mRefreshableView.getPaddingTop();
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListAdapter adapter = mRefreshableView.getAdapter();
        if (adapter == null || adapter.isEmpty() || mRefreshableView.getChildCount() == 0) {
            return true;
        }
        int lastPosition = mRefreshableView.getCount() - 1;
        int lastVisiblePosition = mRefreshableView.getLastVisiblePosition();
        if (lastVisiblePosition >= lastPosition) {
            // Child indexes count from the first visible row, so with rows 5 to 9 on screen, row 9
            // is child 4. The list is ready only when that row's bottom lies inside the bottom
            // padding.
            View last = mRefreshableView.getChildAt(lastVisiblePosition - mRefreshableView.getFirstVisiblePosition());
            return last != null && last.getBottom() <= mRefreshableView.getHeight() - mRefreshableView.getPaddingBottom();
        }
        return false;
    }
}
