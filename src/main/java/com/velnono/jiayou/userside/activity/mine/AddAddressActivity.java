/*
 * Lets the user add a new address or edit an existing one. An id extra in the intent switches to
 * edit mode, which changes the title and button text and sends that id with the save. The region
 * is chosen in a panel of three number pickers that starts hidden, opens when the address field is
 * tapped, and on complete writes the chosen province, city and area names into the field. Saving
 * joins that region with the typed detail and posts it, with the user id, to the server. A reply
 * with code 0 closes the screen.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.velnono.jiayou.userside.view.MyNumberPicker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressActivity extends BaseActivity implements
		View.OnClickListener {

	private Button btn_save;
	private EditText et_detail_address;
	private TextView tv_address, tv_title;
	private LinearLayout ll_set_address;
	private MyNumberPicker np_province, np_city, np_area;
	/**
	 * 0 means add and 1 means edit. It is set from the id extra in initUI and decides whether
	 * saveAddress sends an id.
	 */
	private int type = 0;//0添加
	private String id;//修改的地址id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_address);
		initUI();
		initData();
	}

	private void initUI() {
		tv_title = (TextView) findViewById(R.id.tv_layout_title);
		tv_title.setText(R.string.add_address);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_address = (TextView) findViewById(R.id.tv_add_address_address);
		et_detail_address = (EditText) findViewById(R.id.et_add_address_detail);
		btn_save = (Button) findViewById(R.id.btn_add_address_save);
		ll_set_address = (LinearLayout) findViewById(R.id.ll_add_address_set_address);
		np_province = (MyNumberPicker) findViewById(R.id.np_add_address_province);
		np_city = (MyNumberPicker) findViewById(R.id.np_add_address_city);
		np_area = (MyNumberPicker) findViewById(R.id.np_add_address_area);
		tv_address.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		findViewById(R.id.tv_add_address_close).setOnClickListener(this);
		findViewById(R.id.tv_add_address_complete).setOnClickListener(this);
		id = getIntent().getStringExtra("id");
		tv_address.setText(getIntent().getStringExtra("address"));
		// An absent or empty id counts as add mode.
		type = TextUtils.isEmpty(id) ? 0 : 1;
		
		if (type == 0) {
			tv_title.setText(R.string.add_address);
			btn_save.setText(R.string.save);
		} else {
			tv_title.setText(R.string.my_address);
			btn_save.setText(R.string.confirm);
		}
		
		// The picker panel stays hidden until the address field is tapped.
		ll_set_address.setVisibility(View.GONE);
		Resources resources = getResources();
		np_province.setNumberPickerDividerColor(resources.getColor(R.color.gray_line));
		np_city.setNumberPickerDividerColor(resources.getColor(R.color.gray_line));
		np_area.setNumberPickerDividerColor(resources.getColor(R.color.gray_line));
		// Keeps the pickers' child views from taking focus, so values can be scrolled but not
		// typed.
		np_province.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		np_city.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		np_area.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	private void initData() {
		String[] provinceList = {"福建省", "广东省", "海南省", "云南省", "江苏省"};
		String[] cityList = {"泉州市", "厦门市", "福州市", "漳州市", "龙岩市", "深圳市", "广州市", "珠海市"};
		String[] areaList = {"思明区", "湖里区", "集美区", "同安区", "南安市","安溪县", "南开区"};
		
		// Each picker indexes only its own array, and the three choices do not depend on each
		// other.
		np_province.setDisplayedValues( provinceList );
		np_city.setDisplayedValues( cityList );
		np_area.setDisplayedValues( areaList );
		
		// The range is 0 to length−1, so getValue always indexes inside the displayed array. With
		// five provinces that gives 0..4. City and area keep their starting value of 0.
		np_province.setMinValue(0);
		np_province.setMaxValue(provinceList.length - 1);
		np_province.setValue(0);
		np_city.setMinValue(0);
		np_city.setMaxValue(cityList.length - 1);
		np_area.setMinValue(0);
		np_area.setMaxValue(areaList.length - 1);
	}

	/**
	 * 保存地址
	 */
	private void saveAddress() {
		String address = tv_address.getText().toString().trim();
		// Only the region text is required; the detail field may be empty.
		if (TextUtils.isEmpty(address)) {
			Toast.makeText(this, "请选择地址", Toast.LENGTH_SHORT).show();
			return;
		}
		MyProgressDialog.dialogShow(this);
		String url = "http://203.0.113.10//index.php?controller=app&action=address_edit";
		RequestParams params = new RequestParams();
		// The user id is read from shared preferences under share_user_id.
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		if (type == 1) {
			// Only edit mode sends an id.
			params.put("id", id);
		}
		// Region and detail are joined with no separator, so the region string is followed
		// directly by the typed detail.
		params.put("address", address + et_detail_address.getText().toString().trim());
		HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String string = new String(responseBody);
				try {
					JSONObject info = new JSONObject(string);
					int code = info.optInt("code", -1);
					// finish only queues the close, so the server message toast below still shows
					// for success and failure alike.
					if (code == 0) {
						finish();
					}
					// getString throws if message is missing. That lands in the catch, and no
					// toast is shown.
					Toast.makeText(AddAddressActivity.this, info.getString("message"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// The finally block hides the progress dialog even when the reply cannot be
					// parsed.
					MyProgressDialog.dialogHide();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(AddAddressActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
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
		case R.id.tv_add_address_address:
			ll_set_address.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_add_address_close:
			ll_set_address.setVisibility(View.GONE);
			break;
		case R.id.tv_add_address_complete:
			// The picker values act as indexes into their displayed arrays. For example, indexes
			// 0, 1 and 2 give the first province, second city and third area joined into one
			// string.
			tv_address.setText(np_province.getDisplayedValues()[np_province.getValue()]
					+ np_city.getDisplayedValues()[np_city.getValue()]
					+ np_area.getDisplayedValues()[np_area.getValue()]);
			ll_set_address.setVisibility(View.GONE);
			break;
		case R.id.btn_add_address_save:
			saveAddress();
			break;
		}
	}
}
