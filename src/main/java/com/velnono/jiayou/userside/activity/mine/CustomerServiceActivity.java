/*
 * Shows the contact-customer-service screen: on open it fetches a help entry from the server and
 * displays the phone number it carries, and its rows open the online chat or call that number. The
 * phone field is the state shared between the response callback and the click handler, so calling
 * works only after a successful fetch.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_plate_phone;
    /**
     * Stays null until getInfo succeeds with a non-empty number.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_customer_service);
        initUI();
        getInfo();
    }

    private void initUI() {
        ((TextView) findViewById(R.id.tv_layout_title)).setText(R.string.contact_customer_service);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        tv_plate_phone = (TextView) findViewById(R.id.tv_contact_customer_service_phone);
        findViewById(R.id.rl_contact_customer_service_online).setOnClickListener(this);
        findViewById(R.id.rl_contact_customer_service_call).setOnClickListener(this);
    }

    private void getInfo() {
        String url = "http://203.0.113.10//index.php?controller=app&action=help";
        RequestParams params = new RequestParams();
        // Fixed id of the help entry to request; the reply's result object carries the number.
        params.put("id", "48");
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String str = new String(bytes);
                try {
                    JSONObject object = new JSONObject(str);
                    int code = object.optInt("code", -1);
                    if (code == 0) {
                        JSONObject result = object.getJSONObject("result");
                        // the service phone number is delivered in the "name" field
                        phone = result.optString("name", "");
                        // An empty number leaves whatever text the layout already shows.
                        if (!TextUtils.isEmpty(phone)) {
                            tv_plate_phone.setText(phone);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored, so phone stays unset and the call row does nothing.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_layout_title_left:
                finish();
                break;
            // The braces scope this intent so the call case can declare its own.
            case R.id.rl_contact_customer_service_online: {
                Intent intent = new Intent(this, ChatActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.rl_contact_customer_service_call:
                if (!TextUtils.isEmpty(phone)) {
                    // ACTION_CALL places the call directly instead of opening the dialer, which
                    // Android permits only when the app holds the CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                    startActivity(intent);
                }
                break;
        }
    }
}
