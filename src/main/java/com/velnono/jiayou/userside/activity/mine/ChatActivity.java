/*
 * Runs a customer-service chat: message history is loaded from the server into chatList, older
 * pages are prepended on pull-to-refresh, and messages the user sends are posted and appended at
 * the end. chatList is the shared state: the response callbacks change it, then showList refreshes
 * ChatListAdapter. The adapter reads the list directly and draws each entry with a right-hand
 * layout for the user's own messages and a left-hand one otherwise. The first item's id serves as
 * the paging cursor, so the list must stay ordered oldest first.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.bean.ChatMsgBean;
import com.velnono.jiayou.userside.util.GlideCircleTransform;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements View.OnClickListener {

    private SwipeRefreshLayout srl_content;
    private ListView lv_content;
    private EditText et_content;

    /**
     * Oldest message first, newest last; getFirst() supplies the paging cursor for getHistoryData.
     */
    private LinkedList<ChatMsgBean> chatList = new LinkedList<>();

    /**
     * Created lazily by showList, so the first call attaches it and later calls only notify it.
     */
    private ChatListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        initUI();
        // Attaches the adapter over the still-empty list before the first request returns.
        showList(0);
        getHistoryData();
    }

    private void initUI() {
        ((TextView) findViewById(R.id.tv_layout_title)).setText("联系在线客服");
        ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);

        srl_content = (SwipeRefreshLayout) findViewById(R.id.srl_chat_content);
        lv_content = (ListView) findViewById(R.id.lv_chat_content);
        et_content = (EditText) findViewById(R.id.et_chat_content);
        findViewById(R.id.btn_chat_send).setOnClickListener(this);
        // Any touch on the list hides the soft keyboard; returning false passes the event on to
        // the ListView, so scrolling still works.
        lv_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyBoard();
                return false;
            }
        });

        // Pulling down requests the page of messages older than the first one shown.
        srl_content.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getHistoryData();
                srl_content.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getHistoryData();
                    }
                }, 500);
            }
        });
    }

    /**
     * Fetches one page of history. An empty id marks a first load, which replaces the list;
     * otherwise the server is asked for messages before that id.
     */
    private void getHistoryData() {
        String url = "http://203.0.113.10//index.php?controller=app" +
                "&action=get_chat";
        RequestParams params = new RequestParams();
        params.put("uid", SharedPreUtils.getString("share_user_id"));
        // Captured as final at request time so the callback can tell which kind of request it is
        // answering, even if chatList changed in the meantime.
        final String firstId = chatList.size() > 0 ? chatList.getFirst().getId() : "";
        params.put("id", firstId);
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String str = new String(bytes);
                try {
                    JSONObject object = new JSONObject(str);
                    int code = object.optInt("code", -1);
                    // Any other code leaves the list untouched; the finally block still stops the
                    // spinner.
                    if (code == 0) {
                        // an id asks for the messages before it, which go above those shown
                        if (TextUtils.isEmpty(firstId)) {
                            chatList.clear();
                        }
                        JSONArray array = object.getJSONArray("result");
                        int showPosition = 0;
                        if (array != null) {
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject messageObject = array.getJSONObject(j);
                                ChatMsgBean msgBean = new ChatMsgBean();
                                msgBean.setId(messageObject.optString("id"));
                                msgBean.setUid(messageObject.optString("user_id"));
                                msgBean.setTime(messageObject.optString("time"));
                                msgBean.setType(messageObject.optString("type"));
                                // type "2" is a reply from customer service
                                if ("2".equals(msgBean.getType())) {
                                    msgBean.setContent(messageObject.optString("answer"));
                                } else {
                                    msgBean.setContent(messageObject.optString("question"));
                                }
                                // addFirst reverses the array order: for a result array [c, b, a]
                                // the loop prepends c, then b, then a, so a ends up at index 0,
                                // ahead of everything already shown.
                                chatList.addFirst(msgBean);
                                // Counts the prepended items so the view can be anchored just
                                // after them.
                                showPosition++;
                            }
                        }
                        // Selecting the count keeps the former top message in place: with 10 shown
                        // and 5 older ones prepended, the old top moves to index 5 and position 5
                        // is selected. On a first load the count equals the list size, which
                        // points at the newest end.
                        showList(showPosition);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Placed in finally so the refresh indicator also stops after parse errors and
                    // non-zero codes.
                    srl_content.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                srl_content.setRefreshing(false);
            }
        });
    }

    /**
     * Attaches the adapter on the first call and otherwise notifies it of the change, then scrolls
     * so the given position is selected.
     */
    private void showList(int position) {
        if (adapter == null) {
            adapter = new ChatListAdapter();
            lv_content.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        lv_content.setSelection(position);
    }

    /**
     * Sends the trimmed input as a question; on success it appends a local copy to the list
     * instead of reloading history.
     */
    private void publish() {
        final String content = et_content.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // Hidden again in both callbacks, so the dialog does not outlive the request.
        MyProgressDialog.dialogShow(this);

        String url = "http://203.0.113.10//index.php?controller=app&action=chat";
        RequestParams params = new RequestParams();
        params.put("uid", SharedPreUtils.getString("share_user_id"));
        params.put("question", content);
        HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String str = new String(bytes);
                try {
                    JSONObject object = new JSONObject(str);
                    int code = object.optInt("code", -1);
                    if (code == 0) {
                        ChatMsgBean bean = new ChatMsgBean();
                        // The server returns the new message's id in "result".
                        bean.setId(object.optString("result"));
                        bean.setUid(SharedPreUtils.getString("share_user_id"));
                        bean.setContent(content);
                        // Uses the same pattern the adapter parses when comparing times, so the
                        // five-minute rule also applies to this local entry.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        bean.setTime(sdf.format(new Date()));
                        // Type "1" marks the message as the user's own, so the adapter draws it on
                        // the right with the user's avatar.
                        bean.setType("1");
                        chatList.add(bean);
                        // Passing the size, one past the last index, scrolls to the message just
                        // added.
                        showList(chatList.size());
                        et_content.setText("");
                        hideKeyBoard();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    MyProgressDialog.dialogHide();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(ChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                MyProgressDialog.dialogHide();
            }
        });
    }

    /**
     * Hides the soft keyboard using the window token of et_content.
     */
    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_layout_title_left:
                finish();
                break;
            case R.id.btn_chat_send:
                publish();
                break;
        }
    }

    /**
     * Reads chatList directly, so it has to be notified after every change the callbacks make.
     */
    class ChatListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return chatList.size();
        }

        @Override
        public ChatMsgBean getItem(int i) {
            return chatList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Returns 0 for the user's messages and 1 for all others. ListView only hands getView a
         * recycled view of the same type, which keeps a left-hand row from being reused for a
         * right-hand message.
         */
        @Override
        public int getItemViewType(int position) {
            ChatMsgBean bean = getItem(position);
            String uid = SharedPreUtils.getString("share_user_id", "");
            // type "1" is a message sent by the user
            if ("1".equals(bean.getType())) {
                return 0;
            }
            return 1;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ChatMsgBean bean = getItem(i);
            final ViewHolder holder;
            // The layout is chosen only when inflating; a recycled row already has the right
            // layout because getItemViewType keeps the two kinds apart.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(ChatActivity.this);
                if ("1".equals(bean.getType())) {
                    view = inflater.inflate(R.layout.item_chat_article_r, null);
                } else {
                    view = inflater.inflate(R.layout.item_chat_article_l, null);
                }
                holder = new ViewHolder();
                holder.tv_time = (TextView) view.findViewById(R.id.tv_item_chat_time);
                holder.iv_head = (ImageView) view.findViewById(R.id.iv_item_chat_head);
                holder.tv_content = (TextView) view.findViewById(R.id.tv_item_chat_content);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.tv_time.setText(bean.getTime());
            // Reset to visible first because a recycled row may still have its time hidden from an
            // earlier item.
            holder.tv_time.setVisibility(View.VISIBLE);
            // The first row always shows its time. If the previous message is at 10:00:00, one at
            // 10:04:59 is 299000 ms later and hides its time, while one at 10:05:00 is exactly
            // 300000 ms later and keeps it.
            if (i > 0) {
                int lastPosition = i - 1;
                try {
                    ChatMsgBean lastBean = getItem(lastPosition);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date lastDate = sdf.parse(lastBean.getTime());
                    Date thisDate = sdf.parse(bean.getTime());
                    // hide the time when less than five minutes passed since the previous message
                    if (thisDate.getTime() - lastDate.getTime() < 300000) {
                        holder.tv_time.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // A time that fails to parse ends up here and leaves the time visible.
                    e.printStackTrace();
                }
            }
            holder.tv_content.setText(bean.getContent());

            // The user's avatar is the stored head image URL, cropped to a circle, with
            // default_head shown if loading fails; other messages use the fixed service icon.
            if ("1".equals(bean.getType())) {
                Glide.with(ChatActivity.this)
                        .load(SharedPreUtils.getString("share_head_img", ""))
                        .error(R.drawable.default_head)
                        .transform(new GlideCircleTransform(ChatActivity.this))
                        .into(holder.iv_head);
            } else {
                holder.iv_head.setImageResource(R.drawable.service_head);
            }
            return view;
        }

        /**
         * Caches the three child views per row so getView skips findViewById on recycled rows.
         */
        class ViewHolder {
            TextView tv_time;
            ImageView iv_head;
            TextView tv_content;
        }
    }
}
