/*
 * Login screen that validates typed credentials, runs Login.loginCheck on a worker thread and
 * turns its outcome into MyHandler message codes handled on the UI thread. Code 8 opens a chooser
 * when more than one JG is returned, and code 3 records the account, saves "usr" to preferences
 * and opens LeftAndRightActivity. Saved accounts are read from MydbUtil into list, shown as
 * LoginView tiles in a PopupWindow, and can be tapped to log in or long-pressed to delete. The
 * progress bar's visibility doubles as a busy flag that most buttons check before acting.
 */
package com.jalnorio.whatykt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.db.MydbUtil;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.adapter.JGAdapter;
import com.jalnorio.whatykt.items.RecordItem;
import com.jalnorio.whatykt.view.LoginView;

import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.Login;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoginActivity extends Activity {

	private EditText usr, pass;
	/**
	 * Trimmed values captured by login(); the worker thread, updateJG and message 3 read them
	 * later, so they must not change while a check runs.
	 */
	private String user;
	private String pwd;
	/**
	 * Any edit in either field closes the saved-account popup through beforeTextChanged; the other
	 * two callbacks do nothing.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			ajust(false);
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	private ProgressBar bar;
	private Handler handler;

	@Override
	protected void onResume() {
		super.onResume();
		// The page name is the simple class name, e.g. "com.jalnorio.whatykt.ui.LoginActivity"
		// becomes "LoginActivity"; onPause reports the matching page end.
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
	 * Static and holding only a WeakReference, so queued messages do not keep a finished activity
	 * alive; once it is collected, messages are dropped.
	 */
	private static class MyHandler extends Handler {

		private final WeakReference<LoginActivity> mActivity;

		MyHandler(LoginActivity activity) {
			mActivity = new WeakReference<LoginActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoginActivity activity = mActivity.get();
			if (activity != null) {
				// Every message first hides the bar, which ends the busy state even for codes with
				// no case below.
				activity.bar.setVisibility(View.GONE);
				super.handleMessage(msg);
				// An exception in any case is printed and swallowed so one bad message cannot
				// crash the screen.
				try {
					switch (msg.what) {
					case 1:
						Toast.makeText(activity, "账号密码错误或者不存在！",
								Toast.LENGTH_SHORT).show();
						break;
					case 3:
						// Runs before the preference write and before finish(), so the account is
						// recorded with JG index 0 while the activity still exists.
						activity.updateJG();
						activity.changePreference("usr", activity.user);
						Intent intent = new Intent();
						intent.setClass(activity, LeftAndRightActivity.class);
						// true marks a real login; the "look" button opens the same screen with
						// false.
						intent.putExtra("login", true);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
						activity.finish();
						break;
					case 4:
						Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT)
								.show();
						break;
					case 8:
						activity.chooseJGDialog();
						break;
					case 21:
						// Comes from a tile tap; because the bar was hidden above, the login()
						// call below passes its busy check.
						final RecordItem record = (RecordItem) msg.obj;
						activity.usr.setText(record.getName());
						activity.pass.setText(record.getPasswd());
						activity.login();
						break;
					case 22:
						// arg1 carries the tile's position in list, which deleteDialog uses to
						// remove the entry.
						activity
								.deleteDialog((RecordItem) msg.obj, msg.arg1);
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private ViewGroup group;
	private Login log;

	/**
	 * Rounds to the nearest pixel, e.g. 20 dp at density 1.5 gives 30 + 0.5 = 30.5, truncated to
	 * 30.
	 */
	private int dip2px(double dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5);
	}

	/**
	 * getCurrentFocus() can be null when nothing has focus; the empty catch absorbs that and any
	 * other failure.
	 */
	private void hideInput() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Filled only by getRecordList from more() while popRecord is null, and shrunk by
	 * deleteDialog; tile indices refer to positions in this list.
	 */
	private ArrayList<RecordItem> list = new ArrayList<RecordItem>();

	/**
	 * Builds one tile per record, each capturing its index; taps are ignored while busy, and a tap
	 * closes the popup before posting code 21.
	 */
	private void addView() {
		for (int i = 0; i < list.size(); i++) {
			final int index = i;
			LoginView v = new LoginView(this, list.get(i));
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (bar.getVisibility() != View.VISIBLE) {
						ajust(false);
						Message msg = handler.obtainMessage(21,
								list.get(index));
						handler.sendMessage(msg);
					}
				}
			});
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Long press posts code 22 with the index in arg1 and returns true so no click
					// follows.
					Message msg = handler.obtainMessage(22, index, 0,
							list.get(index));
					handler.sendMessage(msg);
					return true;
				}
			});
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			group.addView(v, layoutParams);
		}
	}

	private PopupWindow popRecord;
	private ImageButton moreBtn;

	/**
	 * The first successful call loads records and builds the popup once; when nothing is saved no
	 * popup is created, so the next call queries again.
	 */
	private void more() {
		hideInput();
		if (popRecord == null) {
			getRecordList();
			if (list.isEmpty()) {
				Toast.makeText(LoginActivity.this, "没有已保存账号",
						Toast.LENGTH_SHORT).show();
			} else {
				View view = LayoutInflater.from(this).inflate(
						R.layout.login_record, null);
				group = (ViewGroup) view.findViewById(R.id.group);
				addView();
				popRecord = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				ajust(true);
			}
		} else {
			if (popRecord.isShowing()) {
				ajust(false);
			} else {
				ajust(true);
			}
		}
	}

	/**
	 * Returns true only when it actually dismissed a showing popup, so a tap whose only effect was
	 * closing the popup does not also trigger navigation.
	 */
	private boolean ajust(boolean show) {
		boolean dismiss = false;
		if (popRecord != null) {
			boolean isShow = popRecord.isShowing();
			if (show != isShow) {
				// Reopening after every record was deleted shows the toast instead of an empty
				// popup.
				if (show && list.isEmpty()) {
					Toast.makeText(LoginActivity.this, "没有已保存账号",
							Toast.LENGTH_SHORT).show();
				} else {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					if (show) {
						moreBtn.setImageResource(R.drawable.login_09_up);
						popRecord.showAsDropDown(usr);
						// The popup drops below usr, so the password field is pushed 175 dp down
						// to sit beneath it; hiding restores the 5 dp top margin.
						params.setMargins(dip2px(20), dip2px(175), dip2px(20), 0);
					} else {
						moreBtn.setImageResource(R.drawable.more_btn);
						popRecord.dismiss();
						params.setMargins(dip2px(20), dip2px(5), dip2px(20), 0);
					}
					pass.setPadding(dip2px(10), dip2px(10), dip2px(10),
							dip2px(10));
					pass.setLayoutParams(params);
					if (!show) {
						dismiss = true;
					}
				}
			}
		}
		return dismiss;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Keeps the root at least the screen height minus 50 px.
		findViewById(R.id.root).setMinimumHeight(dm.heightPixels - 50);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, R.id.top);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		int px50 = dip2px(50);
		int margin;
		// Positions the "look" button: e.g. a 1280 px screen at density 2 gives px50 = 100 and a
		// margin of (1280 - 560 - 100) / 2 = 310 px; screens up to 560 px use 100 dp.
		if (dm.heightPixels > 560) {
			margin = (dm.heightPixels - 560 - px50) / 2;
		} else {
			margin = dip2px(100);
		}
		params.setMargins(0, margin, 0, 0);
		Button btn = (Button) findViewById(R.id.look);
		btn.setLayoutParams(params);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Acts only when not busy and when this tap did not just close the popup; regist
				// and getPass use the same guard.
				if (bar.getVisibility() != View.VISIBLE && !ajust(false)) {
					Intent intent = new Intent(LoginActivity.this,
							LeftAndRightActivity.class);
					intent.putExtra("login", false);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			}
		});
		findViewById(R.id.regist).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (bar.getVisibility() != View.VISIBLE
								&& !ajust(false)) {
							Intent intent = new Intent(LoginActivity.this,
									RegistActivity.class);
							// Request code 0 is what onActivityResult matches.
							startActivityForResult(intent, 0);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
						}
					}
				});
		findViewById(R.id.login).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						login();
					}
				});
		// Tapping empty space closes the popup.
		findViewById(R.id.root).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ajust(false);
					}
				});
		moreBtn = (ImageButton) findViewById(R.id.more);
		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (bar.getVisibility() != View.VISIBLE) {
					more();
				}
			}
		});
		findViewById(R.id.getPass).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (bar.getVisibility() != View.VISIBLE
								&& !ajust(false)) {
							Intent intent = new Intent(LoginActivity.this,
									GetPassActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
						}
					}
				});
		log = new Login(this);
		usr = (EditText) findViewById(R.id.usr);
		usr.addTextChangedListener(watcher);
		pass = (EditText) findViewById(R.id.password);
		pass.addTextChangedListener(watcher);
		bar = (ProgressBar) findViewById(R.id.bar);

		// Created last; the listeners that post to handler can only fire after onCreate returns.
		handler = new MyHandler(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK fills both fields and logs in straight away; result code 10 only fills them.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			String usrName = data.getStringExtra("usr");
			String passWord = data.getStringExtra("pass");
			usr.setText(usrName);
			pass.setText(passWord);
			login();
		} else if (requestCode == 0 && resultCode == 10) {
			String usrName = data.getStringExtra("usr");
			String passWord = data.getStringExtra("pass");
			usr.setText(usrName);
			pass.setText(passWord);
		}
	}

	/**
	 * True if any reported network is CONNECTED; an empty array gives false.
	 */
	private boolean goodNet() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfos = conMan.getAllNetworkInfo();
		boolean isConnected = false;
		for (int i = 0; i < netInfos.length; i++) {
			if (netInfos[i].getState() == NetworkInfo.State.CONNECTED) {
				isConnected = true;
				break;
			}
		}
		return isConnected;
	}

	private void login() {
		// Checks run in order: network, busy flag, empty account, empty password; the first
		// failure shows a toast and stops.
		hideInput();
		if (!goodNet()) {
			Toast.makeText(LoginActivity.this, "没有可用网络", Toast.LENGTH_SHORT)
					.show();
		} else if (bar.getVisibility() != View.VISIBLE) {
			user = usr.getText().toString().trim();
			if (user.isEmpty()) {
				usr.requestFocus();
				Toast.makeText(LoginActivity.this, "请填写账号", Toast.LENGTH_SHORT)
						.show();
			} else {
				pwd = pass.getText().toString().trim();
				if (pwd.isEmpty()) {
					pass.requestFocus();
					Toast.makeText(LoginActivity.this, "请填写密码",
							Toast.LENGTH_SHORT).show();
				} else {
					// Set before the thread starts so repeated taps are refused until the handler
					// hides it again.
					bar.setVisibility(View.VISIBLE);

					new Thread() {
						@Override
						public void run() {
							int result = log.loginCheck(user, pwd, handler);
							if (result == 0) {// successfully
								// Result 0 with several JGs asks the user to choose (code 8);
								// exactly one goes straight to code 3.
								int len = Whatyurls.info.getJGLen();
								if (len > 1) {
									handler.sendEmptyMessage(8);
								} else {
									if (len == 1) {
										handler.sendEmptyMessage(3);
									}
								}
							} else if (result == 2) {
								// Result 2 reaches the UI as code 4 with the text to show.
								Message msg = new Message();
								msg.what = 4;
								msg.obj = "无效的登录账号";
								handler.sendMessage(msg);
							}
						}
					}.start();
				}
			}
		}
	}

	/**
	 * Appends to list without clearing it, which is why more() calls it only while no popup
	 * exists.
	 */
	private void getRecordList() {
		MydbUtil db = new MydbUtil(this);
		db.open();
		Cursor cursor = db.getCursor(db.getUsr(), db.getPass(),
				db.getKEY(), db.getSiteCode());
		int columnIndexUsr = cursor.getColumnIndexOrThrow(db.getUsr());
		int columnIndexPass = cursor.getColumnIndexOrThrow(db.getPass());
		int columnIndexKey = cursor.getColumnIndexOrThrow(db.getKEY());
		int columnIndexSiteCode = cursor
				.getColumnIndexOrThrow(db.getSiteCode());
		if (cursor.getCount() > 0) {
			// Reads a row before advancing, so it relies on getCursor returning a cursor already
			// on its first row.
			do {
				RecordItem info = new RecordItem();
				String name = cursor.getString(columnIndexUsr);
				String pass = cursor.getString(columnIndexPass);
				String code = cursor.getString(columnIndexSiteCode);
				info.setName(name);
				info.setPass(pass);
				info.setSiteCode(code);
				info.setKey(cursor.getString(columnIndexKey));
				list.add(info);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
	}

	/**
	 * Closes the popup, then stores the account with the id and title of JG 0; any failure is only
	 * logged.
	 */
	private void updateJG() {
		try {
			ajust(false);
			log.recordUser(user, Whatyurls.info.getJGID(0), pwd, Whatyurls.info
					.getJGTitle(0));
		} catch (Exception ex) {
			Log.e("tag", ex.toString());
		}
	}

	/**
	 * Built once by chooseJGDialog and shown again on later code 8 messages.
	 */
	private Dialog alert;

	private void chooseJGDialog() {
		// Skips showing a dialog on an activity that is already finishing.
		if (!isFinishing()) {
			if (alert == null) {
				AlertDialog.Builder chooseJG = new AlertDialog.Builder(this);
				View view = LayoutInflater.from(this).inflate(
						R.layout.choosejg, null);
				ListView lv = (ListView) view.findViewById(R.id.list);
				lv.setCacheColorHint(0);
				lv.setBackgroundColor(Color.BLACK);
				lv.setDivider(new ColorDrawable(Color.WHITE));
				lv.setDividerHeight(1);
				JGAdapter adapter = new JGAdapter(this);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// Closes the chooser, records the picked position through Login and
						// Whatyurls, then continues through code 3.
						alert.cancel();
						log.updateChoice(position);
						Whatyurls.info.resetJGs(position);
						handler.sendEmptyMessage(3);
					}
				});
				chooseJG.setTitle("选择登录机构");
				chooseJG.setView(view);
				// Not cancelable, so the user must pick a JG to leave the dialog.
				chooseJG.setCancelable(false);
				alert = chooseJG.show();
			} else {
				alert.show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean condition = false;
		// The first back press closes an open popup and a later one finishes; key repeats and
		// other keys return false.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (popRecord != null && popRecord.isShowing()) {
				ajust(false);
			} else {
				this.finish();
			}
			condition = true;
		}
		return condition;
	}

	/**
	 * Confirming deletes the account from storage and from list, then rebuilds every tile so each
	 * captured index matches its new position.
	 */
	private void deleteDialog(final RecordItem item, final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("删除账号 " + item.getName() + " ？");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				log.deleteUsr(item);
				list.remove(index);
				group.removeAllViews();
				addView();
				// With no records left the popup is closed.
				if (list.isEmpty()) {
					ajust(false);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}

	private void changePreference(String key, String value) {
		// Stored in the private "settings" file; commit() writes synchronously.
		SharedPreferences settings = this.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
}
