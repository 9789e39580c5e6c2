/*
 * Shows one market course's details (name, teacher, time, download count, room, description,
 * cover) with a button that either queues the course for download or opens it. setCourse may be
 * called before or after the views exist: onCreateView fills them at once if a course is set,
 * otherwise init polls every 500 ms on a background thread until setCourse sets inited, then posts
 * setValue to the main thread. Downloads run on a worker thread that updates the shared download
 * controller and reports back through MyHandler with code 0 (queued) or 1 (limit reached), while a
 * cover loaded in the background arrives as Urls.UPDATEIMAGE.
 */
package fz.autrack.com.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.Urls;

import fz.autrack.com.item.Course;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.ui.PageDetail;
import fz.autrack.com.util.AsyncBitmapLoader;
import fz.autrack.com.util.Market;

import java.lang.ref.WeakReference;

public class MarketDetailFragment extends Fragment implements View.OnClickListener {
	private TextView title, intro, time, room, type, download, teacher;
	private Course course;
	private String typeName = "";
	private Market market = null;
	private Button btn;
	/**
	 * inited is set only by setCourse. downloaded records whether the controller already holds the
	 * course, and it decides whether the button downloads or opens.
	 */
	private boolean inited = false, downloaded = false;
	private ImageView corver;
	/**
	 * Non-null while a download request is running; startDownload starts nothing new until it is
	 * cleared.
	 */
	private Thread thread = null;
	private Handler handler;
	private boolean isPad;
	private View view;

	public MarketDetailFragment() {

	}


	public static MarketDetailFragment newInstance(boolean isPad) {
		MarketDetailFragment df = new MarketDetailFragment();
		Bundle args = new Bundle();
		args.putBoolean("isPad", isPad);
		df.setArguments(args);

		return df;
	}

	@Override
	public void onCreate(Bundle myBundle) {
		super.onCreate(myBundle);

		isPad = getArguments().getBoolean("isPad", true);
	}
//异步设置值
	private void init() {
		new Thread() {
			public void run() {
				// The loop stops only after setCourse has set inited.
				while (true) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					if (inited) {
						// The views belong to the main thread, so they are filled there.
						handler.post(new Runnable() {
							public void run() {
								setValue();
							}
						});
						break;
					}
				}
			};
		}.start();
	}
//界面的呈现。
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once and reused; on later calls it is detached from its old parent
		// before it is returned.
		if (view == null) {

			if (isPad) {
				view = inflater.inflate(R.layout.market_detail_fragment, container,
						false);
				// type exists only in the tablet layout, so setValue writes it only when isPad is
				// set.
				type = (TextView) view.findViewById(R.id.type);
			} else {
				view = inflater.inflate(R.layout.market_detail_fragment_phone,
						container, false);
			}
			title = (TextView) view.findViewById(R.id.title);
			teacher = (TextView) view.findViewById(R.id.teacher);
			time = (TextView) view.findViewById(R.id.time);
			download = (TextView) view.findViewById(R.id.dtime);
			room = (TextView) view.findViewById(R.id.room);
			intro = (TextView) view.findViewById(R.id.intro);
			corver = (ImageView) view.findViewById(R.id.corver);
			btn = (Button) view.findViewById(R.id.btn);
			btn.setOnClickListener(this);
			// The handler must exist before setValue or init run, because both post through it or
			// pass it on.
			handler = new MyHandler(this);
			if (inited) {
				setValue();
			} else {
				init();
			}
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeAllViewsInLayout();
			}
		}
		return view;
	}
	
	/**
	 * Stores the course and sets the flag but does not touch any view; onCreateView or init's
	 * polling thread fills them.
	 */
	public void setCourse(Course course, String typeName) {
		this.course = course;
		this.typeName = typeName;
		inited = true;
	}

//设置封面，本地图片读取失败时显示默认图并异步加载
	private void setCorver() {
		String path = course.pic; //本地图片路径
		BitmapFactory.Options localOptions = new BitmapFactory.Options();
		localOptions.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
		// decodeFile returns null when the file is missing or cannot be decoded. RGB_565 uses 2
		// bytes per pixel instead of the 4 used by ARGB_8888.
		Bitmap bitmap = BitmapFactory.decodeFile(path, localOptions);
		if (bitmap == null) {
			corver.setImageResource(R.drawable.book_380_443);
			// The loader's result comes back as Urls.UPDATEIMAGE, which saves the new path in
			// course.pic and calls this method again.
			if (path != null && path.length() > 0) {
				AsyncBitmapLoader loader = new AsyncBitmapLoader(handler, 0, true);
				loader.loadBitmap(course.url);
			}
		} else
			corver.setImageBitmap(bitmap);
			
	}

	private void setValue() {
		title.setText(course.coursename);
		teacher.setText(course.teacher);
		time.setText(course.totalTime);
		download.setText(course.downloadedTime + "");
		// A room id that is "-1" or empty is shown as unassigned.
		if (course.roomid.equals("-1") || course.roomid.isEmpty()) {
			room.setText("未分配");
		} else {
			room.setText(course.roomid);
		}
		intro.setText(course.description);
		if (isPad) {
			type.setText(typeName);
		}
		// The button's label and background, and the downloaded flag, depend on whether the
		// controller already holds this course's onlineid.
		if (Whatyurls.myController.CoursesContains(course.onlineid)) {
			btn.setBackgroundResource(R.drawable.btn_yx_286_64);
			btn.setText("打开");
			btn.setEnabled(true);
			downloaded = true;
		} else {
			btn.setBackgroundResource(R.drawable.btn_xz_286_64);
			btn.setText("下载");
			btn.setEnabled(true);
			downloaded = false;
		}
		setCorver();
	}
//开始下载，已下载次数未达到下载次数上限时才下载
	private void startDownload() {
		if (thread == null) {
			thread = new Thread() {
				public void run() {
					// Example: with downloadTime 3 and downloadedTime 2 the download proceeds and
					// the count becomes 3; the next request sends message 1.
					if (course.downloadedTime < course.downloadTime) {
						course.downloadedTime++;
						Whatyurls.myController.addCourse(course, "");
						Whatyurls.myController.startDownloading(course, "",true);
						// Message 0 is sent before the server count is changed, so the button
						// shows "open" without waiting. market is created the first time it is
						// needed.
						handler.sendEmptyMessage(0);
						if (market == null) {
							market = new Market(getActivity(), handler, false);
						}
						market.changeDownloadCount(course.onlineid);
					} else {
						handler.sendEmptyMessage(1);
					}
					// Clearing the reference lets a later tap start another request.
					thread = null;
				}
			};
			thread.start();
		}
	}

	private void openCourse() {
		((CrashApplication) (getActivity().getApplication()))
				.setCourse(course);
		// Both branches start PageDetail with request code 100; only the tablet branch adds the
		// isPad extra. The course itself is passed through the application object.
		if (isPad) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), PageDetail.class);
			intent.putExtra("isPad", isPad);
			getActivity().startActivityForResult(intent, 100);
		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), PageDetail.class);
			getActivity().startActivityForResult(intent, 100);
		}
	}
//调转到课程详情
	private void jumpToCourse() {
		openCourse();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn:
			// The download address must start with "http" and end with ".wat"; an address ending
			// in ".mp4" gets the toast and nothing else happens.
			if (course.url == null || "".equals(course.url) || !course.url.startsWith("http")|| !course.url.endsWith(".wat")) {
				Toast.makeText(getActivity(), "下载地址为空，不能下载",Toast.LENGTH_SHORT).show();
				break;
			}
			if (!downloaded) {
				// Downloads start only while the application's allow3G flag is set.
				if (CrashApplication.allow3G) {
					startDownload();
				} else {
					Toast.makeText(getActivity(),"3G网络不允许下载，您可在设置中调整",Toast.LENGTH_SHORT).show();
				}
			} else {
				jumpToCourse();
			}
			break;
		}
	}

	private static class MyHandler extends Handler {
		private final WeakReference<MarketDetailFragment> mFragment;

		MyHandler(MarketDetailFragment fragment) {
			mFragment = new WeakReference<MarketDetailFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MarketDetailFragment fragment = mFragment.get();
			if (fragment != null) {
				super.handleMessage(msg);
				try {
					if (msg.what == Urls.UPDATEIMAGE)
					{
						// The loaded image's path becomes the course's local cover path before the
						// cover is redrawn.
						fragment.course.pic = msg.getData().getString("bitmapURL");
						fragment.setCorver();
						
					} else if (msg.what == 0) {
						// The fragment may already be detached when the worker thread's message
						// arrives, so the button and toast are updated only while an activity is
						// attached.
						if (fragment.getActivity() != null) {
							fragment.btn.setBackgroundResource(R.drawable.btn_yx_286_64);
							fragment.btn.setText("打开");
							fragment.downloaded = true;
							Toast.makeText(fragment.getActivity(),
									"课程《" + fragment.course.coursename
											+ "》添加 到下载队列中，请在下载管理中查看",
									Toast.LENGTH_SHORT).show();
						}
					} else if (msg.what == 1 && fragment.getActivity() != null) {
						Toast.makeText(fragment.getActivity(),
								"课程《" + fragment.course.coursename
										+ "》已达到下载次数上限，不能下载", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.e("tag", "pad market detail fragment\n"+e.toString());
				}
			}
		}
	}

}
