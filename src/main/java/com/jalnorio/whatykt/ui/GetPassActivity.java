package com.jalnorio.whatykt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.R;

/**
 * Forgotten password page, opened from the login screen. The app has no request for resetting a
 * password, so the page tells the user where to get one; back returns to the login screen.
 */
public class GetPassActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		String classTag = this.getClass().getName();
		// The simple class name, e.g. com.jalnorio.whatykt.ui.GetPassActivity gives
		// GetPassActivity; onPause derives it the same way so page start and end pair up.
		String pageName = classTag.substring(classTag.lastIndexOf(".") + 1,
				classTag.length());
		MobclickAgent.onPageStart(pageName);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		String classTag = this.getClass().getName();
		String pageName = classTag.substring(classTag.lastIndexOf(".") + 1,
				classTag.length());
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the service layout; its title and content are overwritten below.
		setContentView(R.layout.service_activity);
		((TextView) findViewById(R.id.title)).setText("忘记密码");
		((TextView) findViewById(R.id.content))
				.setText("请联系您所在机构的管理员或客服人员重置密码，重置后使用新密码登录。");
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set, so the caller gets RESULT_CANCELED.
				GetPassActivity.this.finish();
			}
		});
	}
}
