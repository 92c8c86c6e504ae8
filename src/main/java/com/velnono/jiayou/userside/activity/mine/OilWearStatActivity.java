/*
 * Shows totals for one car, picked by the "carId" extra: litres refuelled, distance driven and the
 * server's "avgoil" figure. The stats are requested in onResume rather than onCreate, so they are
 * fetched again each time the screen comes back, such as after returning from the add screen. The
 * success callback writes the figures into the text views that initUI looked up. The title-bar
 * back arrow closes the screen; the right title text and the add button open the record list and
 * the add screen for the same car id.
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
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OilWearStatActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Read once in onCreate and sent with each stats request and passed on to both screens opened
	 * from here.
	 */
	private String carId;

	private TextView tv_tank_capacity;
	private TextView tv_total_refuel;
	private TextView tv_total_drive;
	private TextView tv_unit_refuel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oil_wear_stat);

		carId = getIntent().getStringExtra("carId");

		initUI();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on each resume lets a newly saved refuel show up when this screen returns to
		// the front.
		getOilWearStat();
	}

	private void initUI() {
		((TextView) findViewById(R.id.tv_layout_title))
				.setText(R.string.oil_wear_stat);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);

		TextView tv_record = (TextView) findViewById(R.id.tv_layout_title_right);
		tv_record.setText(R.string.record);
		tv_record.setVisibility(View.VISIBLE);
		// The shared right-hand title slot is reused as a "record" link, made visible and routed
		// to onClick.
		tv_record.setOnClickListener(this);

		tv_tank_capacity = (TextView) findViewById(R.id.tv_oil_wear_stat_tank_capacity);
		tv_total_refuel = (TextView) findViewById(R.id.tv_oil_wear_stat_total_refuel);
		tv_total_drive = (TextView) findViewById(R.id.tv_oil_wear_stat_total_drive);
		tv_unit_refuel = (TextView) findViewById(R.id.tv_oil_wear_stat_unit_refuel);

		findViewById(R.id.btn_oil_wear_stat_add).setOnClickListener(this);
	}

	/**
	 * 请求油耗统计
	 */
	private void getOilWearStat() {
		String url = "http://203.0.113.10//index.php?controller=app&action=oilcount";
		RequestParams params = new RequestParams();
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		params.put("car_id", carId);
		HttpClientUtil.getInstance(this).post(this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String string = new String(responseBody);
						try {
							JSONObject info = new JSONObject(string);
							int code = info.optInt("code", -1);
							// Any other code, or -1 when "code" is absent, leaves the previously
							// shown figures in place.
							if (code == 0) {
								JSONObject result = info
										.getJSONObject("result");
								if (result != null) {
									// Each figure falls back to "0" when its key is absent.
									String oilcount = result.optString(
											"oilcount", "0");
									String milecount = result.optString(
											"milecount", "0");
									String avgoil = result.optString("avgoil",
											"0");

									// A JSON null comes back from optString as the text "null", so
									// it is replaced; for example {"oilcount":null} ends up shown
									// as "0L".
									if ("null".equals(oilcount))
										oilcount = "0";
									if ("null".equals(milecount))
										milecount = "0";
									if ("null".equals(avgoil))
										avgoil = "0";

									tv_total_refuel.setText(oilcount + "L");
									tv_total_drive.setText(milecount + "km");
									// The average gets the same "L" suffix, e.g. "8.5" shows as
									// "8.5L".
									tv_unit_refuel.setText(avgoil + "L");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}
				});
	}

	@Override
	public void onClick(View v) {
		// One Intent variable serves both navigation cases; each passes the same car id under
		// "carId".
		Intent intent;
		switch (v.getId()) {
		case R.id.iv_layout_title_left:
			finish();
			break;
		case R.id.tv_layout_title_right:
			intent = new Intent(this, OilWearRecordActivity.class);
			intent.putExtra("carId", carId);
			startActivity(intent);
			break;
		case R.id.btn_oil_wear_stat_add:
			intent = new Intent(this, AddOilWearActivity.class);
			intent.putExtra("carId", carId);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
