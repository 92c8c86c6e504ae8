/*
 * Shows the signed-in user's avatar, nickname and balance and routes taps to the account screens.
 * On each resume it first draws whatever is cached in SharedPreUtils, then, when the login flag is
 * set, fetches fresh data. The reply overwrites the cache and is redrawn through the same
 * showUserInfo, so the server and the cache share one display path. Every tap checks the login
 * flag first: a logged-out user is sent to the login screen and the host activity is finished,
 * whichever item was tapped.
 */
package com.velnono.jiayou.userside.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.mine.AboutActivity;
import com.velnono.jiayou.userside.activity.mine.CustomerServiceActivity;
import com.velnono.jiayou.userside.activity.mine.MessageActivity;
import com.velnono.jiayou.userside.activity.mine.MyAddressActivity;
import com.velnono.jiayou.userside.activity.mine.MyLoveCarActivity;
import com.velnono.jiayou.userside.activity.mine.MyWalletActivity;
import com.velnono.jiayou.userside.activity.mine.OilWearCarListActivity;
import com.velnono.jiayou.userside.activity.mine.PersonalInfoActivity;
import com.velnono.jiayou.userside.activity.mine.RedPacketActivity;
import com.velnono.jiayou.userside.activity.mine.SettingActivity;
import com.velnono.jiayou.userside.activity.other.LoginActivity;
import com.velnono.jiayou.userside.util.GlideCircleTransform;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的界面
 */
public class MineFragment extends Fragment implements View.OnClickListener {

    private Activity mActivity;
    private View rootView;
    private ImageView iv_head;
    private TextView tv_nickname, tv_balance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated and wired only once; later calls hand back the same view with its listeners
        // already set.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mine, null);
            mActivity = getActivity();
            initUI();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cached values are shown at once, even before the network reply arrives, so the screen is
        // never blank while the request is in flight.
        showUserInfo();
        if (SharedPreUtils.getBoolean("share_is_login", false)) {
            getUserInfo();
        }
    }

    private void initUI() {
        iv_head = (ImageView) rootView.findViewById(R.id.iv_fragment_mine_head);
        tv_nickname = (TextView) rootView.findViewById(R.id.tv_fragment_mine_nickname);
        tv_balance = (TextView) rootView.findViewById(R.id.tv_fragment_mine_balance);

        iv_head.setOnClickListener(this);
        rootView.findViewById(R.id.tv_fragment_mine_personal_info).setOnClickListener(this);
        rootView.findViewById(R.id.tv_fragment_mine_wallet).setOnClickListener(this);
        rootView.findViewById(R.id.tv_fragment_mine_red_packet).setOnClickListener(this);
        rootView.findViewById(R.id.tv_fragment_mine_love_car).setOnClickListener(this);
        rootView.findViewById(R.id.tv_fragment_mine_address).setOnClickListener(this);
        rootView.findViewById(R.id.tv_fragment_mine_oil_wear).setOnClickListener(this);
        rootView.findViewById(R.id.tv_fragment_mine_message).setOnClickListener(this);
        rootView.findViewById(R.id.tv_fragment_mine_customer_service).setOnClickListener(this);
        rootView.findViewById(R.id.tv_fragment_mine_setting).setOnClickListener(this);
        rootView.findViewById(R.id.tv_fragment_mine_about).setOnClickListener(this);
    }

    /**
     * 获取用户信息的接口，更新缓存的昵称、头像和余额
     */
    private void getUserInfo() {
        String url = "http://203.0.113.10//index.php?controller=app&action=myinformation";
        RequestParams params = new RequestParams();
        params.put("uid", SharedPreUtils.getString("share_user_id"));

        HttpClientUtil.getInstance(mActivity).post(mActivity, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responBody) {
                try {
                    JSONObject obj = new JSONObject(new String(responBody));
                    if (obj.optInt("code", -1) == 0) {
                        JSONObject jsonObj = obj.getJSONObject("result");
                        SharedPreUtils.putString("share_nickname", jsonObj.optString("true_name", ""));
                        // The server returns a relative image path, which is prefixed with the
                        // server base before caching; a missing "head_ico" leaves only the base.
                        SharedPreUtils.putString("share_head_img", "http://203.0.113.10/" + jsonObj.optString("head_ico", ""));
                        // A missing balance is cached as "0.00", the same default showUserInfo
                        // uses.
                        SharedPreUtils.putString("share_balance", jsonObj.optString("balance", "0.00"));
                        // The reply can arrive after the fragment has been detached; showUserInfo
                        // calls Glide.with(this), which needs an attached fragment, so the redraw
                        // is skipped then while the cache is still updated.
                        if (isAdded()) {
                            showUserInfo();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * 展示缓存的用户信息
     */
    private void showUserInfo() {
        boolean isLogin = SharedPreUtils.getBoolean("share_is_login", false);
        String head_img = SharedPreUtils.getString("share_head_img", "");
        String nickName = SharedPreUtils.getString("share_nickname", "");
        String balance = SharedPreUtils.getString("share_balance", "0.00");
        if (!isLogin) {// 未登录不显示上一个用户的信息
            head_img = "";
            nickName = "";
            balance = "0.00";
        }

        // Any load failure, including the empty path used when logged out, shows default_head; the
        // image is cropped to a circle by GlideCircleTransform.
        Glide.with(this).load(head_img).error(R.drawable.default_head)
                .transform(new GlideCircleTransform(mActivity)).into(iv_head);

        // Also treats the literal text "null" as empty, because org.json's optString returns
        // "null" when the server sends a JSON null.
        if (TextUtils.isEmpty(nickName) || "null".equals(nickName)) {
            tv_nickname.setText("未登录");
        } else {
            tv_nickname.setText(nickName);
        }
        // The balance is shown as cached text with a yuan sign prefix and is not reformatted, e.g.
        // "12.5" shows as "￥12.5".
        tv_balance.setText("￥" + balance);
    }

    @Override
    public void onClick(View v) {
        boolean isLogin = SharedPreUtils.getBoolean("share_is_login", false);
        // The login check runs before the switch, so no account screen can open while logged out;
        // finishing the host activity removes it from the back stack.
        if (!isLogin) {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            mActivity.startActivity(intent);
            mActivity.finish();
            return;
        }

        Intent intent = null;
        switch (v.getId()) {
            // The avatar and the personal info row both open the same screen.
            case R.id.iv_fragment_mine_head:
            case R.id.tv_fragment_mine_personal_info:
                intent = new Intent(mActivity, PersonalInfoActivity.class);
                break;
            case R.id.tv_fragment_mine_wallet:
                intent = new Intent(mActivity, MyWalletActivity.class);
                break;
            case R.id.tv_fragment_mine_red_packet:
                intent = new Intent(mActivity, RedPacketActivity.class);
                break;
            case R.id.tv_fragment_mine_love_car:
                intent = new Intent(mActivity, MyLoveCarActivity.class);
                break;
            case R.id.tv_fragment_mine_address:
                intent = new Intent(mActivity, MyAddressActivity.class);
                break;
            case R.id.tv_fragment_mine_oil_wear:
                intent = new Intent(mActivity, OilWearCarListActivity.class);
                break;
            case R.id.tv_fragment_mine_message:
                intent = new Intent(mActivity, MessageActivity.class);
                break;
            case R.id.tv_fragment_mine_customer_service:
                intent = new Intent(mActivity, CustomerServiceActivity.class);
                break;
            case R.id.tv_fragment_mine_setting:
                intent = new Intent(mActivity, SettingActivity.class);
                break;
            case R.id.tv_fragment_mine_about:
                intent = new Intent(mActivity, AboutActivity.class);
                break;
            default:
                break;
        }
        // An id with no case leaves intent null, and nothing is started.
        if (intent != null) {
            mActivity.startActivity(intent);
        }
    }
}
