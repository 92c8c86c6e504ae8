/*
 * Shows the About page, with a title bar, a back button that closes it, and a label with the app's
 * version name read from the package manager.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;

public class AboutActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView tv_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initUI();
	}

	private void initUI() {
		TextView tv_title = (TextView) findViewById(R.id.tv_layout_title);
		tv_title.setText(R.string.about);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_version = (TextView) findViewById(R.id.tv_about_version);
		findViewById(R.id.tv_about_software_protocol).setOnClickListener(this);
		findViewById(R.id.tv_about_copyright).setOnClickListener(this);
		
		// If the version cannot be read, getVersion returns an empty string and the label shows
		// only its prefix.
		tv_version.setText("版本号：" + getVersion());
	}

	public String getVersion() {
		try {
			PackageManager manager = this.getPackageManager();
			// Flags 0 asks for the basic package info of this app, which includes versionName.
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;
			return  version;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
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
}
