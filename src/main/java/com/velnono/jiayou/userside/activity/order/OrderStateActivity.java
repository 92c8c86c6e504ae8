/*
 * Shows the live state of one delivery order, identified by the "id" extra, and lets the user call
 * support, press for the order, open its details or go home. onCreate starts two independent
 * requests: the order detail and the support phone number. A successful detail load fills
 * mOrderBean and then fetches the delivery-time change list. Only after that second request
 * answers, with success, error code or failure, does showOrderState draw the status, so it always
 * sees a filled bean. The nested adapter reads timelist directly, newest change first, and
 * pull-to-refresh repeats the detail-then-list chain.
 */
package com.velnono.jiayou.userside.activity.order;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.activity.MainActivity;
import com.velnono.jiayou.userside.bean.ChangTimeBean;
import com.velnono.jiayou.userside.bean.OrderBean;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.velnono.jiayou.userside.view.ScrollDisabledListView;
import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**订单状态页
 * */

public class OrderStateActivity extends BaseActivity implements View.OnClickListener {

	private String orderId;	/**订单id*/ 
	private OrderBean mOrderBean;	/**订单对象*/ 
	private SwipeRefreshLayout srl_content;	/**刷新控件*/ 
	private TextView tv_state;	/**订单状态*/ 
	private TextView tv_time;	/**状态描述*/ 
	private TextView tv_step_time1;	/**状态步骤时间1*/ 
	private TextView tv_step_time2;	/**状态步骤时间2*/
	private TextView tv_step_time3;	/**状态步骤时间3*/ 
	private TextView tv_step_time4;	/**状态步骤时间4*/ 
	private TextView tv_step_time5;	/**状态步骤时间5*/ 
	private ImageView iv_state;	/**状态图片*/ 
	private ImageView iv_state_time1;	/**状态小图标*/
	private ScrollDisabledListView lv_contant;	/**列表内容*/ 
	private String servicePhone;	/**客服电话*/ 
	/**
	 * Shared between showChangtime, which clears and refills it on each success, and the adapter,
	 * which reads it on every getView; any change must be followed by showList so the list view
	 * does not hold stale counts.
	 */
	private ArrayList<ChangTimeBean> timelist = new ArrayList<ChangTimeBean>(); /**配送时间修改list*/ 
	private mylistview adapter;	/**配送时间适配器*/ 

	/**
	 * Read once per detail load through optInt, so a missing key counts as 0 (not changed);
	 * showOrderState only acts on the values 0 and 1.
	 */
	private int is_change_time;	/**修改配送时间标记
									1：已修改
									0：未修改*/ 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_state);

		// The id is sent unchanged to the detail, change-list and reminder requests, and handed on
		// to the detail and pay screens.
		orderId = getIntent().getStringExtra("id");	//获取当前订单的id
		initUI();	//实例化控件和添加监听事件
		// Order state is not drawn here; it appears only once both getOrderDetail and the chained
		// showChangtime have answered.
		getOrderDetail();	//订单的详细介绍
		getServiceInfo();	//获取客服信息
	}

	private void initUI() {
		// title
		TextView tv_layout_title = (TextView) findViewById(R.id.tv_layout_title);
		tv_layout_title.setText(R.string.order_state);
		//设置标题栏左右图标
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		ImageView iv_home = (ImageView) findViewById(R.id.iv_layout_title_right);
		iv_home.setVisibility(View.VISIBLE);
		iv_home.setImageResource(R.drawable.home_white);
		iv_home.setOnClickListener(this);

		// init
		srl_content = (SwipeRefreshLayout) findViewById(R.id.srl_order_state);
		tv_state = (TextView) findViewById(R.id.tv_order_state_state);
		tv_time = (TextView) findViewById(R.id.tv_order_state_time);
		iv_state = (ImageView) findViewById(R.id.iv_order_state_state);
		tv_step_time1 = (TextView) findViewById(R.id.tv_order_state_step_time1);
		tv_step_time2 = (TextView) findViewById(R.id.tv_order_state_step_time2);
		tv_step_time3 = (TextView) findViewById(R.id.tv_order_state_step_time3);
		tv_step_time4 = (TextView) findViewById(R.id.tv_order_state_step_time4);
		tv_step_time5 = (TextView) findViewById(R.id.tv_order_state_step_time5);
		iv_state_time1 = (ImageView) findViewById(R.id.iv_order_state_time1);

		findViewById(R.id.ll_order_state_contact_merchant).setOnClickListener(this);//联系商家按钮添加监听事件
		findViewById(R.id.iv_order_state_push_order).setOnClickListener(this);//催单按钮添加监听事件
		findViewById(R.id.btn_order_state_detail).setOnClickListener(this);//订单详情按钮添加监听事件

		lv_contant = (ScrollDisabledListView) findViewById(R.id.lv_order_state);

		// A pull reruns only the detail request, which again chains to the change list and state
		// redraw; the support phone is not refetched.
		srl_content.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getOrderDetail();	//刷新页面
			}
		});
	}
	/**显示配送时间变化列表
	 * */
	private void showList(){
		// The first call binds a new adapter to the list; later calls only notify it, because the
		// adapter reads the same timelist that showChangtime refills in place.
		if (adapter == null) {
			adapter = new mylistview();
			lv_contant.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	private void getOrderDetail() {
		String reqUrl = "http://203.0.113.10//index.php?controller=app&action=showorder";	//网络请求地址
		RequestParams params = new RequestParams();
		params.put("id", orderId);
		// Only a response with code 0 builds a new bean and continues to the change list; any
		// other code, a parse error or a network failure leaves the previous bean and the screen
		// as they were.
		HttpClientUtil.getInstance(this).post(this, reqUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject jobj = new JSONObject(result);	//创建JsonObject
					int code = jobj.optInt("code", -1);	//获得json中code节点
					if (code == 0) {
						// getJSONObject throws JSONException when "result" is missing, so the
						// catch below handles that case and the null check never skips the bean
						// setup.
						JSONObject jResult = jobj.getJSONObject("result");	//获得json中result节点
						if (jResult != null) {
							// A fresh bean replaces the old one on every successful refresh, so no
							// field from an earlier load survives; every string field defaults to
							// "" when its key is absent.
							mOrderBean = new OrderBean();
							mOrderBean.setId(jResult.optString("id", ""));	//订单ID
							mOrderBean.setOrderNumber(jResult.optString("order_no", ""));	//订单号
							mOrderBean.setGasolineLabel(jResult.optString("goods_id", ""));	//商品id
							mOrderBean.setUserId(jResult.optString("user_id", ""));	//用户id
							mOrderBean.setOrderState(jResult.optString("status", ""));	//订单状态
							mOrderBean.setPayStatus(jResult.optString("pay_status", ""));	//支付状态
							mOrderBean.setDueTime(jResult.optString("due_time", ""));	// 期望送达时间
							mOrderBean.setRemindeTime(jResult.optString("reminder_time", ""));	//用户催单时间
							mOrderBean.setPlateNumber(jResult.optString("car_num", "")); //车牌号
							mOrderBean.setContact(jResult.optString("accept_name", "")); //联系人
							mOrderBean.setPhone(jResult.optString("mobile", ""));//联系电话
							mOrderBean.setAddress(jResult.optString("address", ""));//送货地址
							mOrderBean.setRemark(jResult.optString("postscript", ""));//附加信息
							mOrderBean.setOrderAmount(jResult.optString("order_amount", ""));//应付款总额
							mOrderBean.setRealAmount(jResult.optString("real_amount", ""));//实付金额
							mOrderBean.setInvoice(jResult.optString("invoice", ""));//是否需要发票
							mOrderBean.setInvoiceTitle(jResult.optString("invoice_title", ""));//发票抬头
							mOrderBean.setInvoiceAddress(jResult.optString("invoice_address", ""));//发票地址
							mOrderBean.setType(jResult.optString("type", ""));//类型
							mOrderBean.setCarBrand(jResult.optString("car_brand", ""));//汽车品牌
							mOrderBean.setModel(jResult.optString("model", ""));//汽车型号
							mOrderBean.setCarColor(jResult.optString("car_color", ""));//汽车颜色

							ArrayList<String> buildingList = new ArrayList<String>();
							String landmark = jResult.optString("landmark", ""); //建筑物1
							String landmark2 = jResult.optString("landmark2", "");	//建筑物2
							String landmark3 = jResult.optString("landmark3", "");	//建筑物3

							// Only non-empty landmarks are kept, in server order, so the list
							// holds 0 to 3 entries; e.g. empty landmark2 with both others set
							// gives [landmark, landmark3].
							if (!TextUtils.isEmpty(landmark)) {//建筑物1不为空
								buildingList.add(landmark);
							}
							if (!TextUtils.isEmpty(landmark2)) {//建筑物2不为空
								buildingList.add(landmark2);
							}
							if (!TextUtils.isEmpty(landmark3)) {//建筑物3不为空
								buildingList.add(landmark3);
							}
							mOrderBean.setBuildingList(buildingList);

							mOrderBean.setPayType(jResult.optString("pay_type", ""));//支付方式
							mOrderBean.setGetTime(jResult.optString("get_time", ""));//接单时间
							mOrderBean.setSendTime(jResult.optString("send_time", ""));//预计配送时间
							mOrderBean.setCreateTime(jResult.optString("create_time", ""));//下单时间
							mOrderBean.setSendPhone(jResult.optString("phone", ""));//配送人电话
							mOrderBean.setEstimatedTime(jResult.optString("estimated_time",""));//预计接单时间
							mOrderBean.setLongitude(jResult.optString("longitude", ""));//经度
							mOrderBean.setLatitude(jResult.optString("latitude", ""));//纬度
							mOrderBean.setSelect(false);
							is_change_time = jResult.optInt("is_change_time");
						}
						// Chained here so the state redraw, which reads mOrderBean and
						// is_change_time, runs only after both have been set by this response.
						showChangtime();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					// In finally so the refresh spinner stops after success, a non-zero code or a
					// JSON error alike.
					srl_content.setRefreshing(false);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				srl_content.setRefreshing(false);
			}
		});
	}
	/**获取配送时间变化列表
	 * */
	private void showChangtime(){
		String reqUrl = "http://203.0.113.10//index.php?controller=app&action=time_list";
		RequestParams params = new RequestParams();
		params.put("id", orderId);
		HttpClientUtil.getInstance(this).post(this, reqUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject object = new JSONObject(result);
					int code = object.optInt("code",-1);
					if(code == 0){
						// Cleared before parsing so a refresh replaces the list instead of
						// appending duplicates.
						timelist.clear();
						JSONArray jArray = object.getJSONArray("result");
						if(jArray != null){
							for(int i = 0; i < jArray.length(); i ++){
								ChangTimeBean changtime = new ChangTimeBean();
								JSONObject jResult = jArray.getJSONObject(i);
								// optString without a default yields "" for a missing key, which
								// getFormatTime turns into an empty time text.
								changtime.setSend_time(jResult.optString("send_time"));
								changtime.setCreate_time(jResult.optString("create_time"));
								timelist.add(changtime);
							}
						}
						showList();
						showOrderState();
					}else{
						// The state is still drawn when the change list reports an error code, so
						// the page does not stay blank; only the list is left as it was.
						showOrderState();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				// On a network failure the state is drawn from the already loaded bean without the
				// change list.
				showOrderState();
			}
		});
	}

	private void getServiceInfo() {
		String reqUrl = "http://203.0.113.10//index.php?controller=app&action=help";
		RequestParams params = new RequestParams();
		params.put("id", "48");	//客服信息id
		HttpClientUtil.getInstance(this).post(this, reqUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject jObj = new JSONObject(result);
					int code = jObj.optInt("code", -1);
					if (code == 0) {
						JSONObject jResult = jObj.getJSONObject("result");
						// The phone number is read from the "name" key; until this succeeds
						// servicePhone stays null and the contact button does nothing.
						servicePhone = jResult.optString("name", "");	//客服电话
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {

			}
		});
	}
	/**催单
	 * */
	private void pushOrder(){
		String reqUrl = "http://203.0.113.10//index.php?controller=app&action=reminder";
		RequestParams params = new RequestParams();
		params.put("id", orderId);
		HttpClientUtil.getInstance(this).post(this, reqUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				try {
					JSONObject jObj = new JSONObject(result);
					int code = jObj.optInt("code", -1);
					// Both branches show the server's message; only code 0 also marks the reminder
					// on screen through showPush.
					if(code == 0){
						Toast.makeText(OrderStateActivity.this, jObj.optString("message"), Toast.LENGTH_SHORT).show();
						showPush();
					}else {
						Toast.makeText(OrderStateActivity.this, jObj.optString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Toast.makeText(OrderStateActivity.this, "催单失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**展示用户催单成功
	 * */
	protected void showPush() {
		// Uses the device clock, not a server time, so the shown time can differ from
		// reminder_time after the next refresh redraws the row from server data.
		findViewById(R.id.ll_order_state_step_time5).setVisibility(View.VISIBLE);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm"); 
		Date curDate = new Date(System.currentTimeMillis());// 当前时间 
		String date = formatter.format(curDate); 
		tv_step_time5.setText("催单成功 " + date);
	}
	/**根据订单状态显示页面
	 * */
	private void showOrderState() {
		String due_time = mOrderBean.getDueTime();//期望送达时间
		String created_time = mOrderBean.getCreateTime();	//下单时间
		String get_time = mOrderBean.getGetTime();//接单时间
		String send_time = mOrderBean.getSendTime();//预计送达时间
		String estimated_time = mOrderBean.getEstimatedTime();	//预计接单时间
		String reminder_time = mOrderBean.getRemindeTime();	//用户催单时间
		if ("1".equals(mOrderBean.getOrderState())) {//状态为1 未接单
			tv_state.setText("商家未接单");
			tv_time.setText(Html.fromHtml("预计<font color=#FB782A>" + getFormatTime(estimated_time) + "</font>前接单"));
			tv_step_time1.setText("提交订单 " + getFormatTime(created_time));
			tv_step_time4.setText("订单处理中 " + getFormatTime(created_time));
			iv_state.setImageResource(R.drawable.un_send);
			// A reminder time other than the all-zero placeholder means the user already pressed
			// for this order, so the reminder row is restored with the server's time.
			if (!reminder_time.equals("0000-00-00 00:00:00")) {
				findViewById(R.id.ll_order_state_step_time5).setVisibility(View.VISIBLE);
				tv_step_time5.setText("催单成功 " + getFormatTime(reminder_time));
			}
			// Rows 2 and 3 are hidden for a waiting order and shown again in the delivery branch,
			// since the same views are reused across refreshes.
			findViewById(R.id.ll_order_state_step_time2).setVisibility(View.GONE);
			findViewById(R.id.ll_order_state_step_time3).setVisibility(View.GONE);
		} else if ("3".equals(mOrderBean.getOrderState())) {	//状态为3 派送中
			findViewById(R.id.ll_order_state_step_time2).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_order_state_step_time3).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_order_state_step_time4).setVisibility(View.GONE);
			tv_state.setText("商家派送中");
			tv_step_time2.setText("订单处理中 " + getFormatTime(created_time));
			tv_step_time3.setText("提交订单  " + getFormatTime(created_time));
			if (!reminder_time.equals("0000-00-00 00:00:00")) {//已催单
				findViewById(R.id.ll_order_state_step_time5).setVisibility(View.VISIBLE);
				tv_step_time5.setText("催单成功 " + getFormatTime(reminder_time));
			}
			// With no change, the due time is the target and row 1 shows the acceptance time;
			// after a change, the latest send_time is the target and row 1 only gets a grey dot,
			// since the list above shows each change with the newest one highlighted.
			if (is_change_time == 0) {//配送时间未变化
				tv_time.setText(Html.fromHtml("预计<font color=#FB782A>" + getFormatTime(due_time) + "</font>前到达"));
				tv_step_time1.setText("正在配送中 " + getFormatTime(get_time));
			}else if (is_change_time == 1) {
				tv_time.setText(Html.fromHtml("预计<font color=#FB782A>" + getFormatTime(send_time) + "</font>前到达"));
				iv_state_time1.setImageResource(R.drawable.shape_circle_gray);
			}
			// Glide plays the animated drawable into the same view the other branches set with a
			// static image.
			Glide.with(this).load(R.drawable.gif_sending).placeholder(R.drawable.gif_sending).into(iv_state);
		} else if ("4".equals(mOrderBean.getOrderState())) {	//状态为4 已完成
			// 订单完成后清除催单标记并跳转到支付页
			SharedPreUtils.putBoolean("share_is_reminder", false); //催单标记false
			SharedPreUtils.putString("share_reminder", "");	//催单
			Intent toOrderPayActivity = new Intent(this, OrderPayActivity.class);
			toOrderPayActivity.putExtra("id", orderId);
			startActivity(toOrderPayActivity);
			finish();
		}
	}

	/**
	 * Reduces a full "yyyy-MM-dd HH:mm:ss" timestamp to hour and minute; e.g. a value ending in
	 * 14:05:30 gives "14:05". Empty input or text that does not parse returns "" instead of
	 * throwing, so callers can concatenate the result directly.
	 */
	private String getFormatTime(String time){
		String formatTime = "";
		if (TextUtils.isEmpty(time)) {
			return formatTime;
		}

		// Both formats are built per call, so no formatter instance is shared between calls.
		SimpleDateFormat newFormat = new SimpleDateFormat("HH:mm");	//时间转换
		SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = oldFormat.parse(time); 
			formatTime = newFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return formatTime;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_order_state_contact_merchant:
				// Does nothing until getServiceInfo has stored a non-empty number.
				if (!TextUtils.isEmpty(servicePhone)) {	//有客服电话时拨打
					Intent iPone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + servicePhone));
					startActivity(iPone);
				}
				break;
			case R.id.iv_order_state_push_order:
				pushOrder();
				break;
			case R.id.btn_order_state_detail:
				Intent toOrderDetailActivity = new Intent(this, OrderDetailActivity.class);
				toOrderDetailActivity.putExtra("id", orderId);
				startActivity(toOrderDetailActivity);
				// This screen is closed when opening details, unlike the home button below, which
				// leaves it on the back stack.
				finish();//关闭当前activity
				break;
			case R.id.iv_layout_title_left:
				finish();
				break;
			case R.id.iv_layout_title_right:
				Intent	togotoIndex = new Intent(OrderStateActivity.this, MainActivity.class);
				startActivity(togotoIndex);
				break;
		}
	}
	/**配送时间变化列表
	 * */
	class mylistview extends BaseAdapter{
		@Override
		public int getCount() {
			return timelist.size();
		}
		@Override
		public Object getItem(int position) {
			// The list only uses getCount and getView, which reads timelist by position itself, so
			// these two members return fixed values.
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Rows are inflated once and reused through the tag-held ViewHolder, so only the text
			// and icon are reset on each call.
			if(convertView == null){
				convertView = LayoutInflater.from(OrderStateActivity.this).inflate(R.layout.item_order_state, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_order = (TextView) convertView.findViewById(R.id.tv_item_order_step);
				viewHolder.tv_orders = (TextView) convertView.findViewById(R.id.tv_item_order_step_s);
				viewHolder.iv_state = (ImageView) convertView.findViewById(R.id.iv_item_order_state);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 倒序显示，最新的修改在最上面
			String send_time = getFormatTime(timelist.get(timelist.size()-1-position).getSend_time());
			String create_time = getFormatTime(timelist.get(timelist.size()-1-position).getCreate_time());
			viewHolder.tv_orders.setText("配送时间修改为" + send_time + " " + create_time);

			// Each row repeats the delivery label with the time the change was made, not the new
			// send time.
			viewHolder.tv_order.setText("正在配送中 " + create_time);

			// Only the top row, the newest change, gets the blue dot; every other row is grey,
			// matching the grey first-step dot set in showOrderState when the time has changed.
			if (position == 0) {
				viewHolder.iv_state.setImageResource(R.drawable.shape_circle_blue);				
			}else {
				viewHolder.iv_state.setImageResource(R.drawable.shape_circle_gray);
			}

			return convertView;
		}
		class ViewHolder{
			TextView tv_order;
			TextView tv_orders;
			ImageView iv_state;
		}
	}
}
