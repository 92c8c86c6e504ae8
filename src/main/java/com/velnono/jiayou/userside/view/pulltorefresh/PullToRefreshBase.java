/*
 * Builds a vertical layout of a header, a FrameLayout holding the subclass's scrolling view, and a
 * footer, and turns finger drags at the ends of the content into pull-to-refresh and pull-to-load.
 * onInterceptTouchEvent watches moves until startDragIfReady sees a pull past the touch slop at a
 * ready end. From then on onTouchEvent keeps calling pullTo, which grows the header or footer. A
 * release past the threshold makes startRefresh block touches and call the listener; the caller
 * must then call onRefreshComplete, which runs reset to collapse both ends.
 */
package com.velnono.jiayou.userside.view.pulltorefresh;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnono.jiayou.userside.R;

/**
 * 下拉刷新 / 上拉加载的基类：头部 + 内容（子类创建的可刷新 View，放在一个 FrameLayout 里）+ 底部。
 * 内容在顶部时可下拉，在底部时可上拉；手指拖动时头部 / 底部跟着展开，松手时超过阈值就进入刷新状态并回调监听。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** 拖动阻尼：展开高度 = 手指移动距离 / FRICTION */
    private static final float FRICTION = 2.0f;
    /** 松手刷新的阈值（展开高度，px） */
    private static final int REFRESH_THRESHOLD = 60;

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean canPullDown() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean canPullUp() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** 头部、底部的文字设置 */
    public class LoadingLayoutProxy {
        /**
         * Writes the same label to the header and the footer; a null or empty label hides both
         * time lines rather than leaving a blank row.
         */
        public void setLastUpdatedLabel(CharSequence label) {
            int visibility = TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE;
            tv_header_time.setText(label);
            tv_header_time.setVisibility(visibility);
            tv_footer_time.setText(label);
            tv_footer_time.setVisibility(visibility);
        }
    }

    /**
     * Created by the subclass during this base constructor, so the subclass's own field
     * initialisers have not yet run when createRefreshableView is called.
     */
    protected T mRefreshableView;
    private FrameLayout mRefreshableViewWrapper;
    private View mHeaderLayout, mFooterLayout;
    private TextView tv_header_state, tv_header_time, tv_footer_state, tv_footer_time;
    private LoadingLayoutProxy mLoadingLayoutProxy = new LoadingLayoutProxy();

    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mOnRefreshListener;

    /**
     * Set by startRefresh or setRefreshing and cleared only by onRefreshComplete; while it is set,
     * both touch handlers ignore every event.
     */
    private boolean mRefreshing;
    private boolean mBeingDragged;
    private boolean mPullDown;      // 当前拖动方向：true 下拉，false 上拉
    /**
     * Y of the last ACTION_DOWN. Pull distance is measured from here, so it includes the slop
     * already crossed.
     */
    private float mInitialY;
    /**
     * Written only by pullTo and cleared by reset; compared with REFRESH_THRESHOLD on release.
     */
    private int mPullOffset;        // 当前展开高度
    private int mTouchSlop;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        LayoutInflater inflater = LayoutInflater.from(context);
        mHeaderLayout = inflater.inflate(R.layout.layout_pull_to_refresh_header, this, false);
        tv_header_state = (TextView) mHeaderLayout.findViewById(R.id.tv_pull_to_refresh_state);
        tv_header_time = (TextView) mHeaderLayout.findViewById(R.id.tv_pull_to_refresh_time);
        // Height 0 hides the header until a pull or a refresh gives it a height.
        addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableViewWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 gives the content all the space that the header and footer leave.
        addView(mRefreshableViewWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

        // The footer inflates the same layout as the header; only the texts set into it differ.
        mFooterLayout = inflater.inflate(R.layout.layout_pull_to_refresh_header, this, false);
        tv_footer_state = (TextView) mFooterLayout.findViewById(R.id.tv_pull_to_refresh_state);
        tv_footer_time = (TextView) mFooterLayout.findViewById(R.id.tv_pull_to_refresh_time);
        addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        // Sets the initial hint texts; both heights are already 0.
        reset();
    }

    /** 子类创建可刷新的 View */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** 内容是否已在顶部（可以下拉） */
    protected abstract boolean isReadyForPullStart();

    /** 内容是否已在底部（可以上拉） */
    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    /** 放可刷新 View 的 FrameLayout（子类可往里加空视图等） */
    protected FrameLayout getRefreshableViewWrapper() {
        return mRefreshableViewWrapper;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public Mode getMode() {
        return mMode;
    }

    public LoadingLayoutProxy getLoadingLayoutProxy() {
        return mLoadingLayoutProxy;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** 显示刷新状态（不回调监听） */
    public void setRefreshing() {
        // Shows the same header state that startRefresh shows for a pull down, but without a drag
        // and without calling the listener. A second call while already refreshing does nothing.
        if (!mRefreshing) {
            mRefreshing = true;
            mBeingDragged = false;
            tv_header_state.setText("正在刷新...");
            setLayoutHeight(mHeaderLayout, LayoutParams.WRAP_CONTENT);
        }
    }

    /** 刷新结束，收起头部 / 底部 */
    public void onRefreshComplete() {
        // Must follow every refresh, because touches are ignored for as long as mRefreshing stays
        // set.
        mRefreshing = false;
        reset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Clearing the drag flag here keeps no stale drag alive across a refresh that was started
        // by setRefreshing.
        if (mMode == Mode.DISABLED || mRefreshing) {
            mBeingDragged = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a drag starts, the true returned below takes the rest of the gesture from
                // the child, so later moves arrive in onTouchEvent; calling pullTo here keeps the
                // header in step with this first move.
                if (!mBeingDragged && startDragIfReady(ev.getY())) {
                    pullTo(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
            default:
                break;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 没有子 View 接收按下事件（如空列表）时由这里接着处理拖动
                mInitialY = ev.getY();
                mBeingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Reached without interception when no child took ACTION_DOWN, so the slop check
                // has to run here.
                if (!mBeingDragged) {
                    startDragIfReady(ev.getY());
                }
                if (mBeingDragged) {
                    pullTo(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    // Only a real lift past the threshold with a listener set starts a refresh; a
                    // cancel or a short pull collapses the end. For example, a 100px move gives an
                    // offset of 50, which is under 60, so the view resets.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && mPullOffset >= REFRESH_THRESHOLD
                            && mOnRefreshListener != null) {
                        startRefresh();
                    } else {
                        reset();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /** 移动超过 touchSlop、方向可拉且内容已到顶 / 底时开始拖动 */
    private boolean startDragIfReady(float y) {
        float dy = y - mInitialY;
        // With a slop of 8: dy +20 at a ready top starts a pull down, dy -20 at a ready bottom
        // starts a pull up, and dy +5 waits for more movement.
        if (dy > mTouchSlop && mMode.canPullDown() && isReadyForPullStart()) {
            mPullDown = true;
        } else if (dy < -mTouchSlop && mMode.canPullUp() && isReadyForPullEnd()) {
            mPullDown = false;
        } else {
            return false;
        }
        mBeingDragged = true;
        return true;
    }

    /** 跟随手指展开头部 / 底部 */
    private void pullTo(float y) {
        float distance = mPullDown ? y - mInitialY : mInitialY - y;
        // A finger 150px past the down point gives an offset of 75, which reaches the 60px
        // threshold, so the hint switches to the release text. Moving back past the start point
        // clamps the offset at 0.
        mPullOffset = Math.max(0, (int) (distance / FRICTION));
        boolean release = mPullOffset >= REFRESH_THRESHOLD;
        if (mPullDown) {
            tv_header_state.setText(release ? "松开刷新" : "下拉刷新");
            setLayoutHeight(mHeaderLayout, mPullOffset);
        } else {
            tv_footer_state.setText(release ? "松开加载更多" : "上拉加载更多");
            setLayoutHeight(mFooterLayout, mPullOffset);
        }
    }

    /** 进入刷新状态并回调 */
    private void startRefresh() {
        // mPullDown still holds the direction of the drag that just ended, which picks the end to
        // show and the callback to call.
        mRefreshing = true;
        if (mPullDown) {
            tv_header_state.setText("正在刷新...");
            setLayoutHeight(mHeaderLayout, LayoutParams.WRAP_CONTENT);
            mOnRefreshListener.onPullDownToRefresh(this);
        } else {
            tv_footer_state.setText("正在加载...");
            setLayoutHeight(mFooterLayout, LayoutParams.WRAP_CONTENT);
            mOnRefreshListener.onPullUpToRefresh(this);
        }
    }

    /** 收起头部、底部，恢复提示文字 */
    private void reset() {
        // Shared by cancel, short release and onRefreshComplete. It leaves mRefreshing alone;
        // onRefreshComplete clears that flag before calling it.
        mBeingDragged = false;
        mPullOffset = 0;
        tv_header_state.setText("下拉刷新");
        tv_footer_state.setText("上拉加载更多");
        setLayoutHeight(mHeaderLayout, 0);
        setLayoutHeight(mFooterLayout, 0);
    }

    /**
     * Comparing first avoids calling setLayoutParams, and so requesting a layout, on moves that
     * leave the height unchanged. Every view passed in was added with layout params, so params is
     * never null here.
     */
    private static void setLayoutHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }
}
