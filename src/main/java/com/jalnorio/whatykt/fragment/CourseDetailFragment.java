/*
 * Shows one course's detail screen: its title, a join button, and a content area (R.id.scroll)
 * whose child fragment is swapped between an item list and a set of section pages. The list child
 * reports a tap through OnDetailItemClick. Each section's next callback opens the following
 * section, in this order: description, students, scores, resources, Zheng, teacher, site. Each
 * back callback defers to LeftAndRightActivity.dealBack. setCourse must run before the view is
 * first created, because onCreateView reads course.title. The join state arrives through
 * OnFinishInit. Joining runs JoinClass on a worker thread and reports back through MyHandler, and
 * a successful join records the course in the local ClassdbUtil store.
 */
package com.jalnorio.whatykt.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.db.ClassdbUtil;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.Course;
import com.jalnorio.whatykt.items.Urls;
import com.jalnorio.whatykt.ui.LeftAndRightActivity;
import com.jalnorio.whatykt.util.JoinClass;

import fz.autrack.com.item.MyCourseType;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.ui.MainFragmentActivity;

import java.lang.ref.WeakReference;

public class CourseDetailFragment extends Fragment implements
		CourseDetailChildFragment.OnDetailItemClickListener,CourseDesFragment.OnDesBackClickListener, CourseDesFragment.OnDesNextClickListener,TeacherFragment.onTeachNextClickListener, TeacherFragment.onTeachBackClickListener, SiteFragment.onSiteNextClickListener, SiteFragment.onSiteBackClickListener, CourseDetailChildFragment.OnFinishInitListener, ResourceFragment.onResourceBackClickListener, ResourceFragment.onResourceNextClickListener, ZhengFragment.OnZhengBackClickListener, ZhengFragment.OnZhengNextClickListener, StudentFragment.onStudentBackClickListener, StudentFragment.onStudentNextClickListener,
		ScoreFragment.onScoreBackClickListener, ScoreFragment.onScoreNextClickListener {

	private View view;
	/**
	 * The list child. It is kept so that reset can show it again after a section has replaced it.
	 */
	private CourseDetailChildFragment frag;
	private Button join;
	private Handler handler;
	private ProgressBar bar;
	private JoinClass util;
	/**
	 * -1 while the list is shown; otherwise the list item last tapped. Next-chaining between
	 * sections does not update it.
	 */
	private int index = -1;
	private Course course;
	/**
	 * Read by the button's click listener at tap time, so changes made later by join() take effect
	 * without re-registering the listener.
	 */
	private int joined=0;

	/**
	 * Reports a page start to Umeng under the simple class name, e.g.
	 * "com.jalnorio.whatykt.fragment.CourseDetailFragment" becomes "CourseDetailFragment".
	 */
	@Override
	public void onResume() {
		super.onResume();
		String name = this.getClass().getName();
		name = name.substring(name.lastIndexOf(".") + 1, name.length());
		MobclickAgent.onPageStart(name);
	}

	@Override
	public void onPause() {
		super.onPause();
		String name = this.getClass().getName();
		name = name.substring(name.lastIndexOf(".") + 1, name.length());
		MobclickAgent.onPageEnd(name);
	}

	/**
	 * Holds the fragment weakly, so a pending message does not keep it alive; a message arriving
	 * after collection is dropped. Any message hides the spinner. What 0 is a successful join, and
	 * what 1 shows msg.obj as a toast. Exceptions, for example from a detached fragment, are
	 * printed and swallowed.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<CourseDetailFragment> mFragment;

		MyHandler(CourseDetailFragment fragment) {
			mFragment = new WeakReference<CourseDetailFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			CourseDetailFragment fragment = mFragment.get();
			if (null == fragment) {
				return;
			}
			super.handleMessage(msg);
			try {
				fragment.bar.setVisibility(View.GONE);
				switch (msg.what) {
				case 0:
					fragment.join();
					break;
				case 1:
					Toast.makeText(fragment.getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public void setCourse(Course course){
		this.course=course;
	}
	public int getIndex(){
		return index;
	}
	/**
	 * Returns to the list child and clears the section index. frag exists only after onCreateView
	 * has run once.
	 */
	public void reset(){
		index=-1;
		getChildFragmentManager().beginTransaction().replace(R.id.scroll, frag).commit();
	}
	/**
	 * The view is inflated and the list child attached only on the first call. Later calls detach
	 * the cached view from its old parent, so the same view can be returned again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.course_detail_fragment, container, false);
			TextView tv = (TextView) view.findViewById(R.id.title);
			tv.setText(course.title);
			handler = new MyHandler(CourseDetailFragment.this);
			bar = (ProgressBar) view.findViewById(R.id.bar);
			join = (Button) view.findViewById(R.id.join);
			frag = new CourseDetailChildFragment();
			frag.setOnDetailItemClickListener(this);
			frag.setOnFinishInitListener(this);
			frag.setCourse(course);
			getChildFragmentManager().beginTransaction().replace(R.id.scroll, frag).commit();
		} else {
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null) {
				p.removeAllViewsInLayout();
			}
		}
		return view;
	}

	private void toDesFragment() {
		CourseDesFragment	courseDesFragment =CourseDesFragment.newInstance(course.description);
		courseDesFragment.setOnDesBackClickListener(this);
		courseDesFragment.setOnDesNextClickListener(this);
		getChildFragmentManager().beginTransaction().replace(R.id.scroll, courseDesFragment).commit();
	}
	/**
	 * position comes from the list's item click, or is 0 when reached from Zheng's next.
	 */
	private void toTeachFragment(int position){
		TeacherFragment f = new TeacherFragment();
		f.setCourse(course, position);
		f.setonTeachBackClickListener(this);
		f.setonTeachNextClickListener(this);
		getChildFragmentManager().beginTransaction().replace(R.id.scroll, f).commit();
	}
	private void toSiteFragment(){
		SiteFragment	courseDesFragment =new SiteFragment();
		courseDesFragment.setonSiteBackClickListener(this);
		courseDesFragment.setonSiteNextClickListener(this);
		courseDesFragment.setCourse(course);
		getChildFragmentManager().beginTransaction().replace(R.id.scroll, courseDesFragment).commit();
	}
	private void toResourceFragment(){
		ResourceFragment frag = ResourceFragment.newInstance(course.id);
		frag.setonResourceBackClickListener(CourseDetailFragment.this);
		frag.setonResourceNextClickListener(CourseDetailFragment.this);
		getChildFragmentManager().beginTransaction().replace(R.id.scroll, frag).commit();
	}
	private void toZhengFragment(){
		ZhengFragment frag = ZhengFragment.newInstance(course.id);
		frag.setOnZhengBackClickListener(CourseDetailFragment.this);
		frag.setOnZhengNextClickListener(CourseDetailFragment.this);
		getChildFragmentManager().beginTransaction().replace(R.id.scroll, frag).commit();
	}
	private void toStudentFragment(){
		StudentFragment frag = StudentFragment.newInstance(course.id);
		frag.setonStudentBackClickListener(CourseDetailFragment.this);
		frag.setonStudentNextClickListener(CourseDetailFragment.this);
		getChildFragmentManager().beginTransaction().replace(R.id.scroll, frag).commit();
	}
	private void toScoreFragment(){
		ScoreFragment frag = ScoreFragment.newInstance(course.id);
		frag.setonScoreBackClickListener(CourseDetailFragment.this);
		frag.setonScoreNextClickListener(CourseDetailFragment.this);
		getChildFragmentManager().beginTransaction().replace(R.id.scroll, frag).commit();
	}
	/**
	 * CourseDetailChildFragment的点击后的回调event
	 */
	@Override
	public void OnDetailItemClick(int index,int position) {
		// The index is stored before dispatch; a value outside 0–6 is still stored but changes no
		// page.
		this.index=index;
		switch (index) {
		case 0:
			toDesFragment();
			break;
		case 1:
			toStudentFragment();
			break;
		case 2:
			toScoreFragment();
			break;
		case 3:
			toResourceFragment();
			break;
		case 4:
			toZhengFragment();
			break;
		case 5:
			toTeachFragment(position);
			break;
		case 6:
			toSiteFragment();
			break;
		}
	

	}

	/**
	 * 课程介绍的next回调event
	 */
	@Override
	public void onDesNextClick() {
		// Next from the description enters the section chain at students.
		toStudentFragment();
	}

	/**
	 * 课程介绍的后退回调event
	 */
	@Override
	public void onDesBackClick() {
		// With any other host activity, back does nothing.
		FragmentActivity activity = getActivity();
		if (activity instanceof LeftAndRightActivity) {
			((LeftAndRightActivity) activity).dealBack();
		}
	}

	/**
	 * 子内容fragment的后退回调event
	 */
	@Override
	public void onTeachBackClick() {
		FragmentActivity activity = getActivity();
		if (activity instanceof LeftAndRightActivity) {
			((LeftAndRightActivity) activity).dealBack();
		}
	}

	/**
	 * 子内容fragment的next回调event
	 */
	@Override
	public void onTeachNextClick() {
		toSiteFragment();
	}

	@Override
	public void onSiteBackClick() {
		FragmentActivity activity = getActivity();
		if (activity instanceof LeftAndRightActivity) {
			((LeftAndRightActivity) activity).dealBack();
		}
	}

	@Override
	public void onSiteNextClick() {
		// Site is the end of the next chain, so next only shows a toast.
		Toast.makeText(getActivity(), "已到达最后标签页", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 判断是否加入课堂，0为未加入，1为已加入，2为未开课
	 */
	@Override
	public void OnFinishInit(int in) {
		// joined is set first so the click listener sees the new state. State 1 also calls join(),
		// which writes the course to the local store again.
		joined=in;
		if (in == 1) {
			join.setText("进入课堂");
			join();
		} else if (in == 0) {
			join.setText("加入课堂");
		} else if (in == 2) {
			join.setText("即将开放");
		}
		// Each call replaces the previous listener, so only the latest join state drives taps.
		join.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A tap while logged out only shows a login prompt.
				if (Urls.login) {
					// 已经登录
					if (joined == 0) {
						// 尚未加入
						if (!(bar.getVisibility() == View.VISIBLE)) {
							bar.setVisibility(View.VISIBLE);
							if (util == null) {
								// Created once and reused for later join attempts.
								util = new JoinClass(getActivity(), handler);
							}
							// The network join runs off the main thread. Its outcome reaches
							// handler as what 0 (success) or what 1 (message).
							new Thread() {
								public void run() {
									util.join(course.id);
								};
							}.start();
						}
					} else if (joined == 1) {
						// 已经加入
						jump();
					} else if (joined == 2) {
						// 未开课程
						FragmentActivity activity = getActivity();
						if (activity instanceof LeftAndRightActivity) {
							((LeftAndRightActivity) activity).dealBack();
						}
					}

				} else {
					// 尚未登录
					Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 进入课堂
	 */
	private void jump() {
		// Moves the matching entry to the front of the shared Urls.list, keeping the others in
		// order; e.g. [A,B,C] with course B becomes [B,A,C]. If no id matches, the list is
		// unchanged.
		for (int i = 0; i < Urls.list.size(); i++) {
			MyCourseType item = Urls.list.get(i);
			if (item.id.equals(course.id)) {
				Urls.list.remove(i);
				Urls.list.add(0, item);
				break;
			}
		}
		// Started from the host activity with request code 1, so the result is delivered to that
		// activity. The extras pass "screen"="phone" and "to"=0.
		Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
		intent.putExtra("screen", "phone");
		intent.putExtra("to", 0);
		getActivity().startActivityForResult(intent, 1);
		getActivity().overridePendingTransition(
				R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void onResourceBackClick() {
		FragmentActivity activity = getActivity();
		if (activity instanceof LeftAndRightActivity) {
			((LeftAndRightActivity) activity).dealBack();
		}
	}

	@Override
	public void onResourceNextClick() {
		toZhengFragment();
	}

	@Override
	public void onZhengNextClick() {
		toTeachFragment(0);
	}

	@Override
	public void onZhengBackClick() {
		FragmentActivity activity = getActivity();
		if (activity instanceof LeftAndRightActivity) {
			((LeftAndRightActivity) activity).dealBack();
		}
	}
	@Override
	public void onStudentNextClick() {
		toScoreFragment();
	}

	@Override
	public void onStudentBackClick() {
		FragmentActivity activity = getActivity();
		if (activity instanceof LeftAndRightActivity) {
			((LeftAndRightActivity) activity).dealBack();
		}
	}

	@Override
	public void onScoreNextClick() {
		toResourceFragment();
	}

	@Override
	public void onScoreBackClick() {
		FragmentActivity activity = getActivity();
		if (activity instanceof LeftAndRightActivity) {
			((LeftAndRightActivity) activity).dealBack();
		}
	}
	
	/**
	 * Called on the main thread from MyHandler or OnFinishInit. It opens and closes the store on
	 * every call, saving getJGID(0), the student id, and the course id and title.
	 */
	private void join() {
		joined=1;
		ClassdbUtil db = new ClassdbUtil(getActivity());
		db.open();
		db.insert(Whatyurls.info.getJGID(0), Whatyurls.info.studentId, course.id, course.title);
		db.close();
		join.setText("进入课堂");
	}

}
