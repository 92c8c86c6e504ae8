/*
 * Shows one pending fuel order, applies the best available discounts, and hands the resulting
 * amount to the payment screen. The order id comes from the launching intent; if it is absent, the
 * first order with status "4" on page 1 of the user's orders is used. Each successful detail load
 * builds mOrderBean, renders it, then starts two red-packet requests (type 1 into shopRed, type 2
 * into redpacks) whose callbacks each re-render the amount. These callbacks may finish in either
 * order and share the fields they update. The pay button reads payAmount, type and both packet ids
 * from that state.
 */
package com.velnono.jiayou.userside.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.activity.homepage.PaymentActivity;
import com.velnono.jiayou.userside.activity.mine.PayRedPacketActivity;
import com.velnono.jiayou.userside.bean.OrderBean;
import com.velnono.jiayou.userside.bean.RedPacketBean;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付
 * 
 */
public class OrderPayActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Pull-to-refresh container: a pull reloads the detail, and both detail callbacks stop the
	 * spinner.
	 */
	private SwipeRefreshLayout srl_content;
	private TextView tv_order_number;
	private TextView tv_plate_number;
	private TextView tv_gasoline_label;
	private TextView tv_oil_quantity;
	private TextView tv_estimated_time;
	private TextView tv_redpack;
	private TextView tv_money;

	/**
	 * Null until a detail request succeeds; showOrderDetail and onClick check for null before
	 * using it.
	 */
	private OrderBean mOrderBean;
	/**
	 * Taken from the intent extra "id", or set by getOrderList when a status "4" order is found.
	 */
	private String id;
	// 商家红包
	private ArrayList<RedPacketBean> redlist = new ArrayList<RedPacketBean>();
	// 红包
	private ArrayList<RedPacketBean> redpacklist = new ArrayList<RedPacketBean>();
	/**
	 * Value of the chosen type 2 red packet, kept as text; showOrderDetail subtracts it only when
	 * non-empty, and a value such as "0.0" counts as chosen.
	 */
	private String redpacks;
	/**
	 * Id of the chosen type 2 packet, set either by the automatic pick or by the packet screen
	 * result; null until one is chosen.
	 */
	private String redpackid;
	/**
	 * Last computed amount due, formatted with two decimals; it can hold a negative value when
	 * discounts exceed the order amount.
	 */
	private String payAmount;
	private TextView tv_shopRedPacket;
	/**
	 * Id of the best type 1 packet; it keeps its earlier value, null at first, when no packet
	 * qualifies.
	 */
	private String shopRedId;
	/**
	 * Set to 1 by showOrderDetail when discounts exceed the real amount, which makes the pay
	 * button send "0.00" instead of payAmount.
	 */
	private int type;

	/**
	 * Value of the best type 1 packet; 0 until initData succeeds, so earlier renders subtract
	 * nothing for it.
	 */
	private double shopRed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_pay);

		initUI();
		// An empty or missing id triggers a search for the latest pending order.
		id = getIntent().getStringExtra("id");
		if (TextUtils.isEmpty(id)) {
			getOrderList();
		} else {
			getOrderDetail();
		}
	}

	private void initData() {
		// Loads the user's type 1 red packets into redlist, then picks one with SetShopRedPacket.
		String url = "http://203.0.113.55//index.php?controller=app&action=redpackets";
		RequestParams params = new RequestParams();
		// 用户ID
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		// 红包类型
		params.put("type", 1);
		HttpClientUtil.getInstance(this).post(this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String reslut = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(reslut);
							// A missing code becomes -1, so only an explicit 0 is treated as
							// success.
							int code = jsonObject.optInt("code", -1);
							if (code == 0) {
								// Cleared before refilling so repeated refreshes do not pile up
								// duplicates.
								redlist.clear();
								// 红包
								JSONArray jsonArray = jsonObject.getJSONArray("result");
								if (jsonArray != null) {
									for (int i = 0; i < jsonArray.length(); i++) {
										RedPacketBean mRedPacketBean = new RedPacketBean();
										JSONObject redpack = jsonArray
												.getJSONObject(i);
										String redid = redpack.optString("id");
										// optDouble gives NaN for a missing field; such a value
										// never beats redValue, and a NaN limit passes only when
										// the real amount is 0.
										double redvalue = redpack
												.optDouble("value");
										double limit_price = redpack
												.optDouble("limit_price");
										mRedPacketBean.setId(redid);
										mRedPacketBean.setValue(redvalue);
										mRedPacketBean.setLimit_price(limit_price);
										redlist.add(mRedPacketBean);
									}
								}
								// Runs only on code 0; a missing "result" array throws inside the
								// try, is printed, and leaves shopRed unchanged.
								SetShopRedPacket();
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

	// 设置商家红包
	protected void SetShopRedPacket() {

		// real_amount must parse as a number; Double.parseDouble throws NumberFormatException
		// otherwise.
		String realAmountText = mOrderBean.getRealAmount();
		double realAmount = Double.parseDouble(realAmountText);

		double redValue = 0;
		for (int i = 0; i < redlist.size(); i++) {
			RedPacketBean bean = redlist.get(i);
			double limit_price = bean.getLimit_price();
			// A packet qualifies when the order reaches its minimum, or for any minimum when the
			// real amount is 0. Example: amount 100, packets (5, min 50), (10, min 120), (8, min
			// 100) gives 8, because the 10 packet needs 120.
			if (realAmount >= limit_price || realAmount == 0) {
				double value = bean.getValue();
				// Strict comparison keeps the earlier packet on equal values; if none qualifies,
				// redValue stays 0.
				if (redValue < value) {
					redValue = value;
					shopRedId = bean.getId();
				}
			}
		}
		shopRed = redValue;

		// String.valueOf shows the double as is, for example "8.0".
		tv_shopRedPacket.setText(String.valueOf(redValue));
		// Re-renders so the amount due reflects the new shopRed.
		showOrderDetail();
	}

	private void iniData2() {
		// Same request as initData but for type 2 packets, stored in redpacklist and picked by
		// SetShopRedPacket2.
		String url = "http://203.0.113.55//index.php?controller=app&action=redpackets";
		RequestParams params = new RequestParams();
		// 用户ID
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		// 红包类型
		params.put("type", 2);
		HttpClientUtil.getInstance(this).post(this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String reslut = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(reslut);
							int code = jsonObject.optInt("code", -1);
							if (code == 0) {
								redpacklist.clear();
								// 红包
								JSONArray jsonArray = jsonObject.getJSONArray("result");
								if (jsonArray != null) {
									for (int i = 0; i < jsonArray.length(); i++) {
										RedPacketBean mRedPacketBean = new RedPacketBean();
										JSONObject redpack = jsonArray
												.getJSONObject(i);
										String redid = redpack.optString("id");
										double redvalue = redpack
												.optDouble("value");
										double limit_price = redpack
												.optDouble("limit_price");
										mRedPacketBean.setId(redid);
										mRedPacketBean.setValue(redvalue);
										mRedPacketBean.setLimit_price(limit_price);
										redpacklist.add(mRedPacketBean);
									}
									// Every refresh repeats this automatic pick and overwrites a
									// packet the user chose on the packet screen.
									SetShopRedPacket2();
								}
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

	/**
	 * Same best-value selection as SetShopRedPacket, but the result goes to redpacks and
	 * redpackid.
	 */
	private void SetShopRedPacket2() {
		String realAmountText = mOrderBean.getRealAmount();
		double realAmount = Double.parseDouble(realAmountText);
		double redValue = 0;
		for (int i = 0; i < redpacklist.size(); i++) {
			RedPacketBean bean = redpacklist.get(i);
			double limit_price = bean.getLimit_price();
			if (realAmount >= limit_price || realAmount == 0) {
				double value = bean.getValue();
				if (redValue < value) {
					redValue = value;
					redpackid = bean.getId();
				}
			}
		}
		// After this assignment redpacks is never empty, so showOrderDetail always uses its second
		// branch.
		redpacks = String.valueOf(redValue);

		tv_redpack.setText(String.valueOf(redValue));

		showOrderDetail();
	}

	private void initUI() {
		((TextView) findViewById(R.id.tv_layout_title))
				.setText(R.string.order_pay);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);

		srl_content = (SwipeRefreshLayout) findViewById(R.id.srl_order_pay);

		tv_order_number = (TextView) findViewById(R.id.tv_order_pay_order_number);
		tv_plate_number = (TextView) findViewById(R.id.tv_order_pay_plate_number);
		tv_gasoline_label = (TextView) findViewById(R.id.tv_order_pay_gasoline_label);
		tv_oil_quantity = (TextView) findViewById(R.id.tv_order_pay_oil_quantity);
		tv_estimated_time = (TextView) findViewById(R.id.tv_order_pay_appoint_time);
		tv_redpack = (TextView) findViewById(R.id.tv_order_pay_appoint_redpack);
		tv_money = (TextView) findViewById(R.id.tv_order_pay_money);
		tv_shopRedPacket = (TextView) findViewById(R.id.tv_order_pay_appoint_shopactivity);

		findViewById(R.id.btn_order_pay_payment).setOnClickListener(this);
		findViewById(R.id.ll_order_pay_redpack).setOnClickListener(this);

		// Refresh reuses the current id; if no pending order has been found yet, it is still null.
		srl_content.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				getOrderDetail();
			}
		});
	}

	/**
	 * 获取最新的待支付订单
	 */
	private void getOrderList() {
		// Only page 1 is fetched, so a pending order beyond that page is not found.
		String url = "http://203.0.113.55//index.php?controller=app&action=myorderinfo";
		RequestParams params = new RequestParams();
		params.put("uid",SharedPreUtils.getString("share_user_id"));
		params.put("page", 1);
		HttpClientUtil.getInstance(this).post(this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String info = new String(responseBody);
						try {
							JSONObject obj = new JSONObject(info);
							int code = obj.optInt("code", -1);
							if (code == 0) {
								JSONArray result = obj.getJSONArray("result");
								if (result != null) {
									for (int i = 0; i < result.length(); i++) {
										JSONObject orderObj = result
												.getJSONObject(i);
										String orderId = orderObj.optString(
												"id", "");
										String state = orderObj.optString(
												"status", "");
										// 状态4：待支付
										if ("4".equals(state)) {
											id = orderId;
											// 获取订单详情
											getOrderDetail();
											return;
										}
									}
								}
							}
						} catch (JSONException e) {
							// If no order has status "4", nothing is shown and no message appears;
							// only parse or network errors raise this toast.
							Toast.makeText(OrderPayActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						Toast.makeText(OrderPayActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 获取订单详情
	 */
	private void getOrderDetail() {
		String url = "http://203.0.113.55//index.php?controller=app&action=showorder";
		RequestParams params = new RequestParams();
		params.put("id", id);
		HttpClientUtil.getInstance(this).post(this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String info = new String(responseBody);
						try {
							JSONObject obj = new JSONObject(info);
							int code = obj.optInt("code", -1);
							if (code == 0) {
								JSONObject result = obj.getJSONObject("result");
								if (result != null) {
									// A fresh bean on each load replaces the previous one
									// completely.
									mOrderBean = new OrderBean();
									mOrderBean
											.setId(result.optString("id", ""));
									mOrderBean.setOrderNumber(result.optString(
											"order_no", ""));
									mOrderBean.setGasolineLabel(result
											.optString("goods_id", ""));
									mOrderBean.setUserId(result.optString(
											"user_id", ""));
									mOrderBean.setOrderState(result.optString(
											"status", ""));
									mOrderBean.setPayStatus(result.optString(
											"pay_status", ""));
									mOrderBean.setDueTime(result.optString(
											"due_time", ""));
									mOrderBean.setWait_time(result.optString(
											"wait_time", ""));
									mOrderBean.setPlateNumber(result.optString(
											"car_num", ""));
									mOrderBean.setContact(result.optString(
											"accept_name", ""));
									mOrderBean.setPhone(result.optString(
											"mobile", ""));
									mOrderBean.setAddress(result.optString(
											"address", ""));
									mOrderBean.setRemark(result.optString(
											"postscript", ""));
									mOrderBean.setOrderAmount(result.optString(
											"order_amount", ""));
									mOrderBean.setRealAmount(result.optString(
											"real_amount", ""));
									mOrderBean.setInvoice(result.optString(
											"invoice", ""));
									// isNull turns a JSON null into a Java null rather than the
									// text optString would return.
									mOrderBean
											.setInvoiceTitle(result
													.isNull("invoice_title") ? null
													: result.optString("invoice_title"));
									mOrderBean
											.setInvoiceAddress(result
													.isNull("invoice_address") ? null
													: result.optString("invoice_address"));
									mOrderBean.setType(result.optString("type",
											""));
									mOrderBean.setCarBrand(result.optString(
											"car_brand", ""));
									mOrderBean.setModel(result.optString(
											"model", ""));
									mOrderBean.setCarColor(result.optString(
											"car_color", ""));
									// Keeps up to three landmark image values, skipping empty
									// ones.
									ArrayList<String> buildingImg = new ArrayList<String>();
									String landmark = result.optString(
											"landmark", "");
									String landmark2 = result.optString(
											"landmark2", "");
									String landmark3 = result.optString(
											"landmark3", "");
									if (!TextUtils.isEmpty(landmark)) {
										buildingImg.add(landmark);
									}
									if (!TextUtils.isEmpty(landmark2)) {
										buildingImg.add(landmark2);
									}
									if (!TextUtils.isEmpty(landmark3)) {
										buildingImg.add(landmark3);
									}
									mOrderBean.setBuildingList(buildingImg);
									mOrderBean.setPayType(result.optString(
											"pay_type", ""));
									mOrderBean.setSendPhone(result.optString(
											"phone", ""));
									mOrderBean
											.setLongitude(result.optString(
													"longitude", ""));
									mOrderBean.setLatitude(result.optString(
											"latitude", ""));
									mOrderBean.setStaffId(result.optString(
											"staff_id", ""));
									mOrderBean.setCommentState(result.optString(
											"comment_status", ""));

									mOrderBean.setSelect(false);
									// Renders at once with whatever discount values earlier loads
									// left behind; the packet callbacks correct it later.
									showOrderDetail();
								}
								// Both packet requests start together, and each one re-renders
								// when it finishes.
								initData();
								iniData2();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Runs on success and on parse failure, so the spinner always stops.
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

	private void showOrderDetail() {
		if (mOrderBean != null) {
			tv_order_number.setText(mOrderBean.getOrderNumber());
			tv_plate_number.setText(mOrderBean.getPlateNumber());
			// goods_id "2" maps to 95#; any other value, including empty, shows 92#.
			if ("2".equals(mOrderBean.getGasolineLabel())) {
				tv_gasoline_label.setText("95#");
			} else {
				tv_gasoline_label.setText("92#");
			}
			// The "加满" (fill up) amount is shown as is; other amounts get a currency sign.
			if ("加满".equals(mOrderBean.getOrderAmount()))
				tv_oil_quantity.setText(mOrderBean.getOrderAmount());
			else
				tv_oil_quantity.setText("￥" + mOrderBean.getOrderAmount());
			tv_estimated_time.setText(mOrderBean.getWait_time());

			// Reset on every render so an earlier overpaid state does not stick.
			type = 0;
			// Only the type 1 discount applies here. Example: real amount 100, shopRed 8 gives
			// 92.00.
			if (TextUtils.isEmpty(redpacks)) {
				String realAmount = mOrderBean.getRealAmount();
				Double realAmounts = Double.valueOf(realAmount);
				Double other = realAmounts - shopRed;
				// Locale.US keeps a dot as the decimal separator whatever the device locale.
				payAmount = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(other);
				// An exact zero counts as a normal payment of "0.00" with type 0; only a negative
				// result sets type 1.
				if(other < 0 ) {
					type = 1;
					tv_money.setText("0");
				} else {
					tv_money.setText(payAmount);
				}
			} else if (!TextUtils.isEmpty(redpacks)) {

				// Both discounts are added. Example: amount 100, redpacks "10.0", shopRed 8 gives
				// 82.00; amount 15 with 18 off gives -3, so type 1 and "0.00" are shown.
				Double redpack2 = Double.valueOf(redpacks);
				redpack2 = redpack2 + shopRed;
				
				String realAmount = mOrderBean.getRealAmount();
				Double realAmounts = Double.valueOf(realAmount);
				Double other = realAmounts - redpack2;
				payAmount = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(other);
				if(other < 0 ) {
					type = 1;
					tv_money.setText("0.00");
				} else {
					tv_money.setText(payAmount);
				}
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 使用红包
		case R.id.ll_order_pay_redpack:
			// Ignored until the order detail has loaded.
			if (mOrderBean == null) break;
			Intent intent = new Intent(this, PayRedPacketActivity.class);
			// The packet screen gets the real amount as text, so it can check packet minimums
			// against it.
			intent.putExtra("OrderPrice", mOrderBean.getRealAmount());
			// Request code 101 is handled in onActivityResult.
			startActivityForResult(intent, 101);
			break;
		// 支付
		case R.id.btn_order_pay_payment:
			if (mOrderBean == null) break;
			// The discounts cover the whole order, so a fixed "0.00" is sent instead of the
			// negative payAmount.
			if (type == 1) {
				Intent intent2 = new Intent(this, PaymentActivity.class);
				intent2.putExtra("orderId", mOrderBean.getId());
				intent2.putExtra("orderNo", mOrderBean.getOrderNumber());
				intent2.putExtra("staffId", mOrderBean.getStaffId());
				intent2.putExtra("orderPrice", "0.00");
				// Either packet id may be null when no packet was picked.
				intent2.putExtra("ticketid", redpackid);
				intent2.putExtra("ticketids", shopRedId);
				startActivity(intent2);
				// This screen closes, so returning from payment does not come back here.
				finish();
				break;
			}
			Intent intent2 = new Intent(this, PaymentActivity.class);
			intent2.putExtra("orderId", mOrderBean.getId());
			intent2.putExtra("orderNo", mOrderBean.getOrderNumber());
			intent2.putExtra("staffId", mOrderBean.getStaffId());
			intent2.putExtra("orderPrice", payAmount);
			intent2.putExtra("ticketid", redpackid);
			intent2.putExtra("ticketids", shopRedId);
			startActivity(intent2);
			finish();
			break;
		case R.id.iv_layout_title_left:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 101:
			if (resultCode == RESULT_OK && null != data) {
				// A missing extra becomes 0, and this replaces any value the automatic pick had
				// set.
				double redpack = data.getDoubleExtra("redpack", 0);
				// Stored as text, for example 5.0 becomes "5.0", which showOrderDetail then parses
				// again.
				redpacks = String.valueOf(redpack);
				redpackid = data.getStringExtra("redpackid");
				tv_redpack.setText(redpacks);
				showOrderDetail();
			}
			break;
		}
	}

}
