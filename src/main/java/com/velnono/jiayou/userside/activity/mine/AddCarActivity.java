/*
 * Collects a car's plate number, fuel grade, color, contact name and phone, plus an SMS
 * verification code, and posts them to the car_edit endpoint. Extras on the launching intent fill
 * the form through showInfo and supply the record id and the isSetDefault flag. onClick routes
 * each tap to one of several actions: the two popup pickers, the fuel-grade toggle, the code
 * request, save, or back. The plate's first two characters come from two popups that are built on
 * first use and share PopListAdapter. After a successful save, the id returned by the server
 * replaces the field id; if isSetDefault is 1, setDefault sends a second request before the screen
 * closes, and otherwise it closes at once.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.CountDownButtonUtil;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.RexUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCarActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Record id from the intent, sent with car_edit. It is overwritten by the server's "result"
	 * after a successful save, so setDefault targets the car that was just saved.
	 */
	private String id;
	private TextView tv_plate_number1;// 字符
	private TextView tv_plate_number2;//字母
	private ListView lv_province;
	private ListView lv_letter;
	/**
	 * Loaded in onCreate from resource arrays. The popup item listeners index into these arrays by
	 * position, so they must match what the adapters display.
	 */
	private String[] provinceList;
	private String[] letterList;
	private EditText et_plate_number;
	private PopupWindow provincePop;
	private PopupWindow letterPop;
	private TextView tv_oil_number_92;
	private TextView tv_oil_number_95;
	/**
	 * Holds only "1" or "2". showInfo turns any other extra into "1", onClick switches it, and
	 * saveCar sends it as oil_num.
	 */
	private String gasolineLabel = "1";//1:92 2:95

	private EditText et_color;
	private EditText et_contact;
	private EditText et_phone;

	private Button btn_code;
	private EditText et_code;
	/**
	 * Drives the countdown on btn_code. It is started before the code request and has cancel then
	 * restart called on it when that request is refused or fails.
	 */
	private CountDownButtonUtil timerUtil;
	
	/**
	 * Read once in onCreate, defaulting to 0; only the value 1 makes a successful save go on to
	 * call setDefault.
	 */
	private int isSetDefault; // 0:不是 1:是
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_car);
		
		// A launch without this extra reads 0, so that screen only saves and never sets a default.
		isSetDefault = getIntent().getIntExtra("isSetDefault", 0);
		
		initUI();
		
		// Must run after initUI because it writes into the views found there. It replaces the
		// default plate prefix and letter only when a usable plate arrives.
		showInfo();
		
		
		// The arrays are read only when a popup is opened by a tap, so loading them after the
		// views are set up is enough.
		provinceList = getResources().getStringArray(R.array.province);
		letterList = getResources().getStringArray(R.array.letter);
	}

	private void initUI() {
		((TextView)findViewById(R.id.tv_layout_title)).setText(R.string.love_car);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		
		tv_plate_number1 = (TextView) findViewById(R.id.tv_add_car_plate_number1);
		tv_plate_number2 = (TextView) findViewById(R.id.tv_add_car_plate_number2);
		et_plate_number = (EditText) findViewById(R.id.et_add_car_plate_number);
		
		tv_oil_number_92 = (TextView) findViewById(R.id.tv_add_car_oil_number_92);
		tv_oil_number_95 = (TextView) findViewById(R.id.tv_add_car_oil_number_95);
		
		et_color = (EditText) findViewById(R.id.et_add_car_color);
		
		et_contact = (EditText) findViewById(R.id.et_add_car_contact);
		et_phone = (EditText) findViewById(R.id.et_add_car_phone);
		et_code = (EditText) findViewById(R.id.et_car_code);
		
		tv_plate_number1.setOnClickListener(this);
		tv_plate_number2.setOnClickListener(this);
		tv_oil_number_92.setOnClickListener(this);
		tv_oil_number_95.setOnClickListener(this);
		
		btn_code = (Button) findViewById(R.id.btn_car_code);
		btn_code.setOnClickListener(this);
		
		findViewById(R.id.btn_add_car_save).setOnClickListener(this);
		
		// Default prefix and letter, shown until showInfo or a popup choice replaces them.
		tv_plate_number1.setText("闽");
		tv_plate_number2.setText("D");
		
		// Built after btn_code is found because the timer is given that button.
		timerUtil = new CountDownButtonUtil(btn_code);
	}
	
	private void showInfo() {
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		String plateNumber = intent.getStringExtra("plateNumber");
		// Splits the stored plate into its three form parts. Example: "AB12345" gives "A" to the
		// first view, "B" to the second and "12345" to the edit text. Plates of two characters or
		// fewer are ignored and the defaults stay.
		if(!TextUtils.isEmpty(plateNumber)&&plateNumber.length()>2){
			tv_plate_number1.setText(plateNumber.substring(0, 1));
			tv_plate_number2.setText(plateNumber.substring(1, 2));
			et_plate_number.setText(plateNumber.substring(2));
		}
		// Anything other than exactly "2", including a missing extra, becomes "1". The branch
		// below then frames the matching grade with frame_blue and sets the other to white.
		gasolineLabel = "2".equals(intent.getStringExtra("gasolineLabel")) ? "2" : "1";
		if("2".equals(gasolineLabel)){
			tv_oil_number_92.setBackgroundResource(R.color.white);
			tv_oil_number_95.setBackgroundResource(R.drawable.frame_blue);
		}else {
			tv_oil_number_92.setBackgroundResource(R.drawable.frame_blue);
			tv_oil_number_95.setBackgroundResource(R.color.white);
		}
		et_color.setText(intent.getStringExtra("color"));
		et_contact.setText(intent.getStringExtra("contact"));
		et_phone.setText(intent.getStringExtra("phone"));
	}
	
	/**
	 * 显示省份列表的pop
	 */
	private void showProvincePop() {
		// The popup is built once on the first call and reused; later calls only reapply the
		// window settings and show it again.
		if (provincePop == null) {
			View contentView = LayoutInflater.from(this).inflate(R.layout.pop_province_letter_list, null);
			lv_province = (ListView) contentView.findViewById(R.id.lv_pop_province_letter_content);
			provincePop = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			lv_province.setAdapter(new PopListAdapter(provinceList));
			lv_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes the same provinceList array the adapter was given, so the
					// chosen text matches the tapped row.
					tv_plate_number1.setText(provinceList[position]);
					if (provincePop != null) {
						provincePop.dismiss();
					}
				}
			});
		}
		// A background drawable together with outside-touchable lets a tap outside the popup
		// dismiss it. Focusable lets the popup take input while it is shown.
		provincePop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		provincePop.setOutsideTouchable(true); 
		provincePop.setFocusable(true);
		//提供一个View  在这个View下面弹出
		provincePop.showAsDropDown(tv_plate_number1);
		// Pushes the flags set above onto the window that is now showing.
		provincePop.update();
	}
	/**
	 * 显示字母列表的pop
	 */
	private void showLetterPop() {
		// Mirrors showProvincePop with letterList and tv_plate_number2, using the same list
		// layout.
		if (letterPop == null) {
			View contentView = LayoutInflater.from(this).inflate(R.layout.pop_province_letter_list, null);
			lv_letter = (ListView) contentView.findViewById(R.id.lv_pop_province_letter_content);
			letterPop = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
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
		letterPop.setOutsideTouchable(true); 
		letterPop.setFocusable(true);
		//提供一个View  在这个View下面弹出
		letterPop.showAsDropDown(tv_plate_number2);
		letterPop.update();
	}
	
	/**
	 * Inner class so getView can inflate rows with the activity as context; each row shows one
	 * string from the array passed in.
	 */
	class PopListAdapter extends BaseAdapter{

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
			// Reuses a recycled row when the list offers one and inflates a new row only when it
			// does not.
			if(convertView==null){
				convertView = LayoutInflater.from(AddCarActivity.this).inflate(R.layout.item_pop_province_letter_list, null);
			}
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_item_pop_province_letter);
			tv_name.setText(getItem(position));
			return convertView;
		}
		
	}
	
	/**
	 * The checks run in order. The first one that fails shows its toast and no request is sent.
	 * The color field is never checked and may be sent empty.
	 */
	private void saveCar(){
		String plateNumber1 = tv_plate_number1.getText().toString().trim();
		String plateNumber2 = tv_plate_number2.getText().toString().trim();
		String plateNumber3 = et_plate_number.getText().toString().trim();
		String color = et_color.getText().toString().trim();
		String contact = et_contact.getText().toString().trim();
		String phone = et_phone.getText().toString().trim();
		String code = et_code.getText().toString().trim();
		
		if(TextUtils.isEmpty(plateNumber3)){
			Toast.makeText(this, "请输入车牌号", Toast.LENGTH_LONG).show();
		}else if(et_plate_number.length()<5){
			Toast.makeText(this, "车牌号输入错误", Toast.LENGTH_LONG).show();
		}else if(TextUtils.isEmpty(contact)){
			Toast.makeText(this, "请输入联系人", Toast.LENGTH_LONG).show();
		}else if(TextUtils.isEmpty(phone)||!RexUtil.checkMobile(phone)){
			Toast.makeText(this, "请输入正确的电话号码", Toast.LENGTH_LONG).show();
		}else if(TextUtils.isEmpty(code)){
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_LONG).show();
		}else {
			// The dialog is hidden again either in the finally block of onSuccess or in onFailure.
			MyProgressDialog.dialogShow(AddCarActivity.this);
			String url = "http://203.0.113.10//index.php?controller=app&action=car_edit";
			RequestParams requestParams = new RequestParams();
			// The id is whatever the intent carried, and may be null when no id extra was passed.
			requestParams.put("id", id);
			requestParams.put("uid", SharedPreUtils.getString("share_user_id"));
			requestParams.put("accept_name", contact);
			requestParams.put("mobile", phone);
			// Joins the three parts in the same layout that showInfo splits. Example: "A" + "B" +
			// "12345" gives "AB12345".
			requestParams.put("car_num", plateNumber1+plateNumber2+plateNumber3);
			requestParams.put("oil_num",gasolineLabel);
			requestParams.put("car_color", color);
			requestParams.put("code", code);
			HttpClientUtil.getInstance(this).post(this, url, requestParams, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String res = new String(responseBody);
					
					try {
						JSONObject jsonObject = new JSONObject(res);
						// A missing or non-numeric code reads as -1 and counts as a failure.
						int code = jsonObject.optInt("code", -1);
						if(code == 0){
							// Replaces id with the server's result. If that result is empty, the
							// screen finishes instead of calling setDefault, even when
							// isSetDefault is 1.
							id = jsonObject.optString("result");
							if(isSetDefault==1&&!TextUtils.isEmpty(id)){
								setDefault();
							}else {
								finish();
							}
						}
						// The server's message is toasted for both success and failure codes. A
						// missing "message" throws, which skips the toast but keeps any finish
						// already requested.
						Toast.makeText(AddCarActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						MyProgressDialog.dialogHide();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// On a network or HTTP failure the screen stays open, so the user can retry.
					Toast.makeText(AddCarActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
					MyProgressDialog.dialogHide();
				}
			});
		}
	}
	
	/**
	 * Reached only from the success path of saveCar, after id holds the saved record's id. Every
	 * outcome ends with finish; a non-zero code or unparsable reply only adds a toast first.
	 */
	private void setDefault() {
		String url = "http://203.0.113.10//index.php?controller=app&action=car_default";
		RequestParams requestParams = new RequestParams();
		requestParams.put("id", id);
		requestParams.put("uid", SharedPreUtils.getString("share_user_id"));
		requestParams.put("default", 1);
		
		HttpClientUtil.getInstance(this).post(this, url, requestParams,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				String res = new String(responseBody);

				try {
					JSONObject jsonObject = new JSONObject(res);
					if (jsonObject.optInt("code", -1) != 0) {
						Toast.makeText(AddCarActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
					}
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(AddCarActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
					finish();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {
				// Finishes without a message; the car itself was already saved by car_edit.
				finish();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Single dispatcher for every view given this listener in initUI.
		switch (v.getId()) {
		case R.id.tv_add_car_plate_number1:// 选择省份
			showProvincePop();
			break;
		case R.id.tv_add_car_plate_number2:// 选择字母
			showLetterPop();
			break;
		case R.id.tv_add_car_oil_number_92:// 92汽油
			// The 92 option stores "1" and the 95 option stores "2", matching gasolineLabel. Each
			// case also swaps which view gets the blue frame.
			gasolineLabel = "1";
			tv_oil_number_92.setBackgroundResource(R.drawable.frame_blue);
			tv_oil_number_95.setBackgroundResource(R.color.white);
			break;
		case R.id.tv_add_car_oil_number_95:// 95汽油
			gasolineLabel = "2";
			tv_oil_number_92.setBackgroundResource(R.color.white);
			tv_oil_number_95.setBackgroundResource(R.drawable.frame_blue);
			break;
		case R.id.btn_car_code:// 验证码
			getCode();
			break;
		case R.id.btn_add_car_save:// 保存
			saveCar();
			break;
		case R.id.iv_layout_title_left:// 返回
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 短信验证码
	 */
	private void getCode(){
		// The phone is validated here before any countdown starts, so a bad number never locks the
		// button.
		String mobile = et_phone.getText().toString().trim();
		if(TextUtils.isEmpty(mobile)){
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
		}else if(!RexUtil.checkMobile(mobile)){
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
		}else {
			// The countdown starts before the request is sent, so the button is locked while the
			// request is in flight. It is rolled back below if the server refuses or the call
			// fails.
			timerUtil.start();
			String url = "http://203.0.113.10//index.php?controller=app&action=sendCode";
			RequestParams params = new RequestParams();
			params.put("mobile", mobile);
			params.put("type", "4");
			
			HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String res = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(res);
						int code = jsonObject.optInt("code", -1);
						if(code == 0){
							Toast.makeText(AddCarActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(AddCarActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
							// The same cancel-then-restart pair that onFailure uses; it is called
							// when the server replies with a non-zero code.
							timerUtil.cancel();
							timerUtil.restart();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}finally{
						MyProgressDialog.dialogHide();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Toast.makeText(AddCarActivity.this, "验证码获取失败", Toast.LENGTH_SHORT).show();
					timerUtil.cancel();
					timerUtil.restart();
					MyProgressDialog.dialogHide();
				}
			});
		}
	}
}
