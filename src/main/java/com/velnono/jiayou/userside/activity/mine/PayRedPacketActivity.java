/*
 * Lets the user pick a red packet (discount) for an order and hands the choice back to the calling
 * screen. The order amount comes in as an Intent extra in onCreate, and the list is fetched from
 * the server on every onResume. A successful response replaces the shared redlist and redraws the
 * list through showList. RedPacketListAdapter draws each entry from redlist, and a tap compares
 * the order amount with that entry's threshold. If the order is large enough, the tap returns the
 * packet's value and id with RESULT_OK and closes the screen.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.bean.RedPacketBean;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.velnono.jiayou.userside.view.pulltorefresh.ChiPullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayRedPacketActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_code;
	private ChiPullToRefreshListView lv_content;
	private RedPacketListAdapter adapter;
	private ArrayList<RedPacketBean> redlist = new ArrayList<RedPacketBean>();
	/**
	 * Order amount that each packet's limit_price is checked against on tap; it is unboxed there,
	 * so it must be set before any row is clicked.
	 */
	private Double orderPrices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_red_packet);
		// 获取订单金额
		String OrderPrice = getIntent().getStringExtra("OrderPrice");
		// The caller must pass "OrderPrice" as a numeric string, because Double.valueOf throws on
		// null or non-numeric text and the activity would then fail to start.
		orderPrices = Double.valueOf(OrderPrice);
		initUI();

	}

	/**
	 * Posts the user id from shared preferences and type 2, then rebuilds redlist from the
	 * "result" array of the JSON reply.
	 */
	private void iniData() {
		// 向服务器发送请求获得可使用的红包列表
		String url = "http://203.0.113.55//index.php?controller=app&action=redpackets";
		RequestParams params = new RequestParams();
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		params.put("type", 2);
		HttpClientUtil.getInstance(this).post(PayRedPacketActivity.this, url,
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String reapckets = new String(responseBody);
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(reapckets);
							// A missing "code" becomes -1, so only an explicit 0 updates the list;
							// any other reply leaves the current entries on screen.
							int code = jsonObject.optInt("code", -1);
							if (code == 0) {
								// 返回红包列表
								redlist.clear();
								JSONArray result = jsonObject
										.getJSONArray("result");
								if (result != null) {
									for (int i = 0; i < result.length(); i++) {
										RedPacketBean redPacketBean = new RedPacketBean();
										JSONObject item = result
												.getJSONObject(i);
										redPacketBean.setId(item
												.optString("id"));
										redPacketBean.setName(item
												.optString("name"));
										redPacketBean.setCard_name(item
												.optString("card_name"));
										redPacketBean.setCard_pwd(item
												.optString("card_pwd"));
										redPacketBean.setStart_time(item
												.optString("start_time"));
										redPacketBean.setEnd_time(item
												.optString("end_time"));
										redPacketBean.setValue(item
												.optDouble("value"));
										redPacketBean.setLimit_price(item
												.optDouble("limit_price"));
										redlist.add(redPacketBean);
									}
								}

								// The response handler runs on the thread that created it, so the
								// adapter is told to redraw right away.
								showList();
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

	private void initUI() {
		// 设置标题栏
		TextView tv_latout_title = (TextView) findViewById(R.id.tv_layout_title);
		tv_latout_title.setText(R.string.red_packet);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		et_code = (EditText) findViewById(R.id.et_red_packet_code);
		lv_content = (ChiPullToRefreshListView) findViewById(R.id.lv_red_packet_content);
		View tv_exchange = findViewById(R.id.tv_red_packet_exchange);
		tv_exchange.setOnClickListener(this);

		View emptyView = LayoutInflater.from(this).inflate(
				R.layout.layout_empty_view_red_packet, null);

		lv_content.setEmptyView(emptyView);

		// Attaches the adapter while redlist is still empty, so the empty view shows until the
		// first response arrives.
		showList();
	}

	private void getData() {
		lv_content.setRefreshing();
		lv_content.onRefreshComplete();
	}

	/**
	 * Creates and attaches the adapter only once; later calls just signal that redlist changed.
	 */
	private void showList() {
		if (adapter == null) {
			adapter = new RedPacketListAdapter();
			lv_content.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_layout_title_left:
			// 返回按钮
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching here reloads the list each time the screen comes back to the foreground, not
		// only on first creation.
		iniData();
	}

	/**
	 * Reads straight from the activity's redlist, so the row count always follows the latest
	 * fetched list.
	 */
	class RedPacketListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return redlist.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through the ViewHolder kept in the view tag, and fills every field
		 * on every call so recycled rows don't keep old values.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(PayRedPacketActivity.this).inflate(
						R.layout.item_red_packet_list, null);
				holder = new ViewHolder();

				holder.tv_money = (TextView) convertView
						.findViewById(R.id.tv_item_red_packet_money);
				holder.tv_condition_small = (TextView) convertView
						.findViewById(R.id.tv_item_red_packet_condition_small);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_item_red_packet_name);
				holder.tv_condition = (TextView) convertView
						.findViewById(R.id.tv_item_red_packet_condition);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_item_red_packet_time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			
			
			// "0.##" drops trailing zeros and keeps at most two decimals, for example 5.0 → "5",
			// 12.5 → "12.5", 3.456 → "3.46".
			String prices=new DecimalFormat("0.##").format(redlist.get(position).getValue());
			
			String small_prices=new DecimalFormat("0.##").format(redlist.get(position).getLimit_price());
			
			
			holder.tv_name.setText(redlist.get(position).getName());
			holder.tv_time.setText(redlist.get(position).getStart_time() + "至"
					+ redlist.get(position).getEnd_time());
			holder.tv_money.setText(prices);

			// 判断是否有使用门槛: 0 为无门槛, 否则满多少可以使用
			if (redlist.get(position).getLimit_price()==0)
				holder.tv_condition_small.setText("无使用门槛");
			else {
				holder.tv_condition_small.setText("满"
						+ small_prices + "可使用");
			}

			// position is final and captured, so each row's listener refers to the entry that was
			// drawn in that row.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A threshold equal to the order amount is accepted; for example, order 100
					// with limit 100 passes, while order 80 with limit 100 goes to the toast.
					if (orderPrices >= redlist.get(position).getLimit_price()) {

						Intent intent = new Intent();
						intent.putExtra("redpack",
								redlist.get(position).getValue());
						intent.putExtra("redpackid",
								redlist.get(position).getId());
						setResult(RESULT_OK, intent);
						finish();

					} else {
						// The raw double is joined into the text, so a limit of 100 is shown as
						// "100.0".
						Toast.makeText(PayRedPacketActivity.this, "订单金额需满"+redlist.get(position).getLimit_price()+"元",
								Toast.LENGTH_SHORT).show();

					}
				}
			});

			return convertView;
		}

		/**
		 * Keeps the row's TextViews so a recycled row needs no findViewById lookups.
		 */
		class ViewHolder {
			TextView tv_money;
			TextView tv_condition_small;
			TextView tv_name;
			TextView tv_condition;
			TextView tv_time;

		}
	}
}
