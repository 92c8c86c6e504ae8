/*
 * Screen that records one refuel entry for a car. The car id arrives as the "carId" intent extra,
 * the user types litres and mileage, and save posts both with the stored user id. A progress
 * dialog is shown before the request and hidden in both callbacks. The screen closes only when the
 * server replies with code 0.
 */
package com.velnono.jiayou.userside.activity.mine;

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
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加油耗记录
 */
public class AddOilWearActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Taken from the launching intent; null when the extra is absent, and sent as car_id as it is.
	 */
	private String carId;
	private EditText et_litres, et_mileage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_oil_wear);
		carId = getIntent().getStringExtra("carId");
		initUI();
	}

	private void initUI() {
		((TextView) findViewById(R.id.tv_layout_title)).setText("添加油耗");
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);

		et_litres = (EditText) findViewById(R.id.et_add_oil_wear_litres);
		et_mileage = (EditText) findViewById(R.id.et_add_oil_wear_mileage);
		findViewById(R.id.btn_add_oil_wear_save).setOnClickListener(this);
	}

	/**
	 * 保存油耗记录
	 */
	private void save() {
		// Both inputs are trimmed, so a field holding only spaces counts as empty and is rejected
		// before any request. The values are sent as text with no numeric check.
		String litres = et_litres.getText().toString().trim();
		String mileage = et_mileage.getText().toString().trim();
		if (TextUtils.isEmpty(litres)) {
			Toast.makeText(this, "请输入加油量", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(mileage)) {
			Toast.makeText(this, "请输入里程", Toast.LENGTH_SHORT).show();
			return;
		}

		// Shown before the request; both callbacks hide it, and on success it is hidden in finally
		// even when parsing throws.
		MyProgressDialog.dialogShow(this);
		String url = "http://203.0.113.10//index.php?controller=app&action=oil_consumption_add";
		RequestParams params = new RequestParams();
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		params.put("car_id", carId);
		params.put("add_oil", litres);
		params.put("mileage", mileage);
		HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String string = new String(responseBody);
				try {
					JSONObject info = new JSONObject(string);
					// A missing or non-numeric code falls back to -1, so only an explicit 0 counts
					// as success.
					int code = info.optInt("code", -1);
					if (code == 0) {
						finish();
					}
					// The server message is shown on success and on failure alike. If the key is
					// absent, getString throws JSONException, which is only logged.
					Toast.makeText(AddOilWearActivity.this, info.getString("message"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					MyProgressDialog.dialogHide();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Request failures keep the screen open with the typed values, so the user can
				// press save again.
				Toast.makeText(AddOilWearActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
				MyProgressDialog.dialogHide();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The back arrow leaves without saving; the save button runs validation and then the
		// request.
		switch (v.getId()) {
		case R.id.iv_layout_title_left:
			finish();
			break;
		case R.id.btn_add_oil_wear_save:
			save();
			break;
		default:
			break;
		}
	}
}
