/*
 * Login screen. It checks the mobile number and password locally and posts them. On a code 0 reply
 * it stores the session fields in the preferences store, registers the mobile number as the push
 * alias and replaces itself with the main screen. The stored "share_user_id" is what other screens
 * read back as uid in their requests. Any other code shows the server message and stays here; a
 * network failure shows a fixed message.
 */
package com.velnono.jiayou.userside.activity.other;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.activity.MainActivity;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.RexUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_mobile, et_pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initUI();
    }

    private void initUI() {
        ((TextView) findViewById(R.id.tv_layout_title)).setText("登录");

        et_mobile = (EditText) findViewById(R.id.et_login_mobile);
        et_pwd = (EditText) findViewById(R.id.et_login_pwd);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    /**
     * 登录
     */
    private void login() {
        // Kept final so the callback can store exactly the values that were submitted.
        final String mobile = et_mobile.getText().toString().trim();
        final String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The format check runs only after the empty check, so an empty field gets its own
        // message.
        if (!RexUtil.checkMobile(mobile)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }

        MyProgressDialog.dialogShow(this);
        String url = "http://203.0.113.10//index.php?controller=app&action=login";
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("pwd", pwd);
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String string = new String(responseBody);
                try {
                    JSONObject info = new JSONObject(string);
                    // A missing or non-numeric code becomes -1 and takes the error branch with the
                    // server message.
                    int code = info.optInt("code", -1);
                    if (code == 0) {
                        // getJSONObject throws when "result" is absent. That skips all storage and
                        // navigation, while finally still hides the dialog.
                        JSONObject result = info.getJSONObject("result");
                        // Saved before navigating, so the main screen and later requests see a
                        // logged-in user with this id.
                        SharedPreUtils.putBoolean("share_is_login", true);
                        SharedPreUtils.putString("share_user_id", result.optString("id", ""));
                        SharedPreUtils.putString("share_mobile", mobile);
                        SharedPreUtils.putString("share_pwd", pwd);
                        SharedPreUtils.putString("share_nickname", result.optString("true_name", ""));
                        SharedPreUtils.putString("share_sex", result.optString("sex", ""));
                        // head_ico is stored as a full address by prefixing the server base; when
                        // it is absent, only the base is stored.
                        SharedPreUtils.putString("share_head_img", "http://203.0.113.10/" + result.optString("head_ico", ""));
                        // Defaults to "0.00", so a missing balance still stores a displayable
                        // amount.
                        SharedPreUtils.putString("share_balance", result.optString("balance", "0.00"));
                        // Push messages are addressed by mobile number; with a null callback, the
                        // result of setting the alias is not observed.
                        JPushInterface.setAlias(getApplicationContext(), mobile, null);

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        // finish removes login from the back stack, so pressing back on the main
                        // screen does not return here.
                        finish();
                    } else {
                        // getString throws when "message" is absent; the exception is only logged
                        // and no toast appears.
                        Toast.makeText(LoginActivity.this, info.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    MyProgressDialog.dialogHide();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                MyProgressDialog.dialogHide();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            default:
                break;
        }
    }
}
