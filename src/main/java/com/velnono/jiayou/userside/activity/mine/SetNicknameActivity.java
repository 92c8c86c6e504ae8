/*
 * Lets the user edit their nickname and save it to the server. onCreate wires the views, then
 * showInfo preloads the stored "share_nickname". A text watcher keeps the clear icon visible only
 * while the field holds non-blank text. Saving posts the user id and trimmed nickname. Only a
 * reply with code 0 writes the new name back to shared preferences and closes the screen.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SetNicknameActivity extends BaseActivity implements OnClickListener {
	private EditText et_nickname;
	private ImageView iv_delete;

	@Override
	protected void onCreate(Bundle bun) {
		super.onCreate(bun);
		setContentView(R.layout.activity_set_nickname);
		initUI();
		// showInfo relies on et_nickname and iv_delete, so initUI has to run first.
		showInfo();
	}

	private void initUI() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_layout_title);
		tvTitle.setText(R.string.nickname);

		ImageView ivBack = (ImageView) findViewById(R.id.iv_layout_title_left);
		ivBack.setVisibility(View.VISIBLE);
		ivBack.setOnClickListener(this);

		TextView tvRight = (TextView) findViewById(R.id.tv_layout_title_right);
		tvRight.setText("保存");
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setOnClickListener(this);

		et_nickname = (EditText) findViewById(R.id.et_set_nickname);
		iv_delete = (ImageView) findViewById(R.id.iv_set_nickname_delete);
		iv_delete.setOnClickListener(this);
		// Every edit, including setText from showInfo or the clear icon, ends in afterTextChanged,
		// which recomputes the icon's visibility.
		et_nickname.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showDeleteIcon();
			}
		});
	}

	private void showInfo() {
		String nickname = SharedPreUtils.getString("share_nickname", "");
		// The literal string "null" stored as a nickname is treated the same as no nickname, so
		// the field starts empty.
		if (TextUtils.isEmpty(nickname) || "null".equals(nickname)) {
			nickname = "";
			et_nickname.setText(nickname);
		} else {
			et_nickname.setText(nickname);
			Editable etext = et_nickname.getText();
			// Moves the cursor to the end of the preloaded name, e.g. position 4 for a
			// four-character name, so typing appends.
			Selection.setSelection(etext, nickname.length());
		}
		showDeleteIcon();
	}

	private void showDeleteIcon() {
		// Trimmed first, so a field holding only spaces hides the clear icon just as an empty one
		// does.
		String nickname = et_nickname.getText().toString().trim();
		if (TextUtils.isEmpty(nickname)) {
			iv_delete.setVisibility(View.GONE);
		} else {
			iv_delete.setVisibility(View.VISIBLE);
		}
	}

	private void save() {
		// The dialog is shown before validation, so each branch below (empty input, success via
		// finally, failure) must hide it.
		MyProgressDialog.dialogShow(this);
		final String nickname = et_nickname.getText().toString().trim();
		if (TextUtils.isEmpty(nickname)) {
			Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
			MyProgressDialog.dialogHide();
		} else {
			String url = "http://203.0.113.10//index.php?controller=app&action=changename";
			RequestParams params = new RequestParams();
			// The user id comes from shared preferences stored under "share_user_id"; the request
			// goes out whatever that lookup returns.
			params.put("uid", SharedPreUtils.getString("share_user_id"));
			params.put("true_name", nickname);
			HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int stauts, Header[] headers, byte[] bytes) {
					String result = new String(bytes);
					JSONObject jsonobj = null;
					try {
						jsonobj = new JSONObject(result);
						int code = jsonobj.optInt("code", -1);
						if (code == 0) {
							// The local copy changes only after the server accepts the name; the
							// toast below still runs after finish is requested.
							SharedPreUtils.putString("share_nickname", nickname);
							SetNicknameActivity.this.finish();
						}
						// The server's "message" is shown for every code; if the key is missing,
						// getString throws, the catch logs it and finally still hides the dialog.
						Toast.makeText(SetNicknameActivity.this, jsonobj.getString("message"), Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						MyProgressDialog.dialogHide();
					}
				}

				@Override
				public void onFailure(int stauts, Header[] headers, byte[] bytes, Throwable error) {
					Toast.makeText(SetNicknameActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
					MyProgressDialog.dialogHide();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_set_nickname_delete:
			// Clearing the text fires the watcher, which hides the clear icon.
			et_nickname.setText("");
			break;
		case R.id.iv_layout_title_left:
			finish();
			break;
		case R.id.tv_layout_title_right:
			save();
			break;
		default:
			break;
		}

	}
}
