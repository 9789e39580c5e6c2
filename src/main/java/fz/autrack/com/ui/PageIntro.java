/*
 * Shows a course introduction passed in the "intro" extra, with a fixed placeholder when it is
 * null, empty or only whitespace. Unless the "isPad" extra is true, a landscape screen is switched
 * to portrait on create. The back button finishes the activity.
 */
package fz.autrack.com.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.R;

public class PageIntro extends Activity implements View.OnClickListener {
	private boolean isPad;
	private TextView tv;
	private ImageButton back;

	/**
	 * Only requests portrait when not a pad and currently in landscape; without extras, isPad
	 * stays false.
	 */
	private void setBack() {
		if (!isPad)
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		String s = this.getClass().getName();
		// The page name is the simple class name, "PageIntro", paired with onPageEnd in onPause.
		MobclickAgent.onPageStart(s.substring(s.lastIndexOf(".") + 1, s.length()));
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		String s = this.getClass().getName();
		MobclickAgent.onPageEnd(s.substring(s.lastIndexOf(".") + 1, s.length()));
		MobclickAgent.onPause(this);
	}

	@Override
	public void onCreate(Bundle popUpState) {
		super.onCreate(popUpState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.course_intro);
		Bundle info = this.getIntent().getExtras();
		String intro = "";
		if (info != null) {
			isPad = info.getBoolean("isPad");
			intro = info.getString("intro");
		}
		setBack();
		tv = (TextView) this.findViewById(R.id.text);
		if (intro == null || intro.isEmpty() || intro.trim().isEmpty())
			tv.setText("暂无简介");
		else
			tv.setText(intro);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		}
	}
}
