/*
 * Home tab screen that loads an advert banner, a notice line and two oil prices once, and gates
 * the path to placing an order. onCreateView inflates and caches the layout, sizes the banner,
 * then fires three independent async requests whose callbacks fill the views. onResume refreshes
 * isOrder and unpayOrderId from the order list, and a tap on the top area reads them to open an
 * order screen, the place-order popup or the login screen. Taps in the popup set gasoline_label
 * and money, showPopSelect repaints the choice, and toPlaceOrder checks the amount and starts the
 * order screen. The banner loops by mapping a very large page count onto the adverts, while a
 * self-reposting runnable and a touch listener drive and pause auto-advance.
 */
package com.velnono.jiayou.userside.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.order.OrderPayActivity;
import com.velnono.jiayou.userside.activity.order.OrderStateActivity;
import com.velnono.jiayou.userside.activity.order.PlaceOrderActivity;
import com.velnono.jiayou.userside.activity.other.LoginActivity;
import com.velnono.jiayou.userside.bean.AdvertBean;
import com.velnono.jiayou.userside.bean.OilPriceBean;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.ScreenUtils;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener: onClick dispatches by view id for the top area of the
 * page and for every control inside the place-order popup.
 */
public class HomepageFragment extends Fragment implements View.OnClickListener {
    /**
     * Activity 追溯
     */
    private Activity mActivity;
    /**
     * 页面布局
     */
    private View rootView;
    /**
     * 广告位控件
     */
    private ViewPager vp_banner;
    /**
     * 广告位dot 控件
     */
    private LinearLayout ll_dot;
    /**
     * 公告及油价控件
     */
    private TextView tv_notice, tv_oil, tv_oilprice, tv_oils, tv_oilprices;
    /**
     * 广告位图片集合
     */
    private ArrayList<ImageView> advertImgs = new ArrayList<>();
    /**
     * 广告位dot 集合
     */
    private ArrayList<View> dots = new ArrayList<>();
    /**
     * 广告位数据集合
     */
    private ArrayList<AdvertBean> advertList = new ArrayList<>();
    /**
     * Oil prices parsed from the oil_price response, in server order; only the first two entries
     * are shown. This class only ever appends to the list.
     */
    ArrayList<OilPriceBean> oillist = new ArrayList<OilPriceBean>();
    /**
     * 订单状态
     * <p/>
     * 0 没有订单，允许下单
     * <p/>
     * 1、3、4 有待处理订单，不允许下单
     */
    private int isOrder;
    /**
     * 待处理订单ID
     */
    private String unpayOrderId;
    /**
     * 下单pop
     */
    private PopupWindow placeOrderPop;
    /**
     * 下单popwindow所需属性
     */
    private int gasoline_label;
    /**
     * Selected amount option: 0 is the 200 choice, 1 the 300 choice, 2 the full choice, 3 the
     * custom amount typed in et_pop_money_other. It starts at 0, so the 200 option is the default.
     */
    private int money;
    /**
     * Popup views are looked up once, when showPlaceOrderPop first builds the popup; they stay
     * null until then, and showPopSelect and toPlaceOrder use them.
     */
    private TextView tv_pop_gasoline_label_92, tv_pop_gasoline_label_95, tv_pop_money_200, tv_pop_money_300, tv_pop_money_full;
    private EditText et_pop_money_other;

    /**
     * rootView is cached in the field, so when the fragment's view is created again the same view
     * is returned, and inflation, control lookup and the three network requests run once per
     * fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_homepage, null);
            mActivity = getActivity();
            initUI();
            // initUI must run before these requests because their callbacks write into the views
            // it looks up; the three requests do not depend on each other and may finish in any
            // order.
            getBannerInfo();
            getNotice();
            getoil_price();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order state is refreshed on every resume, so coming back from an order or login screen
        // updates isOrder before the next tap on the top area. When logged out only unpayOrderId
        // is cleared; isOrder keeps its last value, but onClick checks login before reading it.
        boolean isLogin = SharedPreUtils.getBoolean("share_is_login", false);
        if (isLogin) {
            getOrderList();
        } else {
            unpayOrderId = "";
        }
    }

    /**
     * 初始化控件
     */
    private void initUI() {
        vp_banner = (ViewPager) rootView.findViewById(R.id.vp_fragment_homepage_banner);
        ll_dot = (LinearLayout) rootView.findViewById(R.id.ll_fragment_homepage_banner_dot);
        tv_notice = (TextView) rootView.findViewById(R.id.tv_fragment_homepage_notice);
        // Tapping the top area is the entry to ordering; see the rl_fragment_homepage_top case in
        // onClick.
        rootView.findViewById(R.id.rl_fragment_homepage_top)
                .setOnClickListener(this);
        // 广告位高度根据屏幕宽度自适应
        RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) vp_banner
                .getLayoutParams();
        // Banner height is 27/64 of the screen width in integer math: a 1080-pixel-wide screen
        // gives 1080 * 27 = 29160, and 29160 / 64 = 455 pixels.
        layoutParams.height = ScreenUtils.getScreenWidth(mActivity) * 27 / 64;
        vp_banner.setLayoutParams(layoutParams);
        tv_oil = (TextView) rootView.findViewById(R.id.tv_fragment_homepage_oil);
        tv_oilprice = (TextView) rootView.findViewById(R.id.tv_fragment_homepage_oilprice);
        tv_oils = (TextView) rootView.findViewById(R.id.tv_fragment_homepage_oils);
        tv_oilprices = (TextView) rootView.findViewById(R.id.tv_fragment_homepage_oilprices);
    }

    //获取 公告等

    private void getNotice() {
        String url = "http://203.0.113.10//index.php?controller=app&action=announcement";
        HttpClientUtil.getInstance(mActivity).post(mActivity, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // The body is decoded with the platform default charset.
                String string = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    // A code of 0 means success and result holds the notice text; any other code,
                    // a missing code (read as -1) or a parse error leaves the notice as it was.
                    int code = jsonObject.optInt("code", -1);
                    if (code == 0) {
                        String result = jsonObject.optString("result");
                        tv_notice.setText(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

            }
        });
    }

    private void getoil_price() {
        String url = "http://203.0.113.10//index.php?controller=app&action=oil_price";
        HttpClientUtil.getInstance(mActivity).post(mActivity, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                String string = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    int code = jsonObject.optInt("code", -1);
                    if (code == 0) {
                        // getJSONArray throws JSONException when result is absent or not an array,
                        // so the loop only runs on a real array; if an element fails partway,
                        // entries already added stay in oillist.
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                OilPriceBean oilPriceBean = new OilPriceBean();
                                JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                // optString yields an empty string for a missing name or price, so
                                // such an entry still takes its slot.
                                oilPriceBean.setName(jsonObject2.optString("name"));
                                oilPriceBean.setPrice(jsonObject2.optString("price"));
                                oillist.add(oilPriceBean);

                            }
                            // Two fixed slots: entry 0 fills tv_oil and tv_oilprice, entry 1 fills
                            // tv_oils and tv_oilprices. With a single entry the second slot keeps
                            // its layout text; entries past the second are stored but not shown.
                            if (oillist.size() >= 1) {
                                tv_oil.setText(oillist.get(0).getName());
                                tv_oilprice.setText(oillist.get(0).getPrice());
                            }
                            if (oillist.size() >= 2) {
                                tv_oils.setText(oillist.get(1).getName());
                                tv_oilprices.setText(oillist.get(1).getPrice());
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * 获取首页广告位数据
     */
    private void getBannerInfo() {
        String url = "http://203.0.113.10//index.php?controller=app&action=index";
        RequestParams params = new RequestParams();
        // Posts an empty parameter set; the result array lists adverts, each with name, url and
        // img fields.
        HttpClientUtil.getInstance(mActivity).post(mActivity, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                String string = new String(responseBody);
                try {
                    JSONObject info = new JSONObject(string);
                    int code = info.optInt("code", -1);
                    if (code == 0) {
                        JSONArray result = info.getJSONArray("result");
                        if (result != null) {
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject advertObj = result.getJSONObject(i);
                                AdvertBean bean = new AdvertBean();
                                // getString throws on a missing field, which jumps to the catch:
                                // adverts parsed before the failing one stay in advertList, but
                                // showBannerInfo is not called.
                                bean.setName(advertObj.getString("name"));
                                bean.setUrl(advertObj.getString("url"));
                                // img is a path relative to the server root, so the host prefix is
                                // prepended to build the full image location.
                                bean.setImage("http://203.0.113.10/" + advertObj.getString("img"));
                                advertList.add(bean);
                            }
                        }

                        // Runs after any response with code 0, even with an empty array, in which
                        // case showBannerInfo returns at once.
                        showBannerInfo();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * 展示首页广告位数据
     */
    private void showBannerInfo() {
        // 没有广告时不显示广告位，也不轮播
        if (advertList.isEmpty()) {
            return;
        }
        // Each advert gets one ImageView and one dot, so advertImgs, dots and advertList share
        // indexes: index i in all three belongs to the same advert.
        for (int i = 0; i < advertList.size(); i++) {

            ImageView imageView = new ImageView(mActivity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final AdvertBean advertBean = advertList.get(i);
            final String image = advertBean.getImage();
            // Glide.with(this) ties the image request to this fragment's lifecycle.
            Glide.with(this).load(image).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            // 广告位图片集合赋值
            advertImgs.add(imageView);

            // 动态生成布局
            View view = new View(mActivity);
            // The dot is added to ll_dot before its layout params are read, because a fresh View
            // has none until addView assigns LinearLayout params; reading them first would give
            // null.
            ll_dot.addView(view);
            view.setBackgroundResource(R.drawable.shape_dot_white);
            LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) view
                    .getLayoutParams();

            // Sizes and margins are raw pixels, not dp: each dot is 10 by 10 with 2 pixels on each
            // side.
            Params.height = 10;
            Params.width = 10;
            Params.setMargins(2, 0, 2, 0);
            view.setLayoutParams(Params);
            // 广告位dot 集合赋值
            dots.add(view);
        }

        // 自定义适配器
        AdvertPagerAdapter pagerAdapter = new AdvertPagerAdapter(advertImgs, advertList);
        // Adapter and listener receive the same advertImgs, advertList and dots objects this
        // fragment holds, so all of them index the same data.
        vp_banner.setAdapter(pagerAdapter);
        // 添加页面选中监听器
        vp_banner.setOnPageChangeListener(new AdvertPageChangeListener(advertList, dots));
        // 自定义touch事件手动控制轮播
        vp_banner.setOnTouchListener(new PagerTouchListener(vp_banner));
        // 开始自动轮播
        if (vp_banner != null) {
            // First automatic advance after 3000 ms, after which action reposts itself. Dot 0 is
            // marked active because the pager starts at item 0, which maps to advert 0; the empty
            // check above guarantees dots has an element.
            vp_banner.postDelayed(action, 3000);
            dots.get(0).setBackgroundResource(R.drawable.shape_dot_blue);
        }
    }

    /**
     * 获取待处理订单列表
     */
    private void getOrderList() {
        String url = "http://203.0.113.10//index.php?controller=app&action=myorderinfo";
        RequestParams params = new RequestParams();
        // uid comes from stored login data, and only page 1 of the order list is requested, so
        // only orders on that page are inspected.
        params.put("uid", SharedPreUtils.getString("share_user_id"));
        params.put("page", 1);
        HttpClientUtil.getInstance(mActivity).post(mActivity, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                String string = new String(responseBody);
                try {
                    JSONObject info = new JSONObject(string);
                    int code = info.optInt("code", -1);
                    if (code == 0) {
                        // Reset before scanning so an order handled since the last resume no
                        // longer blocks ordering. On a failed request, a non-zero code or a parse
                        // error the previous values stay.
                        unpayOrderId = "";
                        isOrder = 0;
                        JSONArray result = info.getJSONArray("result");
                        if (result != null) {
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject orderObj = result.getJSONObject(i);
                                String orderId = orderObj.optString("id", "");
                                String state = orderObj.optString("status", "");

                                // Statuses 1, 3 and 4 count as pending; the first match wins and
                                // the loop stops. Example: statuses "2", "3", "1" give isOrder 3
                                // and the second order's id.
                                if ("1".equals(state) || "3".equals(state) || "4".equals(state)) {
                                    // state is one of "1", "3" or "4" here, so parseInt cannot
                                    // throw.
                                    isOrder = Integer.parseInt(state);
                                    unpayOrderId = orderId;
                                    break;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * 下单pop
     */
    private void showPlaceOrderPop() {
        // The popup and its views are built on first use and reused afterwards; gasoline_label and
        // money keep their values between openings.
        if (placeOrderPop == null) {
            View contentView = LayoutInflater.from(mActivity).inflate(R.layout.pop_place_order, null);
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
            contentView.findViewById(R.id.iv_pop_place_order_close)
                    .setOnClickListener(this);
            contentView.findViewById(R.id.tv_pop_place_order_ensure)
                    .setOnClickListener(this);
            placeOrderPop = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            placeOrderPop.setAnimationStyle(R.style.popwin_anim_style);
        }

        // On older Android versions a PopupWindow only closes on an outside touch or the back key
        // when a background drawable is set.
        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
        placeOrderPop.setBackgroundDrawable(cd);
        // 背景变暗
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        // Dims the whole activity window to 40% alpha while the popup is shown; the dismiss
        // listener restores it to 1.
        lp.alpha = 0.4f;
        mActivity.getWindow().setAttributes(lp);
        placeOrderPop.setOutsideTouchable(true);
        // 获取焦点
        placeOrderPop.setFocusable(true);
        View parent = rootView;
        // 设置popup在布局中的位置
        placeOrderPop.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 150, 0);

        placeOrderPop.update();
        // Set again on every show, replacing the previous listener; the window's alpha is restored
        // 300 ms after the popup closes.
        placeOrderPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // new Handler() binds to the current thread's looper; onDismiss runs on the UI
                // thread, so the restore runs there too.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
                        lp.alpha = 1f;
                        mActivity.getWindow().setAttributes(lp);
                    }
                }, 300);
            }
        });
    }

    // 下单pop选中效果
    private void showPopSelect() {
        // gasoline_label 1 frames the 95 option and whitens 92; any other value, including the
        // default 0, frames 92.
        if (gasoline_label == 1) {
            tv_pop_gasoline_label_92.setBackgroundColor(Color.WHITE);
            tv_pop_gasoline_label_95.setBackgroundResource(R.drawable.frame_blue);
        } else {
            tv_pop_gasoline_label_92.setBackgroundResource(R.drawable.frame_blue);
            tv_pop_gasoline_label_95.setBackgroundColor(Color.WHITE);
        }

        // All four amount controls are first reset to the unselected background and text color,
        // then the switch re-highlights only the chosen one.
        tv_pop_money_200.setBackgroundResource(R.drawable.shape_btn_white_frame_3_l);
        tv_pop_money_300.setBackgroundResource(R.drawable.shape_btn_white_frame_3_l);
        tv_pop_money_full.setBackgroundResource(R.drawable.shape_btn_white_frame_3_l);
        et_pop_money_other.setBackgroundResource(R.drawable.shape_btn_white_frame_3_l);

        tv_pop_money_200.setTextColor(Color.parseColor("#ACABAB"));
        tv_pop_money_300.setTextColor(Color.parseColor("#ACABAB"));
        tv_pop_money_full.setTextColor(Color.parseColor("#ACABAB"));
        et_pop_money_other.setTextColor(Color.parseColor("#ACABAB"));
        et_pop_money_other.clearFocus();

        // Only option 3 leaves et_pop_money_other able to keep focus for typing; every other
        // choice clears it. Values outside 1 to 3 fall to default and highlight the 200 option.
        switch (money) {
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

    // 跳转下单界面
    private void toPlaceOrder() {
        // The custom field is read whatever option is chosen; an empty or non-numeric entry counts
        // as 0.
        String strMoneyValue = et_pop_money_other.getText().toString().trim();
        if (TextUtils.isEmpty(strMoneyValue)) {
            strMoneyValue = "0";
        }
        double moneyValue;
        try {
            moneyValue = Double.parseDouble(strMoneyValue);
        } catch (NumberFormatException e) {
            moneyValue = 0;
        }
        // Only the custom option is checked: with money 3, text "80" gives 80 < 100 and shows a
        // toast while the popup stays open, and "150" passes. Presets skip the check whatever the
        // field holds.
        if (money == 3 && moneyValue < 100) {
            Toast.makeText(mActivity, "订单金额不能小于100元", Toast.LENGTH_SHORT).show();
        } else {
            if (placeOrderPop != null) {
                placeOrderPop.dismiss();
            }
            // PlaceOrderActivity receives the label code, the amount option and the raw trimmed
            // text, not the parsed number; for a preset the text can be empty.
            Intent intent = new Intent(mActivity, PlaceOrderActivity.class);
            intent.putExtra("pop_gasoline_label", gasoline_label);
            intent.putExtra("pop_money_type", money);
            intent.putExtra("pop_money_value", et_pop_money_other.getText().toString().trim());
            mActivity.startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_fragment_homepage_top:
                boolean isLogin = SharedPreUtils.getBoolean("share_is_login", false);
                if (isLogin) {
                    // Status 1 or 3 opens the order state screen; status 4 opens the pay screen
                    // when an order id is known and the popup otherwise. isOrder 0 opens the
                    // popup. The toast shows for all three pending statuses.
                    if (isOrder == 1 || isOrder == 3
                            || isOrder == 4) {
                        Toast.makeText(mActivity, "有个订单未处理,无法下单", Toast.LENGTH_SHORT).show();
                        if (isOrder == 1) {
                            Intent intent = new Intent(mActivity, OrderStateActivity.class);
                            intent.putExtra("id", unpayOrderId);
                            // This branch uses the fragment's startActivity, while the other
                            // branches call the activity's; both start the given screen.
                            startActivity(intent);
                        } else if (isOrder == 3) {
                            Intent intent = new Intent(mActivity, OrderStateActivity.class);
                            intent.putExtra("id", unpayOrderId);
                            startActivity(intent);
                        } else if (isOrder == 4) {
                            if (TextUtils.isEmpty(unpayOrderId)) {
                                showPlaceOrderPop();
                            } else {
                                Intent intent = new Intent(mActivity, OrderPayActivity.class);
                                intent.putExtra("id", unpayOrderId);
                                mActivity.startActivity(intent);
                            }
                        }
                    } else if (isOrder == 0) {
                        showPlaceOrderPop();
                    }
                } else {
                    // Not logged in: the login screen opens and the host activity finishes, so
                    // back does not return to this screen.
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    mActivity.startActivity(intent);
                    mActivity.finish();
                }
                break;
            case R.id.iv_pop_place_order_close:
                if (placeOrderPop != null) {
                    placeOrderPop.dismiss();
                }
                break;
            case R.id.tv_pop_place_order_gasoline_label_92:
                // Label codes: 0 for the 92 option, 1 for the 95 option; the field starts at 0.
                gasoline_label = 0;
                showPopSelect();
                break;
            case R.id.tv_pop_place_order_gasoline_label_95:
                gasoline_label = 1;
                showPopSelect();
                break;
            case R.id.tv_pop_place_order_money_200:
                money = 0;
                showPopSelect();
                break;
            case R.id.tv_pop_place_order_money_300:
                money = 1;
                showPopSelect();
                break;
            case R.id.tv_pop_place_order_money_full:
                money = 2;
                showPopSelect();
                break;
            case R.id.et_pop_place_order_money_other:
                // Tapping the custom field selects option 3; the amount itself is read only when
                // the order is confirmed.
                money = 3;
                showPopSelect();
                break;
            case R.id.tv_pop_place_order_ensure:
                toPlaceOrder();
                break;
            default:
                break;
        }
    }

    /**
     * 广告位适配器
     */
    class AdvertPagerAdapter extends PagerAdapter {
        /**
         * The adapter makes the banner look endless by reporting a very large page count and
         * mapping each position to an advert with position % size.
         */
        private ArrayList<ImageView> mImageList;
        private ArrayList<AdvertBean> mAdvertBeans;

        public AdvertPagerAdapter(ArrayList<ImageView> imageList,
                                  ArrayList<AdvertBean> advertBeans) {
            mImageList = imageList;
            mAdvertBeans = advertBeans;
        }

        @Override
        public int getCount() {
            // With 3 adverts, position 7 maps to advert 7 % 3 = 1. The pager starts at item 0, so
            // there is no page to its left.
            return 100000000;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Detaches the page; the prebuilt ImageView stays in mImageList and can be attached again
         * for a later position.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // With 2 adverts, showing page 1 keeps pages 0 and 2 attached as neighbours, and 0 % 2
            // and 2 % 2 both map to image 0.
            ImageView imageView = mImageList.get(position % mAdvertBeans.size());
            // 广告少于3个时相邻页面对应同一图片，已在用则另建一张
            if (imageView.getParent() != null) {
                imageView = new ImageView(mActivity);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The extra view is not stored in mImageList, so it is dropped once destroyItem
                // removes it and its image is loaded again next time.
                Glide.with(HomepageFragment.this).load(mAdvertBeans.get(position % mAdvertBeans.size()).getImage()).into(imageView);
            }
            ((ViewPager) container).addView(imageView);
            return imageView;
        }
    }

    /**
     * 广告位页面轮播监听器
     */
    class AdvertPageChangeListener implements ViewPager.OnPageChangeListener {
        private ArrayList<AdvertBean> mAdvertBeans;
        private ArrayList<View> mDots;

        public AdvertPageChangeListener(ArrayList<AdvertBean> advertBeans,
                                        ArrayList<View> dots) {
            mAdvertBeans = advertBeans;
            mDots = dots;
        }

        /**
         * Marks the dot at position % size blue and all others white; with 4 adverts, position 9
         * lights dot 1.
         */
        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < mAdvertBeans.size(); i++) {
                if (position % mAdvertBeans.size() == i) {
                    mDots.get(i).setBackgroundResource(R.drawable.shape_dot_blue);
                } else {
                    mDots.get(i).setBackgroundResource(R.drawable.shape_dot_white);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }
    }

    /**
     * 广告位touch事件监听器
     *
     */
    class PagerTouchListener implements View.OnTouchListener {
        /**
         * The pager receives touches here before scrolling: auto-advance pauses while a finger is
         * down and its 3000 ms countdown restarts when it lifts.
         */
        private ViewPager mAdViewPager;

        public PagerTouchListener(ViewPager adViewPager) {
            mAdViewPager = adViewPager;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Dropping the pending action keeps the page from moving under the finger.
                    mAdViewPager.removeCallbacks(action);
                    break;
                case MotionEvent.ACTION_UP:
                    if (mAdViewPager != null) {
                        // Removing before posting leaves at most one pending action, so repeated
                        // taps do not speed up the carousel.
                        mAdViewPager.removeCallbacks(action);
                        mAdViewPager.postDelayed(action, 3000);
                    }
                    break;
                default:
                    break;
            }
            // Returning false passes the event on to the ViewPager, so swiping still works.
            return false;
        }
    }

    /**
     * 广告位动画
     */
    private Runnable action = new Runnable() {

        @Override
        public void run() {
            // Each run moves one page forward with animation; at 3 s per page the 100000000-page
            // count would last about 9.5 years (300000000 s).
            int currentItem = vp_banner.getCurrentItem();
            vp_banner.setCurrentItem(currentItem + 1, true);
            // The runnable posts itself, so once started it keeps running until removeCallbacks
            // drops it, which only the touch listener does in this class.
            vp_banner.postDelayed(action, 3000);
        }
    };

}
