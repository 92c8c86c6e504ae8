/*
 * Shows the details of one red packet (a coupon). onCreate builds the view references in initUI,
 * then onResume reads the ticket id from the launching intent and posts it to the server in
 * getRedDetail. When the reply carries code 0, the response callback formats the fields of its
 * "result" object and writes them into those views. Because the fetch sits in onResume, each
 * return to this screen requests the details again.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RedPacketDetailActivity extends BaseActivity implements OnClickListener {
	private TextView tv_icon_money;
	private TextView tv_icon_condition;// 使用条件
	private TextView tv_name;
	private TextView tv_money;
	private TextView available_time;
	private TextView tv_use_business;
	private TextView tv_use_period;// 使用期限
	private TextView tv_use_estrictions;// 使用限制
	private TextView tv_preferential_restriction;// 优惠限制
	private TextView tv_remark;
	private TextView tv_gas_station;
	private TextView tv_address;
	private TextView tv_distance;
	/**
	 * Ticket id taken from the "redids" intent extra in onResume and posted as "ticket_id"; it is
	 * null when the extra is absent.
	 */
	private String redids;

	@Override
	protected void onCreate(Bundle bun) {
		super.onCreate(bun);
		setContentView(R.layout.activity_red_packet_detail);
		initUI();
	}

	/**
	 * Posts the ticket id and fills the views from the reply; any reply that is not code 0 leaves
	 * the layout defaults in place with no message.
	 */
	private void getRedDetail() {
		String url = "http://203.0.113.10//index.php?controller=app&action=redpacket_detail";
		RequestParams params = new RequestParams();
		params.put("ticket_id", redids);
		HttpClientUtil.getInstance(this).post(this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int stauts, Header[] headers,
							byte[] bytes) {
						// Decodes the body with the platform default charset before parsing it as
						// JSON.
						String result = new String(bytes);
						JSONObject jsonobj = null;
						try {
							jsonobj = new JSONObject(result);
							// A reply without "code" yields -1, so it is treated like any non-zero
							// code and ignored.
							int code = jsonobj.optInt("code", -1);
							if (code == 0) {
								// getJSONObject throws JSONException when "result" is missing or
								// not an object; the catch below only logs it, so the screen keeps
								// its defaults.
								JSONObject resultobj = jsonobj
										.getJSONObject("result");
								if (resultobj != null) {
									String name = resultobj.optString("name");
									String start_time = resultobj.optString("start_time");
									String end_time = resultobj.optString("end_time");
									double value = resultobj.optDouble("value");
									double limit_price = resultobj.optDouble("limit_price");
									String content = resultobj.optString("content");
									String note = resultobj.optString("note");
									String notes = resultobj.optString("notes");
									// The "0.##" pattern drops trailing zeros and keeps at most
									// two decimals, e.g. 50.0 becomes "50" and 12.5 becomes
									// "12.5".
									String Values = new DecimalFormat("0.##").format(value);

									String limit_pricess = new DecimalFormat("0.##").format(limit_price);
									
									
									tv_money.setText("面值:"+Values+"元");
									tv_name.setText(name);

									available_time.setText(start_time+"至"+end_time);
									
									tv_icon_money.setText(Values);
									// An exact zero threshold shows the no-minimum text; otherwise
									// a limit_price of 100.0 shows "满100可使用".
									if (limit_price==0.0) {
										tv_icon_condition.setText("无使用门槛");
									} else {
										tv_icon_condition.setText("满"+limit_pricess+"可使用");
									}
									
									tv_use_estrictions.setText(content);
									tv_preferential_restriction.setText(note);
									tv_remark.setText(notes);
								}

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int stauts, Header[] headers,
							byte[] bytes, Throwable error) {
						// Only a toast is shown on network or HTTP failure; the views keep
						// whatever they showed before.
						Toast.makeText(RedPacketDetailActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Must run before any response arrives, because the callback writes into these fields;
	 * onCreate calls it before onResume starts the request.
	 */
	private void initUI() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_layout_title);
		tvTitle.setText(R.string.red_packet);

		ImageView ivBack = (ImageView) findViewById(R.id.iv_layout_title_left);
		ivBack.setVisibility(View.VISIBLE);
		ivBack.setOnClickListener(this);

		tv_icon_money = (TextView) findViewById(R.id.tv_red_packet_detail_icon_money);
		tv_icon_condition = (TextView) findViewById(R.id.tv_red_packet_detail_icon_condition);
		tv_name = (TextView) findViewById(R.id.tv_red_packet_detail_name);
		tv_money = (TextView) findViewById(R.id.tv_red_packet_detail_money);
		available_time = (TextView) findViewById(R.id.tv_red_packet_detail_available_time);

		tv_use_business = (TextView) findViewById(R.id.tv_red_packet_detail_use_business);
		tv_use_period = (TextView) findViewById(R.id.tv_red_packet_detail_use_period);
		tv_use_estrictions = (TextView) findViewById(R.id.tv_red_packet_detail_use_estrictions);
		tv_preferential_restriction = (TextView) findViewById(R.id.tv_red_packet_detail_preferential_restriction);
		tv_remark = (TextView) findViewById(R.id.tv_red_packet_detail_remark);
		tv_gas_station = (TextView) findViewById(R.id.tv_red_packet_detail_gas_station);
		tv_address = (TextView) findViewById(R.id.tv_red_packet_detail_address);
		tv_distance = (TextView) findViewById(R.id.tv_red_packet_detail_distance);

		findViewById(R.id.iv_red_packet_detail_call).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_layout_title_left:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The extra is re-read on every resume, then the details are fetched again.
		redids = getIntent().getStringExtra("redids");
		getRedDetail();
	}

}
