/*
 * Lists the fuel records of one car, picked by the "carId" extra. onCreate reads that extra, sets
 * up the title bar and list, and posts the user id and car id to the consumption endpoint once.
 * The success callback turns each result entry into an OilWearRecordBean in recordList and then
 * calls showOilRecordList. The inner adapter binds each record's quantity, mileage and time into a
 * row and reads recordList directly.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.bean.OilWearRecordBean;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OilWearRecordActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Shared between the request callback, which rewrites it, and the adapter, which reads it on
	 * each bind.
	 */
	private ArrayList<OilWearRecordBean> recordList = new ArrayList<>();

	private ListView lv_content;

	/**
	 * Taken from the launching intent; getStringExtra gives null when the extra was not supplied.
	 */
	private String carId;

	private OilWearRecordListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The car-list layout is reused because this screen needs the same title bar and single
		// ListView.
		setContentView(R.layout.activity_oil_wear_car_list);
		carId = getIntent().getStringExtra("carId");

		initUI();

		// Called only from onCreate, so records added later appear only when this screen is
		// created again.
		getOilRecordList();
	}

	private void initUI() {
		((TextView) findViewById(R.id.tv_layout_title))
				.setText(R.string.oil_wear);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);

		lv_content = (ListView) findViewById(R.id.lv_oil_wear_car_list_content);

	}

	/**
	 * 获取油耗记录
	 */
	private void getOilRecordList() {
		String url = "http://203.0.113.10//index.php?controller=app&action=oil_consumption";
		RequestParams params = new RequestParams();
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		// Both ids are sent: the user id from shared preferences and the car id from the intent.
		params.put("car_id", carId);
		HttpClientUtil.getInstance(this).post(this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String string = new String(responseBody);
						try {
							JSONObject info = new JSONObject(string);
							// A missing "code" gives -1, which skips the update and keeps whatever
							// list is already shown.
							int code = info.optInt("code", -1);
							if (code == 0) {
								// Emptied before parsing so each successful response replaces
								// rather than extends the records.
								recordList.clear();
								// An absent or non-array "result" throws here; the catch logs it
								// after the list was already cleared, and nothing is redrawn.
								JSONArray result = info.getJSONArray("result");
								if (result != null) {
									for (int i = 0; i < result.length(); i++) {
										JSONObject recordObj = result
												.getJSONObject(i);

										OilWearRecordBean bean = new OilWearRecordBean();
										bean.setId(recordObj.optString("id", ""));
										bean.setUserId(recordObj.optString(
												"user_id", ""));
										bean.setCarId(recordObj.optString("car_id",
												""));
										// The amount is kept as the server's string; no number
										// parsing happens, so any text is shown as it arrives.
										bean.setOilQuantity(recordObj.optString(
												"add_oil", ""));
										bean.setMileage(recordObj.optString(
												"mileage", ""));
										bean.setTime(recordObj.optString(
												"create_time", ""));
										recordList.add(bean);
									}
								}

								// 显示油耗记录
								showOilRecordList();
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

	/**
	 * 显示油耗记录
	 */
	private void showOilRecordList() {
		// Creates and attaches the adapter on the first response and only notifies on later ones,
		// because the adapter reads recordList itself.
		if (adapter == null) {
			adapter = new OilWearRecordListAdapter();
			lv_content.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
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

	class OilWearRecordListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return recordList.size();
		}

		@Override
		public OilWearRecordBean getItem(int position) {
			return recordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id since the records are not given a numeric key here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when none is offered for reuse; otherwise the holder
			// saved in the tag skips the view lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(OilWearRecordActivity.this)
						.inflate(R.layout.item_oil_wear_record_list, null);
				holder = new ViewHolder();
				holder.tv_quantity = (TextView) convertView
						.findViewById(R.id.tv_item_oil_wear_record_quantity);
				holder.tv_mileage = (TextView) convertView
						.findViewById(R.id.tv_item_oil_wear_record_mileage);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_item_oil_wear_record_time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			OilWearRecordBean recordBean = getItem(position);
			// The unit is appended to the raw string, e.g. "30" shows as "30升"; an empty amount
			// shows only "升".
			holder.tv_quantity.setText(recordBean.getOilQuantity() + "升");
			// Mileage gets a "km" suffix the same way, e.g. "12000" becomes "12000km".
			holder.tv_mileage.setText(recordBean.getMileage() + "km");
			holder.tv_time.setText(recordBean.getTime());

			return convertView;
		}

		class ViewHolder {
			TextView tv_quantity;
			TextView tv_mileage;
			TextView tv_time;
		}
	}
}
