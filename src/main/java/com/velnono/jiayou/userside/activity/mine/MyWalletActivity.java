/*
 * Shows the wallet balance and opens the bill detail and recharge screens. On every resume,
 * getBalance first shows the balance cached in shared preferences under "share_balance", or "0.00"
 * if none, then posts the user id to the server. On code 0 it caches and shows the returned
 * balance, so the cached value keeps the screen filled while the request is slow or if it fails.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView tv_balance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_wallet);
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getBalance();
	}
	
	private void initUI() {
		TextView tv_layout_title = (TextView) findViewById(R.id.tv_layout_title);
		tv_layout_title.setText(R.string.my_wallet);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		TextView tv_detail = (TextView) findViewById(R.id.tv_layout_title_right);
		tv_detail.setText("账单明细");
		tv_detail.setVisibility(View.VISIBLE);
		tv_detail.setOnClickListener(this);
		
		tv_balance = (TextView) findViewById(R.id.tv_my_wallet_balance);
		findViewById(R.id.btn_my_wallet_recharge).setOnClickListener(this);
	}
	
	/**
	 * 获取余额
	 */
	private void getBalance() {
		// The cached value is shown right away, before the request returns.
		String balance = SharedPreUtils.getString("share_balance", "0.00");
		tv_balance.setText("￥" + balance);
		
		String url = "http://203.0.113.10//index.php?controller=app&action=account_log";
		RequestParams params = new RequestParams();
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String string = new String(responseBody);
				try {
					JSONObject info = new JSONObject(string);
					// 获取返回结果代码
					int code = info.optInt("code", -1);
					// 成功
					if (code == 0) {
						JSONObject result = info.getJSONObject("result");
						if (result != null) {
							// A missing balance becomes "0.00" and is cached too, so the next open
							// starts from it.
							String balance = result.optString("balance", "0.00");
							SharedPreUtils.putString("share_balance", balance);
							tv_balance.setText("￥" + balance);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					MyProgressDialog.dialogHide();
				}
			}
			
			// Failure is silent, and the screen keeps the cached balance.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_layout_title_left:
			finish();
			break;
		// The text at the right of the title bar opens the bill detail screen.
		case R.id.tv_layout_title_right:
			Intent detailIntent = new Intent(this, BillDetailActivity.class);
			startActivity(detailIntent);
			break;
		case R.id.btn_my_wallet_recharge:
			Intent intent = new Intent(this, RechargeActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
