/*
 * Shows the signed-in user's cars as a list from which each car's fuel-consumption screens can be
 * opened. onCreate builds the title bar and list, then posts the stored user id to the car
 * endpoint. The asynchronous success callback parses each car into a CarBean in the shared carList
 * and calls showCarList. The inner adapter reads carList directly, so it always shows the contents
 * of the latest successful response. Tapping a row opens OilWearStatActivity and tapping its add
 * label opens AddOilWearActivity, both with the car's id as the "carId" extra.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.content.Intent;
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
import com.velnono.jiayou.userside.bean.CarBean;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OilWearCarListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Single backing store shared with the adapter: filled only by the request callback and read
	 * by the adapter on every bind.
	 */
	private ArrayList<CarBean> carList = new ArrayList<>();
	
	private ListView lv_content;
	
	/**
	 * Stays null until the first successful response, which tells showCarList whether to attach or
	 * just refresh.
	 */
	private OilWearCarListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oil_wear_car_list);

		initUI();
		
	
		// Runs once per creation, so cars added elsewhere appear only when this screen is created
		// again.
		getCarList();
	}

	private void initUI() {
		((TextView)findViewById(R.id.tv_layout_title)).setText(R.string.oil_wear);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		
		lv_content = (ListView) findViewById(R.id.lv_oil_wear_car_list_content);
	}
	
	/**
	 * 请求车辆列表
	 */
	private void getCarList() {
		String url = "http://203.0.113.10//index.php?controller=app&action=car";
		RequestParams params = new RequestParams();
		// The user id is read from shared preferences under "share_user_id"; the server uses it to
		// pick whose cars to return.
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String string = new String(responseBody);
				try {
					JSONObject info = new JSONObject(string);
					// A missing or non-numeric "code" becomes -1, so such replies are treated like
					// any other non-zero code and leave the list unchanged.
					int code = info.optInt("code", -1);
					if(code == 0) {
						// Clearing before refilling keeps the list equal to this response instead
						// of appending duplicates from earlier ones.
						carList.clear();
						// getJSONArray throws JSONException when "result" is absent or not an
						// array; the catch below logs it and the list is then left empty.
						JSONArray result = info.getJSONArray("result");
						if(result != null) {
							for(int i = 0; i < result.length(); i ++) {
								JSONObject carObj = result.getJSONObject(i);
								
								CarBean bean = new CarBean();
								// Each absent field falls back to an empty string, so the bean
								// getters used by the adapter receive strings rather than null.
								bean.setId(carObj.optString("id", ""));
								bean.setPlateNumber(carObj.optString("car_num", ""));
								bean.setGasolineLabel(carObj.optString("oil_num", ""));
								bean.setColor(carObj.optString("car_color", ""));
								bean.setContact(carObj.optString("accept_name", ""));
								bean.setPhone(carObj.optString("mobile", ""));
								bean.setType(carObj.optString("type", ""));
								bean.setBrand(carObj.optString("car_brand", ""));
								bean.setModel(carObj.optString("model", ""));
								
								String isDefault = carObj.optString("default", "");
								// Only the exact string "1" counts as default; for example "0", ""
								// or an absent key all give false.
								bean.setDefault("1".equals(isDefault));
								// The default car also starts out selected, so the selection
								// mirrors the server's default flag.
								bean.setSelect("1".equals(isDefault));
								carList.add(bean);
							}
						}
						
						// 显示车辆列表
						showCarList();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// In finally so the progress dialog is hidden whether parsing succeeds or
					// throws.
					MyProgressDialog.dialogHide();
				}
			} 
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
			}
		});
	}
	
	/**
	 * 显示车辆列表
	 */
	private void showCarList() {
		// The first call attaches a new adapter; later calls only notify, since the adapter reads
		// the same carList instance.
		if(adapter == null) {
			adapter = new OilWearCarListAdapter();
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
	
	class OilWearCarListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the live carList size, so changes show after notifyDataSetChanged or on the
			// first setAdapter.
			return carList.size();
		}

		@Override
		public CarBean getItem(int position) {
			return carList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id because the beans carry no numeric key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated only when the ListView has none to recycle; recycled rows reuse
			// the holder stored in their tag.
			if(convertView == null) {
				convertView = LayoutInflater.from(OilWearCarListActivity.this).inflate(R.layout.item_oil_wear_car_list, null);
				holder = new ViewHolder();
				holder.tv_plate_number = (TextView) convertView.findViewById(R.id.tv_item_oil_wear_car_number);
				holder.tv_add = (TextView) convertView.findViewById(R.id.tv_item_oil_wear_car_add);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			CarBean carBean = getItem(position);
			holder.tv_plate_number.setText(carBean.getPlateNumber());
			
			// Listeners are set again on every bind so a recycled row acts on the car it now
			// shows, not the one it first showed.
			holder.tv_add.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OilWearCarListActivity.this, AddOilWearActivity.class);
					intent.putExtra("carId", carBean.getId());
					startActivity(intent);
				}
			});
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OilWearCarListActivity.this, OilWearStatActivity.class);
					intent.putExtra("carId", carBean.getId());
					startActivity(intent);
				}
			});
			
			return convertView;
		}
		
		class ViewHolder {
			TextView tv_plate_number;
			TextView tv_add;
		}
		
	}
	
}
