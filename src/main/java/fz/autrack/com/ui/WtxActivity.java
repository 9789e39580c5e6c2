/*
 * Runs a screen that pairs a resizable video area with a page-flipping view and a sliding list
 * drawer, and reacts to orientation changes, touches and messages posted to its handler. onCreate
 * finds the views, creates a MainHandler that reaches the activity through a weak reference,
 * passes that handler to JNIClass, and lays out for the current orientation. getScale, toLand,
 * toVertical and the videosize click each recompute the layout, write sW and sH, and pass new
 * sizes to vv.changeVideoSize. Most of these paths also queue message 30 one second later.
 * Messages keyed by msg.what then update the shared fields and views on the thread that created
 * the handler.
 */
package fz.autrack.com.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.R;
import com.jalnorio.wtxplayer.JNIClass;

import fz.autrack.com.adapter.LevelListAdapter;
import fz.autrack.com.view.CYRotateView;
import fz.autrack.com.view.CYRotateView.CYRotateViewTouchUpListener;
import fz.autrack.com.view.CustomVideoView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

/**
 * Implements OnClickListener for the videosize, start and pause buttons, and
 * CYRotateViewTouchUpListener for releases on the rotate view. Many fields it uses, such as vv,
 * rotate, handler, list and landW, are inherited from WtxBaseActivity.
 */
public class WtxActivity extends WtxBaseActivity implements OnClickListener,
		CYRotateViewTouchUpListener {
	static String title;
	/**
	 * sW and sH hold screen pixel sizes, but their meaning depends on which method wrote them
	 * last. getScale makes sW the larger value, toVertical stores the width in sH and the height
	 * in sW, and toLand and onConfigurationChanged store width and height as they are.
	 */
	private int sW, sH;
	private TextView speedTv;
	private ImageView vsBtn;
	private EditText keyword;
	private TextView tv;
	private View videolayout;
	private View rootlayout;
	/**
	 * full is true while the video area fills its parent after a videosize click. While it is set,
	 * onConfigurationChanged only resizes vv instead of redoing the whole layout.
	 */
	private boolean full = false;
	/**
	 * mode becomes 1 once a landscape drag moves past 20 pixels, so the next ACTION_UP ends the
	 * drag instead of showing the control bar. That ACTION_UP resets it to 0.
	 */
	private int mode = 0;
	private View controlbar;
	private SlidingDrawer panel;
	private ImageButton hideBtn;
	/**
	 * vertical is false only after toLand, and it decides whether touches on vv can drag the video
	 * window.
	 */
	private boolean vertical = true;
	private TextView totleTv;
	private ProgressBar pbar;
	private TextView percent;

	@Override
	public void onResume() {
		super.onResume();
		String className = this.getClass().getName();
		// Reports the simple class name: "fz.autrack.com.ui.WtxActivity" gives "WtxActivity".
		// onPause passes the same name to onPageEnd so the two calls pair up.
		MobclickAgent.onPageStart(className.substring(className.lastIndexOf(".") + 1, className.length()));
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		String className = this.getClass().getName();
		MobclickAgent.onPageEnd(className.substring(className.lastIndexOf(".") + 1,className.length()));
		MobclickAgent.onPause(this);
	}
	/**
	 * Chooses the layout from the current resource configuration, so it matches what
	 * onConfigurationChanged has just applied.
	 */
	private void changeOrientation() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toLand();
		} else {
			toVertical();
		}
	}

	/**
	 * Sizes the video area at a 4:3 ratio from the display width taken before any swap. Example:
	 * on a 720x1280 screen, w=720, h=540, and after the swap sW=1280 and sH=720. vv gets 716x536
	 * because of the 2-pixel padding on each side.
	 */
	private void getScale() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		sW = dm.widthPixels;
		sH = dm.heightPixels;
		int w = sW;
		if (sW < sH) {
			int tmp = sW;
			sW = sH;
			sH = tmp;
		}
		int h = (int) (w * 0.75);
		LayoutParams params = new LayoutParams(w, h);
		videolayout.setLayoutParams(params);
		videolayout.setPadding(2, 2, 2, 2);
		vv.changeVideoSize(w - 4, h - 4);
	}

	private void toLand() {
		vertical = false;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		sW = dm.widthPixels;
		sH = dm.heightPixels;
		// In landscape rotate fills the whole parent, and the video area is brought to the front
		// afterwards so it sits above rotate at landW x landH.
		LayoutParams layoutParams1 = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		rotate.setLayoutParams(layoutParams1);
		LayoutParams layoutParams2 = new LayoutParams(landW, landH);
		videolayout.setLayoutParams(layoutParams2);
		vv.changeVideoSize(landW - 2, landH - 2);
		videolayout.bringToFront();
		// The drawer takes half the screen width on the right and is brought to the front last, so
		// it lies above both rotate and the video area.
		LayoutParams layoutParams3 = new LayoutParams(sW / 2,
				LayoutParams.MATCH_PARENT);

		layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
		panel.setLayoutParams(layoutParams3);
		panel.bringToFront();
		// Message 30 arrives a second later and calls rotate.toScreen(1) once the new layout has
		// been applied.
		handler.sendEmptyMessageDelayed(30, 1000);
	}

	private void toVertical() {
		vertical = true;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width and height are stored swapped here, so sH is the screen width used for the 4:3
		// box. Example: a width of 720 gives a 720x540 area and 718x538 for vv.
		sH = dm.widthPixels;
		sW = dm.heightPixels;
		int h = (int) (sH * 0.75);
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
				sH, h);
		videolayout.setLayoutParams(layoutParams1);
		vv.changeVideoSize(sH - 2, h - 2);
		videolayout.bringToFront();
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Placing rotate and the drawer below R.id.video_layout keeps them from overlapping the
		// video in portrait.
		layoutParams2.addRule(RelativeLayout.BELOW, R.id.video_layout);
		rotate.setLayoutParams(layoutParams2);

		RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams3.addRule(RelativeLayout.BELOW, R.id.video_layout);
		layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
		panel.setLayoutParams(layoutParams3);
		handler.sendEmptyMessageDelayed(30, 1000);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		// Only the first back-key event is examined. If the drawer is open it closes and the press
		// is consumed; otherwise the default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (panel != null && panel.isOpened()) {
				b = true;
				panel.close();
			} else {
				b = super.onKeyDown(keyCode, event);
			}
		} else {
			b = super.onKeyDown(keyCode, event);
		}

		return b;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.videosize:
			// Leaving full mode restores the blue frame and reruns changeOrientation, which also
			// replaces videolayout's full-size params with the orientation layout.
			if (full) {
				full = false;
				vsBtn.setImageResource(R.drawable.actrl2_20_20);
				videolayout.setBackgroundColor(Color.BLUE);
				changeOrientation();
			} else {
				full = true;
				vsBtn.setImageResource(R.drawable.actrl1_20_20);
				android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// In landscape the height leaves 50 pixels and the width is 1.33 times it, so
				// sH=720 gives tmp=670 and a width of 891. In portrait, sH holds the screen width
				// after getScale or toVertical, giving a 4:3 box across the screen.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					int tmp = sH - 50;
					vv.changeVideoSize((int) (1.33 * tmp), tmp);
				} else {
					vv.changeVideoSize(sH, (int) (sH * 0.75));
				}
				videolayout.setBackgroundColor(Color.BLACK);
				videolayout.setLayoutParams(params);
			}
			handler.sendEmptyMessageDelayed(30, 1000);
			break;
		case R.id.start_btn:
			startVideo();
			break;
		case R.id.pause_btn:
			pauseVideo();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(!full){
			changeOrientation();			
		}else{
			// In full mode the metrics are reread as they are, so the width and height match the
			// new orientation before vv is resized.
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			sW = dm.widthPixels;
			sH = dm.heightPixels;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				int tmp = sH - 50;
				vv.changeVideoSize((int) (1.33 * tmp), tmp);
			} else {
				vv.changeVideoSize(sW, (int) (sW * 0.75));
			}
		}
		handler.sendEmptyMessageDelayed(30, 1000);
	}
	
	/**
	 * The handler is static and holds only a weak reference, so queued messages, including delayed
	 * ones, do not keep a finished activity alive. Messages whose activity is gone are dropped.
	 */
	static class MainHandler extends Handler {
		private final WeakReference<WtxActivity> mActivity;

		MainHandler(WtxActivity activity) {
			mActivity = new WeakReference<WtxActivity>(activity);
		}

		public void handleMessage(Message msg) {
			// the activity may already have been collected
			WtxActivity activity = mActivity.get();
			if (activity == null) {
				return;
			} else {
				super.handleMessage(msg);
				// Messages are dispatched by what. Depending on the code, arg1 carries a duration,
				// position, buffer size, file size or percentage; message 7 carries its text in
				// obj.
				if (msg.what == 1) {
					activity.buildPic();
					activity.tv.setText("前一页");
				} else if (msg.what == 2) {
					activity.videoOver();
				} else if (msg.what == 3) {
					activity.sync();
				} else if (msg.what == 4) {
					// The duration in arg1 both labels the total time and becomes the seek bar
					// maximum, so seek bar positions use the same unit.
					activity.totleTv.setText(activity.formatTime(msg.arg1));
					activity.seekbar.setMax(msg.arg1);
				} else if (msg.what == 5) {
					// Playback resumes after the seek only if paused is not 1, so a paused video
					// stays paused at its new position.
					activity.vv.seekTo(msg.arg1);
					if (activity.paused != 1) {
						activity.vv.start();
					}
				} else if (msg.what == 6) {
					// The first message 6 creates the adapter from group and child and expands the
					// first group if one exists. Later messages only refresh the existing adapter.
					if (activity.adapter == null) {
						activity.adapter = new LevelListAdapter(activity,
								activity.group, activity.child);
						activity.lv.setAdapter(activity.adapter);
						if (!activity.group.isEmpty()) {
							activity.lv.expandGroup(0);
						}
					} else {
						activity.adapter.notifyDataSetChanged();
					}
				} else if (msg.what == 7) {
					Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_LONG).show();
				} else if (msg.what == 8) {
					// A new array of arg1 bytes is allocated and registered with
					// JNIClass.setBuffer, so each message 8 replaces picbuff.
					activity.picbuff = new byte[msg.arg1];
					JNIClass.setBuffer(activity.picbuff, msg.arg1);
				} else if (msg.what == 9) {
					activity.downloadOK = true;
				} else if (msg.what == 10) {
					activity.startBtn.performClick();
				} else if (msg.what == 11) {
					// While isChanging is set, the hide is retried every 5 seconds, so the control
					// bar stays visible during that time.
					if (activity.isChanging) {
						activity.handler.sendEmptyMessageDelayed(11, 5000);
					} else {
						activity.controlbar.setVisibility(View.INVISIBLE);
					}
				} else if (msg.what == 13) {
					activity.downloadOK = true;
					activity.downloadOver = true;
					Toast.makeText(activity, "桌面文件下载完成，可以拖拽", Toast.LENGTH_SHORT).show();
				} else if (msg.what == 14) {
					activity.fileSize = msg.arg1;
				} else if (msg.what == 15) {
					activity.pbar.setProgress(msg.arg1);
					activity.percent.setText(msg.arg1 + "%");
					DecimalFormat df_two = new DecimalFormat("######0.0");
					String s;
					// arg2 is shown in MBps when above 1000 and in KBps otherwise. For example,
					// 2500 gives "2.5 MBps" and 800 gives "800.0 KBps", while exactly 1000 stays
					// "1000.0 KBps".
					if (msg.arg2 > 1000) {
						s = df_two.format((double) msg.arg2 / 1000.0) + " MBps";
					} else {
						s = df_two.format(msg.arg2) + " KBps";
					}
					activity.speedTv.setText(s);
					// At 100 percent the speed text is reset and task2 is cancelled.
					if (msg.arg1 >= 100) {
						activity.speedTv.setText("0.0KBps");
						activity.task2.cancel();
					}
				} else if (msg.what == 16) {
					Toast.makeText(activity, "欢迎" + activity.nick + "学习课程", Toast.LENGTH_LONG)
							.show();
				}else if(msg.what == 20){
					activity.downlayout.setVisibility(View.GONE);
				}else if(msg.what == 30){
					activity.rotate.toScreen(1);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The handler exists before JNIClass receives it, so any message JNIClass posts is handled
		// by MainHandler.
		handler = new MainHandler(this);
		JNIClass.setHandler(handler);
		speedTv = (TextView) findViewById(R.id.speed);
		vsBtn = (ImageView) findViewById(R.id.videosize);
		vsBtn.setOnClickListener(this);
		videolayout = findViewById(R.id.video_layout);
		videolayout.setBackgroundColor(Color.BLUE);
		vv = (CustomVideoView) findViewById(R.id.video);
		vv.setType(1);
		// getScale uses videolayout and vv, so it runs only after both have been looked up.
		getScale();
		rootlayout = findViewById(R.id.root);
		hideBtn = (ImageButton) findViewById(R.id.panelHandle);
		controlbar = findViewById(R.id.seek_layout);
		controlbar.setBackgroundColor(Color.WHITE);
		controlbar.bringToFront();
		keyword = (EditText) findViewById(R.id.search);
		keyword.addTextChangedListener(watcher);
		currentTv = (TextView) findViewById(R.id.current);
		totleTv = (TextView) findViewById(R.id.totle);
		rotate = (CYRotateView) findViewById(R.id.rotate);
		rotate.setRotateViewTouchUpListener(this);
		image = new ImageView(this);
		rotate.addView(image);
		rotate.rorateToNext();
		rotate.rorateToPre();
		rotate.setRoateAngle(80);
		rotate.setIsNeedCirculate(false);
		// Two labels are added. The first is appended after image; the second is inserted at index
		// 0 and kept in tv. rotate's children end up as [second label, image, first label], and
		// message 1 later sets the text of the label at index 0.
		tv = new TextView(this);
		tv.setText("后一页");
		tv.setBackgroundColor(0xffcccccc);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(15);
		tv.setGravity(Gravity.CENTER);
		rotate.addView(tv);
		tv = new TextView(this);
		tv.setBackgroundColor(0xffcccccc);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(15);
		tv.setGravity(Gravity.CENTER);
		rotate.addView(tv, 0);
		startBtn = (Button) findViewById(R.id.start_btn);
		pauseBtn = (Button) findViewById(R.id.pause_btn);
		startBtn.setOnClickListener(this);
		pauseBtn.setOnClickListener(this);
		seekbar = (SeekBar) findViewById(R.id.seek);
		seekbar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		// in landscape the video window can be dragged around; a tap shows the control bar
		vv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw screen coordinates are used so the offsets stay correct while the view
				// itself is moving.
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					if (!vertical) {
						RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) videolayout
								.getLayoutParams();
						_x = X;
						_y = Y;
						// _xDelta and _yDelta record the finger's offset from the layout margins,
						// so the same point of the video stays under the finger while moving.
						_xDelta = X - lParams.leftMargin;
						_yDelta = Y - lParams.topMargin;
					} else {
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:
					Log.e("tag", vertical + " " + mode);
					// In portrait, or after a touch that did not drag, a release shows the control
					// bar and queues message 11 to hide it 5 seconds later.
					if (vertical || mode == 0) {
						Log.i("tag", "set control bar visible");
						controlbar.setVisibility(View.VISIBLE);
						controlbar.bringToFront();
						handler.sendEmptyMessageDelayed(11, 5000);
						return true;
					} else {
						mode = 0;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (!vertical) {
						// Movement within 20 pixels of the down point is ignored so a tap is not
						// taken for a drag. Beyond that, the left and top margins follow the
						// finger.
						if (Math.abs(_x - X) > 20 || Math.abs(_y - Y) > 20) {
							mode = 1;
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videolayout
									.getLayoutParams();
							layoutParams.leftMargin = X - _xDelta;
							layoutParams.topMargin = Y - _yDelta;
							layoutParams.rightMargin = -landW;
							layoutParams.bottomMargin = -landH;
							videolayout.setLayoutParams(layoutParams);
						} else {
							return true;
						}
					} else {
						return true;
					}
					break;
				}
				rootlayout.invalidate();
				return true;
			}
		});
		setVideo();
		lv = (ExpandableListView) this.findViewById(R.id.list);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setDivider(new ColorDrawable(Color.BLACK));
		lv.setGroupIndicator(null);
		lv.setDividerHeight(1);
		lv.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView arg0, View arg1,
					int groupPosition, int childPosition, long arg4) {
				panel.close();
				listItemClick(groupPosition, childPosition, 0);
				return true;
			}
		});
		lv.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView arg0, View arg1,
					int groupPosition, long arg3) {
				boolean b = false;
				// A group with no children is treated as a leaf: the drawer closes and
				// listItemClick runs with child -1. Groups that have children return false, so the
				// list expands or collapses them as usual.
				if (child.get(groupPosition).isEmpty()) {
					b = true;
					panel.close();
					listItemClick(groupPosition, -1, 0);
				}
				return b;
			}
		});
		pbar = (ProgressBar) findViewById(R.id.arrange_ProgressBar);
		pbar.setMax(100);
		percent = (TextView) this.findViewById(R.id.downloadpercent);
		downlayout = this.findViewById(R.id.downlayout);
		panel = (SlidingDrawer) findViewById(R.id.scrollole);
		panel.bringToFront();
		panel.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				hideBtn.setBackgroundResource(R.drawable.hide);
			}

		});
		panel.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				hideBtn.setBackgroundResource(R.drawable.show);
			}
		});
		// In landscape the landscape layout is applied at once; in portrait the layout set by
		// getScale stays.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toLand();
		} else {
			vertical = true;
		}
	}
	private View downlayout;
	private int _xDelta;
	private int _yDelta;
	private int _x;
	private int _y;
	@Override
	public void TouchUpListener(int fliptype) {
		// fliptype 0 shows downlayout if it is hidden and queues message 20 to hide it after 5
		// seconds. -1 and 1 step currentlist back or forward, calling jump only when the new index
		// stays within 0 to list.size()-1.
		if (fliptype == 0) {
			if (downlayout.getVisibility() != View.VISIBLE) {
				downlayout.setVisibility(View.VISIBLE);
				downlayout.bringToFront();
				handler.sendEmptyMessageDelayed(20, 5000);
			}
		} else if (fliptype == -1) {
			if (!list.isEmpty()) {
				int tmp = currentlist;
				--tmp;
				if (tmp >= 0) {
					jump(tmp);
				}
			}
		} else if (fliptype == 1) {
			if (!list.isEmpty()) {
				int tmp = currentlist;
				++tmp;
				if (tmp < list.size()) {
					jump(tmp);
				}
			}
		}
	}	
}
