/*
 * Drives the payment screen for one order whose id, number, staff id, price and voucher ids arrive
 * as Intent extras. On each resume it asks the server whether the order is already paid and skips
 * ahead if so. Tapping pay routes through the server's checkpay endpoint, which returns the amount
 * to charge, then through balance, Alipay or WeChat payment. Every success path meets in
 * paymentSuccess, which pushes a notice to the staff member and opens the success screen. WeChat
 * results come back only as local broadcasts caught by wxPayBroadcastReceiver, which lives from
 * onCreate to onDestroy.
 */
package com.velnono.jiayou.userside.activity.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.activity.mine.AddInvoiceActivity;
import com.velnono.jiayou.userside.alipay.AlipayCallBackHandler;
import com.velnono.jiayou.userside.alipay.AlipayUtil;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.RemindDialogUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.velnono.jiayou.userside.wxapi.WXPayUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付界面
 */
public class PaymentActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_account;
	private TextView tv_alipay;
	private TextView tv_wechat;
	private TextView tv_union_pay;
	private TextView tv_money;
	private TextView tv_apply_invoice;
	private LinearLayout ll_invoice;
	private TextView tv_invoice_title;
	private TextView tv_invoice_address;
	/**
	 * 支付方式 0-账户余额 1-支付宝 2-微信 3-银联
	 */
	private int paymentWay = 0;
	/**
	 * 订单id
	 */
	private String orderId;
	/**
	 * 员工id
	 */
	private String staffId;
	/**
	 * 订单金额
	 */
	private String orderPrice;
	
	/**
	 * 支付金额
	 */
	private double money;
	
	/**
	 * Order price taken from the orderPrice extra; it is used only for the invoice threshold in
	 * onClick, while money holds the server-checked amount actually charged.
	 */
	private double  moneys;
	
	/**
	 * 订单号
	 */
	private String out_trade_no;
	/**
	 * 代金券id
	 */
	private String ticketid;
	/**
	 * 多张代金券id
	 */
	private String ticketids;

	/**
	 * Extras must be read before initUI and the price display, because the later steps and every
	 * request use these fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);

		orderId = getIntent().getStringExtra("orderId");
		out_trade_no = getIntent().getStringExtra("orderNo");
		staffId = getIntent().getStringExtra("staffId");
		orderPrice = getIntent().getStringExtra("orderPrice");
		ticketid = getIntent().getStringExtra("ticketid");
		ticketids = getIntent().getStringExtra("ticketids");

		initUI();
		

		// With no orderPrice extra, moneys stays 0, so invoices are refused, and tv_money keeps
		// its layout text until checkpay answers.
		if (!TextUtils.isEmpty(orderPrice)) {
			moneys = Double.parseDouble(orderPrice);
			tv_money.setText(orderPrice);
		}

		// Registered here and removed in onDestroy, so WeChat results can arrive while the user is
		// away in the WeChat app, as long as this activity still exists.
		registerWXBoradcastReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// LocalBroadcastManager drops every filter registered for this receiver, so this one call
		// undoes both registrations.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(wxPayBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from an external payment app, so a payment
		// completed there still reaches the success screen.
		IsPay();
	}

	/**
	 * 检测订单是否已经成功支付
	 */
	private void IsPay() {
		// The dialog is hidden in both callbacks, so it does not stay up whatever the server
		// answers.
		MyProgressDialog.dialogShow(this);

		String url = "http://203.0.113.10//index.php?controller=app&action=showorder";
		RequestParams params = new RequestParams();
		params.put("id", orderId);

		HttpClientUtil.getInstance(this).post(this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						MyProgressDialog.dialogHide();
						String response = new String(responseBody);
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(response);
							int code = jsonObject.optInt("code", -1);
							if (code == 0) {
								JSONObject aryObj = jsonObject
										.getJSONObject("result");
								if (aryObj != null) {
									int is_pay = aryObj.optInt("status", 0);
									
									// Status 5 is the value this screen treats as paid: it
									// forwards orderId and orderNo to PaymentSuccessActivity and
									// finishes, so the user cannot pay the same order again from
									// here.
									if (is_pay == 5) {
										Intent intent = new Intent(
												PaymentActivity.this,
												PaymentSuccessActivity.class);
										intent.putExtra("orderId", orderId);
										intent.putExtra("orderNo", out_trade_no);
										startActivity(intent);
										finish();
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							MyProgressDialog.dialogHide();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						MyProgressDialog.dialogHide();
					}

				});
	}

	private void initUI() {
		((TextView) findViewById(R.id.tv_layout_title))
				.setText(R.string.payment);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);

		tv_account = (TextView) findViewById(R.id.tv_payment_account);
		tv_alipay = (TextView) findViewById(R.id.tv_payment_alipay);
		tv_wechat = (TextView) findViewById(R.id.tv_payment_wechat);
		tv_union_pay = (TextView) findViewById(R.id.tv_payment_unionpay);
		tv_money = (TextView) findViewById(R.id.tv_payment_money);
		tv_apply_invoice = (TextView) findViewById(R.id.tv_payment_apply_invoice);
		ll_invoice = (LinearLayout) findViewById(R.id.ll_payment_invoice);
		tv_invoice_title = (TextView) findViewById(R.id.tv_payment_invoice_title);
		tv_invoice_address = (TextView) findViewById(R.id.tv_payment_invoice_address);

		tv_account.setOnClickListener(this);
		tv_alipay.setOnClickListener(this);
		tv_wechat.setOnClickListener(this);
		tv_union_pay.setOnClickListener(this);
		tv_apply_invoice.setOnClickListener(this);
		ll_invoice.setOnClickListener(this);
		// The pay button has no field of its own; onClick handles it by id.
		findViewById(R.id.tv_payment_pay).setOnClickListener(this);
		
	}

	/**
	 * 校验订单并获取实付金额，然后按所选方式支付
	 */
	private void getOrderData() {
		// Every method except balance payment must pass through here first, because only this
		// response sets money, the amount charged.
		String url = "http://203.0.113.10//index.php?controller=app&action=checkpay";
		

		RequestParams params = new RequestParams();
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		params.put("order_id", orderId);
		
		// Voucher ids are sent as received, so the server can subtract them when it works out
		// real_amount.
		params.put("ticket_id", ticketid);
		
		params.put("ticket_ids", ticketids);

		HttpClientUtil.getInstance(this).post(this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String response = new String(responseBody);
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(response);
							int code = jsonObject.optInt("code", -1);
							if (code == 0) {
								JSONObject aryObj = jsonObject.getJSONObject("result");
								if (aryObj != null) {
									// A missing real_amount reads as the string "0"; a value that
									// fails to parse is logged and leaves money and tv_money
									// unchanged.
									String real_amount = aryObj.optString("real_amount", "0");
									// 实付金额
									try {
										money = Double.parseDouble(real_amount);
										tv_money.setText(real_amount);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								// Dispatch runs only after a code of 0 and uses the paymentWay in
								// effect when the response arrives.
								if (paymentWay == 0) {
									paymentByBalance();
								} else if (paymentWay == 1) {
									paymentByAlipay();
								} else if (paymentWay == 2) {
									paymentByWechat();
								} 
							} else {
								// Any nonzero code, or a network failure below, only shows a
								// toast; the order is not charged.
								Toast.makeText(PaymentActivity.this, "交易失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Toast.makeText(PaymentActivity.this, "交易失败", Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	
	/**
	 * All four icons are first reset to their plain drawables, then only the chosen one gets the
	 * orange tick as its right drawable, so exactly one row is marked.
	 */
	private void showpaymentWay() {
		tv_account.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.balance, 0, 0, 0);

		tv_alipay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alipay, 0,
				0, 0);
		tv_wechat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wechat, 0,
				0, 0);
		tv_union_pay.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.unionpay, 0, 0, 0);

		switch (paymentWay) {
		case 0:
			tv_account.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.balance, 0, R.drawable.select_t_orange, 0);
			break;
		case 1:
			tv_alipay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alipay,
					0, R.drawable.select_t_orange, 0);
			break;
		case 2:
			tv_wechat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wechat,
					0, R.drawable.select_t_orange, 0);
			break;
		case 3:
			tv_union_pay.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.unionpay, 0, R.drawable.select_t_orange, 0);
			break;
		}
		// Balance payment hides both invoice views; other methods show the filled invoice block
		// only when both title and address are non-empty, and otherwise show the apply link.
		if (paymentWay == 0) {
			tv_apply_invoice.setVisibility(View.GONE);
			ll_invoice.setVisibility(View.GONE);
		} else {
			String invoice_title = tv_invoice_title.getText().toString();
			String invoice_address = tv_invoice_address.getText().toString();
			if (TextUtils.isEmpty(invoice_title)
					|| TextUtils.isEmpty(invoice_address)) {
				tv_apply_invoice.setVisibility(View.VISIBLE);
				ll_invoice.setVisibility(View.GONE);
			} else {
				tv_apply_invoice.setVisibility(View.GONE);
				ll_invoice.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 余额支付提醒
	 */
	private void payBalanceRemind() {

		// Only balance payment asks for confirmation; Yes calls getOrderData, which then calls
		// paymentByBalance once checkpay returns code 0.
		RemindDialogUtil.showRemindDialog(PaymentActivity.this, "您确认支付吗？",
				new RemindDialogUtil.DialogCallBack() {

					@Override
					public void clickYes() {
						RemindDialogUtil.hideRemindDialog();
						getOrderData();
					}

					@Override
					public void clickCancel() {
						RemindDialogUtil.hideRemindDialog();
					}
				});
	}

	/**
	 * 余额支付
	 */
	private void paymentByBalance() {

		MyProgressDialog.dialogShow(this);
		
		String url = "http://203.0.113.10//index.php?controller=app&action=payment";
		

		RequestParams params = new RequestParams();
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		params.put("order_id", orderId);
		// pay_type is fixed for this endpoint; the amount is not sent, so the server charges the
		// balance from its own order record.
		params.put("pay_type", "1");
		
		
		HttpClientUtil.getInstance(this).post(this, url, params,

		new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				String response = new String(responseBody);

				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(response);
					int code = jsonObject.optInt("code", -1);
					// On a nonzero code the server's message is shown as is; if message is absent,
					// getString throws and the finally block still hides the dialog.
					if (code == 0) {

						paymentSuccess();

					} else {
						Toast.makeText(PaymentActivity.this,
								jsonObject.getString("message"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					MyProgressDialog.dialogHide();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				MyProgressDialog.dialogHide();
			}
		});

	}

	/**
	 * 支付宝支付
	 */
	private void paymentByAlipay() {
		// Charges money, the checkpay amount, under the order number; a success leads to
		// paymentSuccess, and failure and pending only show toasts.
		new AlipayUtil(this, "优优加油", money, out_trade_no,
				1, new AlipayCallBackHandler() {

					@Override
					public void onPaySuccess() {
						paymentSuccess();
					}

					@Override
					public void onPayFailure() {
						Toast.makeText(PaymentActivity.this, "支付失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onPayConfirm() {
						Toast.makeText(PaymentActivity.this, "充值结果确认中",
								Toast.LENGTH_SHORT).show();
					}
				}).pay();


	}

	/**
	 * 微信支付
	 */
	private void paymentByWechat() {
		// Converts yuan to whole fen by rounding, not truncating: 0.29 * 100 gives
		// 28.999999999999996 in double arithmetic, which rounds to 29 but would cast to 28.
		int totalFen = (int) Math.round(money * 100);
		// No callback is passed; the outcome returns as a payment_wx_success or payment_wx_fail
		// broadcast to wxPayBroadcastReceiver.
		new WXPayUtil(this, "优优加油", totalFen, this.out_trade_no,
				1).pay();
	}

	/**
	 * 银联支付
	 */
	private void paymentByUnionPay() {

	}

	/**
	 * 支付成功
	 */
	private void paymentSuccess() {
		// The staff push is sent before finish so that it starts even though this activity is
		// about to close.
		notifyPaySuccess();

		Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();

		Intent intent = new Intent(PaymentActivity.this,
				PaymentSuccessActivity.class);
		intent.putExtra("orderId", orderId);
		intent.putExtra("orderNo", this.out_trade_no);
		startActivity(intent);
		finish();
	}

	/**
	 * 推送通知商家订单已被支付
	 */
	private void notifyPaySuccess() {
		String remind = "你有被支付完成的订单";

		// Builds {"aps":{"alert":…,"title":…},"ext":{}}; the try only covers JSONObject.put, and a
		// failure leaves a partly built object that is still posted.
		JSONObject jsonObject = new JSONObject();
		try {
			JSONObject ext = new JSONObject();
			JSONObject aps = new JSONObject();
			aps.put("alert", remind);
			aps.put("title", "订单被支付");

			jsonObject.put("aps", aps);

			jsonObject.put("ext", ext);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String url = "http://203.0.113.10//index.php?controller=app&action=pushes";
		RequestParams params = new RequestParams();
		params.put("staff_id", staffId);
		params.put("json", jsonObject);

		// Uses the application context so the request is not tied to this activity, which
		// paymentSuccess finishes right after.
		HttpClientUtil.getInstance(getApplicationContext()).post(
				getApplicationContext(), url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String response = new String(responseBody);
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(response);
							// The response code is read but not acted on, so a failed push never
							// blocks or changes the success flow.
							jsonObject.optInt("code", -1);
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							MyProgressDialog.dialogHide();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						MyProgressDialog.dialogHide();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_payment_account:
			// Choosing a method only updates paymentWay and the icons; nothing is charged until
			// the pay button.
			paymentWay = 0;
			showpaymentWay();
			break;
		case R.id.tv_payment_alipay:
			paymentWay = 1;
			showpaymentWay();
			break;
		case R.id.tv_payment_wechat:
			paymentWay = 2;
			showpaymentWay();
			break;
		case R.id.tv_payment_unionpay:
			paymentWay = 3;
			showpaymentWay();
			break;
		case R.id.tv_payment_apply_invoice:
		case R.id.ll_payment_invoice:

			// Compares the Intent price, not the checkpay amount: 99.5 shows the toast, and 100
			// opens AddInvoiceActivity.
			if (moneys >= 100) {
				Intent intent = new Intent(PaymentActivity.this,
						AddInvoiceActivity.class);
				intent.putExtra("orderId", orderId);
				intent.putExtra("type", 1);
				intent.putExtra("invoice_title", tv_invoice_title.getText()
						.toString().trim());
				intent.putExtra("invoice_address", tv_invoice_address.getText()
						.toString().trim());
				// Request code 101 is the one onActivityResult checks before it reads the invoice
				// title and address.
				startActivityForResult(intent, 101);
			} else {
				Toast.makeText(PaymentActivity.this, "订单金额大于100才可开发票",
						Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.tv_payment_pay:
			// Alipay and WeChat go to getOrderData without a confirmation dialog; balance payment
			// confirms first.
			switch (paymentWay) {
			case 0:
				payBalanceRemind();
				break;
			case 1:
				getOrderData();
				break;
			case 2:
				getOrderData();
				break;
			case 3:
				paymentByUnionPay();
				break;
			}
			break;
		case R.id.iv_layout_title_left:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Views change only when both returned strings are non-empty, so a cancelled or partial
		// edit keeps the current invoice display.
		if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
			String invoice_title = data.getStringExtra("invoice_title");
			String invoice_address = data.getStringExtra("invoice_address");

			if (!TextUtils.isEmpty(invoice_title)
					&& !TextUtils.isEmpty(invoice_address)) {
				tv_apply_invoice.setVisibility(View.GONE);
				ll_invoice.setVisibility(View.VISIBLE);

				tv_invoice_title.setText(invoice_title);
				tv_invoice_address.setText(invoice_address);
			}
		}
	}

	/**
	 * Receives both WeChat result actions; any other action, or a null one, is ignored.
	 */
	private BroadcastReceiver wxPayBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("payment_wx_success")) {
					paymentSuccess();
				} else if (action.equals("payment_wx_fail")) {
					Toast.makeText(PaymentActivity.this, "支付失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * 注册微信支付广播接收器
	 */
	private void registerWXBoradcastReceiver() {
		// The two actions get separate filters but the same receiver, so one instance handles
		// success and failure.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("payment_wx_success");
		LocalBroadcastManager.getInstance(this).registerReceiver(wxPayBroadcastReceiver, myIntentFilter);

		IntentFilter myIntentFilter1 = new IntentFilter();
		myIntentFilter1.addAction("payment_wx_fail");
		LocalBroadcastManager.getInstance(this).registerReceiver(wxPayBroadcastReceiver, myIntentFilter1);
	}
}
