/*
 * Builds and submits a fuel delivery order. onCreate reads the preselected grade and amount from
 * the intent, then starts separate async requests for the default car, today's bookable slots, the
 * default address and the delivery zones. Each request fills views or fields when it returns, and
 * only the zone request chains the distance check. Popups and dialogs change the grade, amount,
 * time slot, plate prefix and up to three uploaded landmark photos. Car, address, map, camera and
 * gallery screens report back through onActivityResult. The confirm button checks area names, then
 * the distance flag, before placeOrder validates the form and posts the order.
 */
package com.velnono.jiayou.userside.activity.order;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.activity.mine.Map2Activity;
import com.velnono.jiayou.userside.activity.mine.MyAddressActivity;
import com.velnono.jiayou.userside.activity.mine.MyLoveCarActivity;
import com.velnono.jiayou.userside.bean.AddressBean;
import com.velnono.jiayou.userside.bean.PlaceList;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.PathInfo;
import com.velnono.jiayou.userside.util.PictureDispose;
import com.velnono.jiayou.userside.util.RemindDialogUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下单界面
 */
public class PlaceOrderActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * tv_plate_number1 and tv_plate_number2 hold the first and second characters of the plate and
	 * tv_plate_number holds the rest; placeOrder joins the three back into car_num.
	 */
	private TextView tv_gasoline_label, tv_rule_money, tv_time, tv_plate_number1,
			tv_plate_number2, tv_plate_number, tv_contact, tv_phone, tv_address, tv_money_total;
	private EditText et_remark;
	/**
	 * Three landmark slots that showBuildingImg shows or hides according to how many entries
	 * buildingImg holds.
	 */
	private RelativeLayout rl_building1, rl_building2, rl_building3;
	private ImageView iv_building1, iv_building2, iv_building3, iv_building_add;

	/**
	 * pop_gasoline_label 1 means 95# and any other value means 92#. pop_money_type 1 is ￥300, 2 is
	 * a full tank, 3 is a typed amount, and any other value is ￥200. isPlace is 1 when the last
	 * zone check found the point outside every zone, and 0 otherwise, including when no check ran.
	 * isPlaces records whether the confirm click matched an area name.
	 */
	private int pop_gasoline_label, pop_money_type, isPlace, isPlaces;
	/**
	 * Typed amount passed in by the intent; changeRule reads it only while the selection popup has
	 * not been built yet.
	 */
	private String pop_money_value;

	/**
	 * Lazily built appointment dialog; its list is given a fresh adapter over dateList every time
	 * it opens.
	 */
	private ListView lv_dialog_time;
	private Dialog timeDialog;

	private ListView lv_province, lv_letter;
	private PopupWindow provincePop, letterPop, placeOrderPop, uploadPicPop;

	/**
	 * getWorkTime replaces startDate and endDate with today's working window. appointDate stays
	 * null until a slot exists, and placeOrder formats it, relying on tv_time only being written
	 * together with it.
	 */
	private Date startDate = new Date(), endDate = new Date(), appointDate;
	/**
	 * Bookable slots as HH:mm strings for today, 15 minutes apart; the dialog's click handler
	 * rebuilds a full date by putting today's date in front.
	 */
	private ArrayList<String> dateList = new ArrayList<>();
	/**
	 * Delivery points from place_list, each with a centre and a radius used by the distance
	 * checks. areaList holds area names that the confirm click matches as substrings of the
	 * address.
	 */
	private ArrayList<PlaceList> placeList = new ArrayList<>();
	private ArrayList<PlaceList> areaList = new ArrayList<>();
	/**
	 * Loaded from string array resources; the clicked position in each plate popup indexes
	 * straight into these arrays.
	 */
	private String[] provinceList, letterList;

	/** 选择油品和金额的pop */
	private TextView tv_pop_gasoline_label_92, tv_pop_gasoline_label_95,
			tv_pop_money_200, tv_pop_money_300, tv_pop_money_full;
	/**
	 * Created together with the popup, so it is null until showPlaceOrderPop first runs;
	 * changeRule uses that null to choose between the intent value and the typed amount.
	 */
	private EditText et_pop_money_other;

	/** 存储附近地标图片的List */
	private ArrayList<String> buildingImg = new ArrayList<>();
	/** 从相册选取图片的类型 */
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/** 拍照图片保存路径 */
	private String headCameraPath;

	/** 常用地址列表 */
	private ArrayList<AddressBean> addressList = new ArrayList<>();

	/**
	 * placeOrder refuses to submit while this is empty. It is set only when the default car has a
	 * plate longer than two characters, or when the car screen returns one.
	 */
	private String carId;
	/**
	 * Coordinates sent with the order. They come from the stored location in getIsPlace or from
	 * the address or map results, and otherwise stay at the default 0.
	 */
	private double longitude, latitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_order);
		isPlace = 0;
		isPlaces = 0;

		provinceList = getResources().getStringArray(R.array.province);
		letterList = getResources().getStringArray(R.array.letter);

		// initUI must run before changeRule and the requests, because all of them write into the
		// views it looks up.
		initUI();

		// Missing extras default to 0, so a plain launch shows 92# and ￥200.
		pop_gasoline_label = getIntent().getIntExtra("pop_gasoline_label", 0);
		pop_money_type = getIntent().getIntExtra("pop_money_type", 0);
		pop_money_value = getIntent().getStringExtra("pop_money_value");

		changeRule();

		// The four requests run concurrently and may finish in any order; only getPlaceList chains
		// a follow-up, getIsPlace, because that check needs the zone list.
		getDefaultCar();

		getWorkTime();

		getDefauleAddress();

		getPlaceList();
	}

	private void initUI() {
		((TextView) findViewById(R.id.tv_layout_title)).setText(R.string.order);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);

		tv_gasoline_label = (TextView) findViewById(R.id.tv_place_order_rule_gasoline_label);
		tv_rule_money = (TextView) findViewById(R.id.tv_place_order_rule_money);
		tv_time = (TextView) findViewById(R.id.tv_place_order_appoint_time);
		tv_plate_number1 = (TextView) findViewById(R.id.tv_place_order_plate_number1);
		tv_plate_number2 = (TextView) findViewById(R.id.tv_place_order_plate_number2);
		tv_plate_number = (TextView) findViewById(R.id.et_place_order_plate_number);
		tv_contact = (TextView) findViewById(R.id.et_place_order_contact);
		tv_phone = (TextView) findViewById(R.id.et_place_order_phone);
		tv_address = (TextView) findViewById(R.id.tv_place_order_address);
		et_remark = (EditText) findViewById(R.id.et_place_order_remark);

		rl_building1 = (RelativeLayout) findViewById(R.id.rl_place_order_nearby_building1);
		rl_building2 = (RelativeLayout) findViewById(R.id.rl_place_order_nearby_building2);
		rl_building3 = (RelativeLayout) findViewById(R.id.rl_place_order_nearby_building3);
		iv_building1 = (ImageView) findViewById(R.id.iv_place_order_nearby_building1);
		iv_building2 = (ImageView) findViewById(R.id.iv_place_order_nearby_building2);
		iv_building3 = (ImageView) findViewById(R.id.iv_place_order_nearby_building3);
		iv_building_add = (ImageView) findViewById(R.id.iv_place_order_nearby_building_add);

		tv_money_total = (TextView) findViewById(R.id.tv_place_order_money_total);

		// Every clickable view, including those in popups built later, routes to onClick, which
		// switches on the view id.
		tv_plate_number1.setOnClickListener(this);
		tv_plate_number2.setOnClickListener(this);
		findViewById(R.id.ll_place_order_rule).setOnClickListener(this);
		findViewById(R.id.ll_place_order_appoint_time).setOnClickListener(this);
		findViewById(R.id.ll_place_order_car_info).setOnClickListener(this);
		findViewById(R.id.iv_place_order_plate_number_more).setOnClickListener(this);
		findViewById(R.id.iv_place_order_address_map).setOnClickListener(this);
		findViewById(R.id.ll_place_order_address).setOnClickListener(this);
		findViewById(R.id.iv_place_order_nearby_building_del1).setOnClickListener(this);
		findViewById(R.id.iv_place_order_nearby_building_del2).setOnClickListener(this);
		findViewById(R.id.iv_place_order_nearby_building_del3).setOnClickListener(this);
		iv_building_add.setOnClickListener(this);
		findViewById(R.id.tv_place_order_ensure).setOnClickListener(this);
	}

	/**
	 * 获取默认车辆信息，并且显示出来
	 */
	private void getDefaultCar(){
		String url = "http://203.0.113.1//index.php?controller=app&action=car";
		RequestParams params = new RequestParams();
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		HttpClientUtil.getInstance(PlaceOrderActivity.this).post(PlaceOrderActivity.this, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					// Scans the car list for the first entry flagged default "1", fills the form
					// from it and returns, so later cars are ignored.
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.optInt("code", -1);
					if (code == 0) {
						JSONArray jsonArray = jsonObject.getJSONArray("result");
						if (jsonArray != null) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject temp = jsonArray.getJSONObject(i);
								String isDefault = temp.optString("default", "");
								if ("1".equals(isDefault)) {
									String plateNumber = temp.optString("car_num", "");
									String contact = temp.optString("accept_name", "");
									String phone = temp.optString("mobile", "");
									// A plate of three or more characters splits as character 0,
									// character 1 and the remainder; for example, a 7-character
									// plate gives 1, 1 and 5 characters. A shorter plate leaves
									// carId and the plate views untouched.
									if (!TextUtils.isEmpty(plateNumber) && plateNumber.length() > 2) {
										carId = temp.optString("id", "");
										tv_plate_number1.setText(plateNumber.substring(0, 1));
										tv_plate_number2.setText(plateNumber.substring(1, 2));
										tv_plate_number.setText(plateNumber.substring(2));
									}
									if (!TextUtils.isEmpty(contact)) {
										tv_contact.setText(contact);
									}
									if (!TextUtils.isEmpty(phone)) {
										tv_phone.setText(phone);
									}
									return;
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}
		});
	}

	/**
	 * 获取默认地址信息，并且显示出来
	 */
	private void getDefauleAddress(){
		String url = "http://203.0.113.1//index.php?controller=app&action=address";
		RequestParams params = new RequestParams();
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		HttpClientUtil.getInstance(PlaceOrderActivity.this).post(PlaceOrderActivity.this, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.optInt("code", -1);
					if (code == 0) {
						// Rebuilt on each response; saveAddress compares new text against this
						// list.
						addressList.clear();

						JSONArray jsonArray = jsonObject.getJSONArray("result");
						if (jsonArray != null) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject temp = jsonArray.getJSONObject(i);
								String isDefault = temp.optString("default", "0");
								// Stops at the default entry after showing it, so addressList
								// holds only the entries listed before it, and the select and
								// default flags set below are false for each of them.
								if ("1".equals(isDefault)) {
									String address = temp.optString("address", "");
									tv_address.setText(address);
									return;
								}
								AddressBean addressBean = new AddressBean();
								addressBean.setId(temp.optString("id", ""));
								addressBean.setUser_id(temp.optString("user_id", ""));
								addressBean.setAccept_name(temp.optString("accept_name", ""));
								addressBean.setMobile(temp.optString("mobile", ""));
								addressBean.setAddress(temp.optString("address", ""));
								addressBean.setSelect("1".equals(isDefault));
								addressBean.setDefault("1".equals(isDefault));
								addressList.add(addressBean);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// finally also runs after the early return, so getLocalAddress always gets its
					// turn; it only acts when the address view is still empty.
					getLocalAddress();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				getLocalAddress();
			}
		});
	}

	/**
	 * 获取配送范围列表
	 */
	private void getPlaceList(){
		String url = "http://203.0.113.1//index.php?controller=app&action=place_list";
		HttpClientUtil.getInstance(PlaceOrderActivity.this).post(PlaceOrderActivity.this, url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.optInt("code", -1);
					if (code == 0) {
						// getJSONObject throws when result is missing, which skips both lists; the
						// area and place arrays are each optional inside it.
						JSONObject temp = jsonObject.getJSONObject("result");
						if (temp != null) {
							JSONArray jsonArray = temp.optJSONArray("area");
							if (jsonArray != null) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject temp1 = jsonArray.getJSONObject(i);
									PlaceList placeLists = new PlaceList();
									placeLists.setArea_name(temp1.optString("area_name"));
									// Both lists are appended without clearing, which holds
									// because this request runs once, from onCreate.
									areaList.add(placeLists);
								}
							}
							JSONArray jsonArray1 = temp.optJSONArray("place");
							if (jsonArray1 != null) {
								for (int i = 0; i < jsonArray1.length(); i++) {
									JSONObject temp1 = jsonArray1.getJSONObject(i);
									PlaceList placeLists = new PlaceList();
									placeLists.setOil_name(temp1.optString("oil_name"));
									placeLists.setLongitude(temp1.optString("longitude"));
									placeLists.setLatitude(temp1.optString("latitude"));
									placeLists.setRanges(temp1.optInt("ranges"));
									placeList.add(placeLists);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after parsing whether or not parsing succeeded, so the check uses whatever
				// places were added before any error.
				getIsPlace();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}
		});
	}

	/**
	 * 判断经纬度是否在配送范围内
	 */
	private void getIsPlace(){
		String longitude_get = SharedPreUtils.getString("share_longitude", "");
		String latitude_get = SharedPreUtils.getString("share_latitude", "");
		// Without a stored location the flag keeps its value from onCreate, 0, which lets the
		// confirm click proceed to placeOrder.
		if(!TextUtils.isEmpty(longitude_get) && !TextUtils.isEmpty(latitude_get)){
			// Double.parseDouble throws NumberFormatException on a non-numeric stored value.
			longitude = Double.parseDouble(longitude_get);
			latitude = Double.parseDouble(latitude_get);
			LatLng pt1 = new LatLng(latitude, longitude);
			// The first place whose radius contains the point sets 0 and ends the check. If none
			// does, the last pass leaves 1, and an empty place list leaves the flag unchanged.
			for(int i = 0; i < placeList.size(); i++){
				String latitude_8 = placeList.get(i).getLatitude();
				String longitude_8 = placeList.get(i).getLongitude();
				double latitude_double = Double.parseDouble(latitude_8);
				double longitude_double = Double.parseDouble(longitude_8);
				LatLng pt2 = new LatLng(latitude_double, longitude_double);
				// The straight-line distance from DistanceUtil is compared against the place's
				// ranges value as a strict bound.
				double distance = DistanceUtil.getDistance(pt1, pt2);
				if (distance < placeList.get(i).getRanges()) {
					isPlace = 0;
					return;
				} else {
					isPlace = 1;
				}
			}
		}
	}

	/**
	 * 如果网络地址获取失败，使用本地地址
	 */
	private void getLocalAddress(){
		// Used only when no default address filled the view. It shows the cached full address with
		// 中国 removed; for example, 中国浙江省杭州市 becomes 浙江省杭州市.
		if(TextUtils.isEmpty(tv_address.getText().toString())){
			String localAddressTotal = SharedPreUtils.getString("local_address_total", "");
			SharedPreUtils.getString("share_longitude", "");
			SharedPreUtils.getString("share_latitude", "");
			String localAddresss = localAddressTotal.replace("中国", "");
			tv_address.setText(localAddresss);
		}
	}

	/**
	 * 请求服务器获取开始上班和结束上班时间
	 */
	private void getWorkTime(){
		String url = "http://203.0.113.1//index.php?controller=app&action=time_set";
		RequestParams params = new RequestParams();
		HttpClientUtil.getInstance(PlaceOrderActivity.this).post(PlaceOrderActivity.this, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.optInt("code", -1);
					if (code == 0) {
						JSONObject result = jsonObject.getJSONObject("result");
						if (result != null) {
							// 获取当前系统的时间
							Date nowDate = new Date();
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
							String format = simpleDateFormat.format(nowDate);

							// The server sends only times of day. Joining them to today's date
							// makes both parse as today, and the pattern requires seconds.
							String start_time = format + " " + result.optString("start_time");
							String end_time = format + " " + result.optString("end_time");

							// 字符串转换为Date
							SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							startDate = simpleDateFormat1.parse(start_time);
							endDate = simpleDateFormat1.parse(end_time);

							// 如果当前时间在上班时间之后，设置当前时间为可预约时间
							if (nowDate.after(startDate)) {
								startDate = nowDate;
							}

							// 15分钟毫秒数
							long min_15 = 60 * 15 * 1000;
							// Rounds startDate to a quarter-hour boundary counted from the epoch,
							// with a lead: the quotient plus 2, plus 1 more when there is a
							// remainder. For example, 09:07 becomes 09:45 and exactly 09:00
							// becomes 09:30. A later opening time gets the same lead, so 08:00
							// gives 08:30.
							long minute = startDate.getTime() / min_15 + 1 + 1;
							long min = startDate.getTime() % min_15;
							if (min > 0) {
								minute++;
							}
							startDate = new Date(minute * min_15);

							// When the rounded start is not before the end, the list stays empty,
							// tv_time and appointDate are not set, and the time dialog shows no
							// rows.
							dateList.clear();
							if (endDate.after(startDate)) {
								appointDate = startDate;
								SimpleDateFormat showTime = new SimpleDateFormat("MM月dd日 HH:mm");
								tv_time.setText(showTime.format(appointDate));

								// 将date转换为String类型的时间
								SimpleDateFormat show = new SimpleDateFormat("HH:mm");
								// The end time is included: a 09:45 start and an 18:00 end give 34
								// slots, from 09:45 through 18:00.
								for (long m = startDate.getTime(); m <= endDate.getTime(); m += min_15) {
									Date date = new Date(m);
									String s = show.format(date);
									dateList.add(s);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
		});
	}

	private void showPlaceOrderPop(){
		// Built once and then reused; the popup's views, such as et_pop_money_other, exist only
		// from this point on.
		if(placeOrderPop == null){
			View contentView = LayoutInflater.from(this).inflate(R.layout.pop_place_order, null);
			tv_pop_gasoline_label_92 = (TextView) contentView.findViewById(R.id.tv_pop_place_order_gasoline_label_92);
			tv_pop_gasoline_label_95 = (TextView) contentView.findViewById(R.id.tv_pop_place_order_gasoline_label_95);
			tv_pop_money_200 = (TextView) contentView.findViewById(R.id.tv_pop_place_order_money_200);
			tv_pop_money_300 = (TextView) contentView.findViewById(R.id.tv_pop_place_order_money_300);
			tv_pop_money_full = (TextView) contentView.findViewById(R.id.tv_pop_place_order_money_full);
			et_pop_money_other = (EditText) contentView.findViewById(R.id.et_pop_place_order_money_other);
			tv_pop_gasoline_label_92.setOnClickListener(this);
			tv_pop_gasoline_label_95.setOnClickListener(this);
			tv_pop_money_200.setOnClickListener(this);
			tv_pop_money_300.setOnClickListener(this);
			tv_pop_money_full.setOnClickListener(this);
			et_pop_money_other.setOnClickListener(this);
			contentView.findViewById(R.id.iv_pop_place_order_close).setOnClickListener(this);
			contentView.findViewById(R.id.tv_pop_place_order_ensure).setOnClickListener(this);

			placeOrderPop = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			placeOrderPop.setAnimationStyle(R.style.popwin_anim_style);
		}

		// Restyles the options to the current pop_* values each time the popup opens.
		showPopSelect();

		ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
		placeOrderPop.setBackgroundDrawable(cd);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the activity while the popup is up; the dismiss listener restores full opacity 300
		// ms later.
		lp.alpha = 0.4f;
		getWindow().setAttributes(lp);
		placeOrderPop.setOutsideTouchable(true); //触摸popupwindow外部，popupwindow消失。这个要求你的popupwindow要有背景图片才可以成功，如上
		placeOrderPop.setFocusable(true); //如果你的界面有EditText，此属性要求设置为true，否则无法获取焦点
		View parent = getWindow().getDecorView();
		placeOrderPop.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 150, 0);
		placeOrderPop.update();
		// Set again on every show, replacing the previous listener on the same popup.
		placeOrderPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() { //监听窗口的关闭事件
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					public void run() {
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.alpha = 1.0f;
						getWindow().setAttributes(lp);
					}
				}, 300);
			}
		});
	}

	/**
	 * Only restyles the popup. The summary on the form changes when the ensure button calls
	 * changeRule.
	 */
	private void showPopSelect(){
		//设置油品标号样式
		if(pop_gasoline_label == 1){ //95
			tv_pop_gasoline_label_92.setBackgroundColor(Color.WHITE);
			tv_pop_gasoline_label_95.setBackgroundResource(R.drawable.frame_blue);
		}else{
			tv_pop_gasoline_label_92.setBackgroundResource(R.drawable.frame_blue);
			tv_pop_gasoline_label_95.setBackgroundColor(Color.WHITE);
		}
		//设置金额样式
		tv_pop_money_200.setBackgroundResource(R.drawable.shape_btn_white_frame_3_l);
		tv_pop_money_300.setBackgroundResource(R.drawable.shape_btn_white_frame_3_l);
		tv_pop_money_full.setBackgroundResource(R.drawable.shape_btn_white_frame_3_l);
		et_pop_money_other.setBackgroundResource(R.drawable.shape_btn_white_frame_3_l);
		tv_pop_money_200.setTextColor(Color.parseColor("#ACABAB"));
		tv_pop_money_300.setTextColor(Color.parseColor("#ACABAB"));
		tv_pop_money_full.setTextColor(Color.parseColor("#ACABAB"));
		et_pop_money_other.setTextColor(Color.parseColor("#ACABAB"));
		et_pop_money_other.clearFocus();
		switch (pop_money_type) {
			case 1:
				tv_pop_money_300.setBackgroundResource(R.drawable.frame_blue);
				tv_pop_money_300.setTextColor(Color.parseColor("#423E3E"));
				et_pop_money_other.clearFocus();
				break;
			case 2:
				tv_pop_money_full.setBackgroundResource(R.drawable.frame_blue);
				tv_pop_money_full.setTextColor(Color.parseColor("#423E3E"));
				et_pop_money_other.clearFocus();
				break;
			case 3:
				// Highlights the input box; changeRule reads the typed value when the choice is
				// confirmed.
				et_pop_money_other.setBackgroundResource(R.drawable.frame_blue);
				et_pop_money_other.setTextColor(Color.parseColor("#423E3E"));
				break;
			default:
				tv_pop_money_200.setBackgroundResource(R.drawable.frame_blue);
				tv_pop_money_200.setTextColor(Color.parseColor("#423E3E"));
				et_pop_money_other.clearFocus();
				break;
		}
	}

	/**
	 * Copies the popup choice into the summary. placeOrder later reads tv_gasoline_label to pick
	 * goods_id and sends tv_money_total as order_amount, so these texts become part of the
	 * request.
	 */
	private void changeRule(){
		if(pop_gasoline_label == 1){ //95
			tv_gasoline_label.setText("95#");
		}else{
			tv_gasoline_label.setText("92#");
		}
		switch (pop_money_type) {
			case 1:
				tv_rule_money.setText("￥300");
				tv_money_total.setText("300");
				break;
			case 2:
				// The full-tank choice sends the literal text 加满 as order_amount.
				tv_rule_money.setText("加满");
				tv_money_total.setText("加满");
				break;
			case 3:
				// Before the popup exists the amount comes from the intent extra, and afterwards
				// from the edit box; for example, typing 150 shows ￥150 and a total of 150.
				if(et_pop_money_other == null){
					tv_rule_money.setText("￥" + pop_money_value);
					tv_money_total.setText(pop_money_value);
				}else{
					tv_rule_money.setText("￥" + et_pop_money_other.getText());
					tv_money_total.setText(et_pop_money_other.getText());
				}
				break;
			default:
				tv_rule_money.setText("￥200");
				tv_money_total.setText("200");
				break;
		}
	}

	private void showTimeDialog() {
		if (timeDialog == null) {
			timeDialog = new Dialog(this, R.style.DialogThemeNoTitle);
			timeDialog.setContentView(R.layout.dialog_appoint_time);
			lv_dialog_time = (ListView) timeDialog.findViewById(R.id.lv_dialog_appoint_time);
		}
		// A fresh adapter on every open, so the rows reflect the current dateList and the current
		// appointDate highlight.
		lv_dialog_time.setAdapter(new TimeDialogListAdapter());
		lv_dialog_time.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Date nowDate = new Date();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					String format = simpleDateFormat.format(nowDate);

					// Rows hold only HH:mm, so the chosen slot is rebuilt as today at that time;
					// the pattern has no seconds to match.
					String selectDateStr = format + " " + dateList.get(position);
					SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					appointDate = simpleDateFormat1.parse(selectDateStr);
					SimpleDateFormat showTime = new SimpleDateFormat("MM月dd日 HH:mm");
					tv_time.setText(showTime.format(appointDate));
					if (timeDialog != null) {
						timeDialog.dismiss();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
		timeDialog.show();
	}

	private void showProvincePop() {
		// Built once; later calls reuse the popup and only show it again below the first plate
		// character.
		if (provincePop == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.pop_province_letter_list, null);
			lv_province = (ListView) view.findViewById(R.id.lv_pop_province_letter_content);
			provincePop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lv_province.setAdapter(new PopListAdapter(provinceList));
			lv_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					tv_plate_number1.setText(provinceList[position]);
					if (provincePop != null) {
						provincePop.dismiss();
					}
				}
			});
		}
		provincePop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		provincePop.setOutsideTouchable(true); //触摸popupwindow外部，popupwindow消失。这个要求你的popupwindow要有背景图片才可以成功，如上
		provincePop.setFocusable(true); //如果你的界面有EditText，此属性要求设置为true，否则无法获取焦点
		provincePop.showAsDropDown(tv_plate_number1);
		provincePop.update();
	}

	private void showLetterPop() {
		// Same lazy build as the province popup, anchored below the second plate character.
		if (letterPop == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.pop_province_letter_list, null);
			lv_letter = (ListView) view.findViewById(R.id.lv_pop_province_letter_content);
			letterPop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lv_letter.setAdapter(new PopListAdapter(letterList));
			lv_letter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					tv_plate_number2.setText(letterList[position]);
					if (letterPop != null) {
						letterPop.dismiss();
					}
				}
			});
		}
		letterPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		letterPop.setOutsideTouchable(true); //触摸popupwindow外部，popupwindow消失。这个要求你的popupwindow要有背景图片才可以成功，如上
		letterPop.setFocusable(true); //如果你的界面有EditText，此属性要求设置为true，否则无法获取焦点
		letterPop.showAsDropDown(tv_plate_number2);
		letterPop.update();
	}

	/**
	 * 删除某张地标图片
	 * @param position
	 */
	private void deleteBuildImg(final int position){
		RemindDialogUtil.showRemindDialog(PlaceOrderActivity.this, "确定删除附近地标?", new RemindDialogUtil.DialogCallBack() {
			@Override
			public void clickYes() {
				RemindDialogUtil.hideRemindDialog();
				// The bounds check covers a delete icon tapped for a slot that has no image. After
				// a removal, showBuildingImg moves the remaining images left into the lower slots.
				if(buildingImg.size() > position){
					buildingImg.remove(position);
					showBuildingImg();
				}
			}

			@Override
			public void clickCancel() {
				RemindDialogUtil.hideRemindDialog();
			}
		});
	}

	/**
	 * 上传图片的pop
	 */
	private void showUploadPop(){
		// Built once, with the same dimming and 300 ms delayed restore as the order popup.
		if(uploadPicPop == null){
			View contentView = LayoutInflater.from(this).inflate(R.layout.pop_upload_picture, null);
			contentView.findViewById(R.id.tv_pop_upload_picture_photo).setOnClickListener(this);
			contentView.findViewById(R.id.tv_pop_upload_picture_album).setOnClickListener(this);
			contentView.findViewById(R.id.tv_pop_upload_picture_cancel).setOnClickListener(this);

			uploadPicPop = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			uploadPicPop.setAnimationStyle(R.style.popwin_anim_style);
		}

		ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
		uploadPicPop.setBackgroundDrawable(cd);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.4f;
		getWindow().setAttributes(lp);
		uploadPicPop.setOutsideTouchable(true); //触摸popupwindow外部，popupwindow消失。这个要求你的popupwindow要有背景图片才可以成功，如上
		uploadPicPop.setFocusable(true); //如果你的界面有EditText，此属性要求设置为true，否则无法获取焦点
		View parent = getWindow().getDecorView();
		uploadPicPop.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 150, 0);
		uploadPicPop.update();
		uploadPicPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() { //监听窗口的关闭事件
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					public void run() {
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.alpha = 1.0f;
						getWindow().setAttributes(lp);
					}
				}, 300);
			}
		});
	}

	/**
	 * 将图片保存为png文件
	 * @param headBitmap 图片
	 */
	private File formatHeadBitmap(Bitmap headBitmap){
		File imgPath = null;
		try {
			// The file is named by the current time in milliseconds, so each upload writes a new
			// file.
			imgPath = new File(PathInfo.SDPATH + "/" + PathInfo.getImageSubPath() + "image" + System.currentTimeMillis() + ".png");
			OutputStream stream = new FileOutputStream(imgPath);
			headBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
			// The bitmap is recycled right after writing, so callers must not draw or reuse it
			// afterwards.
			headBitmap.recycle();
		} catch (IOException e) {
			e.printStackTrace();
			// On an IOException null is returned, which uploadPic reports as 上传失败.
			imgPath = null;
		}
		return imgPath;
	}

	/**
	 * 上传地标图片到服务器
	 * @param file
	 */
	private void uploadPic(File file){
		if(file == null){
			Toast.makeText(PlaceOrderActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
			return;
		}
		MyProgressDialog.dialogShow(PlaceOrderActivity.this);
		String url = "http://203.0.113.1//index.php?controller=app&action=uploadimg";
		RequestParams params = new RequestParams();
		// The image part is attached only for an existing, non-empty file; otherwise the request
		// is still sent without it.
		if(file.exists() && file.length() > 0){
			try {
				params.put("image", file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		HttpClientUtil.getInstance(PlaceOrderActivity.this).post(PlaceOrderActivity.this, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.optInt("code", -1);
					if (code == 0) {
						// The server returns a relative path, which is stored as-is.
						// showBuildingImg puts the server base in front when loading it, while
						// placeOrder sends the bare path as a landmark field.
						String picUrl = jsonObject.optString("result", "");
						buildingImg.add(picUrl);
						showBuildingImg();
					} else {
						Toast.makeText(PlaceOrderActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// The progress dialog is hidden in finally on every success path, including a
					// body that fails to parse.
					MyProgressDialog.dialogHide();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(PlaceOrderActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
				MyProgressDialog.dialogHide();
			}
		});
	}

	/**
	 * 展示附近地标图片
	 */
	private void showBuildingImg(){
		// Slots map to list indexes 0 to 2. With three images the add button is hidden, so the
		// screen offers no fourth upload.
		if(buildingImg.size() > 0){
			rl_building1.setVisibility(View.VISIBLE);
			Glide.with(PlaceOrderActivity.this).load("http://203.0.113.1/" + buildingImg.get(0)).into(iv_building1);
		}else{
			rl_building1.setVisibility(View.GONE);
		}

		if(buildingImg.size() > 1){
			rl_building2.setVisibility(View.VISIBLE);
			Glide.with(PlaceOrderActivity.this).load("http://203.0.113.1/" + buildingImg.get(1)).into(iv_building2);
		}else{
			rl_building2.setVisibility(View.GONE);
		}

		if(buildingImg.size() > 2){
			rl_building3.setVisibility(View.VISIBLE);
			Glide.with(PlaceOrderActivity.this).load("http://203.0.113.1/" + buildingImg.get(2)).into(iv_building3);
			iv_building_add.setVisibility(View.GONE);
		}else{
			rl_building3.setVisibility(View.GONE);
			iv_building_add.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 解析输入的金额，无法解析时按0处理
	 */
	private double parseAmount(String amount){
		// For example, "150" gives 150.0, while an empty string or 加满 gives 0.
		try {
			return Double.parseDouble(amount);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void placeOrder(){
		String plate_number = tv_plate_number.getText().toString().trim();
		String contact = tv_contact.getText().toString().trim();
		String phone = tv_phone.getText().toString().trim();
		String address = tv_address.getText().toString().trim();
		String time = tv_time.getText().toString().trim();
		// The checks run in order and only the first failing one shows a toast. The car comes
		// first, so a form without carId is blocked even when a plate is typed.
		if(TextUtils.isEmpty(carId)){
			Toast.makeText(PlaceOrderActivity.this, "请选择车", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(plate_number)){
			Toast.makeText(PlaceOrderActivity.this, "请输入车牌号", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(contact)){
			Toast.makeText(PlaceOrderActivity.this, "请输入联系人", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(phone)){
			Toast.makeText(PlaceOrderActivity.this, "请输入联系电话", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(address)){
			Toast.makeText(PlaceOrderActivity.this, "请输入地址", Toast.LENGTH_SHORT).show();
		}else if(pop_money_type == 3 && (parseAmount(tv_money_total.getText().toString().trim()) < 100)){
			Toast.makeText(PlaceOrderActivity.this, "订单金额不能小于100元", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(time)){
			Toast.makeText(PlaceOrderActivity.this, "请选择预约时间", Toast.LENGTH_SHORT).show();
		}else{
			MyProgressDialog.dialogShow(PlaceOrderActivity.this);
			String url = "http://203.0.113.1//index.php?controller=app&action=make_order";
			RequestParams params = new RequestParams();
			params.put("uid", SharedPreUtils.getString("share_user_id"));
			// The grade is read back from the summary text written by changeRule, not from
			// pop_gasoline_label.
			String gasolineLabel = tv_gasoline_label.getText().toString().trim();
			if("95#".equals(gasolineLabel)){
				// 类型ID(1：92#，2：95#)
				params.put("goods_id", "2");

			}else{
				params.put("goods_id", "1");
			}
			// Sends the summary text: 200, 300, the typed amount, or 加满 for a full tank, with any
			// ￥ sign removed.
			params.put("order_amount", tv_money_total.getText().toString().trim().replace("￥", ""));
			SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// appointDate is set here because tv_time, checked above, is only written in this code
			// together with appointDate.
			params.put("due_time", simpleDateFormat1.format(appointDate));
			// 车辆ID
			params.put("car_id", carId);
			// 经纬度
			params.put("car_longitude", longitude);
			// Both values stay 0 when neither the stored location nor an address or map result has
			// set them.
			params.put("car_latitude", latitude);
			// Joins the three plate parts back together; for example, 浙 + A + 12345 gives 浙A12345.
			params.put("car_num", tv_plate_number1.getText().toString() + tv_plate_number2.getText().toString() + plate_number);
			params.put("accept_name", contact);
			params.put("mobile", phone);
			params.put("address", address);
			params.put("postscript", et_remark.getText().toString().trim());
			// Up to three uploaded landmark paths go out under landmark, landmark2 and landmark3,
			// in slot order.
			if(buildingImg.size() > 0){
				params.put("landmark", buildingImg.get(0));
			}
			if(buildingImg.size() > 1){
				params.put("landmark2", buildingImg.get(1));
			}
			if(buildingImg.size() > 2){
				params.put("landmark3", buildingImg.get(2));
			}
			HttpClientUtil.getInstance(PlaceOrderActivity.this).post(PlaceOrderActivity.this, url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String result = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.optInt("code", -1);
						if (code == 0) {
							// 下单成功之后，展示订单初始化界面
							SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
							timeFormat.format(new Date());
							Intent intent = new Intent(PlaceOrderActivity.this, OrderStateActivity.class);
							// The new order id from result becomes the id extra, and this screen
							// finishes so that back does not return to the filled form.
							intent.putExtra("id", jsonObject.optString("result", ""));
							startActivity(intent);
							finish();
						}
						// The server message is shown for every code. A missing message field
						// throws JSONException, which skips the toast, but finally still hides the
						// dialog.
						Toast.makeText(PlaceOrderActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						MyProgressDialog.dialogHide();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Toast.makeText(PlaceOrderActivity.this, "下单失败", Toast.LENGTH_SHORT).show();
					MyProgressDialog.dialogHide();
				}
			});
		}
	}

	/**
	 * 将新的地址保存在地址列表中
	 */
	private void saveAddress(){
		String newAddress = tv_address.getText().toString().trim();
		// Skips the request when the exact address text already appears in addressList.
		for(AddressBean addressBean : addressList){
			if(TextUtils.equals(newAddress, addressBean.getAddress())){
				return;
			}
		}
		String url = "http://203.0.113.1//index.php?controller=app&action=address_edit";
		RequestParams params = new RequestParams();
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		params.put("address", newAddress);
		// Uses the application context rather than the activity for this request.
		HttpClientUtil.getInstance(getApplicationContext()).post(getApplicationContext(), url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(result);
					jsonObject.optInt("code", -1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.ll_place_order_rule:
				showPlaceOrderPop();
				break;
			case R.id.ll_place_order_appoint_time:
				showTimeDialog();
				break;
			case R.id.ll_place_order_car_info: {
				Intent intent = new Intent(PlaceOrderActivity.this, MyLoveCarActivity.class);
				// The car row and the plate "more" icon both open the car screen under request
				// code 101, which onActivityResult handles.
				intent.putExtra("type", 1);
				startActivityForResult(intent, 101);
			}break;

			case R.id.tv_place_order_plate_number1:
				showProvincePop();
				break;
			case R.id.tv_place_order_plate_number2:
				showLetterPop();
				break;
			case R.id.iv_place_order_plate_number_more: {
				Intent intent = new Intent(PlaceOrderActivity.this, MyLoveCarActivity.class);
				intent.putExtra("type", 1);
				startActivityForResult(intent, 101);
			}break;

			case R.id.ll_place_order_address: {
				Intent intent = new Intent(PlaceOrderActivity.this, MyAddressActivity.class);
				intent.putExtra("type", 1);
				// The saved-address screen replies under 102 and the map under 103; both replies
				// recompute isPlace from the returned coordinates.
				startActivityForResult(intent, 102);
			}break;

			case R.id.iv_place_order_address_map: {
				Intent intent = new Intent(PlaceOrderActivity.this, Map2Activity.class);
				startActivityForResult(intent, 103);
			}break;

			case R.id.iv_place_order_nearby_building_del1:
				deleteBuildImg(0);
				break;
			case R.id.iv_place_order_nearby_building_del2:
				deleteBuildImg(1);
				break;
			case R.id.iv_place_order_nearby_building_del3:
				deleteBuildImg(2);
				break;
			case R.id.iv_place_order_nearby_building_add:
				showUploadPop();
				break;
			case R.id.tv_place_order_ensure: {
				// An address containing any area name places the order at once, whatever the
				// distance. Otherwise isPlace decides: 0 places the order and 1 shows 超出配送距离. An
				// empty area name matches every address, because indexOf("") is 0.
				isPlaces = 0;
				String address = tv_address.getText().toString().trim();
				for (int i = 0; i < areaList.size(); i++) {
					if(address.indexOf(areaList.get(i).getArea_name()) != -1){
						placeOrder();
						isPlaces = 1;
						break;
					}
				}
				if (isPlaces == 0) {
					if (isPlace == 0) {
						placeOrder();
					} else if (isPlace == 1) {
						Toast.makeText(this, "超出配送距离", Toast.LENGTH_SHORT).show();
					}
				}
			}break;

			case R.id.iv_layout_title_left:
				finish();
				break;
			case R.id.iv_pop_place_order_close: // 点击关闭，关闭弹窗
				if(placeOrderPop != null){
					placeOrderPop.dismiss();
				}
				break;
			case R.id.tv_pop_place_order_gasoline_label_92: // 选择92
				// The popup buttons only change the pop_* fields and restyle the popup; the
				// summary is not touched here.
				pop_gasoline_label = 0;
				showPopSelect();
				break;
			case R.id.tv_pop_place_order_gasoline_label_95: // 选择95
				pop_gasoline_label = 1;
				showPopSelect();
				break;
			case R.id.tv_pop_place_order_money_200: // 选择200
				pop_money_type = 0;
				showPopSelect();
				break;
			case R.id.tv_pop_place_order_money_300: // 选择300
				pop_money_type = 1;
				showPopSelect();
				break;
			case R.id.tv_pop_place_order_money_full: // 选择加满
				pop_money_type = 2;
				showPopSelect();
				break;
			case R.id.et_pop_place_order_money_other: // 选择输入金额
				pop_money_type = 3;
				showPopSelect();
				break;
			case R.id.tv_pop_place_order_ensure: //点击确定，关闭弹窗，更改样式
				// Ensure is the only path that calls changeRule. The close button dismisses the
				// popup and leaves the summary text as it was.
				if(placeOrderPop != null){
					placeOrderPop.dismiss();
				}
				changeRule();
				break;

			// 拍照
			case R.id.tv_pop_upload_picture_photo:
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// 创建目录
				File mpath = new File(PathInfo.SDPATH + PathInfo.getImageSubPath());
				if (!mpath.exists()) {
					mpath.mkdirs();
				}
				// Kept in a field because the camera result arrives later, under request 1, where
				// onActivityResult checks that this file exists.
				headCameraPath = PathInfo.SDPATH + PathInfo.getImageSubPath() + System.currentTimeMillis() + ".png";
				File file = new File(headCameraPath);
				Uri mOutPutFileUri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);
				startActivityForResult(intent, 1);
				uploadPicPop.dismiss();
				break;
			// 相册
			case R.id.tv_pop_upload_picture_album:
				// Opens the gallery filtered to images; the picked URI comes back under request 2.
				intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
				startActivityForResult(intent, 2);
				uploadPicPop.dismiss();
				break;
			// 取消
			case R.id.tv_pop_upload_picture_cancel:
				if(uploadPicPop != null){
					uploadPicPop.dismiss();
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 101 is the car, 102 a saved address, 103 a map pick, 1 the camera and 2
		// the gallery.
		if (requestCode == 101) {
			if(resultCode == RESULT_OK && data != null){
				carId = data.getStringExtra("carId");
				String plateNumber = data.getStringExtra("plateNumber");
				String contact = data.getStringExtra("contact");
				String phone = data.getStringExtra("phone");
				// The same three-way plate split as in getDefaultCar; a plate of two characters or
				// fewer leaves the plate views as they were.
				if (!TextUtils.isEmpty(plateNumber) && plateNumber.length() > 2) {
					tv_plate_number1.setText(plateNumber.substring(0, 1));
					tv_plate_number2.setText(plateNumber.substring(1, 2));
					tv_plate_number.setText(plateNumber.substring(2));
				}
				if (!TextUtils.isEmpty(contact)) {
					tv_contact.setText(contact);
				}
				if (!TextUtils.isEmpty(phone)) {
					tv_phone.setText(phone);
				}
			}
		} else if (requestCode == 102) {
			if(resultCode == RESULT_OK && data != null){
				// Reset to 0 before rechecking, so an empty place list leaves it at 0. Missing
				// coordinate extras default to 0.
				isPlace = 0;
				String address = data.getStringExtra("address");
				if(!TextUtils.isEmpty(address)){
					tv_address.setText(address);
				}
				latitude = data.getDoubleExtra("latitude", 0);
				longitude = data.getDoubleExtra("longitude", 0);
				LatLng pt1 = new LatLng(latitude, longitude);
				for(int i = 0; i < placeList.size(); i++){
					String latitude_8 = placeList.get(i).getLatitude();
					String longitude_8 = placeList.get(i).getLongitude();
					double latitude_double = Double.parseDouble(latitude_8);
					double longitude_double = Double.parseDouble(longitude_8);
					LatLng pt2 = new LatLng(latitude_double, longitude_double);
					double distance = DistanceUtil.getDistance(pt1, pt2);
					// Same rule as getIsPlace: the first zone that contains the point wins, and
					// otherwise the last pass leaves 1.
					if (distance < placeList.get(i).getRanges()) {
						isPlace = 0;
						break;
					} else {
						isPlace = 1;
					}
				}
			}
		} else if (requestCode == 103) {
			if(resultCode == RESULT_OK && data != null){
				isPlace = 0;
				latitude = data.getDoubleExtra("latitude", 0);
				longitude = data.getDoubleExtra("longitude", 0);
				LatLng pt1 = new LatLng(latitude, longitude);
				String address = data.getStringExtra("address");
				// Unlike the 102 branch, this sets the text even when the address extra is null,
				// which leaves the view empty.
				tv_address.setText(address);
				for(int i = 0; i < placeList.size(); i++){
					String latitude_8 = placeList.get(i).getLatitude();
					String longitude_8 = placeList.get(i).getLongitude();
					double latitude_double = Double.parseDouble(latitude_8);
					double longitude_double = Double.parseDouble(longitude_8);
					LatLng pt2 = new LatLng(latitude_double, longitude_double);
					double distance = DistanceUtil.getDistance(pt1, pt2);
					if (distance < placeList.get(i).getRanges()) {
						isPlace = 0;
						break;
					} else {
						isPlace = 1;
					}
				}

			}

		}
		// Runs for every OK result, including 101 to 103. The directory is created in each of
		// those cases, but only codes 1 and 2 match a case below.
		if (resultCode == RESULT_OK) {
			Bitmap bmp;
			//创建目录
			File iamgefile = new File(PathInfo.SDPATH + PathInfo.getImageSubPath());
			if (!iamgefile.exists()) {
				iamgefile.mkdirs();
			}
			switch (requestCode) {
				//相机取图像
				case 1:
					//判断本地是否有文件
					File picture = new File(headCameraPath);
					if (picture.exists()) {
						// The photo is downsampled by PictureDispose, rewritten as a PNG by
						// formatHeadBitmap and uploaded.
						bmp = PictureDispose.decodeSampledBitmapFromFile(headCameraPath);
						File imgFile = formatHeadBitmap(bmp);
						uploadPic(imgFile);
					} else {
						Toast.makeText(PlaceOrderActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
					}
					break;
				//相册中取图像
				case 2:
					if (data != null) {
						Uri originalUri = data.getData();  //获得图片的uri
						String[] proj = {MediaStore.Images.Media.DATA};
						// managedQuery resolves the content URI to a file path through the DATA
						// column; without a cursor, the URI's own path is used.
						Cursor cursor = managedQuery(originalUri, proj, null, null, null);
						String img_url = "";
						if (cursor != null) {
							//将光标移至开头
							cursor.moveToFirst();
							//获得用户选择的图片的索引值
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							img_url = cursor.getString(column_index);
						} else {
							img_url = originalUri.getPath();
						}
						//根据图片地址转换为bitmap
						bmp = PictureDispose.decodeSampledBitmapFromFile(img_url);
						File imgFile = formatHeadBitmap(bmp);
						uploadPic(imgFile);
					} else {
						Toast.makeText(PlaceOrderActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
					}
					break;

				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * String list for the two plate popups; rows are recycled through convertView.
	 */
	class PopListAdapter extends BaseAdapter {

		private String[] data;

		public PopListAdapter(String[] data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public String getItem(int position) {
			return data[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(PlaceOrderActivity.this).inflate(R.layout.item_pop_province_letter_list, null);
			}
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_item_pop_province_letter);
			tv_name.setText(getItem(position));
			return convertView;
		}
	}

	/**
	 * Reads dateList live. With an empty list getView is never called, so the appointDate format
	 * below is reached only once a slot exists, and getWorkTime sets appointDate in the same step
	 * that fills the list.
	 */
	class TimeDialogListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dateList.size();
		}

		@Override
		public String getItem(int position) {
			return dateList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(PlaceOrderActivity.this).inflate(R.layout.item_dialog_appoint_time_list, null);
			}
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_item_dialog_appoint_time);
			tv_name.setText(getItem(position));
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			String time = timeFormat.format(appointDate);
			// Colours the row that matches the chosen time; for example, an appointment at 10:15
			// highlights the 10:15 row.
			if(TextUtils.equals(time, getItem(position))){
				tv_name.setTextColor(Color.parseColor("#5FBDF9"));
			}else{
				tv_name.setTextColor(Color.parseColor("#393737"));
			}
			return convertView;
		}
	}
}
