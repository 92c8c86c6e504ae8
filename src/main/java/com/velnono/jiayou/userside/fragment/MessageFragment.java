/*
 * Shows one list of messages chosen by the "type" argument and refetches it from the server every
 * time the fragment resumes. onCreateView inflates the layout once and reads the type, then
 * onResume posts the user id and type. The response replaces the shared messageList, and
 * showMessageList either installs the adapter or tells it to redraw. The adapter and the item
 * click handler both read messageList by list position, so a row's position always matches the
 * list index used to open its detail page.
 */
package com.velnono.jiayou.userside.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.mine.MessageDetailActivity;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息列表（type 1：系统消息，0：推送消息）
 */
public class MessageFragment extends Fragment {

    private Activity mActivity;
    private View rootView;
    private ListView lv_content;
    /**
     * Read from the arguments under "type", default 1, and sent unchanged as the request's type
     * parameter.
     */
    private int type;
    /**
     * The single data source for the adapter and the click handler; the network callback clears
     * and refills it in place, so the adapter never needs a new reference.
     */
    private ArrayList<JSONObject> messageList = new ArrayList<>();
    private MessageListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once per fragment instance, so initUI and the arguments read
        // also run only once; later calls return the cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message, null);
            mActivity = getActivity();
            type = getArguments().getInt("type", 1);
            initUI();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MessageActivity 清空后直接调用 onResume，页面可能尚未创建
        if (rootView == null || mActivity == null) {
            return;
        }
        // Reloads on every resume, so the list is refetched whenever the user returns to this
        // page.
        getMessageList();
    }

    private void initUI() {
        lv_content = (ListView) rootView.findViewById(R.id.lv_fragment_message_content);
        lv_content.setEmptyView(rootView.findViewById(R.id.tv_fragment_message_empty));
        lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mActivity, MessageDetailActivity.class);
                // A message without an "id" opens the detail page with an empty id.
                intent.putExtra("id", messageList.get(position).optString("id", ""));
                startActivity(intent);
            }
        });
    }

    /**
     * 获取消息列表
     */
    private void getMessageList() {
        String url = "http://203.0.113.10//index.php?controller=app&action=message_list";
        RequestParams params = new RequestParams();
        params.put("uid", SharedPreUtils.getString("share_user_id"));
        params.put("type", type);
        HttpClientUtil.getInstance(mActivity).post(mActivity, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String string = new String(responseBody);
                try {
                    JSONObject info = new JSONObject(string);
                    int code = info.optInt("code", -1);
                    // Cleared before the code check, so a reply with a non-zero or missing code
                    // leaves the list empty and the empty view appears.
                    messageList.clear();
                    if (code == 0) {
                        // Throws JSONException if "result" is missing or not an array; the catch
                        // below only logs it.
                        JSONArray result = info.getJSONArray("result");
                        for (int i = 0; i < result.length(); i++) {
                            messageList.add(result.getJSONObject(i));
                        }
                    }
                    showMessageList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    private void showMessageList() {
        // The adapter is built on the first successful reply; setAdapter draws it, and later
        // replies only need notifyDataSetChanged because the list object never changes.
        if (adapter == null) {
            adapter = new MessageListAdapter();
            lv_content.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    class MessageListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messageList.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return messageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; the message's own id is read from the JSON on
            // click instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view; recycled rows reuse the
            // holder stored in their tag and skip the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_message_list, null);
                holder = new ViewHolder();
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_item_message_title);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_item_message_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject message = getItem(position);
            holder.tv_title.setText(message.optString("title", ""));
            holder.tv_time.setText(message.optString("time", ""));

            return convertView;
        }

        class ViewHolder {
            TextView tv_title;
            TextView tv_time;
        }
    }
}
