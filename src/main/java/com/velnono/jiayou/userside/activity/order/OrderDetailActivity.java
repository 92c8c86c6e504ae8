/*
 * Shows one fuel delivery order and lets the user act on it according to its status. onCreate
 * reads the order id from the launching intent, binds views and listeners, and fetches the service
 * phone once. onResume and pull-to-refresh each reload the order, so the screen catches up after
 * the user comes back from the pay, progress, comment or invoice screens. Each successful order
 * reply is parsed into mOrderBean, which showOrderDetail renders and onClick later reads to choose
 * which screen to open or which number to dial. Cancelling goes through a confirm dialog and a
 * cancel request, and reloads the order when the server reports success.
 */
package com.velnono.jiayou.userside.activity.order;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.activity.mine.AddInvoiceActivity;
import com.velnono.jiayou.userside.bean.OrderBean;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.RemindDialogUtil;
import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情
 */
public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Its spinner is stopped by every outcome of the order request: success, parse error and
     * failure.
     */
    private SwipeRefreshLayout srl_content;//下拉刷新
    /**
     * Holds the latest parsed order and stays null until the first successful load. Each
     * successful reply replaces it with a new bean, which showOrderDetail and onClick both read.
     */
    private OrderBean mOrderBean;
    /**
     * Sent as the "id" parameter of both the detail request and the cancel request. It is null if
     * the launching intent carries no "id" extra.
     */
    private String id;//订单id
    private TextView tv_order_number;
    private TextView tv_order_state;
    private TextView tv_delivery_phone;
    private TextView tv_option;
    private TextView tv_plate_number;
    private TextView tv_gasoline_label;
    private TextView tv_oil_quantity;
    private TextView tv_estimated_time;
    private TextView tv_money;
    private TextView tv_contact;
    private TextView tv_phone;
    private TextView tv_address;
    private TextView tv_remark;
    private TextView tv_apply_invoice;
    private ImageView iv_building1;
    private ImageView iv_building2;
    private ImageView iv_building3;
    private LinearLayout ll_invoice;
    private TextView tv_invoice_title;
    private TextView tv_invoice_address;
    /**
     * Filled asynchronously by getServiceInfo. Until then it stays null, so tapping the service
     * phone does nothing.
     */
    private String servicePhone;
    /**
     * Rebuilt on every render from the landmark paths, each prefixed with the server host.
     */
    private ArrayList<String> list_url;//图片url

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // Read before any request goes out, because onResume sends it with the detail request.
        id = getIntent().getStringExtra("id");
        initUI();
        initListener();
        // Fetched only once per creation, unlike the order, which reloads on every resume.
        getServiceInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate re-fetches the order each time the screen returns
        // to the foreground. Status and option text then reflect changes made in the screens
        // launched from onClick.
        getOrderDetail();
    }

    /**
     * 初始化控件
     */
    private void initUI() {
        ((TextView) findViewById(R.id.tv_layout_title)).setText(R.string.order);
        // The back arrow is hidden by default in the shared title layout. Its click reaches
        // onClick, which finishes this screen.
        ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        srl_content = (SwipeRefreshLayout) findViewById(R.id.srl_order_detail);
        tv_order_number = (TextView) findViewById(R.id.tv_order_detail_order_number);
        tv_order_state = (TextView) findViewById(R.id.tv_order_detail_order_state);
        tv_delivery_phone = (TextView) findViewById(R.id.tv_order_detail_delivery_phone);
        tv_option = (TextView) findViewById(R.id.tv_order_detail_option);
        tv_plate_number = (TextView) findViewById(R.id.tv_order_detail_plate_number);
        tv_gasoline_label = (TextView) findViewById(R.id.tv_order_detail_gasoline_label);
        tv_oil_quantity = (TextView) findViewById(R.id.tv_order_detail_oil_quantity);
        tv_estimated_time = (TextView) findViewById(R.id.tv_order_detail_estimated_time);
        tv_money = (TextView) findViewById(R.id.tv_order_detail_money);
        tv_contact = (TextView) findViewById(R.id.tv_order_detail_contact);
        tv_phone = (TextView) findViewById(R.id.tv_order_detail_phone_number);
        tv_address = (TextView) findViewById(R.id.tv_order_detail_address);
        tv_remark = (TextView) findViewById(R.id.tv_order_detail_remark);
        iv_building1 = (ImageView) findViewById(R.id.iv_order_detail_nearby_building1);
        iv_building2 = (ImageView) findViewById(R.id.iv_order_detail_nearby_building2);
        iv_building3 = (ImageView) findViewById(R.id.iv_order_detail_nearby_building3);
        tv_apply_invoice = (TextView) findViewById(R.id.tv_order_detail_apply_invoice);
        ll_invoice = (LinearLayout) findViewById(R.id.ll_order_detail_invoice);
        tv_invoice_title = (TextView) findViewById(R.id.tv_order_detail_invoice_title);
        tv_invoice_address = (TextView) findViewById(R.id.tv_order_detail_invoice_address);
    }

    /**
     * 初始化监听
     */
    private void initListener() {
        // All clickable views share this activity as their listener, and onClick dispatches on the
        // view id.
        tv_delivery_phone.setOnClickListener(this);
        tv_option.setOnClickListener(this);
        tv_apply_invoice.setOnClickListener(this);
        ll_invoice.setOnClickListener(this);
        // The service phone view is looked up only here and never kept in a field, since only its
        // clicks matter.
        findViewById(R.id.tv_order_detail_service_phone).setOnClickListener(this);
        //下拉刷新
        srl_content.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reuses the same request as onResume. The spinner is cleared in that
                // request's callbacks.
                getOrderDetail();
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
        // AsyncHttpResponseHandler delivers its callbacks on the thread that created it, here the
        // main thread, so the callbacks can touch views directly.
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset.
                String string = new String(responseBody);
                try {
                    JSONObject info = new JSONObject(string);
                    // A missing "code" defaults to -1 and counts as failure. Any non-zero code
                    // leaves the previous bean and views untouched and shows no message.
                    int code = info.optInt("code", -1);
                    if (code == 0) {
                        // getJSONObject throws JSONException when "result" is absent or is not an
                        // object. That lands in the catch, which shows the failure toast.
                        JSONObject result = info.getJSONObject("result");
                        if (result != null) {
                            mOrderBean = new OrderBean();
                            // Each field is read with optString and an empty default, so a missing
                            // key becomes "" rather than null.
                            mOrderBean.setId(result.optString("id", ""));
                            mOrderBean.setOrderNumber(result.optString("order_no", ""));
                            // goods_id is stored as the gasoline label. showOrderDetail maps "2"
                            // to 95# and any other value to 92#.
                            mOrderBean.setGasolineLabel(result.optString("goods_id", ""));
                            mOrderBean.setUserId(result.optString("user_id", ""));
                            mOrderBean.setOrderState(result.optString("status", ""));
                            mOrderBean.setPayStatus(result.optString("pay_status", ""));
                            mOrderBean.setDueTime(result.optString("due_time", ""));
                            mOrderBean.setPlateNumber(result.optString("car_num", ""));
                            mOrderBean.setContact(result.optString("accept_name", ""));
                            mOrderBean.setPhone(result.optString("mobile", ""));
                            mOrderBean.setAddress(result.optString("address", ""));
                            mOrderBean.setRemark(result.optString("postscript", ""));
                            mOrderBean.setOrderAmount(result.optString("order_amount", ""));
                            mOrderBean.setRealAmount(result.optString("real_amount", ""));
                            mOrderBean.setInvoice(result.optString("invoice", ""));
                            // isNull is checked first because optString returns the text "null"
                            // for a JSON null. This way a null title or address becomes Java null,
                            // and showOrderDetail's isEmpty check treats it like an empty one.
                            mOrderBean.setInvoiceTitle(result.isNull("invoice_title") ? null : result.optString("invoice_title"));
                            mOrderBean.setInvoiceAddress(result.isNull("invoice_address") ? null : result.optString("invoice_address"));
                            mOrderBean.setType(result.optString("type", ""));
                            mOrderBean.setCarBrand(result.optString("car_brand", ""));
                            mOrderBean.setModel(result.optString("model", ""));
                            mOrderBean.setCarColor(result.optString("car_color", ""));
                            // Up to three landmark paths are kept in order and empty ones are
                            // skipped, so the list holds 0 to 3 entries. A missing landmark shifts
                            // later ones forward: if landmark is empty and landmark2 is "a.jpg",
                            // the list is ["a.jpg"], which fills the first image slot.
                            ArrayList<String> buildingImg = new ArrayList<>();
                            String landmark = result.optString("landmark", "");
                            String landmark2 = result.optString("landmark2", "");
                            String landmark3 = result.optString("landmark3", "");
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
                            mOrderBean.setPayType(result.optString("pay_type", ""));
                            mOrderBean.setSendPhone(result.optString("phone", ""));
                            mOrderBean.setLongitude(result.optString("longitude", ""));
                            mOrderBean.setLatitude(result.optString("latitude", ""));
                            mOrderBean.setStaffId(result.optString("staff_id", ""));
                            mOrderBean.setCommentState(result.optString("comment_status", ""));
                            mOrderBean.setSelect(false);
                        }
                        // Rendering is reached only for code 0.
                        showOrderDetail();//订单详情
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(OrderDetailActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
                } finally {
                    // The finally stops the spinner whether parsing succeeded, threw, or found a
                    // non-zero code.
                    srl_content.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request only stops the spinner. The previous content stays on screen
                // and no message is shown.
                srl_content.setRefreshing(false);
            }
        });
    }

    /**
     * 获取服务电话
     */
    private void getServiceInfo() {
        String url = "http://203.0.113.55//index.php?controller=app&action=help";
        RequestParams params = new RequestParams();
        // A fixed help entry id is sent. The reply's result "name" field is then used as the
        // service phone number.
        params.put("id", "48");
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String string = new String(responseBody);
                try {
                    JSONObject info = new JSONObject(string);
                    int code = info.optInt("code", -1);
                    if (code == 0) {
                        JSONObject result = info.getJSONObject("result");
                        // Set only on code 0. Other codes and parse errors leave servicePhone as
                        // it was, without telling the user.
                        servicePhone = result.optString("name", "");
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
     * 显示订单详情
     */
    private void showOrderDetail() {
        // Guards the first render, when no successful reply has arrived yet.
        if (mOrderBean != null) {
            tv_order_number.setText(mOrderBean.getOrderNumber());
            // Visibility is reset to the default before branching on status, so a refresh that
            // changes the status does not keep views from the old one. Each branch then hides what
            // it does not need. A status outside 1 to 5 keeps the option button and the driver
            // phone visible with their earlier text.
            tv_option.setVisibility(View.VISIBLE);
            tv_delivery_phone.setVisibility(View.VISIBLE);
            tv_apply_invoice.setVisibility(View.GONE);
            ll_invoice.setVisibility(View.GONE);
            if ("1".equals(mOrderBean.getOrderState())) {//未接单
                tv_order_state.setText("未接单");
                tv_option.setText("取消订单");
                tv_delivery_phone.setVisibility(View.GONE);
            } else if ("2".equals(mOrderBean.getOrderState())) {//交易失败
                tv_order_state.setText("交易失败");
                tv_option.setVisibility(View.GONE);
                tv_delivery_phone.setVisibility(View.GONE);
            } else if ("3".equals(mOrderBean.getOrderState())) {//派送中
                tv_order_state.setText("派送中");
                tv_option.setText("查看进度");
            } else if ("4".equals(mOrderBean.getOrderState())) {//待支付
                tv_order_state.setText("待支付");
                tv_option.setText("去支付");
            } else if ("5".equals(mOrderBean.getOrderState())) {//交易完成
                tv_order_state.setText("交易完成");
                if ("1".equals(mOrderBean.getCommentState())) {//已评论
                    tv_option.setText("查看评价");
                } else {//未评论
                    tv_option.setText("去评价");
                }
                // Pay type "1" hides the invoice block, and the apply button is already hidden by
                // the reset. Otherwise the invoice block shows only when both title and address
                // are non-empty. If only one of them is set, the apply button shows instead.
                if ("1".equals(mOrderBean.getPayType())) {
                    ll_invoice.setVisibility(View.GONE);
                } else {
                    if (!TextUtils.isEmpty(mOrderBean.getInvoiceTitle()) && !TextUtils.isEmpty(mOrderBean.getInvoiceAddress())) {//已开发票
                        tv_apply_invoice.setVisibility(View.GONE);
                        ll_invoice.setVisibility(View.VISIBLE);
                        tv_invoice_title.setText(mOrderBean.getInvoiceTitle());
                        tv_invoice_address.setText(mOrderBean.getInvoiceAddress());
                    } else {//未开发票
                        tv_apply_invoice.setVisibility(View.VISIBLE);
                        ll_invoice.setVisibility(View.GONE);
                    }
                }
            }
            tv_plate_number.setText(mOrderBean.getPlateNumber());
            // Only "2" gives 95#, so an empty or unknown goods_id shows 92#.
            if ("2".equals(mOrderBean.getGasolineLabel())) {//95#
                tv_gasoline_label.setText("95#");
            } else {//92#
                tv_gasoline_label.setText("92#");
            }
            // The amount is either the literal fill-up text, shown as is, or a sum shown with a
            // yuan sign. For example, "200" is shown as "￥200".
            if ("加满".equals(mOrderBean.getOrderAmount())) {
                tv_oil_quantity.setText(mOrderBean.getOrderAmount());
            } else {
                tv_oil_quantity.setText("￥" + mOrderBean.getOrderAmount());
            }
            tv_estimated_time.setText(mOrderBean.getDueTime());
            // The real amount is shown without a currency sign. onClick also parses it as a number
            // for the invoice threshold.
            tv_money.setText(mOrderBean.getRealAmount());
            tv_contact.setText(mOrderBean.getContact());
            tv_phone.setText(mOrderBean.getPhone());
            tv_address.setText(mOrderBean.getAddress());
            tv_remark.setText(mOrderBean.getRemark());
            //附近地标
            ArrayList<String> buildingImg = mOrderBean.getBuildingList();
            //图片url
            list_url = new ArrayList<>();
            for (int i = 0; i < buildingImg.size(); i++) {
                String url = "http://203.0.113.55/" + buildingImg.get(i);
                list_url.add(url);
            }
            // Each of the three image views is loaded only if the list has that many entries. With
            // two landmarks, iv_building1 and iv_building2 load and iv_building3 is left as it
            // was.
            if (buildingImg != null) {
                if (buildingImg.size() > 0) {
                    Glide.with(this).load("http://203.0.113.55/" + buildingImg.get(0)).into(iv_building1);
                }
                if (buildingImg.size() > 1) {
                    Glide.with(this).load("http://203.0.113.55/" + buildingImg.get(1)).into(iv_building2);
                }
                if (buildingImg.size() > 2) {
                    Glide.with(this).load("http://203.0.113.55/" + buildingImg.get(2)).into(iv_building3);
                }
            }
        }
    }

    /**
     * 取消订单提醒
     */
    private void cancelOrderRemind() {
        // Yes cancels the order and then hides the dialog. Cancel only hides it.
        RemindDialogUtil.showRemindDialog(this, "确定取消订单吗？", new RemindDialogUtil.DialogCallBack() {
            @Override
            public void clickYes() {
                cancelOrder();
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
     */
    private void cancelOrder() {
        String url = "http://203.0.113.55//index.php?controller=app&action=cancelorder";
        RequestParams params = new RequestParams();
        // Cancels the order this screen was opened with, using the intent id rather than the
        // bean's id.
        params.put("id", id);
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String string = new String(responseBody);
                try {
                    JSONObject info = new JSONObject(string);
                    int code = info.optInt("code", -1);
                    if (code == 0) {
                        // Reloading re-renders with the new status, so the option button stops
                        // offering cancellation if the server changed it.
                        getOrderDetail();//刷新订单详情
                    }
                    // The server's message is shown for both success and error codes. getString
                    // throws if "message" is missing, and that skips the toast.
                    Toast.makeText(OrderDetailActivity.this, info.getString("message"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Hides the shared progress dialog on every outcome, success or error, here
                    // and in onFailure.
                    MyProgressDialog.dialogHide();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(OrderDetailActivity.this, "取消订单失败", Toast.LENGTH_SHORT).show();
                MyProgressDialog.dialogHide();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_order_detail_delivery_phone://联系司机
                if (!TextUtils.isEmpty(mOrderBean.getSendPhone())) {
                    // ACTION_CALL places the call directly, which needs the CALL_PHONE permission.
                    // An empty driver number does nothing.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mOrderBean.getSendPhone()));
                    startActivity(intent);
                }
                break;
            case R.id.tv_order_detail_service_phone://服务电话
                if (!TextUtils.isEmpty(servicePhone)) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + servicePhone));
                    startActivity(intent);
                }
                break;
            case R.id.tv_order_detail_option:
                // Branches on the same status values as showOrderDetail, so each action matches
                // the button text. Status 2 does nothing, and its button is hidden anyway.
                if ("1".equals(mOrderBean.getOrderState())) {//未接单
                    cancelOrderRemind();
                } else if ("2".equals(mOrderBean.getOrderState())) {//交易失败
                } else if ("3".equals(mOrderBean.getOrderState())) {//派送中
                    // The progress screen receives the order id under the key "id".
                    Intent intent = new Intent(this, OrderStateActivity.class);
                    intent.putExtra("id", mOrderBean.getId());
                    startActivity(intent);
                } else if ("4".equals(mOrderBean.getOrderState())) {//待支付
                    Intent intent = new Intent(this, OrderPayActivity.class);
                    intent.putExtra("id", mOrderBean.getId());
                    startActivity(intent);
                } else if ("5".equals(mOrderBean.getOrderState())) {//交易完成
                    // The comment screen uses the key "orderId" rather than "id". It also receives
                    // the order number and the comment state that chose between the view and write
                    // texts.
                    Intent intent = new Intent(OrderDetailActivity.this, CommentActivity.class);
                    intent.putExtra("orderId", mOrderBean.getId());
                    intent.putExtra("orderNo", mOrderBean.getOrderNumber());
                    intent.putExtra("commentState", mOrderBean.getCommentState());
                    startActivity(intent);
                }
                break;
            case R.id.tv_order_detail_apply_invoice:
            // The apply button and the existing-invoice block open the same invoice screen. The
            // current title and address are passed along, and they are null when not set.
            case R.id.ll_order_detail_invoice:
                // The real amount is parsed as a double, and invoicing needs at least 100. For
                // example, "100.00" opens the invoice screen, while "99.5" shows the
                // minimum-amount toast.
                if (Double.parseDouble(mOrderBean.getRealAmount()) >= 100) {
                    Intent intent = new Intent(this, AddInvoiceActivity.class);
                    intent.putExtra("orderId", mOrderBean.getId());
                    intent.putExtra("type", 1);
                    intent.putExtra("invoice_title", mOrderBean.getInvoiceTitle());
                    intent.putExtra("invoice_address", mOrderBean.getInvoiceAddress());
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "订单金额满一百才可以开发票", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_layout_title_left:
                // Closing only finishes this activity. Requests still in flight are not cancelled
                // here.
                finish();
                break;
        }
    }
}
