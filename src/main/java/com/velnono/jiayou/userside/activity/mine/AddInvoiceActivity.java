/*
 * Collects an invoice title and address, then either hands them back to the calling screen or
 * submits them to one of two server endpoints. The launching intent supplies orderId, rechargeId,
 * a type flag and optional prefilled values. applyInvoice validates the input and picks the path.
 * Type 0 with no rechargeId returns the fields as a RESULT_OK result without any request; type 0
 * with a rechargeId posts to recharge_invoice; any other type posts orderId to invoice. Only the
 * local path and the order path return the entered values as a result.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddInvoiceActivity extends BaseActivity implements View.OnClickListener{

	private String orderId;
	private String rechargeId;
	private EditText et_title;
	private EditText et_address;
	/**
	 * Read from the intent with a default of 0; any non-zero value takes the order path.
	 */
	private int type = 0;//0:充值 1:订单
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_invoice);
		
		Intent intent = getIntent();
		orderId = intent.getStringExtra("orderId");
		rechargeId = intent.getStringExtra("rechargeId");
		type = intent.getIntExtra("type", 0);
		String invoice_title = intent.getStringExtra("invoice_title");
		String invoice_address = intent.getStringExtra("invoice_address");
		
		// Must run before the prefill below because it binds et_title and et_address.
		initUI();
		
		// Prefilled text gets its cursor placed at the end.
		if(!TextUtils.isEmpty(invoice_title)){
			et_title.setText(invoice_title);
			et_title.setSelection(invoice_title.length());
		}
		
		if(!TextUtils.isEmpty(invoice_address)){
			et_address.setText(invoice_address);
			et_address.setSelection(invoice_address.length());
		}
	}
	
	private void initUI() {
		((TextView)findViewById(R.id.tv_layout_title)).setText(R.string.invoice);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		
		et_title = (EditText) findViewById(R.id.et_add_invoice_title);
		et_address = (EditText) findViewById(R.id.et_add_invoice_address);
		findViewById(R.id.btn_add_invoice_confirm).setOnClickListener(this);
	}

	private void applyInvoice() {
		final String invoiceTitle = et_title.getText().toString().trim();
		final String invoiceAddress = et_address.getText().toString().trim();
		if(TextUtils.isEmpty(invoiceTitle)){
			Toast.makeText(AddInvoiceActivity.this, "请输入发票抬头", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(invoiceAddress)){
			Toast.makeText(AddInvoiceActivity.this, "请输入地址", Toast.LENGTH_SHORT).show();
		}else {
			// 提交申请
			if(type==0){
				if(TextUtils.isEmpty(rechargeId)){
					// No network call is made here; the caller receives the title and address as
					// result extras.
					Intent intent = new Intent();
					intent.putExtra("invoice_title", invoiceTitle);
					intent.putExtra("invoice_address", invoiceAddress);
					setResult(Activity.RESULT_OK,intent);
					finish();
				}else {
					applyRechargeInvoice(invoiceTitle,invoiceAddress);
				}
			}else {
				applyOrderInvoice(invoiceTitle,invoiceAddress);
			}
		}
	}
	
	/**
	 * 订单开发票
	 * @param invoiceTitle invoiceAddress
	 */
	private void applyOrderInvoice(final String invoiceTitle, final String invoiceAddress){
		MyProgressDialog.dialogShow(AddInvoiceActivity.this);
		String url = "http://203.0.113.10//index.php?controller=app&action=invoice";
		RequestParams params = new RequestParams();
		params.put("id", orderId);
		params.put("invoice_title", invoiceTitle);
		params.put("invoice_address", invoiceAddress);
		
		HttpClientUtil.getInstance(AddInvoiceActivity.this).post(AddInvoiceActivity.this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A missing code reads as -1. Only code 0 sets RESULT_OK with the submitted
					// values and finishes; the message is toasted in either case.
					int code = jsonObject.optInt("code",-1);
					if(code==0){
						Intent intent = new Intent();
						intent.putExtra("invoice_title", invoiceTitle);
						intent.putExtra("invoice_address", invoiceAddress);
						setResult(Activity.RESULT_OK,intent);
						finish();
					}
					Toast.makeText(AddInvoiceActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					// Hides the dialog on every onSuccess path, including a reply that cannot be
					// parsed.
					MyProgressDialog.dialogHide();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On a network or HTTP failure the screen stays open for another attempt.
				Toast.makeText(AddInvoiceActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
				MyProgressDialog.dialogHide();
			}
		});
	}
	
	/**
	 * 充值开发票
	 * @param invoiceTitle invoiceAddress
	 */
	private void applyRechargeInvoice(String invoiceTitle, String invoiceAddress) {
		MyProgressDialog.dialogShow(AddInvoiceActivity.this);
		String url = "http://203.0.113.10//index.php?controller=app&action=recharge_invoice";
		RequestParams params = new RequestParams();
		params.put("id", rechargeId);
		params.put("invoice_title", invoiceTitle);
		params.put("invoice_address", invoiceAddress);
		
		// This path uses the application context for the client and the post, unlike the order
		// path, which passes the activity.
		HttpClientUtil.getInstance(getApplicationContext()).post(getApplicationContext(), url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.optInt("code",-1);
					// Finishes without calling setResult, so the caller gets Android's default
					// RESULT_CANCELED and no extras.
					if(code==0){
						finish();
					}
					Toast.makeText(AddInvoiceActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					MyProgressDialog.dialogHide();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(AddInvoiceActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
				MyProgressDialog.dialogHide();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_invoice_confirm:
			applyInvoice();
			break;
		case R.id.iv_layout_title_left:
			// The back icon reports an explicit cancel, so the caller gets no invoice data.
			setResult(RESULT_CANCELED); 
            finish();
			break;
		default:
			break;
		}
	}
}
