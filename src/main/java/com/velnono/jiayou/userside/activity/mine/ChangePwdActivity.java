/*
 * Lets a signed-in user change the password: the screen checks the old password and two matching
 * new entries, then posts them with the stored user id to the server's password endpoint. A
 * separate button asks the server to text a code to the phone number shown and drives a countdown
 * on that button through CountDownButtonUtil. The countdown starts before the request goes out and
 * is reset whenever the request fails. All network results arrive in AsyncHttpResponseHandler
 * callbacks; a successful change updates the saved password only if one existed, then closes the
 * screen.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.CountDownButtonUtil;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.RexUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_old_pwd;
    private EditText et_new_pwd1;
    private EditText et_new_pwd2;
    private EditText et_phone;
    private EditText et_code;
    private Button btn_code;

    /**
     * Wraps btn_code: start() begins its countdown, and cancel() followed by restart() puts the
     * button back in its ready state.
     */
    private CountDownButtonUtil timerUtil;

    /**
     * Taken from the send-code reply, and only when that reply's code is 0.
     */
    private String sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        initUI();
    }

    private void initUI() {
        ((TextView) findViewById(R.id.tv_layout_title)).setText(R.string.change_pwd);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        TextView tv_save = (TextView) findViewById(R.id.tv_layout_title_right);
        tv_save.setVisibility(View.VISIBLE);
        tv_save.setText(R.string.save);
        tv_save.setOnClickListener(this);
        et_old_pwd = (EditText) findViewById(R.id.et_change_pwd_old_pwd);
        et_new_pwd1 = (EditText) findViewById(R.id.et_change_pwd_new_pwd);
        et_new_pwd2 = (EditText) findViewById(R.id.et_change_pwd_confirm_pwd);
        et_phone = (EditText) findViewById(R.id.et_change_pwd_phone);
        et_code = (EditText) findViewById(R.id.et_change_pwd_code);
        btn_code = (Button) findViewById(R.id.btn_change_pwd_code);
        btn_code.setOnClickListener(this);
        // Built here, once btn_code exists, because getCode and its callbacks both use it.
        timerUtil = new CountDownButtonUtil(btn_code);

        // Pre-fills the number saved under "share_mobile", or leaves the field empty when none is
        // stored.
        String phone = SharedPreUtils.getString("share_mobile", "");
        et_phone.setText(phone);

        et_old_pwd.requestFocus();
    }

    /**
     * Validates the phone field, then asks the server to send a code to that number.
     */
    private void getCode() {
        String phone = et_phone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both checks run on the trimmed text, so spaces around the number never fail validation.
        if (!RexUtil.checkMobile(phone)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Started before posting so the button can't be tapped again while the request is in
        // flight; each failure path below undoes it.
        timerUtil.start();
        String url = "http://203.0.113.10//index.php?controller=app&action=sendCode";
        RequestParams params = new RequestParams();
        params.put("mobile", phone);
        params.put("type", "3");
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String str = new String(bytes);
                try {
                    JSONObject object = new JSONObject(str);
                    // A missing or non-numeric "code" reads as -1, which takes the error branch.
                    int code = object.optInt("code", -1);
                    if (code == 0) {
                        sessionId = object.optString("sessionId", "");
                        Toast.makeText(ChangePwdActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // If the reply lacks "msg", getString throws and the catch below runs, so
                        // on that path the countdown is not reset.
                        Toast.makeText(ChangePwdActivity.this, object.getString("msg"),
                                Toast.LENGTH_SHORT).show();
                        // cancel() stops the running countdown and restart() restores the button,
                        // so the user can ask for another code at once.
                        timerUtil.cancel();
                        timerUtil.restart();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(ChangePwdActivity.this, "验证码获取失败", Toast.LENGTH_SHORT).show();
                timerUtil.cancel();
                timerUtil.restart();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_layout_title_left:
                finish();
                break;
            case R.id.tv_layout_title_right:
                save();
                break;
            case R.id.btn_change_pwd_code:
                getCode();
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure: old password empty, either new field
     * empty, then the two new entries differing. Every value is trimmed first, so " abc " and
     * "abc" count as equal.
     */
    private void save() {
        String oldPwd = et_old_pwd.getText().toString().trim();
        // Declared final because the success callback writes newPwd1 into preferences.
        final String newPwd1 = et_new_pwd1.getText().toString().trim();
        final String newPwd2 = et_new_pwd2.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(newPwd1) || TextUtils.isEmpty(newPwd2)) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.equals(newPwd1, newPwd2)) {
            Toast.makeText(this, "两次新密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "http://203.0.113.10//index.php?controller=app&action=changepwd";
        RequestParams params = new RequestParams();
        // The server receives both new entries, as "pwd" and "repwd", even though they are already
        // known to match.
        params.put("uid", SharedPreUtils.getString("share_user_id"));
        params.put("oldpwd", oldPwd);
        params.put("pwd", newPwd1);
        params.put("repwd", newPwd2);
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String str = new String(bytes);
                try {
                    JSONObject object = new JSONObject(str);
                    // As in getCode, a missing code reads as -1 and counts as a failure.
                    int code = object.optInt("code", -1);
                    if (code == 0) {
                        // only overwrite the stored password if one was saved before
                        String oldPwd = SharedPreUtils.getString("share_pwd", "");
                        if (!TextUtils.isEmpty(oldPwd)) {
                            SharedPreUtils.putString("share_pwd",
                                    newPwd1);
                        }
                        // finish() only closes the screen; the toast below still shows because it
                        // is created in this same callback.
                        finish();
                    }
                    // Shown for success and failure alike. This endpoint's text comes from
                    // "message", not "msg" as in the send-code reply, and a missing key throws
                    // into the catch.
                    Toast.makeText(ChangePwdActivity.this, object.getString("message"),
                            Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(ChangePwdActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
