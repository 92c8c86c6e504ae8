/*
 * Links a RadioGroup to a list of fragments. The constructor adds the first fragment to the
 * container at once. Each check change finds the child index of the checked button and shows the
 * fragment at that same index while hiding the others. fragments and tags are parallel lists
 * indexed like the group's children, so their order must match the buttons. Fragments are added
 * only when first selected, and after that they are shown and hidden rather than recreated.
 */
package com.velnono.jiayou.userside.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

/**
 * 底部 RadioGroup 切换 Fragment：选中第几个 RadioButton 就在容器里显示第几个 Fragment
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {

    private List<Fragment> fragments;   // Fragment 列表
    private List<String> tags;          // Fragment 的 tag
    private RadioGroup rgs;             // 切换按钮
    private FragmentActivity fragmentActivity;
    private int fragmentContentId;      // 容器 id

    /**
     * Optional; it stays null until set, and switching works without it.
     */
    private OnRadGroupExtraCheckedChangedListener onRadGroupExtraCheckedChangedListener;

    public FragmentTabAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments, List<String> tags,
                              int fragmentContentId, RadioGroup rgs) {
        this.fragments = fragments;
        this.tags = tags;
        this.rgs = rgs;
        this.fragmentActivity = fragmentActivity;
        this.fragmentContentId = fragmentContentId;

        // 默认显示第一页
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        // Needs at least one fragment and one tag, otherwise get(0) throws.
        ft.add(fragmentContentId, fragments.get(0), tags.get(0));
        ft.commit();

        rgs.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The match is by child position: with buttons at children 0, 1 and 2, checking the third
        // calls showTab(2). An id not found among the children does nothing.
        for (int i = 0; i < rgs.getChildCount(); i++) {
            if (rgs.getChildAt(i).getId() == checkedId) {
                showTab(i);
                if (onRadGroupExtraCheckedChangedListener != null) {
                    onRadGroupExtraCheckedChangedListener.OnRadGroupExtraCheckedChanged(radioGroup, checkedId, i);
                }
                break;
            }
        }
    }

    /**
     * 显示第 idx 个 Fragment（未添加的先添加），隐藏其它
     */
    private void showTab(int idx) {
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        // 先执行还在排队的事务，isAdded() 才准确
        fm.executePendingTransactions();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (i == idx) {
                // isAdded guards against adding the same fragment twice, which would throw. The
                // executePendingTransactions above makes this check reflect the constructor's
                // queued add.
                if (!fragment.isAdded()) {
                    ft.add(fragmentContentId, fragment, tags.get(i));
                }
                ft.show(fragment);
            } else if (fragment.isAdded()) {
                // Only fragments already added are hidden. An index with no matching fragment
                // therefore hides every fragment and shows none.
                ft.hide(fragment);
            }
        }
        ft.commit();
    }

    public void setOnRadGroupExtraCheckedChangedListener(
            OnRadGroupExtraCheckedChangedListener onRadGroupExtraCheckedChangedListener) {
        this.onRadGroupExtraCheckedChangedListener = onRadGroupExtraCheckedChangedListener;
    }

    /**
     * 切换时额外要做的事（如改变按钮文字颜色）
     */
    public interface OnRadGroupExtraCheckedChangedListener {
        /**
         * index is the child position used to pick the fragment, and checkedId is the view id of
         * the button.
         */
        void OnRadGroupExtraCheckedChanged(RadioGroup group, int checkedId, int index);
    }
}
