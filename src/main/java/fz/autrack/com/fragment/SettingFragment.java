/*
 * Builds the settings screen, reads and writes its switches in the private "Settings" preference
 * store, and pushes each change to other components. onCreateView inflates the phone or pad layout
 * once, restores the speed-limit, push-notification and mobile-download switches from stored
 * booleans, and routes every row's clicks to onClick. onClick flips a switch and saves it, or
 * opens the logout or speed-limit dialog, or starts an intro, help, feedback or about screen. The
 * fields limiting, allowNotify and allow3G mirror the preference keys "limit", "notify" and "3G"
 * and must stay in step with the switch icons.
 */
package fz.autrack.com.fragment;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.WebServerManager;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.ui.AboutActivity;
import fz.autrack.com.ui.FeedActivity;
import fz.autrack.com.ui.IntroActivity;

import java.io.File;

public class SettingFragment extends Fragment implements OnClickListener {

	private View view;//设置界面中用于显示的UI视图
	private View usrInfo, notice, tg, limit, intro, help, feed, about;//各个操作组件
	/**
	 * In-memory copies of the stored switch states; each toggle updates the field, the icon and
	 * the preference together.
	 */
	private boolean limiting, allowNotify, allow3G;
	private ImageView noticeTag, tgTag, limitTag;//用于显示操作状态的图标组件
	private TextView usrName;//当前用户名称显示
	private boolean isPad;
	/**
	 * Name of the preference file shared by every read and write in this class.
	 */
	private String STORE_NAME = "Settings";

	/**
	 * 获得设置界面的实例
	 */
	public static SettingFragment newInstance(boolean isPad) {
		// The flag travels in the arguments bundle, so it is still there when the system recreates
		// the fragment.
		SettingFragment df = new SettingFragment();
		Bundle args = new Bundle();
		args.putBoolean("isPad", isPad);
		df.setArguments(args);
		return df;
	}
	
	@Override
	public void onCreate(Bundle myBundle) {
		super.onCreate(myBundle);
		// When the flag is missing, the pad layout is used.
		isPad = getArguments().getBoolean("isPad", true);
	}


	@Override
    public void onResume() {
		super.onResume();
		String className = getClass().getName();
		// The substring keeps only the simple class name, e.g.
		// "fz.autrack.com.fragment.SettingFragment" becomes "SettingFragment"; onPause reports the
		// same name so start and end pair up.
		MobclickAgent.onPageStart(className.substring(className.lastIndexOf(".") + 1, className.length())); //统计页面
	}
	
	@Override
    public void onPause() {
		super.onPause();
		String className = getClass().getName();
		MobclickAgent.onPageEnd(className.substring(className.lastIndexOf(".") + 1, className.length())); //统计页面
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached, so widgets, listeners and restored switch states are set up
		// only on the first call.
		if (view == null) {
			if (isPad) {
				view = inflater.inflate(R.layout.setting_fragment, container, false);
			} else {
				view = inflater.inflate(R.layout.setting_fragment_phone, container, false);
			}
			//实例化组件
			usrInfo = view.findViewById(R.id.usrinfo);
			notice = view.findViewById(R.id.notice);
			usrName = (TextView) view.findViewById(R.id.name);
			usrName.setText(Whatyurls.info.username);
			tg = view.findViewById(R.id.tg);
			limit = view.findViewById(R.id.limit);
			intro = view.findViewById(R.id.intro);
			help = view.findViewById(R.id.help);
			feed = view.findViewById(R.id.feedback);
			about = view.findViewById(R.id.about);
			noticeTag = (ImageView) view.findViewById(R.id.notice_tag);
			tgTag = (ImageView) view.findViewById(R.id.tg_tag);
			limitTag = (ImageView) view.findViewById(R.id.limit_tag);
			
			usrInfo.setOnClickListener(this);
			notice.setOnClickListener(this);
			tg.setOnClickListener(this);
			limit.setOnClickListener(this);
			intro.setOnClickListener(this);
			help.setOnClickListener(this);
			feed.setOnClickListener(this);
			about.setOnClickListener(this);
			
			//获取限速的情况
			limiting = getPreference("limit", false);
			if (limiting) 
				limitTag.setBackgroundResource(R.drawable.switch_on_102_62);
			
			//获得推送通知的情况
			allowNotify = getPreference("notify", true);
			if (allowNotify)
				noticeTag.setBackgroundResource(R.drawable.switch_on_102_62);
	
			//3g 下载
			allow3G = getPreference("3G", false);
			if (allow3G)
				tgTag.setBackgroundResource(R.drawable.switch_on_102_62);
		} else {
			// A cached view may still be attached to its old container; clearing that parent lets
			// the same view be returned and attached again.
			ViewGroup p=(ViewGroup)view.getParent();
			if(p!=null)
				p.removeAllViewsInLayout();
		}
		
		return view;
		
	}
	
	/**
	 * Returns the stored boolean, or the given default when the key was never saved.
	 */
	private boolean getPreference(String key, boolean value) {//获取设置的保存值
		SharedPreferences settings = getActivity().getSharedPreferences(STORE_NAME,
				android.content.Context.MODE_PRIVATE);
		return settings.getBoolean(key, value);
	}
	
	private void changePreference(String key, boolean value) {//保存设置值
		SharedPreferences settings = getActivity().getSharedPreferences(STORE_NAME,
				android.content.Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously, so a later read sees the new value at once.
		editor.commit();
	}
	
	private void logoutDialog() {
		Builder ab = new Builder(getActivity());
		ab.setTitle("提示");
		ab.setMessage("确认注销用户" + Whatyurls.info.username + "吗？");
		ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming removes the saved login file, if it is a regular file, before the
				// logout flag and message are sent.
				File file = new File(Whatyurls.loginFilePath);
				if (file.exists() && file.isFile()) {
					file.delete();
				}
				Whatyurls.logout = true;
				Handler handler = ((CrashApplication) getActivity().getApplication()).getMainHandler();
				// The message goes out only when the application supplies a main handler.
				if (handler != null)
					handler.sendEmptyMessage(43);
			}
		});
		ab.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ab.show();
	}
	
	private int getPreferenceInt(String key) {
		String STORE_NAME = "Settings";
		SharedPreferences settings = getActivity().getSharedPreferences(STORE_NAME,
				android.content.Context.MODE_PRIVATE);
		// Keys never saved read as 0.
		int value = settings.getInt(key, 0);
		return value;
	}
	
	private void changePreferenceInt(String key, int value) {
		SharedPreferences settings = getActivity().getSharedPreferences(STORE_NAME,
				android.content.Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	private void hideInput() {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) { 
				// getCurrentFocus can be null when nothing has focus; the resulting exception is
				// caught and logged.
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
			}
		} catch (Exception e) {
			Log.e("tag" , e.toString());
		}
	}
	
	private void limitDialog() {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		View httpView = factory.inflate(R.layout.limite, null);
		final EditText upEd = (EditText) httpView.findViewById(R.id.up);
		final EditText downEd = (EditText) httpView.findViewById(R.id.down);
		// When a limit is active, the stored values are divided by 1000 to prefill the fields,
		// e.g. a stored 50000 shows as "50".
		if (limiting) {
			int up = getPreferenceInt("up");
			int down = getPreferenceInt("down");
			upEd.setText((up / 1000) + "");
			downEd.setText((down / 1000) + "");
		}
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle("限速设置")
				.setView(httpView)
				.setNegativeButton("关闭限速", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						limiting = false;
						// Closing the limit clears flag 0, sets flag 1, stores 0 for "up" and
						// "down", and sets index 1 to 1000 * 1000.
						WebServerManager.LimitSpeed(0, false);
						WebServerManager.LimitSpeed(1, true);
						changePreference("limit", false);
						changePreferenceInt("up", 0);
						changePreferenceInt("down", 0);
						WebServerManager.SetSpeedLimitBps(1, 1000 * 1000);
						limitTag.setBackgroundResource(R.drawable.switch_off_102_62);
						hideInput();
						dialog.dismiss();
					}
				})
				.setPositiveButton("开启限速", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						hideInput();
						int up, down;
						try {
							// Input is multiplied by 1000, e.g. "50" becomes 50000. Empty or
							// non-numeric text throws, shows a toast and returns before any state,
							// icon or preference changes.
							up = Integer.parseInt(upEd.getText().toString().trim()) * 1000;
							down = Integer.parseInt(downEd.getText().toString().trim()) * 1000;
						} catch (Exception e) {
							Toast.makeText(getActivity(), "输入数字非法，请重新输入", Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							return;
						}
						limiting = true;
						limitTag.setBackgroundResource(R.drawable.switch_on_102_62);
						// Both indexes are enabled; index 0 gets the up value and index 1 the down
						// value, and the same values are stored for the next prefill.
						WebServerManager.LimitSpeed(0, true);
						WebServerManager.LimitSpeed(1, true);
						WebServerManager.SetSpeedLimitBps(0, up);
						WebServerManager.SetSpeedLimitBps(1, down);
						changePreference("limit", true);
						changePreferenceInt("up", up);
						changePreferenceInt("down", down);
						dialog.dismiss();
					}
				}).create();
		// Not cancelable, so the dialog closes only through its two buttons and the back key
		// cannot skip them.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	private boolean check3G() { 
		boolean allowed3G = true;
		ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netinfo_arry = conMan.getAllNetworkInfo();
		int connectedCount = 0;
		// Counts every network currently in the CONNECTED state, of any type.
		for (int i = 0; i < netinfo_arry.length; i++) if(netinfo_arry[i].getState() == State.CONNECTED) connectedCount++;
		try {
			// Downloads are refused only when mobile is the single connected network, e.g. mobile
			// on with Wi-Fi off gives a count of 1 and returns false. Any exception here, such as
			// a null result on a device without mobile data, leaves the result true.
			State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			//只有移动网络连接时不允许
			if (mobile == State.CONNECTED && connectedCount == 1)
				allowed3G = false; 
		} catch (Exception e) {
		}
		return allowed3G;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.usrinfo:
			logoutDialog();
			break;
		case R.id.notice:
			// Stopping or resuming the push service uses the application context, and the new
			// state is saved after either branch.
			if (allowNotify) {
				allowNotify = false;
				noticeTag.setBackgroundResource(R.drawable.switch_off_102_62);
				JPushInterface.stopPush(getActivity().getApplicationContext());
			} else {
				allowNotify = true;
				noticeTag.setBackgroundResource(R.drawable.switch_on_102_62);
				JPushInterface.resumePush(getActivity().getApplicationContext());
			}
			changePreference("notify", allowNotify);
			break;
		case R.id.tg:
			if (allow3G) {
				allow3G = false;
				// Turning the switch off does not block downloads outright; the application flag
				// becomes true again whenever a non-mobile network is connected.
				CrashApplication.allow3G = check3G();
				WebServerManager.setautostart(0);
				tgTag.setBackgroundResource(R.drawable.switch_off_102_62);
			} else {
				allow3G = true;
				CrashApplication.allow3G = true;
				WebServerManager.setautostart(1);
				tgTag.setBackgroundResource(R.drawable.switch_on_102_62);
			}
			// The saved value is the user's choice, not the network check result stored in
			// CrashApplication.
			changePreference("3G", allow3G);
			break;
		case R.id.limit:
			limitDialog();
			break;
		case R.id.intro: {
			// Intro and help open the same activity with different local asset pages; "from" is 0
			// here and 1 for help.
			String path = "file:///android_asset/product.html";
			Intent intent = new Intent();
			intent.setClass(getActivity(), IntroActivity.class);
			intent.putExtra("url", path);
			intent.putExtra("isPad", isPad);
			intent.putExtra("from", 0);
			startActivity(intent);
			break;
		}
		case R.id.help: {
			Intent intent = new Intent();
			intent.setClass(getActivity(), IntroActivity.class);
			intent.putExtra("from", 1);
			intent.putExtra("isPad", isPad);
			intent.putExtra("url", "file:///android_asset/questioninfo.htm");
			startActivity(intent);
			break;
		}
		case R.id.feedback: {
				Intent intent = new Intent();
				intent.putExtra("isPad", isPad);
				intent.setClass(getActivity(), FeedActivity.class);
				startActivity(intent);
				break;
			}
		case R.id.about: {
				Intent intent = new Intent();
				intent.putExtra("isPad", isPad);
				intent.setClass(getActivity(), AboutActivity.class);
				startActivity(intent);
				break;
		}
		}
	}

}
