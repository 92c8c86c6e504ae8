/*
 * Settings screen that routes four rows and the back arrow through onClick: open the password
 * screen, check for an update, clear cached data, or log out. Logout, cache clearing and the
 * upgrade prompt each ask for confirmation through RemindDialogUtil and act only in clickYes. The
 * update check compares the server's version name with this package's versionName and offers to
 * open the download link when they differ.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.DataCleanManager;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.MyProgressDialog;
import com.velnono.jiayou.userside.util.PathInfo;
import com.velnono.jiayou.userside.util.RemindDialogUtil;
import com.velnono.jiayou.userside.util.RemindDialogUtil.DialogCallBack;
import com.velnono.jiayou.userside.util.RexUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements OnClickListener {
	@Override
	protected void onCreate(Bundle bun) {
		super.onCreate(bun);
		setContentView(R.layout.activity_setting);
		initUI();
	}

	private void initUI() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_layout_title);
		tvTitle.setText(R.string.setting);

		ImageView ivBack = (ImageView) findViewById(R.id.iv_layout_title_left);
		ivBack.setVisibility(View.VISIBLE);
		ivBack.setOnClickListener(this);

		findViewById(R.id.tv_setting_change_pwd).setOnClickListener(this);
		findViewById(R.id.tv_setting_check_update).setOnClickListener(this);
		findViewById(R.id.tv_setting_clear_cache).setOnClickListener(this);
		findViewById(R.id.tv_setting_logout).setOnClickListener(this);
	}

	/**
	 * Logout only sets the "share_is_login" flag to false and sets the push alias to an empty
	 * string; no other stored value is touched here.
	 */
	private void logout() {
		RemindDialogUtil.showRemindDialog(this, "确定退出登录吗？", new DialogCallBack() {
			@Override
			public void clickYes() {
				RemindDialogUtil.hideRemindDialog();
				SharedPreUtils.putBoolean("share_is_login", false);
				JPushInterface.setAlias(getApplicationContext(), "", null);
				finish();
			}

			@Override
			public void clickCancel() {
				RemindDialogUtil.hideRemindDialog();
			}
		});
	}

	/**
	 * The deletion runs synchronously inside clickYes; any exception thrown by the steps shows the
	 * failure toast, and finally hides the progress dialog on both paths.
	 */
	private void clearCache() {
		RemindDialogUtil.showRemindDialog(this, "确定清除缓存吗？", new DialogCallBack() {
			@Override
			public void clickYes() {
				RemindDialogUtil.hideRemindDialog();
				try {
					MyProgressDialog.dialogShow(SettingActivity.this);
					DataCleanManager.cleanInternalCache(SettingActivity.this);
					DataCleanManager.cleanExternalCache(SettingActivity.this);
					DataCleanManager.cleanDatabases(SettingActivity.this);
					DataCleanManager.cleanFiles(SettingActivity.this);
					// The custom root folder is wiped, then PathInfo.createAllPath rebuilds its
					// directory tree so later code finds the paths it expects.
					DataCleanManager.cleanCustomCache(PathInfo.getRootPath());
					PathInfo.createAllPath();
					Toast.makeText(SettingActivity.this, "缓存清除成功", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(SettingActivity.this, "缓存清除失败", Toast.LENGTH_SHORT).show();
				} finally {
					MyProgressDialog.dialogHide();
				}
			}

			@Override
			public void clickCancel() {
				RemindDialogUtil.hideRemindDialog();
			}
		});
	}

	/**
	 * Posts an empty parameter set; the reply's "app_name" is taken as the latest version name and
	 * "app_url" as the download link.
	 */
	private void getVersionInfo() {
		MyProgressDialog.dialogShow(this);
		String url = "http://203.0.113.10//index.php?controller=app&action=appedition";
		RequestParams params = new RequestParams();
		HttpClientUtil.getInstance(this).post(this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int stauts, Header[] headers, byte[] bytes) {
				String result = new String(bytes);
				JSONObject jsonobj = null;
				try {
					jsonobj = new JSONObject(result);
					int code = jsonobj.optInt("code", -1);
					if (code == 0) {
						JSONObject resObj = jsonobj.getJSONObject("result");
						if (resObj != null) {
							String appName = resObj.optString("app_name");
							String appUrl = resObj.optString("app_url");
							String curVer = getVersion();
							// A value that RexUtil.checkUrl rejects is treated as a path on the
							// server and gets the server root prefixed.
							if(!RexUtil.checkUrl(appUrl)){
								appUrl = "http://203.0.113.10/" + appUrl;
							}
							// This is a plain string comparison, not version ordering: "1.10"
							// against "1.9" prompts, and so would an older name from the server;
							// an empty app_name never prompts, and the user gets no message when
							// the names match.
							if (!TextUtils.isEmpty(appName) && !TextUtils.equals(appName, curVer)) {
								update(appName, appUrl);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					MyProgressDialog.dialogHide();
				}
			}

			@Override
			public void onFailure(int stauts, Header[] headers, byte[] bytes, Throwable error) {
				Toast.makeText(SettingActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
				MyProgressDialog.dialogHide();
			}
		});
	}

	/**
	 * Returns this package's versionName, or "" if the lookup throws; with "" any non-empty server
	 * version counts as different.
	 */
	public String getVersion() {
		String version = "";
		try {
			PackageManager manager = this.getPackageManager(); // 获取包管理
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0); // 获取包信息
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * On confirmation it hands the URL to whatever app handles ACTION_VIEW for it, usually a
	 * browser; no download happens inside this screen.
	 */
	private void update(String appName, final String appUrl) {
		RemindDialogUtil.showRemindDialog(this, "发现新版本：" + appName + "，是否现在升级？", new DialogCallBack() {
			@Override
			public void clickYes() {
				RemindDialogUtil.hideRemindDialog();
				Uri uri = Uri.parse(appUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}

			@Override
			public void clickCancel() {
				RemindDialogUtil.hideRemindDialog();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_setting_change_pwd:
			Intent intent = new Intent(this, ChangePwdActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_setting_check_update:
			getVersionInfo();
			break;
		case R.id.tv_setting_clear_cache:
			clearCache();
			break;
		case R.id.tv_setting_logout:
			logout();
			break;
		case R.id.iv_layout_title_left:
			finish();
			break;
		default:
			break;
		}

	}
}
