/*
 * Shows the logged-in user's account history. onCreate builds the list and posts the stored user
 * id straight away. A code 0 reply replaces the contents of billList, the one list the inner
 * adapter reads. The adapter is created on the first successful load and only notified on later
 * ones. While there is no adapter, or the list is empty, the empty-state view set in initUI is
 * shown. A failure only hides the progress dialog and keeps any rows already shown.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账单明细
 */
public class BillDetailActivity extends BaseActivity implements View.OnClickListener {

	private ListView lv_content;
	/**
	 * Each entry is one raw JSON bill object; the adapter reads its fields by key at bind time,
	 * not when they are loaded.
	 */
	private ArrayList<JSONObject> billList = new ArrayList<>();
	private BillListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_detail);
		initUI();
		getBillList();
	}

	private void initUI() {
		((TextView) findViewById(R.id.tv_layout_title)).setText("账单明细");
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);

		lv_content = (ListView) findViewById(R.id.lv_bill_detail_content);
		// The ListView shows this view by itself whenever the adapter is null or reports zero
		// items, which covers both the time before the first load and an empty reply.
		lv_content.setEmptyView(findViewById(R.id.tv_bill_detail_empty));
	}

	/**
	 * 获取账单列表
	 */
	private void getBillList() {
		MyProgressDialog.dialogShow(this);
		String url = "http://203.0.113.10//index.php?controller=app&action=account_log";
		RequestParams params = new RequestParams();
		params.put("uid", SharedPreUtils.getString("share_user_id"));
		HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String string = new String(responseBody);
				try {
					JSONObject info = new JSONObject(string);
					int code = info.optInt("code", -1);
					if (code == 0) {
						// Cleared only after a success code, so a failed or unparsable reload
						// keeps the previous rows.
						billList.clear();
						// A missing "result" object throws, which skips the redraw. A missing or
						// non-array "list" only leaves billList empty, so the empty view appears.
						JSONArray list = info.getJSONObject("result").optJSONArray("list");
						if (list != null) {
							for (int i = 0; i < list.length(); i++) {
								billList.add(list.getJSONObject(i));
							}
						}
						showBillList();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					MyProgressDialog.dialogHide();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				MyProgressDialog.dialogHide();
			}
		});
	}

	private void showBillList() {
		// setAdapter runs once. Later loads reuse the same adapter, because it reads billList
		// directly and only needs a change notification.
		if (adapter == null) {
			adapter = new BillListAdapter();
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
		default:
			break;
		}
	}

	class BillListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return billList.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return billList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as the id, since bill objects carry no key that this adapter uses.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated only when no recycled view is passed in. The holder cached in the
			// tag lets reused rows skip the three findViewById lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(BillDetailActivity.this).inflate(R.layout.item_bill_list, null);
				holder = new ViewHolder();
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_item_bill_content);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_item_bill_time);
				holder.tv_money = (TextView) convertView.findViewById(R.id.tv_item_bill_money);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject bill = getItem(position);
			// A missing key shows as empty text instead of throwing. Money is shown exactly as the
			// server sent it, with no formatting.
			holder.tv_content.setText(bill.optString("content", ""));
			holder.tv_time.setText(bill.optString("time", ""));
			holder.tv_money.setText(bill.optString("money", ""));

			return convertView;
		}

		class ViewHolder {
			TextView tv_content;
			TextView tv_time;
			TextView tv_money;
		}
	}
}
