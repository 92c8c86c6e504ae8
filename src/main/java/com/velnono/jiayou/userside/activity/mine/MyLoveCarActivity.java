/*
 * Shows the user's cars loaded from the server, marks one as selected, and, when opened with the
 * intent extra "type" set to 1, hands the tapped car's id, plate number, contact and phone back to
 * the caller and closes. getCarList refills carList on every resume, and showCarList redraws from
 * it; the adapter reads carList directly. Clicking a row's edit label stores its index in
 * optionPosition and opens a bottom popup. The popup's buttons, handled in onClick, set the
 * default, open AddCarActivity for editing, confirm a delete or cancel, and each of these reads
 * carList at optionPosition, so the edit click must come first.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.bean.CarBean;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.RemindDialogUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.velnono.jiayou.userside.view.MyListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLoveCarActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_number;
	private MyListView lv_content;
	
	private CarListAdapter adapter;
	private PopupWindow carManagePop;
	private TextView tv_pop_car;
	private ArrayList<CarBean> carList = new ArrayList<CarBean>();
	/**
	 * Index in carList of the car whose management popup was last opened; it stays -1 until an
	 * edit label is clicked.
	 */
	private int optionPosition = -1;
	/**
	 * Taken from the "type" extra, default 0; only the value 1 makes an item tap return a result
	 * and finish.
	 */
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_love_car);
		type = getIntent().getIntExtra("type", 0);
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on every resume makes cars added or changed in AddCarActivity appear once
		// that screen closes.
		getCarList();
	}

	private void initUI() {
		TextView tv_layout_title = (TextView) findViewById(R.id.tv_layout_title);
		tv_layout_title.setText(R.string.love_car);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		ImageView iv_add = (ImageView) findViewById(R.id.iv_layout_title_right);
		iv_add.setVisibility(View.VISIBLE);
		iv_add.setImageResource(R.drawable.add_white);
		iv_add.setOnClickListener(this);
		
		tv_number = (TextView) findViewById(R.id.tv_my_love_car_number);
		lv_content = (MyListView) findViewById(R.id.lv_my_love_car_content);
		lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Clearing every flag before setting the tapped one leaves at most one row showing
				// the select mark.
				for (CarBean bean : carList) {
					bean.setSelect(false);
				}
				CarBean carBean = carList.get(position);
				carBean.setSelect(true);
				showCarList();
				// In picker mode the selection is returned with RESULT_OK and the screen closes;
				// otherwise the tap only moves the mark.
				if (type == 1) {
					Intent data = new Intent();
					data.putExtra("carId", carBean.getId());
					data.putExtra("plateNumber", carBean.getPlateNumber());
					data.putExtra("contact", carBean.getContact());
					data.putExtra("phone", carBean.getPhone());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
	}
	
	/**
	 * 获取车辆列表
	 */
	private void getCarList() {
		String url = "http://203.0.113.10//index.php?controller=app&action=car";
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
						// Clearing only after a success code means a good response replaces the
						// list instead of appending to it, while a failed code leaves the old list
						// on screen.
						carList.clear();
						JSONArray result = info.getJSONArray("result");
						if (result != null) {
							for (int i = 0; i < result.length(); i++) {
								JSONObject carObj = result.getJSONObject(i);
								CarBean bean = new CarBean();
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
								// Only the string "1" counts as default, and a missing or other
								// value counts as not default; the default car also starts out
								// selected.
								bean.setDefault("1".equals(isDefault));
								bean.setSelect("1".equals(isDefault));
								carList.add(bean);
							}
						}
						showCarList();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					MyProgressDialog.dialogHide();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On a network failure carList is not touched, so the previous list stays visible.
				Toast.makeText(MyLoveCarActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 显示车辆列表
	 */
	private void showCarList() {
		// Three cars, for example, show as "共有3辆".
		tv_number.setText("共有" + carList.size() + "辆");
		// The adapter is created and attached on the first load only; later loads just notify it,
		// because it reads carList itself.
		if (adapter == null) {
			adapter = new CarListAdapter();
			lv_content.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	class CarListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return carList.size();
		}

		@Override
		public CarBean getItem(int position) {
			return carList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated and their views looked up once, and the holder is kept in the
			// tag; recycled rows reuse it.
			if (convertView == null) {
				convertView = LayoutInflater.from(MyLoveCarActivity.this).inflate(
						R.layout.item_my_love_car_list, null);
				holder = new ViewHolder();
				holder.tv_plate_number = (TextView) convertView.findViewById(R.id.tv_item_love_car_plate_number);
				holder.tv_gasoline_label = (TextView) convertView.findViewById(R.id.tv_item_love_car_gasoline_label);
				holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_item_love_car_select);
				holder.tv_color = (TextView) convertView.findViewById(R.id.tv_item_love_car_color);
				holder.tv_contact = (TextView) convertView.findViewById(R.id.tv_item_love_car_contact);
				holder.tv_phone = (TextView) convertView.findViewById(R.id.tv_item_love_car_phone);
				holder.tv_edit = (TextView) convertView.findViewById(R.id.tv_item_love_car_edit);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final CarBean carBean = getItem(position);
			// The list is numbered from 1, so position 0 with plate X shows "1.X".
			holder.tv_plate_number.setText((position + 1) + "." + carBean.getPlateNumber());
			// The code "2" shows 95#, and every other value, including empty, shows 92#.
			if ("2".equals(carBean.getGasolineLabel())) {
				holder.tv_gasoline_label.setText("95#");
			} else {
				holder.tv_gasoline_label.setText("92#");
			}
			holder.tv_color.setText(carBean.getColor());
			holder.tv_contact.setText(carBean.getContact());
			holder.tv_phone.setText(carBean.getPhone());
			if (carBean.isSelect()) {
				holder.iv_select.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the mark's space in the layout, so rows line up whether or not
				// they are selected.
				holder.iv_select.setVisibility(View.INVISIBLE);
			}
			
			// The listener is reset on every bind because a recycled row would otherwise keep the
			// previous row's position and car.
			holder.tv_edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					optionPosition = position;
					// The popup must be shown first, because tv_pop_car is only created inside
					// showCarManagePop on its first call.
					showCarManagePop();
					tv_pop_car.setText(carBean.getPlateNumber());
				}
			});
			
			return convertView;
		}
		
		class ViewHolder {
			TextView tv_plate_number;
			TextView tv_gasoline_label;
			ImageView iv_select;
			TextView tv_color;
			TextView tv_contact;
			TextView tv_phone;
			TextView tv_edit;
		}
	}
	
	/**
	 * 显示车辆管理
	 */
	private void showCarManagePop() {
		// The popup is built once and reused, and all four of its buttons route to this activity's
		// onClick.
		if (carManagePop == null) {
			View contentView = LayoutInflater.from(this).inflate(R.layout.pop_address_manage, null);
			tv_pop_car = (TextView) contentView.findViewById(R.id.tv_pop_address_manage_address);
			contentView.findViewById(R.id.tv_pop_address_manage_default).setOnClickListener(this);
			contentView.findViewById(R.id.tv_pop_address_manage_change).setOnClickListener(this);
			contentView.findViewById(R.id.tv_pop_address_manage_delete).setOnClickListener(this);
			contentView.findViewById(R.id.tv_pop_address_manage_cancel).setOnClickListener(this);
			carManagePop = new PopupWindow(contentView,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			carManagePop.setAnimationStyle(R.style.popwin_anim_style);
		}
		// 需要设置一下此参数，点击外边可消失
		ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
		carManagePop.setBackgroundDrawable(cd);
		// 设置背景透明度
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The whole activity window is dimmed to 40% opacity while the popup is open, and the
		// dismiss listener restores it.
		lp.alpha = 0.4f;
		getWindow().setAttributes(lp);
		// 设置点击外边可消失
		carManagePop.setOutsideTouchable(true);
		// 设置可以获取焦点
		carManagePop.setFocusable(true);
		View parent = getWindow().getDecorView();
		carManagePop.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 150, 0);
		carManagePop.update();
		// Setting the listener on every show replaces the earlier one, so only one restore runs
		// per dismissal.
		carManagePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Handler h = new Handler();
				Runnable r = new Runnable() {
					public void run() {
						// 恢复透明度
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.alpha = 1.0f;
						getWindow().setAttributes(lp);
					}
				};
				// Full opacity comes back 300 ms after dismissal.
				h.postDelayed(r, 300);
			}
		});
	}
	
	/**
	 * 设置默认车辆
	 */
	private void setDefault() {
		// The car is captured before the request, so the callback updates this same object even if
		// optionPosition changes meanwhile.
		final CarBean carBean = carList.get(optionPosition);
		MyProgressDialog.dialogShow(this);
		String url = "http://203.0.113.10//index.php?controller=app&action=car_default";
		RequestParams params = new RequestParams();
		params.put("id", carBean.getId());
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		params.put("default", 1);
		HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String string = new String(responseBody);
				try {
					JSONObject info = new JSONObject(string);
					// 获取返回结果代码
					int code = info.optInt("code", -1);
					// 成功
					if (code == 0 && carManagePop != null) {
						if (carManagePop != null) {
							carManagePop.dismiss();
						}
						showToast();
						for (CarBean bean : carList) {
							bean.setDefault(false);
							bean.setSelect(false);
						}
						carBean.setDefault(true);
						carBean.setSelect(true);
						showCarList();
					} else {
						Toast.makeText(MyLoveCarActivity.this, info.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					MyProgressDialog.dialogHide();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(MyLoveCarActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
				MyProgressDialog.dialogHide();
			}
		});
	}
	
	/**
	 * 显示提示
	 */
	private void showToast() {
		// The toast is built with an empty text and given the custom result layout, centered on
		// screen.
		Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);  
		toast.setGravity(Gravity.CENTER, 0, 0);
		View toastRoot = LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_option_result, null);
		TextView tv_toast = (TextView) toastRoot.findViewById(R.id.tv_toast_option_result);
		tv_toast.setText("默认车辆设置成功");
		toast.setView(toastRoot);
		toast.show();
	}
	
	/**
	 * 删除车辆提醒
	 */
	private void showDeleteRemind() {
		RemindDialogUtil.showRemindDialog(this, "确定删除该车？", new RemindDialogUtil.DialogCallBack() {
			
			@Override
			public void clickYes() {
				// deleteCar only starts an asynchronous request, so the dialog closes right away
				// while that request runs.
				deleteCar();
				RemindDialogUtil.hideRemindDialog();
			}
			
			@Override
			public void clickCancel() {
				RemindDialogUtil.hideRemindDialog();
			}
		});
	}
	
	/**
	 * 删除车辆
	 */
	private void deleteCar() {
		CarBean carBean = carList.get(optionPosition);
		MyProgressDialog.dialogShow(this);
		String url = "http://203.0.113.10//index.php?controller=app&action=delcar";
		RequestParams params = new RequestParams();
		// Only the car id is sent; unlike the other requests, no user id is included.
		params.put("id", carBean.getId());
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
						if (carManagePop != null) {
							carManagePop.dismiss();
						}
						// The list is refetched instead of removing the row locally, so the count
						// and numbering match the server.
						getCarList();
					}
					// The server's message is shown for success and failure codes alike.
					Toast.makeText(MyLoveCarActivity.this, info.getString("message"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					MyProgressDialog.dialogHide();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(MyLoveCarActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
				MyProgressDialog.dialogHide();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_layout_title_left:
			finish();
			break;
		case R.id.iv_layout_title_right:
			Intent intent = new Intent(this, AddCarActivity.class);
			// When there are no cars yet, isSetDefault=1 tells AddCarActivity that this first car
			// should become the default.
			if (carList != null && carList.size() == 0) {
				intent.putExtra("isSetDefault", 1);
			}
			startActivity(intent);
			break;
		case R.id.tv_pop_address_manage_default:
			setDefault();
			break;
		case R.id.tv_pop_address_manage_change:
			// The edit branch closes the popup, then passes the car's fields so AddCarActivity
			// opens prefilled for that car.
			if (carManagePop != null) {
				carManagePop.dismiss();
			}
			CarBean optionCar = carList.get(optionPosition);
			Intent addCarIntent = new Intent(this, AddCarActivity.class);
			addCarIntent.putExtra("id", optionCar.getId());
			addCarIntent.putExtra("plateNumber", optionCar.getPlateNumber());
			addCarIntent.putExtra("gasolineLabel", optionCar.getGasolineLabel());
			addCarIntent.putExtra("color", optionCar.getColor());
			addCarIntent.putExtra("contact", optionCar.getContact());
			addCarIntent.putExtra("phone", optionCar.getPhone());
			startActivity(addCarIntent);
			break;
		case R.id.tv_pop_address_manage_delete:
			showDeleteRemind();
			break;
		case R.id.tv_pop_address_manage_cancel:
			if (carManagePop != null) {
				carManagePop.dismiss();
			}
			break;
		}
	}
}
