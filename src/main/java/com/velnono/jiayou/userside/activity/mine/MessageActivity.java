/*
 * Shows a two-tab message screen: a ViewPager holds two MessageFragment pages, and two header
 * labels with underline views follow whichever page is selected. Tapping a label only calls
 * setCurrentItem; the pager's onPageSelected callback then calls switchPage to recolor the tabs,
 * so the highlight always follows the pager, whether the page changed by tap or by swipe. The
 * title bar's right text opens a confirmation dialog, and on confirm clearAllMessage posts the
 * stored user id to the server. On code 0 it calls onResume on both fragments held in
 * mFragmentList. A progress dialog is shown before the request and hidden on the success,
 * parse-error and failure paths.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.fragment.MessageFragment;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.RemindDialogUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description ：【消息】
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_system, tv_push;
    private View v_system, v_push;
    private ViewPager vp_content;
    /**
     * Shared by the pager adapter and clearAllMessage; index 0 is the system tab and index 1 the
     * push tab, the same positions switchPage and onClick use.
     */
    private ArrayList<Fragment> mFragmentList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        // initUI must run first because initViewPager uses vp_content, which initUI assigns.
        initUI();
        initViewPager();
    }

    /**
     * 初始化控件
     */
    private void initUI() {
        ((TextView) findViewById(R.id.tv_layout_title)).setText(R.string.message);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        TextView tv_clear = (TextView) findViewById(R.id.tv_layout_title_right);
        tv_clear.setText(R.string.clear);
        tv_clear.setVisibility(View.VISIBLE);
        tv_clear.setOnClickListener(this);

        tv_system = (TextView) findViewById(R.id.tv_message_system);
        tv_push = (TextView) findViewById(R.id.tv_message_push);
        v_system = findViewById(R.id.v_message_system);
        v_push = findViewById(R.id.v_message_push);
        vp_content = (ViewPager) findViewById(R.id.vp_message_content);

        tv_system.setOnClickListener(this);
        tv_push.setOnClickListener(this);
    }

    /**
     * ViewPager设置适配器并监听
     */
    private void initViewPager() {
        // Position 0 gets type 1, the system value per the inline note, to match the tv_system
        // label that selects page 0.
        MessageFragment fragment1 = new MessageFragment();
        Bundle b1 = new Bundle();
        b1.putInt("type", 1); //0;push, 1;system
        fragment1.setArguments(b1);
        mFragmentList.add(fragment1);

        MessageFragment fragment2 = new MessageFragment();
        Bundle b2 = new Bundle();
        b2.putInt("type", 0); //0;push, 1;system
        fragment2.setArguments(b2);
        mFragmentList.add(fragment2);

        // The adapter keeps this same list reference, so the pager shows exactly the two instances
        // created above.
        vp_content.setAdapter(new MessagePagerAdapter(getSupportFragmentManager(), mFragmentList));
        // Only onPageSelected does any work, and it is not called for the initial page, so the
        // starting tab colors are whatever the layout sets.
        vp_content.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switchPage(position); //跳转页面
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * ViewPager跳转页面
     */
    private void switchPage(int position) {
        // Position 0 highlights the system label and underline and greys the push ones; position 1
        // does the reverse; any other position leaves the colors unchanged.
        switch (position) {
            case 0:
                tv_system.setTextColor(getResources().getColor(R.color.blue_theme));
                tv_push.setTextColor(Color.parseColor("#423E3E"));
                v_system.setBackgroundResource(R.color.blue_theme);
                v_push.setBackgroundResource(R.color.white);
                break;
            case 1:
                tv_system.setTextColor(Color.parseColor("#423E3E"));
                tv_push.setTextColor(getResources().getColor(R.color.blue_theme));
                v_system.setBackgroundResource(R.color.white);
                v_push.setBackgroundResource(R.color.blue_theme);
                break;
            default:
                break;
        }
    }


    /**
     * 显示清空通知消息提示框
     */
    private void clearAllMsgRemind() {
        // Both buttons hide the dialog first; only the confirm button goes on to send the clear
        // request.
        RemindDialogUtil.showRemindDialog(this, "您确定清空所有的消息？", new RemindDialogUtil.DialogCallBack() {
            @Override
            public void clickYes() {
                RemindDialogUtil.hideRemindDialog();
                clearAllMessage();
            }

            @Override
            public void clickCancel() {
                RemindDialogUtil.hideRemindDialog();
            }
        });
    }

    /**
     * 清空通知信息
     */
    private void clearAllMessage() {
        MyProgressDialog.dialogShow(this);
        String url = "http://203.0.113.10//index.php?controller=app&action=message_empty";
        RequestParams params = new RequestParams();
        // The saved user id is sent as "uid" so the server knows whose messages to clear.
        String userId = SharedPreUtils.getString("share_user_id");
        params.put("uid", userId);

        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = new String(responseBody);
                try {
                    JSONObject info = new JSONObject(res);
                    // The default of -1 makes a missing or non-numeric code count as a failure.
                    int code = info.optInt("code", -1);
                    if (code == 0) {
                        // onResume is invoked directly on both fragments, so whatever they do on
                        // resume runs again after a successful clear.
                        mFragmentList.get(0).onResume();
                        mFragmentList.get(1).onResume();
                    }
                    // The server's "message" is shown when present; otherwise the fallback text
                    // depends on the code, so code 0 with no message shows the success text and
                    // code 3 shows the failure text.
                    Toast.makeText(MessageActivity.this, info.optString("message", code == 0 ? "清空成功" : "清空失败"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MessageActivity.this, "清空失败", Toast.LENGTH_SHORT).show();
                } finally {
                    // Done in finally so the progress dialog also closes when the body is not
                    // valid JSON.
                    MyProgressDialog.dialogHide();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // HTTP or network failures show the failure text and close the progress dialog as
                // well.
                Toast.makeText(MessageActivity.this, "清空失败", Toast.LENGTH_SHORT).show();
                MyProgressDialog.dialogHide();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Handles the four views given this listener in initUI, dispatching by view id.
        switch (v.getId()) {
            case R.id.tv_message_system:
                // Tab colors are not set here; the page change reaches switchPage through
                // onPageSelected.
                vp_content.setCurrentItem(0);
                break;
            case R.id.tv_message_push:
                vp_content.setCurrentItem(1);
                break;
            case R.id.iv_layout_title_left:
                finish();
                break;
            case R.id.tv_layout_title_right:
                clearAllMsgRemind();
                break;
            default:
                break;
        }
    }

    /**
     * Serves pages straight from the given list, so the page count equals the list size.
     */
    class MessagePagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragmentsList;

        public MessagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public MessagePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            fragmentsList = fragments;
        }

        @Override
        public int getCount() {
            return fragmentsList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentsList.get(position);
        }

        /**
         * Delegates to FragmentPagerAdapter's default, which treats every page as unchanged, so
         * existing fragments are kept across a notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }
}
