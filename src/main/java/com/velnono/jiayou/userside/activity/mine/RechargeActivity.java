/*
 * Lets the user enter a top-up amount, choose one of three payment methods and optionally attach
 * invoice details, then pays through a recharge order created on the server. Confirming calls
 * recharge, which checks the amount and calls getRechargeNo. That response stores the order number
 * and id in fields, then hands off to rechargeByAlipay or rechargeByWechat according to
 * rechargeWay. Alipay reports back through a callback, while the WeChat result arrives as a local
 * broadcast caught by wxPayBroadcastReceiver. On success both paths call applyInvoice, which reads
 * the invoice text set by onActivityResult and the money and rechargeId left by the earlier steps.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.alipay.AlipayCallBackHandler;
import com.velnono.jiayou.userside.alipay.AlipayUtil;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.velnono.jiayou.userside.wxapi.WXPayUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值界面
 */

public class RechargeActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_amount;
    private TextView tv_alipay;
    private TextView tv_wechat;
    private TextView tv_union_pay;
    private TextView tv_apply_invoice;
    private LinearLayout ll_invoice;
    private TextView tv_invoice_title;
    private TextView tv_invoice_address;
    private LinearLayout ll_invoice_container;

    /**
     * Chosen payment method. onClick sets it and showRechargeWay marks the matching row;
     * getRechargeNo picks the pay_type from it, and its response handler uses it again to pick the
     * payment flow.
     */
    private int rechargeWay = 1; // 1-支付宝   2-微信   3-银联


    // 用于标示充值订单Id
    private String out_trade_no;
    /**
     * Amount that passed the checks in recharge. The payment steps read it, and applyInvoice
     * compares it with the 100 invoice threshold. The WeChat path converts it to hundredths.
     */
    private double money;

    /**
     * Server id of the pending recharge, taken from the order response and sent as "id" when an
     * invoice is requested after payment.
     */
    private String rechargeId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        initUI();
        // The WeChat outcome is delivered only by broadcast, so the receiver must be registered
        // before any payment can start.
        registerWXBoradcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the local broadcast manager no longer holds
        // or calls back into the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wxPayBroadcastReceiver);
    }

    private void initUI() {
        TextView tv_title = (TextView) findViewById(R.id.tv_layout_title);
        tv_title.setText(R.string.recharge);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);

        et_amount = (EditText) findViewById(R.id.et_recharge_amount);
        tv_alipay = (TextView) findViewById(R.id.tv_recharge_alipay);
        tv_wechat = (TextView) findViewById(R.id.tv_recharge_wechat);
        tv_union_pay = (TextView) findViewById(R.id.tv_recharge_unionpay);
        ll_invoice_container = (LinearLayout) findViewById(R.id.ll_recharge_invoice_container);
        tv_apply_invoice = (TextView) findViewById(R.id.tv_recharge_apply_invoice);
        ll_invoice = (LinearLayout) findViewById(R.id.ll_recharge_invoice);
        tv_invoice_title = (TextView) findViewById(R.id.tv_recharge_invoice_title);
        tv_invoice_address = (TextView) findViewById(R.id.tv_recharge_invoice_address);

        tv_alipay.setOnClickListener(this);
        tv_wechat.setOnClickListener(this);
        tv_union_pay.setOnClickListener(this);
        tv_apply_invoice.setOnClickListener(this);
        ll_invoice.setOnClickListener(this);
        findViewById(R.id.btn_recharge_confirm).setOnClickListener(this);

        // Start state: only the apply link is visible. The filled invoice row appears after
        // onActivityResult returns details, and the whole container appears only once the amount
        // reaches 100.
        tv_apply_invoice.setVisibility(View.VISIBLE);
        ll_invoice.setVisibility(View.GONE);
        ll_invoice_container.setVisibility(View.GONE);

        et_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            // Shows the invoice section only for amounts of at least 100: 150 shows it and 99.5
            // hides it. Empty or non-numeric text makes parseDouble throw, and the catch hides it
            // too.
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String str = et_amount.getText().toString().trim();
                    double money = Double.parseDouble(str);
                    if (money >= 100) {
                        ll_invoice_container.setVisibility(View.VISIBLE);
                    } else {
                        ll_invoice_container.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ll_invoice_container.setVisibility(View.GONE);
                }
            }
        });

    }

    private void showRechargeWay() {
        // Resets all three rows to the plain icon first, so only the row matching rechargeWay
        // keeps the check drawable on its right. A value outside 1 to 3 leaves no row marked.
        tv_alipay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alipay, 0, 0, 0);
        tv_wechat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wechat, 0, 0, 0);
        tv_union_pay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unionpay, 0, 0, 0);

        switch (rechargeWay) {
            case 1:
                tv_alipay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alipay, 0, R.drawable.select_t_orange, 0);
                break;
            case 2:
                tv_wechat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wechat, 0, R.drawable.select_t_orange, 0);
                break;
            case 3:
                tv_union_pay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unionpay, 0, R.drawable.select_t_orange, 0);
                break;


        }
    }

    /**
     * 充值
     */
    private void recharge() {
        // Empty text gets its own prompt. Text parseDouble cannot read, such as "12a", falls into
        // the catch and shows the generic message.
        try {
            String strMoney = et_amount.getText().toString().trim();
            if (TextUtils.isEmpty(strMoney)) {
                Toast.makeText(RechargeActivity.this, "请输入充值金额", Toast.LENGTH_SHORT).show();
            } else {
                double money = Double.parseDouble(strMoney);
                // Bounds: 0 itself is rejected and 5000 itself is accepted. Only an amount inside
                // the range reaches the money field and the order request.
                if (money <= 0) {
                    Toast.makeText(RechargeActivity.this, "充值金额不能小于0", Toast.LENGTH_SHORT).show();
                } else if (money > 5000) {
                    Toast.makeText(RechargeActivity.this, "充值金额不能大于5000", Toast.LENGTH_SHORT).show();
                } else {
                    this.money = money;
                    getRechargeNo();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(RechargeActivity.this, "请输入正确的充值金额", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 获取订单号
     */
    private void getRechargeNo() {
        // The dialog is hidden in the finally of onSuccess or in onFailure, so every response path
        // closes it.
        MyProgressDialog.dialogShow(RechargeActivity.this);
        String url = "http://203.0.113.10//index.php?controller=app&action=recharge";
        RequestParams params = new RequestParams();
        params.put("uid", SharedPreUtils.getString("share_user_id"));
        // The pay_type code sent depends on rechargeWay. Methods 1 and 3 send the same code.
        switch (rechargeWay) {
            case 1:
                params.put("pay_type", "6");
                break;

            case 2:
                params.put("pay_type", "9");
                break;
            case 3:
                params.put("pay_type", "6");
                break;
        }
        params.put("money", money);
        HttpClientUtil.getInstance(this).post(RechargeActivity.this, url, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String string = new String(responseBody);
                        try {
                            JSONObject info = new JSONObject(string);
                            // A missing code defaults to -1 and takes the error branch. If
                            // "message" is also missing, getString throws and the catch shows the
                            // generic failure toast instead.
                            int code = info.optInt("code", -1);
                            if (code == 0) {
                                // getJSONObject throws when "result" is absent, and the catch
                                // below reports it as a failed order.
                                JSONObject result = info.getJSONObject("result");
                                if (result != null) {
                                    // Both values default to empty strings. They must be stored
                                    // before the payment starts because the payment step and
                                    // applyInvoice read them from these fields.
                                    out_trade_no = result.optString("recharge_no", "");
                                    rechargeId = result.optString("recharge_id", "");

                                    // Branches on rechargeWay as it is when the response arrives,
                                    // not when the request was sent.
                                    switch (rechargeWay) {
                                        case 1:
                                            rechargeByAlipay();
                                            break;

                                        case 2:
                                            rechargeByWechat();
                                            break;
                                    }
                                }
                            } else {
                                Toast.makeText(RechargeActivity.this, info.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(RechargeActivity.this, "生成订单失败", Toast.LENGTH_SHORT).show();
                        } finally {
                            MyProgressDialog.dialogHide();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        Toast.makeText(RechargeActivity.this, "生成订单失败", Toast.LENGTH_SHORT).show();
                        MyProgressDialog.dialogHide();
                    }
                });
    }

    /**
     * 支付宝充值
     */
    private void rechargeByAlipay() {
        // Sends the order number obtained by getRechargeNo. On success the invoice request goes
        // out before finish, so it still reads rechargeId and money from this instance.
        new AlipayUtil(RechargeActivity.this, "优优加油充值", money, out_trade_no, 2,
                new AlipayCallBackHandler() {
                    @Override
                    public void onPaySuccess() {
                        applyInvoice();
                        Toast.makeText(RechargeActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onPayFailure() {
                        Toast.makeText(RechargeActivity.this, "充值失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPayConfirm() {
                        Toast.makeText(RechargeActivity.this, "充值结果确认中", Toast.LENGTH_SHORT).show();
                    }
                }).pay();
    }

    /**
     * 微信充值
     */
    private void rechargeByWechat() {
        // WeChat receives the amount as whole hundredths, so 12.34 becomes 1234. Rounding absorbs
        // binary error: 0.29 * 100 evaluates to 28.999999999999996, and a plain cast would give 28
        // where rounding gives 29.
        int payMoney = (int) Math.round(money * 100);
        // No callback is passed here; this activity learns the outcome only through
        // wxPayBroadcastReceiver.
        new WXPayUtil(RechargeActivity.this, "优优加油充值", payMoney, out_trade_no, 2).pay();
    }

    /**
     * 申请发票
     */
    private void applyInvoice() {
        String invoiceTitle = tv_invoice_title.getText().toString().trim();
        String invoiceAddress = tv_invoice_address.getText().toString().trim();

        // Sends a request only when title and address are both non-empty and money is at least
        // 100, the same threshold that shows the invoice section. Otherwise it does nothing and
        // reports nothing.
        if (!TextUtils.isEmpty(invoiceTitle) && !TextUtils.isEmpty(invoiceAddress) && !(money < 100)) {
            String url = "http://203.0.113.10//index.php?controller=app&action=recharge_invoice";
            RequestParams params = new RequestParams();
            params.put("id", rechargeId);
            params.put("invoice_title", tv_invoice_title.getText());
            params.put("invoice_address", tv_invoice_address.getText());

            // Uses the application context for the request and its toasts, because both callers
            // call finish right after this returns.
            HttpClientUtil.getInstance(getApplicationContext()).post(getApplicationContext(), url, params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String string = new String(responseBody);
                            try {
                                JSONObject jsonObject = new JSONObject(string);
                                int code = jsonObject.optInt("code", -1);
                                // Success is silent. A nonzero or missing code shows the server
                                // message, and a missing message throws into the catch.
                                if (code != 0) {
                                    Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "提交失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                              Throwable error) {
                            Toast.makeText(getApplicationContext(), "提交失败", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_recharge_alipay:
                rechargeWay = 1;
                showRechargeWay();
                break;

            case R.id.tv_recharge_wechat:
                rechargeWay = 2;
                showRechargeWay();
                break;

            case R.id.tv_recharge_unionpay:
                rechargeWay = 3;
                showRechargeWay();
                break;

            // Both the apply link and the filled invoice row open the editor, prefilled with the
            // current values. Request code 101 is matched in onActivityResult.
            case R.id.tv_recharge_apply_invoice:
            case R.id.ll_recharge_invoice:
                Intent intent = new Intent(RechargeActivity.this, AddInvoiceActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("invoice_title", tv_invoice_title.getText().toString().trim());
                intent.putExtra("invoice_address", tv_invoice_address.getText().toString().trim());
                startActivityForResult(intent, 101);
                break;

            case R.id.btn_recharge_confirm:
                recharge();
                break;

            case R.id.iv_layout_title_left:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only request 101 returning RESULT_OK with data changes anything; a cancelled editor
        // keeps the previous invoice.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String invoice_title = data.getStringExtra("invoice_title");
                String invoice_address = data.getStringExtra("invoice_address");

                // If either field comes back empty, both are cleared and the apply link returns.
                // applyInvoice then sees empty text and sends no request.
                if (TextUtils.isEmpty(invoice_title) || TextUtils.isEmpty(invoice_address)) {
                    tv_invoice_title.setText("");
                    tv_invoice_address.setText("");
                    tv_apply_invoice.setVisibility(View.VISIBLE);
                    ll_invoice.setVisibility(View.GONE);
                } else {
                    tv_invoice_title.setText(invoice_title);
                    tv_invoice_address.setText(invoice_address);
                    tv_apply_invoice.setVisibility(View.GONE);
                    ll_invoice.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /*****************
     * 微信支付
     ******************/
    private void registerWXBoradcastReceiver() {
        // 支付成功.
        IntentFilter success = new IntentFilter();
        // Each action gets its own filter, and onReceive tells the two apart by action.
        success.addAction("payment_wx_success");
        LocalBroadcastManager.getInstance(this).registerReceiver(wxPayBroadcastReceiver, success);

        // 支付失败.
        IntentFilter fail = new IntentFilter();
        fail.addAction("payment_wx_fail");
        LocalBroadcastManager.getInstance(this).registerReceiver(wxPayBroadcastReceiver, fail);
    }

    // 微信支付返回广播接受者
    private BroadcastReceiver wxPayBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action is ignored. Success reports, sends the invoice request and finishes;
            // failure only reports and leaves the screen open for another attempt.
            if (action != null) {
                // 支付成功.
                if (action.equals("payment_wx_success")) {
                    Toast.makeText(RechargeActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
                    applyInvoice();
                    finish();
                } else if (action.equals("payment_wx_fail")) {// 支付失败.
                    Toast.makeText(RechargeActivity.this, "充值失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


}
