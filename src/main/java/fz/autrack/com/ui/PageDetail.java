/*
 * Shows one course's detail screen: cover, teacher, total time, title, study progress and buttons
 * that open the course's other pages. Progress comes from the base class's ims record. Once the
 * base activity reports it through onGetIms, setData fills the bar and time and sets getRecord,
 * which gates the study, record and notice buttons. Background work and the controller talk back
 * through MyHandler, whose message codes call setData, setCorver, refreshLocal or refreshLocalLua,
 * or open the next node. The handler is registered on the shared controller in onCreate, again
 * after the record page returns cancelled, and removed on the hardware back key.
 */
package fz.autrack.com.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.adapter.ImsAdapter;
import fz.autrack.com.item.Type;
import fz.autrack.com.item.TypeInfo;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.AsyncBitmapLoader;
import fz.autrack.com.view.AlwaysMarqueeTextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class PageDetail extends DetailBaseActivity implements View.OnClickListener,
		DetailBaseActivity.onGetImsListener {
	private ImageButton back;
	private ImageView cover;
	private TextView percentTv;
	private TextView author;
	private TextView timeTv;
	private TextView titleTv;
	private Handler handler;
	private ProgressBar bar;
	private ProgressBar bar2;
	/**
	 * Stays false until setData has seen a non-null ims. Until then the study, record and notice
	 * buttons only check the record and may show a retry toast.
	 */
	private boolean getRecord = false;

	/**
	 * Tries the local file at myCourse.pic first. BitmapFactory.decodeFile returns null when the
	 * file is absent or cannot be decoded, so the placeholder drawable is shown. If both pic and
	 * url are non-empty, the image is then fetched asynchronously with this activity's handler.
	 * Message 4105 calls this method again, which re-reads the local file.
	 */
	private void setCorver() {
		Bitmap bm = BitmapFactory.decodeFile(myCourse.pic);
		if (bm != null)
			cover.setImageBitmap(bm);
		else {
			cover.setImageResource(R.drawable.img_course_for_test);
			if (myCourse.pic != null && myCourse.pic.length() > 0 && myCourse.url != null && !myCourse.url.isEmpty()) {
				AsyncBitmapLoader loader = new AsyncBitmapLoader(handler, 0, true);
				loader.loadBitmap(myCourse.url);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics page name is the simple class name, e.g. "fz.autrack.com.ui.PageDetail"
		// gives "PageDetail"; onPause ends the same name so start and end pair up.
		String s = getClass().getName();
		MobclickAgent.onPageStart(s.substring(s.lastIndexOf(".") + 1, s.length()));
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		String s = getClass().getName();
		MobclickAgent.onPageEnd(s.substring(s.lastIndexOf(".") + 1, s.length()));
		MobclickAgent.onPause(this);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_course_phone);
		// Created before setCorver and startNetThread, which hand it to work that posts back.
		// Because it is built here on the main thread, its messages run there.
		handler = new MyHandler(this);
		// Registered before startNetThread so the base class can call onGetIms when the record
		// arrives.
		this.setOnGetImsListener(this);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);

		cover = (ImageView) findViewById(R.id.corver);
		setCorver();
		author = (TextView) findViewById(R.id.teacher);
		// teacher is read with length(), so it is expected non-null. An empty name shows a fixed
		// placeholder, as does a null or empty totalTime below.
		if (myCourse.teacher.length() > 0)
			author.setText(myCourse.teacher);
		else
			author.setText("未知");
		timeTv = (TextView) findViewById(R.id.time);
		if (myCourse.totalTime == null || myCourse.totalTime.length() <= 0)
			timeTv.setText("未知");
		else
			timeTv.setText(myCourse.totalTime);

		titleTv = (AlwaysMarqueeTextView) findViewById(R.id.course);
		titleTv.setText(myCourse.coursename);
		View study = findViewById(R.id.study);
		study.setOnClickListener(this);
		View jiaohu = findViewById(R.id.jiaohu);
		// The interaction entry is made visible only for a room id that is non-empty and not "-1";
		// otherwise it keeps the layout's own visibility.
		if (myCourse.roomid != null && !myCourse.roomid.isEmpty()
				&& !myCourse.roomid.equals("-1"))
			jiaohu.setVisibility(View.VISIBLE);
		jiaohu.setOnClickListener(this);

		findViewById(R.id.introbtn).setOnClickListener(this);
		findViewById(R.id.recordbtn).setOnClickListener(this);
		findViewById(R.id.noticebtn).setOnClickListener(this);
		View ebook = findViewById(R.id.ebook);
		ebook.setOnClickListener(this);

		Type t = new Type();
		// Feature flags are looked up for the id getJGID(0) returns; a null result hides all four
		// feature buttons.
		TypeInfo ti = t.getType(Whatyurls.info.getJGID(0));
		// Order matters: indexes 0 to 3 line up with the forum, score, answer and hw flags checked
		// below.
		View[] vs = new View[]{findViewById(R.id.forum), findViewById(R.id.score), findViewById(R.id.ask), findViewById(R.id.homework)};
		for (int i = 0; i < 4; ++i)
			vs[i].setOnClickListener(this);
		if (ti == null)
			for (int i = 0; i < 4; ++i)
				vs[i].setVisibility(View.GONE);
		else {
			if (!ti.forum)
				vs[0].setVisibility(View.GONE);
			if (!ti.score)
				vs[1].setVisibility(View.GONE);
			if (!ti.answer)
				vs[2].setVisibility(View.GONE);
			if (!ti.hw)
				vs[3].setVisibility(View.GONE);
		}

		percentTv = (TextView) findViewById(R.id.progress);
		percentTv.setText("正在加载");
		bar = (ProgressBar) findViewById(R.id.progressBar1);
		bar2 = (ProgressBar) findViewById(R.id.bar);
		// The second bar is a loading indicator that stays visible until onGetIms hides it.
		bar2.setVisibility(View.VISIBLE);
		// Routes the shared controller's messages to this activity's handler; onKeyDown detaches
		// it again.
		Whatyurls.myController.setHandler(handler);

		startNetThread();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event is handled. It clears the application's adapter, detaches
		// the handler from the controller and clears manager before finishing, then returns true
		// so the key is consumed. Repeats and other keys return false. The on-screen back button
		// in onClick only finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			((CrashApplication) getApplication())
					.setImsAdapter(null);
			Whatyurls.myController.setHandler(null);
			manager.clear();
			finish();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.study:
			// Before the record is loaded, checkRecord decides whether to show result with a retry
			// hint. Either way the click ends here and the course is not opened.
			if (!getRecord) {
				if (checkRecord())
					Toast.makeText(this, result + ",请稍后重试", Toast.LENGTH_SHORT)
							.show();
				break;
			}
			openCourse();
			break;
		case R.id.jiaohu:
			jumpToAnswer();
			break;
		case R.id.introbtn: {
			Intent i = new Intent();
			i.putExtra("isPad", false);
			i.putExtra("intro", myCourse.description);
			i.setClass(this, PageIntro.class);
			startActivity(i);
			break;
		}
		case R.id.recordbtn:
			if (!getRecord) {
				if (checkRecord())
					Toast.makeText(this, result + ",请稍后重试", Toast.LENGTH_SHORT)
							.show();
				break;
			}
			Intent intent = new Intent();
			intent.setClass(this, PageRecordNew.class);
			// Request code 2 is what onActivityResult checks for to reload progress.
			startActivityForResult(intent, 2);
			break;
		case R.id.noticebtn:
			if (!getRecord) {
				if (checkRecord())
					Toast.makeText(this, result + ",请稍后重试", Toast.LENGTH_SHORT)
							.show();
				break;
			}
			intent = new Intent();
			intent.setClass(this, PageNotice.class);
			intent.putExtra("from", 0);
			intent.putExtra("title", "课 程 通 知");
			startActivity(intent);
			break;
		case R.id.forum:
			intent = new Intent(this, ForumActivity.class);
			startActivity(intent);
			break;
		case R.id.score:
			intent = new Intent(this, ScoreActivity.class);
			startActivity(intent);
			break;
		case R.id.ask:
			intent = new Intent(this, QuestionActivity.class);
			startActivity(intent);
			break;
		case R.id.homework:
			intent = new Intent(this, HomeworkActivity.class);
			startActivity(intent);
			break;
		case R.id.ebook:
			// The ebook URL is kept in the percent field. Only a value containing ".epub" opens
			// the ebook page; anything else shows a toast.
			if (myCourse.percent != null && !myCourse.percent.isEmpty() && myCourse.percent.contains(".epub")) {
				intent = new Intent();
				intent.putExtra("url", myCourse.percent);
				intent.setClass(this, PageEBook.class);
				startActivity(intent);
			} else
				Toast.makeText(this, "该课程暂无电子书", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * True when at least one activity on the device resolves the intent, so an intent nothing can
	 * handle is never started.
	 */
	private boolean isIntentAvailable(Context ctx, Intent intent) {
		PackageManager packageManager = ctx.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.GET_ACTIVITIES);
		return list.size() > 0;
	}

	private void jumpToAnswer() {
		Intent mIntent = new Intent();
		// Targets an explicit activity in another app, passing the current username, the course
		// room id and an empty password and room name. If it cannot be resolved, a dialog is shown
		// instead.
		ComponentName comp = new ComponentName("com.jalnorio.phoneinteract",
				"com.jalnorio.phoneinteract.AppInterfaceActivity");
		mIntent.setComponent(comp);
		mIntent.setAction("android.intent.action.View");
		mIntent.putExtra("name", Whatyurls.info.username);
		mIntent.putExtra("pass", "");
		mIntent.putExtra("roomid", myCourse.roomid);
		mIntent.putExtra("roomname", "");
		if (!isIntentAvailable(this, mIntent)) {
			final AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("您的手机中未安装\"交互系统\"，不能打开。")
					.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			dlg.show();
		} else {
			startActivity(mIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled return from the record page (request 2) reloads progress and puts this
		// handler back on the controller.
		if (requestCode == 2 && resultCode == RESULT_CANCELED) {
			setData();
			Whatyurls.myController.setHandler(handler);
		}
	}

	/**
	 * Does nothing while ims is null. The fraction is scaled and truncated, e.g. getPercent()
	 * 0.456 gives 45 and "45%". The time is written into myCourse and pushed to the controller.
	 * time must be non-null, and an empty string leaves the current text. Setting getRecord then
	 * opens the gated buttons.
	 */
	private void setData() {
		if (ims != null) {
			int per = (int) (ims.getPercent() * 100);
			bar.setProgress(per);
			percentTv.setText(per + "%");
			String time = ims.getTime();
			myCourse.totalTime = time;
			if (Whatyurls.myController != null)
				Whatyurls.myController.updateCourse(myCourse);
			if (!time.isEmpty())
				timeTv.setText(time);
			getRecord = true;
		}
	}

	@Override
	public void onGetIms() {
		bar2.setVisibility(View.GONE);
		setData();
	}

	private void refreshLocal() {
		// ims.refresh() runs off the main thread. Message 310 then brings setData back onto the
		// handler's thread, where the views may be touched.
		new Thread() {
			@Override
			public void run() {
				ims.refresh();
				handler.sendEmptyMessage(310);
			}
		}.start();
	}

	private void refreshLocalLua() {
		// Unlike refreshLocal, this reads the record synchronously on the handler's thread. Any
		// exception is logged and setData is skipped.
		try {
			ims.getRecord();
			setData();
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive; messages
	 * that arrive after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<PageDetail> mActivity;

		MyHandler(PageDetail activity) {
			mActivity = new WeakReference<PageDetail>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PageDetail activity = mActivity.get();
			if (activity != null) {
				super.handleMessage(msg);
				// Any exception thrown by a case is caught and ignored, so a failure in one
				// message does not reach the looper.
				try {
					switch (msg.what) {
					case 310:
						activity.setData();
						break;
					case 4105:
						activity.setCorver();
						break;
					case 1:
						// When openNextNode(ImsAdapter.child) returns false, a toast is shown and
						// message 312 queues refreshLocal to reload the record in the background.
						if (!activity
								.openNextNode(ImsAdapter.child)) {
							Toast.makeText(activity, "已到达最后一节",
									Toast.LENGTH_SHORT).show();
							activity.handler
									.sendEmptyMessage(312);
						}
						break;
					case 312:
						activity.refreshLocal();
						break;
					case 315:
						activity.refreshLocalLua();
						break;
					}
				} catch (Exception e) {
				}
			}
		}
	};
}
