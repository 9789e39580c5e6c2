/*
 * Shows one course's detail page. onCreateView starts a background fetch through OneCourseInfo,
 * and MyHandler applies the results on the main thread by message code: 0 builds the page, 2 the
 * teacher rows, 25 the zheng description, and 10 or 20 reloads the site icon. The ProgressBar's
 * visibility doubles as a busy flag, since refresh and getTeacher start only while it is hidden
 * and every handled message hides it. setCourse must be called before the view is created, because
 * every fetch reads course.id and course.list.
 */
package com.jalnorio.whatykt.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.Course;
import com.jalnorio.whatykt.util.DownLoadThread;
import com.jalnorio.whatykt.util.OneCourseInfo;
import com.jalnorio.whatykt.util.Teacher;
import com.jalnorio.whatykt.util.Zheng;
import com.jalnorio.whatykt.view.TeacherView;

import java.io.File;
import java.lang.ref.WeakReference;

public class CourseDetailChildFragment extends Fragment implements
		OnClickListener {
	private TextView zhengDes;
	private View view;
	private Course course;
	private PullToRefreshScrollView scroll;
	/**
	 * Set by init. Pull-to-refresh uses it to choose between fetching the whole course again and
	 * fetching only the parts still empty.
	 */
	private boolean inited = false;
	/**
	 * Limits the site-icon download to one attempt per fragment instance.
	 */
	private boolean iconFetched = false;
	private Handler handler;
	private ImageView image;
	private String url;
	private BitmapFactory.Options options;
	private ProgressBar bar;
	private Teacher teacher;
	private Zheng zheng;
	private OneCourseInfo util;

	public interface OnDetailItemClickListener {
		/**
		 * @param position
		 *            the clicked entry, 0 to 6; 5 is a teacher
		 * @param index
		 *            the teacher's position in the list when position is 5
		 * */
		void OnDetailItemClick(int position, int index);
	}

	public interface OnFinishInitListener {
		void OnFinishInit(int state);
	}

	private OnDetailItemClickListener onDetailItemClickListener;
	private OnFinishInitListener onFinishInitListener;

	public void setOnDetailItemClickListener(
			OnDetailItemClickListener onDetailItemClickListener) {
		this.onDetailItemClickListener = onDetailItemClickListener;
	}

	public void setOnFinishInitListener(
			OnFinishInitListener onFinishInitListener) {
		this.onFinishInitListener = onFinishInitListener;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept, so a second call reuses it. It is first detached from its old
		// parent, because a View can have only one parent, and then only the teacher rows are
		// rebuilt.
		if (view == null) {
			view = inflater.inflate(R.layout.course_detail_child_fragment,
					container, false);
			scroll = (PullToRefreshScrollView) view
					.findViewById(R.id.pull_scroll);
			scroll.setMode(Mode.DISABLED);
			scroll.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
				@Override
				public void onRefresh(
						PullToRefreshBase<ScrollView> refreshView) {
					String label = DateUtils.formatDateTime(getActivity(),
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
							label);
					// A visible bar means a fetch is running, so the pull is ignored. With
					// teachers already loaded, message 26 matches no case in MyHandler, but after
					// one second it still hides the bar and ends the refresh animation.
					if (bar.getVisibility() != View.VISIBLE) {
						if (inited) {
							if (course.zheng.isEmpty()) {
								getZhengDes();
							}
							if (course.list.isEmpty()) {
								getTeacher();
							} else {
								handler.sendEmptyMessageDelayed(26, 1000);
							}
						} else {
							refresh();
						}
					}
				}
			});
			// The handler must exist before OneCourseInfo, Teacher and Zheng are built, because
			// each is given it to report back.
			handler = new MyHandler(this);
			bar = (ProgressBar) view.findViewById(R.id.bar);
			util = new OneCourseInfo(getActivity(), handler);
			refresh();
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeAllViewsInLayout();
			}
			setTeacherView();
		}
		return view;
	}

	private void refresh() {
		if (bar.getVisibility() != View.VISIBLE) {
			bar.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					util.getCourseInfo(course.id, course);
				}
			}.start();
		}
	}

	/**
	 * in is the Boolean carried by message 0. The listener gets state 2 when study_num is 0 or
	 * less, otherwise 1 or 0 according to in.
	 */
	private void init(boolean in) {
		inited = true;
		if (course.study_num <= 0) {
			((TextView) view.findViewById(R.id.tip))
					.setText("您好，该课堂暂未开通\n敬请期待~~");
			if (onFinishInitListener != null) {
				onFinishInitListener.OnFinishInit(2);
			}
		} else {
			view.findViewById(R.id.root).setVisibility(View.VISIBLE);
			zhengDes = (TextView) view.findViewById(R.id.zheng_des);
			TextView tv = (TextView) view.findViewById(R.id.des);
			tv.setText(course.description);
			TextView tv1 = (TextView) view.findViewById(R.id.num);
			tv1.setText(course.num);
			TextView tv2 = (TextView) view.findViewById(R.id.score_num);
			tv2.setText(course.rating_num + "");
			TextView tv3 = (TextView) view.findViewById(R.id.score);
			// The rating is halved for display. For example, 8 shows as "4.0" in the text and as
			// four stars.
			float rating = course.rating;
			tv3.setText("" + rating / 2);
			RatingBar bar = (RatingBar) view.findViewById(R.id.ratingBar1);
			bar.setRating(rating / 2);
			TextView tv4 = (TextView) view.findViewById(R.id.study_num);
			tv4.setText("" + course.study_num);
			TextView tv5 = (TextView) view.findViewById(R.id.work_num);
			tv5.setText("" + course.work_num);
			TextView tv6 = (TextView) view.findViewById(R.id.test_num);
			tv6.setText("" + course.test_num);
			TextView tv7 = (TextView) view.findViewById(R.id.site);
			tv7.setText(course.site);
			TextView tv8 = (TextView) view.findViewById(R.id.site_note);
			tv8.setText(course.siteNote);

			view.findViewById(R.id.toDes).setOnClickListener(this);
			view.findViewById(R.id.toNum).setOnClickListener(this);
			view.findViewById(R.id.toScore).setOnClickListener(this);
			view.findViewById(R.id.toRes).setOnClickListener(this);
			view.findViewById(R.id.toZheng).setOnClickListener(this);
			view.findViewById(R.id.toSite).setOnClickListener(this);
			if (onFinishInitListener != null) {
				if (in) {
					onFinishInitListener.OnFinishInit(1);
				} else {
					onFinishInitListener.OnFinishInit(0);
				}
			}
			options = new BitmapFactory.Options();
			// RGB_565 stores two bytes per pixel and drops alpha, which is enough for the icon.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			image = (ImageView) view.findViewById(R.id.image);
			url = course.siteImageUrl;
			// Only getTeacher shows the bar. setImage and getZhengDes run without it, so their
			// results can arrive while the teacher fetch is still busy.
			getTeacher();
			setImage();
			getZhengDes();
		}
	}

	/**
	 * Runs regardless of the bar, so it can overlap other fetches. An empty result sends no
	 * message, and the text keeps what it had.
	 */
	private void getZhengDes() {
		if (zheng == null) {
			zheng = new Zheng(getActivity(), handler);
		}
		new Thread() {
			public void run() {
				String zheng_des = zheng.getZhengDes(course.id);
				if (!zheng_des.isEmpty()) {
					Message msg = handler.obtainMessage(25, zheng_des);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	private void getTeacher() {
		if (bar.getVisibility() != View.VISIBLE) {
			bar.setVisibility(View.VISIBLE);
			if (teacher == null) {
				teacher = new Teacher(getActivity(), handler);
			}
			// If teachers are already loaded, message 2 rebuilds the rows directly and hides the
			// bar again.
			if (course.list.isEmpty()) {
				new Thread() {
					public void run() {
						teacher.getTeacher(course.id, course.list);
					}
				}.start();
			} else {
				handler.sendEmptyMessage(2);
			}
		}
	}

	private void setTeacherView() {
		LinearLayout line = (LinearLayout) view.findViewById(R.id.list);
		line.removeAllViews();
		for (int i = 0; i < course.list.size(); i++) {
			TeacherView v;
			// Only the last row gets true in the TeacherView constructor. index is copied into a
			// final so each click listener reports its own row.
			if (i == course.list.size() - 1) {
				v = new TeacherView(getActivity(), true);
			} else {
				v = new TeacherView(getActivity(), false);
			}
			v.setData(course.list.get(i));
			line.addView(v);
			final int index = i;
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onDetailItemClickListener != null
							&& bar.getVisibility() != View.VISIBLE) {
						onDetailItemClickListener.OnDetailItemClick(5, index);
					}
				}
			});
		}
		// tea_icon is hidden as soon as at least one teacher row exists.
		if (course.list.size() > 0) {
			view.findViewById(R.id.tea_icon).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored while a fetch is running. toTeacher has a listener only after message
		// 2 or 3, and it reports teacher index 0.
		if (onDetailItemClickListener != null && bar.getVisibility() != View.VISIBLE) {
			switch (v.getId()) {
			case R.id.toDes:
				onDetailItemClickListener.OnDetailItemClick(0, 0);
				break;
			case R.id.toNum:
				onDetailItemClickListener.OnDetailItemClick(1, 0);
				break;
			case R.id.toScore:
				onDetailItemClickListener.OnDetailItemClick(2, 0);
				break;
			case R.id.toRes:
				onDetailItemClickListener.OnDetailItemClick(3, 0);
				break;
			case R.id.toZheng:
				onDetailItemClickListener.OnDetailItemClick(4, 0);
				break;
			case R.id.toTeacher:
				onDetailItemClickListener.OnDetailItemClick(5, 0);
				break;
			case R.id.toSite:
				onDetailItemClickListener.OnDetailItemClick(6, 0);
				break;
			}
		}
	}

	private void setImage() {
		// The cache name is the URL text after the last "/", so a URL ending in "a/b/icon.png" is
		// looked up as icon.png under CrashApplication.path + "siteicon/".
		String tmp = url;
		if (tmp != null && tmp.contains("/") && tmp.contains(".")) {
			tmp = tmp.substring(tmp.lastIndexOf("/") + 1);
			File siteIconFile = new File(CrashApplication.path + "siteicon/"
					+ tmp);
			Bitmap bitmap = null;
			if (siteIconFile.exists() && siteIconFile.isFile()) {
				bitmap = BitmapFactory.decodeFile(
						siteIconFile.getAbsolutePath(), options);
				image.setImageBitmap(bitmap);
			}
			// A missing or unreadable cache file gets the default icon, is deleted and downloaded
			// again, once; message 10 or 20 then calls setImage once more, and the default icon
			// stays if the download failed or does not decode.
			if (bitmap == null) {
				image.setImageResource(R.drawable.site_icon);
				siteIconFile.delete();
				if (!iconFetched) {
					iconFetched = true;
					DownLoadThread thread = new DownLoadThread(url,
							CrashApplication.path + "siteicon", handler, 0, getClass().getName());
					thread.start();
				}
			}
		} else {
			image.setImageResource(R.drawable.site_icon);
		}
	}

	/**
	 * Holds the fragment weakly, so queued messages do not keep it alive. Messages that arrive
	 * after it has been collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<CourseDetailChildFragment> mFragment;

		MyHandler(CourseDetailChildFragment fragment) {
			mFragment = new WeakReference<CourseDetailChildFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			CourseDetailChildFragment fragment = mFragment.get();
			if (fragment != null) {
				super.handleMessage(msg);
				// Any exception from the UI updates below is printed and swallowed, so one bad
				// message does not crash the main thread.
				try {
					fragment.bar.setVisibility(View.GONE);
					fragment.scroll.onRefreshComplete();
					switch (msg.what) {
					case 0:
						fragment.init((Boolean) msg.obj);
						break;
					// Message 3 connects the teacher click and then falls through to message 1's
					// toast of msg.obj.
					case 3:
						fragment.view.findViewById(R.id.toTeacher)
								.setOnClickListener(fragment);
					case 1:
						Toast.makeText(fragment.getActivity(),
								msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
					case 2: {
						fragment.setTeacherView();
						fragment.view.findViewById(R.id.toTeacher)
								.setOnClickListener(fragment);
					}
						break;

					case 25:
						// The text is stored in course, so a later pull-to-refresh sees a
						// non-empty zheng and skips fetching it again.
						fragment.course.zheng = msg.obj.toString();
						fragment.zhengDes.setText(fragment.course.zheng);
						break;
					case 10:
					case 20:
						fragment.setImage();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
