/*
 * Shows the comment screen for one order, using the order id, number, caller type and comment
 * state from the launching Intent. initUI binds the views. When the comment state is "1", it makes
 * the form read-only and calls getComment to fill in the stored rating and text from the server.
 * Otherwise the user rates and writes, and tapping submit runs submitComment, which posts the id,
 * rating and trimmed text and closes the screen when the reply code is 0. Both response handlers
 * hide the shared progress dialog on success and on failure.
 */
package com.velnono.jiayou.userside.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity implements View.OnClickListener{
	
	 private TextView tv_gas_station;
	 private TextView tv_state;
	 private RatingBar rb_score;
	 private EditText et_content;
	 private TextView tv_submit;
	 
	 /**
	  * Sent as the "id" parameter by both requests and set once in onCreate.
	  */
	 private String orderId;
	 private String orderNo;
	 /**
	  * Defaults to -1 when the extra is missing; only the value 1 makes a successful submit return
	  * RESULT_OK to the caller.
	  */
	 private int type;
	 /**
	  * Only the exact string "1" means the order already has a comment; null or any other value
	  * leaves the form editable.
	  */
	 private String commentState;
	 
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		
		orderId = getIntent().getStringExtra("orderId");
		orderNo = getIntent().getStringExtra("orderNo");
		type = getIntent().getIntExtra("type", -1);
		commentState = getIntent().getStringExtra("commentState");
	
		initUI();
	}
	 

	private void initUI() {
		((TextView)findViewById(R.id.tv_layout_title)).setText(R.string.order_comment);
		
		ImageView iv_back = (ImageView)findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		
		tv_gas_station = (TextView)findViewById(R.id.tv_comment_gas_station);
		tv_state = (TextView)findViewById(R.id.tv_comment_state);
		
		rb_score = (RatingBar)findViewById(R.id.rb_comment_score);
		et_content = (EditText)findViewById(R.id.et_comment_content);
		tv_submit  = (TextView)findViewById(R.id.tv_comment_submit);
		
		// The station label is filled with the order number passed in the Intent.
		tv_gas_station.setText(orderNo);
		
		// The listener is attached even when the button is hidden below; a GONE view receives no
		// clicks, so submit cannot fire in read-only mode.
		tv_submit.setOnClickListener(this);
		
		// Read-only mode hides submit, makes the rating bar display-only and disables the text box
		// before loading the stored comment.
		if("1".equals(commentState)){
			tv_submit.setVisibility(View.GONE);
			rb_score.setIsIndicator(true);
			et_content.setEnabled(false);
			getComment();
		}
	}
	
	/**
	 *获取评论
	 */
	private void getComment(){
		String url = "http://203.0.113.55//index.php?controller=app&action=lookorder";
		RequestParams params = new RequestParams();
		params.put("id", orderId);
		
		HttpClientUtil.getInstance(this).post(this, url, params,
			new AsyncHttpResponseHandler() {

				@SuppressWarnings("deprecation")
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// Decodes the body with the platform default charset.
					String string = new String(responseBody);
					try {
						JSONObject info  = new JSONObject(string);
						// A missing or non-numeric code becomes -1, so only an explicit 0 counts
						// as success.
						int code = info.optInt("code",-1);
						if(code == 0){
							JSONObject result = info.getJSONObject("result");
							if(null != result){
								String pointStr = result.optString("point");
								// Fallback of 5 stars stays if "point" is absent or not a number;
								// for example, an empty string makes parseFloat throw and the bar
								// shows 5.
								float point = 5;
								try {
									point = Float.parseFloat(pointStr);
								} catch (Exception e) {
									e.printStackTrace();
								}
								rb_score.setRating(point);
								
								// isNull is checked first because optString turns a JSON null into
								// the text "null", which would otherwise be shown as the comment.
								String contents = result.isNull("contents")?null:result.optString("contents");
								if(!TextUtils.isEmpty(contents)){
									et_content.setText(contents);
								}
							}
							
						}
						// 获取服务端返回json中的提示
						Toast.makeText(CommentActivity.this, info.getString("message"),
								Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}finally{
						// Runs whether parsing succeeds or throws, so the dialog is dismissed in
						// both cases.
						MyProgressDialog.dialogHide();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					Toast.makeText(CommentActivity.this, "评论失败", Toast.LENGTH_SHORT)
					.show();
					MyProgressDialog.dialogHide();

				}
			});
	}
	
	
	
	/**
	 * 提交订单评论
	 */
	private void submitComment(){
		// Trimmed, so text made only of spaces is sent as an empty string; nothing stops an empty
		// comment from being submitted.
		String content = et_content.getText().toString().trim();
		
		MyProgressDialog.dialogShow(this);
		String url = "http://203.0.113.55//index.php?controller=app&action=assessorder";
		RequestParams params = new RequestParams();
		
		params.put("id",orderId);
		// The rating is sent as the bar's float value, for example four stars becomes 4.0.
		params.put("point", rb_score.getRating());
		params.put("contents",content);
		
		HttpClientUtil.getInstance(this).post(this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String string = new String(responseBody);
						try {
							JSONObject info  = new JSONObject(string);
							int code = info.optInt("code",-1);
							if(code == 0){
								
								// Callers that passed type 1 get RESULT_OK with an empty Intent;
								// any other caller only sees the screen close.
								if(type == 1){
									Intent intent = new Intent();
									setResult(Activity.RESULT_OK, intent);
									finish();
								}else{
									finish();
								}
							}
							// 获取服务端返回json中的提示
							Toast.makeText(CommentActivity.this, info.getString("message"),
									Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}finally{
							MyProgressDialog.dialogHide();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Toast.makeText(CommentActivity.this, "评论失败", Toast.LENGTH_SHORT)
						.show();
						MyProgressDialog.dialogHide();

					}
				});
	}
	


	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; the submit button and the title bar's back arrow
		// are the only views registered with this listener.
		switch (v.getId()) {
		case R.id.tv_comment_submit:
			
			submitComment();
			
			break;
		case R.id.iv_layout_title_left:
			finish();
			break;

		default:
			break;
		}
	}

}
