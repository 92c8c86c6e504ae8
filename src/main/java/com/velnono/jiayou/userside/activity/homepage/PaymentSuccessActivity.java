/*
 * Shows the screen after a successful payment, with buttons to go home, rate the order or share
 * it. On creation it takes orderId and orderNo from the intent and at once asks the server for
 * share text with type 0, which only prepares sharing. The share button sets type to 1 and asks
 * again, and a successful reply then opens a bottom popup of platforms. Picking a platform closes
 * the popup and posts the server text through the Umeng social service. The rate button opens
 * CommentActivity for result 101, and an OK result relabels that button.
 */
package com.velnono.jiayou.userside.activity.homepage;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.activity.MainActivity;
import com.velnono.jiayou.userside.activity.order.CommentActivity;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.ShareUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSuccessActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Umeng share controller used by performShare to post the message.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	private String orderId, orderNo;
	private PopupWindow sharePop;
	private Button btn_success;
	/**
	 * Chooses what a successful iniData reply does: 0 only prepares sharing, 1 also opens the
	 * share popup. Once the share button sets it to 1 it stays 1.
	 */
	private int type;
	/**
	 * Share text from the server, set only by a reply with code 0, and appended to the message in
	 * performShare.
	 */
	private String result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_success);
		type = 0;
		orderId = getIntent().getStringExtra("orderId");
		orderNo = getIntent().getStringExtra("orderNo");
		initUI();
		iniData();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initUI() {
		TextView tv_title = (TextView) findViewById(R.id.tv_layout_title);
		tv_title.setText(R.string.payment_success);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		
		findViewById(R.id.btn_payment_success_homepage).setOnClickListener(this);
		findViewById(R.id.btn_payment_success_evaluate).setOnClickListener(this);
		findViewById(R.id.btn_payment_success_share).setOnClickListener(this);
		// Kept so onActivityResult can relabel the rate button once a review is done.
		btn_success = (Button) findViewById(R.id.btn_payment_success_evaluate);
	}
	private void showSharePop() {
		// The popup is built once and reused. Its five entries route their taps to this activity's
		// onClick.
		if (sharePop == null) {
			View contentView = LayoutInflater.from(this).inflate(R.layout.pop_share, null);
			contentView.findViewById(R.id.tv_pop_share_wechat).setOnClickListener(this);
			contentView.findViewById(R.id.tv_pop_share_wechat_circle).setOnClickListener(this);
			contentView.findViewById(R.id.tv_pop_share_qq).setOnClickListener(this);
			contentView.findViewById(R.id.tv_pop_share_weibo).setOnClickListener(this);
			contentView.findViewById(R.id.tv_pop_share_cancel).setOnClickListener(this);
			sharePop = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			sharePop.setAnimationStyle(R.style.popwin_anim_style);
		}
		
		ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
		sharePop.setBackgroundDrawable(cd);
		// Dims the whole activity window to 40% opacity while the popup is visible. The dismiss
		// listener below undoes this.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.4f;
		getWindow().setAttributes(lp);
		sharePop.setOutsideTouchable(true);
		sharePop.setFocusable(true);
		View parent = getWindow().getDecorView();
        sharePop.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 150, 0);//在页面底部弹出
        sharePop.update();
        // Set again on each show. It restores full opacity 300 ms after any dismiss, whether by
        // cancel, an outside touch or a platform choice.
        sharePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
				    public void run () {
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.alpha = 1.0f;
						getWindow().setAttributes(lp);
				    }
				}, 300);
			}
		});
	}
	private void performShare(SHARE_MEDIA platform) {
		if (sharePop != null) {
			// Closing the popup first also fires the dismiss listener, so the window brightens
			// again while the share runs.
			sharePop.dismiss();
		}
		mController.setShareContent("我给你分享了一个红包" + result);
		mController.postShare(PaymentSuccessActivity.this, platform,
				new SocializeListeners.SnsPostListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode,
							SocializeEntity entity) {
						String showText = platform.toString();
						// Only code 200 counts as success. The toast starts with the platform
						// name, followed by a success or failure suffix.
						if (eCode == 200) {
							showText += "分享成功";
						} else {
							showText += "分享失败";
						}
						Toast.makeText(PaymentSuccessActivity.this, showText, Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_layout_title_left:
			finish();
			break;
		case R.id.tv_pop_share_wechat:
			performShare(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.tv_pop_share_wechat_circle:
			performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		case R.id.tv_pop_share_qq:
			performShare(SHARE_MEDIA.QQ);
			break;
		case R.id.tv_pop_share_weibo:
			performShare(SHARE_MEDIA.SINA);
			break;
		case R.id.tv_pop_share_cancel:
			if (sharePop != null) {
				sharePop.dismiss();
			}
			break;
		case R.id.btn_payment_success_homepage:
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_payment_success_evaluate:
			Intent intent2 = new Intent(this, CommentActivity.class);
			intent2.putExtra("orderId", orderId);
			intent2.putExtra("orderNo", orderNo);
			intent2.putExtra("type", 1);
			// Request code 101 is checked again in onActivityResult.
			startActivityForResult(intent2, 101);
			break;
		case R.id.btn_payment_success_share:
			// Makes the next successful reply open the popup; the share text is fetched again each
			// time.
			type = 1;
			iniData();//分享
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both conditions must hold, so cancelling the review screen leaves the button text
		// unchanged.
		if (resultCode == RESULT_OK && requestCode == 101) {
			btn_success.setText("已评价");
		}
	}
	private void iniData() {
		// Progress dialog shown here is hidden in every callback branch below.
		MyProgressDialog.dialogShow(this);
		String url = "http://203.0.113.10//index.php?controller=app&action=oil_share";
		RequestParams params = new RequestParams();
		params.put("order_id", orderId);
		HttpClientUtil.getInstance(this).post(this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						MyProgressDialog.dialogHide();
						Toast.makeText(PaymentSuccessActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						MyProgressDialog.dialogHide();
						String string = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(string);
							// A missing code reads as -1 and takes the failure path.
							int code = jsonObject.optInt("code", -1);
							if (code == 0) {
								result = jsonObject.optString("result");
								// Runs for both type 0 and type 1 replies, so the fetch made in
								// onCreate already hands the text to ShareUtil.
								ShareUtil shareUtil = new ShareUtil(PaymentSuccessActivity.this, result);
								shareUtil.addSharePlatform();
								if (type == 1) {
									showSharePop();
								}
							} else {
								Toast.makeText(PaymentSuccessActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							MyProgressDialog.dialogHide();
							Toast.makeText(PaymentSuccessActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
}
