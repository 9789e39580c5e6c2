/*
 * Collects an email and a password typed twice, checks them on the device, then runs Regist on a
 * background thread. MyHandler brings the outcome back to the UI thread: it hides the progress
 * bar, then shows either the error as a toast or the success page in place of the form. The
 * credentials of the last request are kept in user and pwd so that both exit paths can return
 * them, and success decides whether a plain back returns anything.
 */
package com.jalnorio.whatykt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.fragment.RegistSussFragment;
import com.jalnorio.whatykt.util.Regist;

import java.lang.ref.WeakReference;

/**
 * Registration: sends email and password through Regist and, on success, shows
 * RegistSussFragment. The new account goes back to LoginActivity as the "usr" and "pass" extras:
 * with RESULT_OK from the success page's button (log in at once), with 10 on back after success
 * (fill the fields only).
 */
public class RegistActivity extends FragmentActivity implements
		RegistSussFragment.onRegSusLoginClickListener {

	private EditText email, pass, secPass;
	private ProgressBar bar;
	private Handler handler;
	private Regist util;
	/**
	 * Copied when a request starts, so the result holds the values that were sent rather than
	 * whatever the fields contain later.
	 */
	private String user, pwd;
	/**
	 * Set only by showSuccess; dealBack returns a result only once this is true.
	 */
	private boolean success = false;

	@Override
	protected void onResume() {
		super.onResume();
		// The page name is the simple class name, e.g. "com.jalnorio.whatykt.ui.RegistActivity"
		// gives "RegistActivity".
		String classTag = this.getClass().getName();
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

	/**
	 * Holds the activity weakly so a registration still running after the screen is gone does not
	 * keep it alive. Regist sends 0 on success and 1 with the error text in obj.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<RegistActivity> mActivity;

		MyHandler(RegistActivity activity) {
			mActivity = new WeakReference<RegistActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RegistActivity activity = mActivity.get();
			if (activity != null) {
				super.handleMessage(msg);
				try {
					// Hidden before the switch for either outcome, which also clears the in-flight
					// guard in regist so the user can try again after an error.
					activity.bar.setVisibility(View.GONE);
					switch (msg.what) {
					case 0:
						activity.showSuccess();
						break;
					case 1:
						Toast.makeText(activity, msg.obj.toString(),
								Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.regist_activity);
		email = (EditText) findViewById(R.id.email);
		pass = (EditText) findViewById(R.id.pass);
		secPass = (EditText) findViewById(R.id.sec_pass);
		bar = (ProgressBar) findViewById(R.id.bar);
		handler = new MyHandler(this);
		util = new Regist(this, handler);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dealBack();
			}
		});
		findViewById(R.id.regist).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						regist();
					}
				});
	}

	private void regist() {
		// The visible bar marks a request in flight, so a second one is not started.
		if (bar.getVisibility() == View.VISIBLE) {
			return;
		}
		final String name = email.getText().toString().trim();
		final String password = pass.getText().toString().trim();
		// The checks stop at the first failure and move focus to that field; both password entries
		// are trimmed before comparing, so " abc" and "abc" count as equal.
		if (name.isEmpty()) {
			email.requestFocus();
			Toast.makeText(this, "请填写邮箱", Toast.LENGTH_SHORT).show();
		} else if (password.isEmpty()) {
			pass.requestFocus();
			Toast.makeText(this, "请填写密码", Toast.LENGTH_SHORT).show();
		} else if (!password.equals(secPass.getText().toString().trim())) {
			secPass.requestFocus();
			Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
		} else {
			bar.setVisibility(View.VISIBLE);
			user = name;
			pwd = password;
			// The request runs off the UI thread; its outcome comes back only as a message to
			// handler.
			new Thread() {
				public void run() {
					util.regist(name, password);
				}
			}.start();
		}
	}

	private void showSuccess() {
		success = true;
		// The form is hidden rather than removed, and the success fragment goes into linear_frame.
		findViewById(R.id.root).setVisibility(View.GONE);
		RegistSussFragment frag = new RegistSussFragment();
		frag.setOnRegSusLoginClickListener(this);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.linear_frame, frag).commit();
	}

	private Intent getData() {
		Intent data = new Intent();
		data.putExtra("usr", user);
		data.putExtra("pass", pwd);
		return data;
	}

	@Override
	public void onRegSusLoginClick() {
		setResult(Activity.RESULT_OK, getData());
		finish();
	}

	private void dealBack() {
		if (success) {
			// Without success no result is set, so LoginActivity receives RESULT_CANCELED and no
			// data.
			setResult(10, getData());
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat events from a held key go to the default handling, so one press steps back only
		// once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dealBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
