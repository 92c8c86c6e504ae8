/*
 * Hosts the main tabbed screen, where FragmentTabAdapter switches three fragments from a radio
 * group and a listener recolours the tab labels. On creation it starts the location service and
 * asks the server for the newest app version, offering a download dialog at most once every three
 * days when the name differs from the installed one. If the stored login flag is set, it binds the
 * push alias to the saved mobile number and loads the first order page, opening the payment screen
 * for the first order whose status is 4. Otherwise it clears the alias. Back must be pressed twice
 * within two seconds to exit.
 */
package com.velnono.jiayou.userside.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.order.OrderPayActivity;
import com.velnono.jiayou.userside.adapter.FragmentTabAdapter;
import com.velnono.jiayou.userside.fragment.HomepageFragment;
import com.velnono.jiayou.userside.fragment.MineFragment;
import com.velnono.jiayou.userside.fragment.OrderFragment;
import com.velnono.jiayou.userside.service.LocationService;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.RemindDialogUtil;
import com.velnono.jiayou.userside.util.RexUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private RadioGroup radioGroup;

    /**
     * Parallel lists filled in the same order (home, order, mine) and handed together to the tab
     * adapter, so index i in both describes one tab.
     */
    private List<Fragment> fragmentList;
    private List<String> tabList;
    private FragmentTabAdapter tabAdapter;

    private View v_unread_homepage;  //未读消息红点 - 首页
    private View v_unread_circle;    //未读消息红点 - 圈子

    /**
     * Time in milliseconds of the last back press that showed the exit hint. Starting at 0 makes
     * the first press always show the hint.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initUI must run first because initListener builds the adapter from the radio group and
        // the lists it fills.
        initUI();
        initListener();

        updateLocation();  // 更新定位

        updateVerSion(); //获取版本信息

        // Logged-in state is read from shared preferences. Only a logged-in user gets a push alias
        // and the pending-payment check.
        boolean isLogin = SharedPreUtils.getBoolean("share_is_login", false);
        if(isLogin){
            JPushInterface.setAlias(getApplicationContext(), SharedPreUtils.getString("share_mobile"), null);
            getOrderList();
        }else {
            // An empty alias unbinds the device from the previous user's mobile number.
            JPushInterface.setAlias(getApplicationContext(), "", null);
        }

    }



    private void initUI(){


         radioGroup = (RadioGroup) findViewById(R.id.rg_main_button);

        fragmentList = new ArrayList<>();

        HomepageFragment homePageFragment = new HomepageFragment();
        OrderFragment orderFragment = new OrderFragment();
        MineFragment mineFragment = new MineFragment();

        fragmentList.add(homePageFragment);
        fragmentList.add(orderFragment);
        fragmentList.add(mineFragment);

        tabList = new ArrayList<>();

        tabList.add("HomePageFragment");
        tabList.add("OrderFragment");
        tabList.add("MineFragment");

        ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);

    }

    private void initListener(){
        tabAdapter = new FragmentTabAdapter(this, fragmentList, tabList, R.id.fl_main_content, radioGroup);
        // Every child of the group is recoloured on each change: the checked id gets the theme
        // blue and all others gray. Each child is cast to RadioButton.
        tabAdapter.setOnRadGroupExtraCheckedChangedListener(new FragmentTabAdapter.OnRadGroupExtraCheckedChangedListener() {

            @Override
            public void OnRadGroupExtraCheckedChanged(RadioGroup group, int checkedId, int index) {
                for (int i = 0; i < group.getChildCount() ; i++) {
                    RadioButton raButton = (RadioButton) group.getChildAt(i);
                    if (checkedId == raButton.getId()) {
                        raButton.setTextColor(MainActivity.this.getResources().getColor(R.color.blue_theme));
                    } else {
                        raButton.setTextColor(MainActivity.this.getResources().getColor(R.color.gray_tab));
                    }
                }
            }
        });
    }


    /***
     * 更新定位
     */
    private void updateLocation(){
        Intent intent = new Intent(this, LocationService.class);
        startService(intent);
    }


    /**
     * isClear true hides the red dot, false shows it.
     */
    public void setHomepageUnread(boolean isClear) {
        if (isClear) {
            v_unread_homepage.setVisibility(View.GONE);// 清除未读红点
        } else {
            v_unread_homepage.setVisibility(View.VISIBLE);// 显示未读红点
        }
    }

    public void setCircleUnread(boolean isClear){
        if (isClear) {
            v_unread_circle.setVisibility(View.GONE);// 清除未读红点
        } else {
            v_unread_circle.setVisibility(View.VISIBLE);// 显示未读红点
        }
    }


    private void updateVerSion(){
        String url = "http://203.0.113.10//index.php?controller=app&action=appedition";

        RequestParams params = new RequestParams();


        // Only a successful response is acted on. Failures are ignored, and the app starts without
        // an update prompt.
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);

                try {
                    JSONObject obj = new JSONObject(response);
                    // {"code":"0","result":{"app_android_url":"1","app_android_name":"45646456"},"errmsg":""}
                    int code = obj.optInt("code", -1);
                    if(code == 0){
                        JSONObject obj_result = obj.getJSONObject("result");
                        if(obj_result != null){

                            // The isNull check maps JSON null to "", since optString on a JSON
                            // null returns the text "null", which would pass as a real value.
                            String version_name = obj_result.isNull("app_android_name") ? "" : obj_result.optString("app_android_name", "");
                            String version_url = obj_result.isNull("app_android_url") ? "" : obj_result.optString("app_android_url", "");

                            // The prompt needs both a version name and a download location.
                            if(!TextUtils.isEmpty(version_name) && !TextUtils.isEmpty(version_url)) {
                                String curVersion = getVersion();
                                long lastUpdate = SharedPreUtils.getLong("last_update", 0);
                                long nowTime = (new Date()).getTime();
                                // A value that RexUtil.checkUrl does not accept as a full URL is
                                // treated as a path and prefixed with the server base.
                                if(!RexUtil.checkUrl(version_url)){
                                    version_url = "http://203.0.113.10/" + version_url;
                                }
                                // The names are compared as plain strings, so any difference
                                // triggers the prompt, not only a higher version.
                                if (!TextUtils.equals(version_name, curVersion)) {
                                    //三天提醒一次
                                    if (nowTime - lastUpdate > 1000 * 60 * 60 * 24 * 3) {
                                        // The time is stored before the dialog shows, so
                                        // cancelling the dialog still postpones the next prompt by
                                        // three days.
                                        SharedPreUtils.putLong("last_update", nowTime);
                                        update(version_name, version_url);
                                    }

                                }
                            }

                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged, and no dialog appears.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Returns the installed versionName, or "" if the package lookup fails. An empty result
     * differs from any server name, so the update prompt would be offered.
     */
    public String getVersion() {
        String version = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Confirming hides the dialog and opens the URL with an ACTION_VIEW intent, leaving the
     * download to whichever app handles that URL. Cancelling only hides the dialog.
     */
    private void update(String version, final String url) {
        RemindDialogUtil.showRemindDialog(this, "发现新版本：" + version + "\n是否现在升级？", 3, new RemindDialogUtil.DialogCallBack() {
            @Override
            public void clickYes() {
                RemindDialogUtil.hideRemindDialog();
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            @Override
            public void clickCancel() {
                RemindDialogUtil.hideRemindDialog();
            }
        });
    }


    private void getOrderList(){
        String url = "http://203.0.113.10//index.php?controller=app&action=myorderinfo";

        RequestParams params = new RequestParams();

        // The user id saved in preferences at login. Only page 1 is requested, so orders beyond
        // the first page are never checked.
        params.put("uid", SharedPreUtils.getString("share_user_id"));
        params.put("page", 1);


        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);

                try {
                    JSONObject obj = new JSONObject(response);
                    int code = obj.optInt("code", -1);
                    if(code == 0){

                        // getJSONArray throws if result is missing or not an array. That
                        // JSONException is swallowed by the empty catch, and nothing opens.
                        JSONArray orderList = obj.getJSONArray("result");
                        if(orderList != null){

                            // 打开第一个状态为 4 的订单的支付页面
                            for (int i = 0; i < orderList.length(); i++) {
                                JSONObject orderObj = orderList.getJSONObject(i);
                                String id = orderObj.optString("id", "");
                                String state = orderObj.optString("status", "");
                                // Status is compared as the string "4". The break means only the
                                // first matching order opens a payment screen.
                                if ("4".equals(state)) {
                                    Intent intent = new Intent(MainActivity.this, OrderPayActivity.class);
                                    intent.putExtra("id", id);
                                    startActivity(intent);
                                    break;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }


    @Override
    public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }

            return true;
        }

        // Every key other than back falls through to the default handling.
        return super.onKeyDown(keyCode, event);

    }


}
