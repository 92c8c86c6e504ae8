/*
 * Lists the user's open, unused red packets. Depending on the type extra, tapping one either
 * returns its value to the caller or opens its detail screen. initUI sets the adapter over the
 * shared redlist once. Every onResume calls iniData, which reloads the list from the server, keeps
 * only entries that are neither closed nor used, and refreshes the adapter through showList. The
 * type read in onCreate decides a row tap: 1 returns the value as a result, 0 opens detail, and
 * any other value does nothing.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

/**
 * 优惠券界面
 */

public class RedPacketActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_code;
    private ChiPullToRefreshListView lv_content;
    private RedPacketListAdapter adapter;
    /**
     * Shared by the response handler and the adapter. It changes only on a code-0 response, after
     * which showList notifies the adapter.
     */
    private ArrayList<RedPacketBean> redlist = new ArrayList<RedPacketBean>();
    /**
     * From the "type" extra, defaulting to 0 when absent. The row click handler in getView reads
     * it.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_packet);
        type = getIntent().getIntExtra("type", 0);
        initUI();

    }

    private void iniData() {
        String url = "http://203.0.113.10//index.php?controller=app&action=redpacket";
        RequestParams params = new RequestParams();
        params.put("uid", SharedPreUtils.getString("share_user_id"));
        HttpClientUtil.getInstance(RedPacketActivity.this).post(RedPacketActivity.this, url, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String string = new String(responseBody);

                        try {
                            JSONObject jsonObject = new JSONObject(string);
                            int code = jsonObject.optInt("code", -1);
                            // A nonzero or missing code (default -1) leaves the current list
                            // untouched, because clearing happens only inside this branch.
                            if (code == 0) {
                                redlist.clear();
                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        RedPacketBean redPacketBean = new RedPacketBean();
                                        JSONObject item = jsonArray.getJSONObject(i);
                                        redPacketBean.setId(item.optString("id"));
                                        redPacketBean.setName(item.optString("name"));
                                        redPacketBean.setCard_name(item.optString("card_name"));
                                        redPacketBean.setCard_pwd(item.optString("card_pwd"));
                                        redPacketBean.setStart_time(item.optString("start_time"));
                                        redPacketBean.setEnd_time(item.optString("end_time"));
                                        // optDouble gives NaN for a missing value or limit_price.
                                        // NaN is not equal to 0, so such a packet shows the
                                        // threshold text rather than the no-minimum text.
                                        redPacketBean.setValue(item.optDouble("value"));
                                        redPacketBean.setLimit_price(item.optDouble("limit_price"));
                                        int is_userd = item.optInt("is_userd");
                                        int is_close = item.optInt("is_close");
                                        // Keeps only packets with is_close 0 and is_userd 0.
                                        // Missing flags read as 0, so such entries count as open
                                        // and unused.
                                        if (is_close == 0) {
                                            if (is_userd == 0) {
                                                redlist.add(redPacketBean);
                                            }

                                        }

                                    }
                                }
                                showList();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed request is silent and keeps the list from the last successful load.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {

                    }
                });
    }

    private void initUI() {
        TextView tv_title = (TextView) findViewById(R.id.tv_layout_title);
        tv_title.setText(R.string.red_packet);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);

        et_code = (EditText) findViewById(R.id.et_red_packet_code);
        lv_content = (ChiPullToRefreshListView) findViewById(R.id
                .lv_red_packet_content);
        findViewById(R.id.tv_red_packet_exchange)
                .setOnClickListener(this);

        View emptyView = LayoutInflater.from(this).inflate(
                R.layout.layout_empty_view_red_packet, null);
        // The list shows this view whenever redlist is empty, including before the first response
        // arrives.
        lv_content.setEmptyView(emptyView);

        // Runs while redlist is still empty so the adapter exists before the first load; later
        // calls only notify it.
        showList();
    }


    private void getData() {
        lv_content.setRefreshing();
        lv_content.onRefreshComplete();
    }

    private void showList() {


        // Creates and attaches the adapter on the first call; each later call only notifies it,
        // since the adapter reads redlist directly.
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
                finish();
                break;
        }
    }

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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and looks up the row views only for a new row; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(RedPacketActivity.this)
                        .inflate(R.layout.item_red_packet_list, null);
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


            // The "0.##" pattern drops trailing zeros and keeps at most two decimals: 10.0 shows
            // as "10", 5.5 as "5.5" and 3.456 as "3.46".
            String prices = new DecimalFormat("0.##").format(redlist.get(position).getValue());


            String small_prices = new DecimalFormat("0.##").format(redlist.get(position).getLimit_price());


            holder.tv_name.setText(redlist.get(position).getName());
            holder.tv_time.setText(redlist.get(position).getStart_time() + "至" + redlist.get(position).getEnd_time());
            holder.tv_money.setText(prices);
            // A limit of exactly 0 means no minimum. Otherwise the threshold is shown, so 100.0
            // becomes "满100可使用".
            if (redlist.get(position).getLimit_price() == 0) {
                holder.tv_condition_small.setText("无使用门槛");
            } else {
                holder.tv_condition_small.setText("满" + small_prices + "可使用");
            }


            // The listener is set again on every bind because recycled rows move to new positions;
            // each listener captures its own final position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type == 1) {
                        Intent intent = new Intent();
                        // Returns the packet value as a double extra, then finishes, so the
                        // caller's onActivityResult receives it with RESULT_OK.
                        intent.putExtra("redpack", redlist.get(position).getValue());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else if (type == 0) {
                        Intent intent = new Intent(RedPacketActivity.this, RedPacketDetailActivity.class);
                        intent.putExtra("redids", redlist.get(position).getId());
                        startActivity(intent);
                    }

                }
            });


            return convertView;

        }

        class ViewHolder {
            TextView tv_money;
            TextView tv_condition;
            TextView tv_condition_small;
            TextView tv_name;
            TextView tv_time;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the first one after onCreate, so the list is current
        // again after returning from the detail screen.
        iniData();
    }

}
