/*
 * Shows the signed-in user's orders in a pull-to-refresh list that is loaded page by page from the
 * server. From the list the user can cancel, pay for, comment on or track an order, and can
 * batch-delete orders that have failed or completed. onResume and the pull callbacks call
 * getOrderList, which parses the JSON into OrderBean objects in the shared orderList and then
 * calls showList to bind the inner adapter. The isEdit flag, toggled in onClick, decides whether
 * rows show a select icon and whether tapping a row toggles its selection or opens a detail
 * screen. Cancel and delete post to the server and, when the response code is 0, update orderList
 * in place instead of refetching it.
 */
package com.velnono.jiayou.userside.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.order.CommentActivity;
import com.velnono.jiayou.userside.activity.order.DetailsMapActivity;
import com.velnono.jiayou.userside.activity.order.OrderDetailActivity;
import com.velnono.jiayou.userside.activity.order.OrderPayActivity;
import com.velnono.jiayou.userside.activity.order.OrderStateActivity;
import com.velnono.jiayou.userside.bean.OrderBean;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.RemindDialogUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.velnono.jiayou.userside.view.pulltorefresh.ChiPullToRefreshListView;
import com.velnono.jiayou.userside.view.pulltorefresh.PullToRefreshBase;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单界面
 */
public class OrderFragment extends Fragment implements View.OnClickListener {

	private Activity			mActivity;
	private View				rootView;
	private TextView			tv_edit;						// 编辑
	private TextView			tv_delete;						// 删除
	private TextView			tv_cancel;						// 取消
	private TextView			tv_select_all;					// 全选
	private ChiPullToRefreshListView	lv_content;						// 内容列表
	private OrderListAdapter	adapter;
	/**
	 * Backing data for the adapter, which reads this same instance directly. The fetch, cancel,
	 * delete and select-all paths all change it in place, so its reference must never be replaced.
	 */
	private ArrayList<OrderBean>	orderList	= new ArrayList<OrderBean>();		// 全部订单列表
	private boolean				isEdit		= false;							// 编辑状态:true.编辑，false.不编辑
	/**
	 * Number of pages loaded so far, and getOrderList requests page + 1. Example: after the first
	 * successful load page is 1, so the next pull-up requests page 2. Resetting page to 0 makes
	 * the next response replace the list instead of appending to it.
	 */
	private int 				page		= 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is inflated and initUI runs only on the first call, and later calls return
		// the cached view and its listeners.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_order, null);
			mActivity = getActivity();
			initUI();
		}
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The login flag is read on every resume, so the list reloads each time the user returns
		// from the pay, comment or detail screens.
		boolean isLogin = SharedPreUtils.getBoolean("share_is_login", false);
		if (isLogin) {
			// Pulling is disabled while the first page loads, and getOrderList re-enables it as
			// BOTH or PULL_FROM_START once a result arrives.
			lv_content.setMode(PullToRefreshBase.Mode.DISABLED);
			page = 0;
			getOrderList();
		} else {
			// When logged out, the list is cleared and shown empty with no request.
			orderList.clear();
			showList();
		}
	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		tv_edit = (TextView) rootView.findViewById(R.id.tv_fragment_order_edit);
		tv_delete = (TextView) rootView.findViewById(R.id.tv_fragment_order_delete);
		tv_cancel = (TextView) rootView.findViewById(R.id.tv_fragment_order_cancel);
		tv_select_all = (TextView) rootView.findViewById(R.id.tv_fragment_order_select_all);
		lv_content = (ChiPullToRefreshListView) rootView.findViewById(R.id.lv_fragment_order_content);

		tv_edit.setOnClickListener(this);
		tv_delete.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		tv_select_all.setOnClickListener(this);
		
		// OnRefreshListener2 gives separate callbacks for pulling down and pulling up.
		lv_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull-down resets paging so the response replaces the list with the first page.
				page = 0;
				getOrderList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull-up keeps page unchanged, so the next page is appended.
				getOrderList();
			}
		});
	}

	/**
	 * 获取订单列表
	 */
	private void getOrderList() {
		// Shows the loading indicator, and every outcome below ends it with onRefreshComplete,
		// through the finally block or onFailure.
		lv_content.setRefreshing();
		String url = "http://203.0.113.10//index.php?controller=app&action=myorderinfo";
		RequestParams params = new RequestParams();
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		params.put("page", page + 1);
		HttpClientUtil.getInstance(mActivity).post(mActivity, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String string = new String(responseBody);
				try {
					JSONObject info = new JSONObject(string);
					// A missing code becomes -1 and counts as failure, and in that case the list
					// and page stay as they were.
					int code = info.optInt("code", -1);
					if (code == 0) {
						// page is incremented before the check, so the list is cleared only for a
						// first-page response. Example: after a pull-down page goes from 0 to 1
						// and the list is cleared, while after a pull-up it goes from 1 to 2 and
						// the rows are appended.
						page ++;
						if (page <= 1) {
							orderList.clear();
						}
						// If "result" is missing or is not an array, getJSONArray throws a
						// JSONException, which is caught below, and the finally block still ends
						// the refresh.
						JSONArray result = info.getJSONArray("result");
						if (result != null) {
							for (int i = 0; i < result.length(); i++) {
								JSONObject orderObj = result.getJSONObject(i);
								OrderBean orderBean = new OrderBean();
								orderBean.setId(orderObj.optString("id", ""));
								orderBean.setOrderNumber(orderObj.optString("order_no", ""));
								orderBean.setGasolineLabel(orderObj.optString("goods_id", ""));
								orderBean.setUserId(orderObj.optString("user_id", ""));
								orderBean.setOrderState(orderObj.optString("status", ""));
								orderBean.setPayStatus(orderObj.optString("pay_status", ""));
								orderBean.setDueTime(orderObj.optString("due_time", ""));
								orderBean.setPlateNumber(orderObj.optString("car_num", ""));
								orderBean.setContact(orderObj.optString("accept_name", ""));
								orderBean.setPhone(orderObj.optString("mobile", ""));
								orderBean.setAddress(orderObj.optString("address", ""));
								orderBean.setRemark(orderObj.optString("postscript", ""));
								orderBean.setOrderAmount(orderObj.optString("order_amount", ""));
								orderBean.setRealAmount(orderObj.optString("real_amount", ""));
								orderBean.setInvoice(orderObj.optString("invoice", ""));
								orderBean.setInvoiceTitle(orderObj.optString("invoice_title", ""));
								orderBean.setInvoiceAddress(orderObj.optString("invoice_address", ""));
								orderBean.setType(orderObj.optString("type", ""));
								orderBean.setCarBrand(orderObj.optString("car_brand", ""));
								orderBean.setModel(orderObj.optString("model", ""));
								orderBean.setCarColor(orderObj.optString("car_color", ""));
								orderBean.setSendPhone(orderObj.optString("phone", ""));
								orderBean.setLongitude(orderObj.optString("longitude", ""));
								orderBean.setLatitude(orderObj.optString("latitude", ""));
								orderBean.setStaffId(orderObj.optString("staff_id", ""));
								orderBean.setCommentState(orderObj.optString("comment_status", ""));
								// Without a fallback, optString returns an empty string when the
								// key is absent. getView handles that case for the car position
								// through its catch block.
								orderBean.setCar_longitude(orderObj.optString("car_longitude"));
								orderBean.setCar_latitude(orderObj.optString("car_latitude"));
								// Selection exists only on the client, so every freshly loaded
								// order starts unselected.
								orderBean.setSelect(false);
								orderList.add(orderBean);
							}
							
							// An empty page means nothing more is available, so pull-up is turned
							// off and only pull-down stays. A non-empty page enables both
							// directions.
							if (result.length() == 0) {
								lv_content.onRefreshComplete();
								lv_content.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							} else {
								lv_content.setMode(PullToRefreshBase.Mode.BOTH);
							}
						}
						
						// 刷新界面
						showList();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					lv_content.onRefreshComplete();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				lv_content.onRefreshComplete();
			}
		});
	}

	/**
	 * 显示列表
	 */
	private void showList() {
		// The adapter is created and attached on the first call, and later calls only notify it,
		// because it reads orderList directly.
		if (adapter == null) {
			adapter = new OrderListAdapter();
			lv_content.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 确定取消提示
	 * @param orderId
	 */
	private void cancelOrderRemind(final String orderId) {
		// The cancel request is sent only when the user confirms, and the dialog is hidden in both
		// cases.
		RemindDialogUtil.showRemindDialog(mActivity, "确定取消订单吗？", new RemindDialogUtil.DialogCallBack() {

			@Override
			public void clickYes() {
				cancelOrder(orderId);
				RemindDialogUtil.hideRemindDialog();
			}

			@Override
			public void clickCancel() {
				RemindDialogUtil.hideRemindDialog();
			}
		});
	}
	
	/**
	 * 取消订单
	 * @param orderId
	 */
	private void cancelOrder(final String orderId) {
		String url = "http://203.0.113.10//index.php?controller=app&action=cancelorder";
		RequestParams params = new RequestParams();
		params.put("id", orderId);
		HttpClientUtil.getInstance(mActivity).post(mActivity, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String string = new String(responseBody);
				try {
					JSONObject info = new JSONObject(string);
					int code = info.optInt("code", -1);
					// On success the local bean is marked state "2" instead of refetching. The row
					// then renders as failed and becomes selectable for deletion.
					if (code == 0) {
						for (OrderBean bean : orderList) {
							if (TextUtils.equals(orderId, bean.getId())) {
								bean.setOrderState("2");
								break;
							}
						}
						
						// 刷新界面
						showList();
					}
					
					// The server message is shown for both success and error codes. If "message"
					// is missing, getString throws, the exception is caught, and no toast appears.
					Toast.makeText(mActivity, info.getString("message"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// The progress dialog is hidden whatever the parse outcome.
					MyProgressDialog.dialogHide();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(mActivity, "取消订单失败", Toast.LENGTH_SHORT).show();
				MyProgressDialog.dialogHide();
			}
		});
	}
	
	/**
	 * 确定删除订单提示
	 */
	private void deleteOrderRemind() {
		// 获取要删除的订单个数
		int selectNum = 0;
		// Counts the selected orders, both to refuse an empty delete and to put the count in the
		// prompt.
		for (OrderBean bean : orderList) {
			if (bean.isSelect()) {
				selectNum++;
			}
		}
		
		// With nothing selected the user only gets a toast, and no dialog or request follows.
		if(selectNum <= 0) {
			Toast.makeText(mActivity, "请先选择订单", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The prompt includes the count. Example: with 3 selected rows it asks about deleting 3
		// orders.
		RemindDialogUtil.showRemindDialog(mActivity, "确定要删除这" + selectNum + "个订单？", new RemindDialogUtil.DialogCallBack() {

			@Override
			public void clickYes() {
				deleteOrder();
				RemindDialogUtil.hideRemindDialog();
			}

			@Override
			public void clickCancel() {
				RemindDialogUtil.hideRemindDialog();
			}
		});
	}
	
	/**
	 * 删除订单
	 */
	private void deleteOrder() {
		// Collects the ids of every selected order so they can be sent in one request.
		ArrayList<String> selectIds = new ArrayList<String>();
		for (OrderBean bean : orderList) {
			if (bean.isSelect()) {
				selectIds.add(bean.getId());
			}
		}
		
		String url = "http://203.0.113.10//index.php?controller=app&action=oil_goods_del";
		RequestParams params = new RequestParams();
		params.put("id", selectIds);
		HttpClientUtil.getInstance(mActivity).post(mActivity, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String string = new String(responseBody);
				try {
					JSONObject info = new JSONObject(string);
					int code = info.optInt("code", -1);
					// On success the screen leaves edit mode exactly as the cancel button does:
					// the edit button shows and the other three buttons hide.
					if (code == 0) {
						// 恢复编辑初始状态
						isEdit = false;
						tv_edit.setVisibility(View.VISIBLE);
						tv_delete.setVisibility(View.GONE);
						tv_cancel.setVisibility(View.GONE);
						tv_select_all.setVisibility(View.GONE);
						
						// 重新组成订单列表
						ArrayList<OrderBean> newOrderList = new ArrayList<OrderBean>();
						// The unselected beans are copied aside and then put back into the same
						// orderList instance, because the adapter reads that field.
						for (OrderBean bean : orderList) {
							if(!bean.isSelect()) {
								newOrderList.add(bean);
							}
						}
						
						orderList.clear();
						orderList.addAll(newOrderList);
						
						// 更新列表
						showList();
					}
					
					Toast.makeText(mActivity, info.getString("message"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					MyProgressDialog.dialogHide();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// The same failure toast is used as in cancelOrder, and selections are kept, so
				// the user can retry.
				Toast.makeText(mActivity, "取消订单失败", Toast.LENGTH_SHORT).show();
				MyProgressDialog.dialogHide();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_fragment_order_edit: // 编辑
			// Entering edit mode swaps the edit button for the delete, cancel and select-all
			// buttons. showList then re-renders the rows so their select icons appear.
			isEdit = true;
			tv_edit.setVisibility(View.GONE);
			tv_delete.setVisibility(View.VISIBLE);
			tv_cancel.setVisibility(View.VISIBLE);
			tv_select_all.setVisibility(View.VISIBLE);

			showList();
			break;
		case R.id.tv_fragment_order_cancel: // 取消
			isEdit = false;
			tv_edit.setVisibility(View.VISIBLE);
			tv_delete.setVisibility(View.GONE);
			tv_cancel.setVisibility(View.GONE);
			tv_select_all.setVisibility(View.GONE);
			
			// Leaving edit mode clears every selection, so old choices do not carry into the next
			// edit session.
			for (OrderBean bean : orderList) {
				bean.setSelect(false);
			}

			showList();
			break;
		case R.id.tv_fragment_order_delete: // 删除
			deleteOrderRemind();
			break;
		case R.id.tv_fragment_order_select_all:	// 全选
			// Select-all marks only orders in state "2" or "5", the same rule a row tap applies.
			// It never unselects anything.
			for (OrderBean bean : orderList) {
				if ("2".equals(bean.getOrderState()) || "5".equals(bean.getOrderState())) {
					bean.setSelect(true);
				}
			}
			
			showList();
			break;

		default:
			break;
		}
	}

	/**
	 * Binds rows straight from orderList and uses each row's position as its id.
	 */
	class OrderListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return orderList.size();
		}

		@Override
		public OrderBean getItem(int position) {
			return orderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are recycled through a ViewHolder kept in the row's tag. For that reason every
			// visibility below is reset on each bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_order_list, null);
				holder = new ViewHolder();
				holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_item_order_select);
				holder.tv_plate_number = (TextView) convertView.findViewById(R.id.tv_item_order_plate_number);
				holder.tv_order_numner = (TextView) convertView.findViewById(R.id.tv_item_order_order_number);
				holder.tv_gas_number = (TextView) convertView.findViewById(R.id.tv_item_order_gas_number);
				holder.tv_money = (TextView) convertView.findViewById(R.id.tv_item_order_money);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_item_order_time);
				holder.tv_state = (TextView) convertView.findViewById(R.id.tv_item_order_state);
				holder.rl_option = (RelativeLayout) convertView.findViewById(R.id.rl_item_order_option);
				holder.iv_state = (ImageView) convertView.findViewById(R.id.iv_item_order_state);
				holder.tv_option = (TextView) convertView.findViewById(R.id.tv_item_order_option);
				holder.mv_map = (TextureMapView) convertView.findViewById(R.id.mv_item_order_map);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The bean is captured as final so the click listeners below act on this row's order.
			final OrderBean orderBean = getItem(position);
			
			// 是否显示选择图标
			holder.iv_select.setVisibility(isEdit ? View.VISIBLE : View.GONE);
			
			// 是否选择
			holder.iv_select.setSelected(orderBean.isSelect());
			
			holder.tv_plate_number.setText(orderBean.getPlateNumber());
			holder.tv_order_numner.setText(orderBean.getOrderNumber());
			
			// Goods id "2" shows 95#, and any other value, including an empty one, shows 92#.
			if("2".equals(orderBean.getGasolineLabel())){
				holder.tv_gas_number.setText("95#");
			}else{
				holder.tv_gas_number.setText("92#");
			}
			
			// The fill-up text is shown as-is, and any other amount gets a ¥ prefix.
			if("加满".equals(orderBean.getRealAmount())){
				holder.tv_money.setText(orderBean.getRealAmount());
			}else{
				holder.tv_money.setText("￥"+orderBean.getRealAmount());
			}
			 
			holder.tv_time.setText(orderBean.getDueTime());
			
			// Restores the default layout, since a recycled row may still show the map or have a
			// hidden option button from an earlier binding.
			holder.rl_option.setVisibility(View.VISIBLE);
			holder.mv_map.setVisibility(View.GONE);
			holder.iv_state.setVisibility(View.VISIBLE);
			holder.tv_option.setVisibility(View.VISIBLE);
			
			if ("1".equals(orderBean.getOrderState())) { // 未接单
				holder.tv_state.setText("未接单");
				holder.iv_state.setImageResource(R.drawable.order_state_un);
				holder.tv_option.setText("取消订单");
			} else if ("2".equals(orderBean.getOrderState())) { // 已取消
				holder.tv_state.setText("交易失败");
				holder.iv_state.setImageResource(R.drawable.order_state_fail);
				holder.tv_option.setVisibility(View.GONE);
			} else if ("3".equals(orderBean.getOrderState())) { // 派送中
				holder.tv_state.setText("派送中");
				holder.tv_option.setText("派送员位置");
				holder.iv_state.setVisibility(View.GONE);
				holder.mv_map.setVisibility(View.VISIBLE);
				holder.mv_map.showZoomControls(false);
				holder.mv_map.showScaleControl(false);
				// The map view's second child is hidden when it is an image or a zoom control.
				View child = holder.mv_map.getChildAt(1);
				if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
					child.setVisibility(View.INVISIBLE);
				}
				
				BaiduMap baiduMap = holder.mv_map.getMap();
				// Removes markers left by whatever order this recycled map showed before.
				baiduMap.clear();
				String strLongitude = orderBean.getLongitude();
				String strLatitude = orderBean.getLatitude();
				String car_latitude = orderBean.getCar_latitude();
				String car_longitude = orderBean.getCar_longitude();
				
				// Nothing is drawn when either order coordinate is empty or the literal text
				// "null".
				if (!TextUtils.isEmpty(strLatitude) && !"null".equals(strLatitude) 
						&& !TextUtils.isEmpty(strLongitude) && !"null".equals(strLongitude)) {
					try {
						LatLng latLng = new LatLng(Double.parseDouble(strLatitude), Double.parseDouble(strLongitude));
						// Centers the map at zoom level 16 on the order's own location, and the
						// order marker goes there.
						MapStatus mMapStatus = new MapStatus.Builder().zoom(16).target(latLng).build();
						MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
						baiduMap.setMapStatus(mMapStatusUpdate);

						BitmapDescriptor promark = BitmapDescriptorFactory.fromResource(R.drawable.map_local_car);
						OverlayOptions oomarker = new MarkerOptions().position(latLng).icon(promark).zIndex(0).draggable(false);
						baiduMap.addOverlay(oomarker);
						
						// The car marker is skipped only when a coordinate is exactly "0.000000".
						// An empty car value fails parseDouble, and the catch block keeps the
						// order marker already added.
						if(!car_longitude.equals("0.000000")&&!car_latitude.equals("0.000000")){
							LatLng latLngs = new LatLng(Double.parseDouble(car_latitude), Double.parseDouble(car_longitude));
							 
							BitmapDescriptor promarks = BitmapDescriptorFactory.fromResource(R.drawable.map_local_4);
							OverlayOptions oomarkers = new MarkerOptions().position(latLngs).icon(promarks).zIndex(0).draggable(false);
							baiduMap.addOverlay(oomarkers);
						}
						

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if ("4".equals(orderBean.getOrderState())) { // 待支付
				holder.tv_state.setText("待支付");
				holder.iv_state.setImageResource(R.drawable.order_state_pay);
				holder.tv_option.setText("去支付");
			} else if ("5".equals(orderBean.getOrderState())) { // 交易完成
				holder.tv_state.setText("交易完成");
				holder.iv_state.setImageResource(R.drawable.order_state_success);
				// Comment state "1" only changes the label, and tapping still opens the comment
				// screen with the state passed along.
				if ("1".equals(orderBean.getCommentState())) { // 已评价
					holder.tv_option.setText("已评价");
				} else { // 未评价
					holder.tv_option.setText("评价订单");
				}
			}
			
			// The option listener is reattached on every bind so it always refers to this row's
			// bean. State "2" hides the button and has no branch.
			holder.tv_option.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if("1".equals(orderBean.getOrderState())) { // 未接单 - 取消订单
						cancelOrderRemind(orderBean.getId());
					} else if("3".equals(orderBean.getOrderState())){ // 派送中 - 查看地图
						Intent intent = new Intent(mActivity, DetailsMapActivity.class);
						// The delivery map screen receives the list position, while the other
						// screens receive the order id.
						intent.putExtra("position", position);
						startActivity(intent);
					} else if("4".equals(orderBean.getOrderState())){ // 待支付 - 去支付
						Intent intent = new Intent(mActivity, OrderPayActivity.class);
						intent.putExtra("id", orderBean.getId());
						mActivity.startActivity(intent);
					} else if("5".equals(orderBean.getOrderState())){ // 交易完成 - 评价订单
						Intent intent = new Intent(mActivity, CommentActivity.class);
						intent.putExtra("orderId", orderBean.getId());
						intent.putExtra("orderNo", orderBean.getOrderNumber());
						intent.putExtra("commentState", orderBean.getCommentState());
						mActivity.startActivity(intent);
					}
				}
			});
			
			// A final copy of the holder lets the row listener update the icon directly, without
			// calling notifyDataSetChanged.
			final ViewHolder clickHolder = holder;
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In edit mode a tap toggles selection only for failed or completed orders,
					// and other rows ignore it. Outside edit mode, state "3" opens the order-state
					// screen and every other state opens the detail screen.
					if (isEdit) {
						if ("2".equals(orderBean.getOrderState()) || "5".equals(orderBean.getOrderState())) { // 交易失败或者交易完成的订单，可以删除
							orderBean.setSelect(!orderBean.isSelect());
							clickHolder.iv_select.setSelected(orderBean.isSelect());
						}
					} else {
						if("3".equals(orderBean.getOrderState())) {
							Intent intent = new Intent(mActivity, OrderStateActivity.class);
							intent.putExtra("id", orderBean.getId());
							mActivity.startActivity(intent);
						} else {
							Intent intent = new Intent(mActivity, OrderDetailActivity.class);
							intent.putExtra("id", orderBean.getId());
							mActivity.startActivity(intent);
						}
					}

				}
			});
			
			return convertView;
		}
		
		/**
		 * Caches the row's child views so findViewById runs only when a row is first inflated.
		 */
		class ViewHolder {
			ImageView		iv_select;			// 选择-已选择或者未选择
			TextView		tv_plate_number;	// 车牌号
			TextView		tv_order_numner;	// 订单号
			TextView		tv_gas_number;		// 汽油型号
			TextView		tv_money;			// 金额
			TextView		tv_time;			// 加油时间
			TextView		tv_state;			// 订单状态
			RelativeLayout	rl_option;			// 操作区域
			ImageView		iv_state;			// 订单状态对应图标
			TextView		tv_option;			// 订单操作
			TextureMapView	mv_map;
		}
	}
}
