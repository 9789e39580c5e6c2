/*
 * Shows a course forum's topic list and, on tablets, one topic's detail with paged replies and a
 * reply box; on phones a tapped topic opens ForumActivity instead. Network work goes through a
 * Forum helper built with this fragment's handler, and results come back as Message codes that
 * MyHandler handles on the main thread: 400 to 403 for topics, 500 to 503 for replies, 20 to load
 * the next reply page and 600 to end a pull-to-refresh that has nothing more to load. onCreate
 * must run before onCreateView so that isPad and onlineid are set before the views are built and
 * the topic load starts. Paging state (pageID, rnum, my, list2) is shared between the click
 * handlers and MyHandler, and the back button resets it.
 */
package fz.autrack.com.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.whatykt.R;

import fz.autrack.com.adapter.ForumAdapter;
import fz.autrack.com.adapter.ReplyAdapter;
import fz.autrack.com.item.ForumItem;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.ui.pad.ForumActivity;
import fz.autrack.com.util.Forum;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

//论坛详情
public class ForumFragment extends Fragment implements View.OnClickListener {
	/**
	 * Topics shown by adapter in lv; filled by util.getTopics and extended by addTopic.
	 */
	private List<ForumItem> list = new LinkedList<ForumItem>();
	private ForumAdapter adapter = null;
	/**
	 * Replies of the open topic across every page loaded so far, shown by adapter2 in lv2.
	 */
	private List<ForumItem> list2 = new LinkedList<ForumItem>();
	private ReplyAdapter adapter2 = null;
	private TextView tip;
	private Handler handler;
	private ListView lv, lv2;
	private PullToRefreshListView listview;
	private View v1, v2, v3;
	private TextView title, author, time, content, num, reply, rtime;
	private ImageView top;
	private ImageButton back, rbtn;

	private EditText edit;
	private Button sub;
	private ProgressBar bar;
	private Forum util;
	private boolean isPad;
	/**
	 * pageID is the 1-based reply page being requested, eachPage the page size sent to the server,
	 * rnum the topic's reply count used to decide whether more pages exist, and my the index in
	 * list2 of the reply just posted, or -1 if there is none.
	 */
	private int pageID = 1, eachPage = 20, rnum = 0, my = -1;
	/**
	 * Set when a pull-to-refresh starts a page load, so that MyHandler ends the refresh animation
	 * only for that load.
	 */
	private boolean isRefresh = false;
	private String onlineid, topicId = "";
	private View view;

	public ForumFragment() {
	}

	/**
	 * Loads topics only while adapter is null, which is before the first 400 message; a view built
	 * again later keeps the topics already in list.
	 */
	private void refresh() {
		if (adapter == null) {
			bar.setVisibility(View.VISIBLE);
			util.getTopics(list, onlineid);
		}
	}

	public static ForumFragment newInstance(boolean isPad, String onlineid) {
		ForumFragment df = new ForumFragment();
		Bundle args = new Bundle();
		args.putBoolean("isPad", isPad);
		args.putString("id", onlineid);
		df.setArguments(args);
		return df;
	}

	@Override
	public void onCreate(Bundle myBundle) { //在activity 创建的时候，调用到
		super.onCreate(myBundle);
		// Defaults to the tablet layout when the argument is missing.
		isPad = getArguments().getBoolean("isPad", true);
		onlineid = getArguments().getString("id");
	}
	//回复
	private void getData() {
		// The spinner is shown only for the first page; MyHandler hides it on any message.
		if (list2.isEmpty()) {
			bar.setVisibility(View.VISIBLE);
		}
		util.getReplys(onlineid, topicId, pageID, eachPage);
	}

	/**
	 * Switches the tablet layout from the topic list to the detail pane, fills the header,
	 * remembers topicId and requests the first reply page. If the reply count is not a number,
	 * rnum stays 0, so a later pull always finds list2.size() >= rnum and loads no more pages.
	 */
	private void clickItem(ForumItem item) {
		v1.setVisibility(View.GONE);
		v2.setVisibility(View.VISIBLE);
		title.setText("  " + item.title);
		author.setText("作者：" + item.creator);
		time.setText("发表于：" + item.create_time);
		content.setText(item.content);
		num.setText(" " + item.reply);
		rnum = 0;
		try {
			rnum = Integer.parseInt(item.reply);
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
		reply.setText("最后回复：" + item.last);
		rtime.setText(item.last_time);
		topicId = item.id;
		getData();
	}
//适应窗口尺寸
	private int dip2px(float dipValue) {
		// Example: 80 dip at density 1.5 gives 80 * 1.5 + 0.5 = 120.5, truncated to 120 px.
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
//当Fragment被第一次创建时调用 ,初始化 Fragment 的 UI ，需要在 onCreateView 中返回 !
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once and reused; on later calls it is detached from its old parent,
		// because a view can have only one parent.
		if (view == null) {
			if (isPad) {

				view = inflater.inflate(R.layout.forum, container, false);
				v1 = view.findViewById(R.id.layout_1);
				v2 = view.findViewById(R.id.layout_2);
				v3 = view.findViewById(R.id.send_layout);
				title = (TextView) view.findViewById(R.id.title);
				author = (TextView) view.findViewById(R.id.creator);
				time = (TextView) view.findViewById(R.id.creat_time);
				content = (TextView) view.findViewById(R.id.content);
				// Caps the topic body at 80dp and lets it scroll inside that height.
				content.setMaxHeight(dip2px(80));
				content.setVerticalScrollBarEnabled(true);
				content.setMovementMethod(ScrollingMovementMethod
						.getInstance());
				num = (TextView) view.findViewById(R.id.reply);
				reply = (TextView) view.findViewById(R.id.last);
				rtime = (TextView) view.findViewById(R.id.last_time);
				back = (ImageButton) view.findViewById(R.id.fback);
				back.setOnClickListener(this);

				rbtn = (ImageButton) view.findViewById(R.id.freply);
				rbtn.setOnClickListener(this);

				top = (ImageView) view.findViewById(R.id.list_top);

				listview = (PullToRefreshListView) view
						.findViewById(R.id.detail_list);
				listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getActivity().getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// If the loaded replies already cover rnum, there is nothing more, and
						// message 600 ends the animation after one second. Otherwise the next page
						// is requested through message 20. Example: rnum 45 with 19 replies loaded
						// moves pageID from 1 to 2.
						if (list2.size() >= rnum) {
							handler.sendEmptyMessageDelayed(600, 1000);
						} else {
							isRefresh = true;
							pageID++;
							handler.sendEmptyMessage(20); //获取数据
						}
					}
				});

				lv2 = listview.getRefreshableView();
				edit = (EditText) view.findViewById(R.id.edit);
				sub = (Button) view.findViewById(R.id.send);
				sub.setOnClickListener(this);
			} else {
				view = inflater.inflate(R.layout.forum_phone, container, false);
			}
			// The handler must exist before util is created below, because Forum is built with it.
			handler = new MyHandler(this);
			tip = (TextView) view.findViewById(R.id.tip);
			bar = (ProgressBar) view.findViewById(R.id.progressBar1);
			lv = (ListView) view.findViewById(R.id.list);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes list, the same list the adapter shows.
					ForumItem item = list.get(position);
					if (isPad) {
						clickItem(item);
					} else {
						// Phone layout: the topic's fields go to ForumActivity as extras, since
						// this layout has no detail pane.
						Intent intent = new Intent();
						intent.setClass(getActivity(), ForumActivity.class);
						intent.putExtra("title", item.title);
						intent.putExtra("reply", item.reply);
						intent.putExtra("creator", item.creator);
						intent.putExtra("ctime", item.create_time);
						intent.putExtra("content", item.content);
						intent.putExtra("fid", item.id);
						intent.putExtra("id", onlineid);
						intent.putExtra("isPad", isPad);
						getActivity().startActivity(intent);

					}
				}
			});
			util = new Forum(handler, getActivity());
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeAllViewsInLayout();
			}
		}
		refresh();
		return view;
	}

	private void addTopic(String content) {
		// The content is expected as text, then "#@S", then the new topic id. Example:
		// "hello#@S42" gives content "hello" and id "42". With no separator, args[1] throws, and
		// MyHandler's catch logs it.
		String[] args = content.split("#@S");
		ForumItem item = new ForumItem();
		item.content = args[0];
		item.creator = Whatyurls.info.username;
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String date = sDateFormat.format(new java.util.Date());
		item.create_time = date;
		item.id = args[1];
		item.last = Whatyurls.info.username;
		item.last_time = date;
		item.reply = "0";
		String shortTitle;
		// The title is the first 20 characters of the text.
		if (args[0].length() > 20) {
			shortTitle = args[0].substring(0, 20);
		} else {
			shortTitle = args[0];
		}
		item.title = shortTitle;
		list.add(item);
		// Message 400 makes MyHandler refresh the adapter and the empty-list tip.
		handler.sendEmptyMessage(400);
	}

	private void hideInput() {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// 2 is InputMethodManager.HIDE_NOT_ALWAYS. Failures, such as having no focused view,
			// are logged and ignored.
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
						.getWindowToken(), 2);
			}
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.freply:
			// Opening the reply box and going back are ignored while the progress bar shows a load
			// or a send in progress.
			if (bar.getVisibility() != View.VISIBLE) {
				v3.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.fback:
			if (bar.getVisibility() != View.VISIBLE) {
				// Resets paging and clears the replies so the next topic starts again from page 1
				// with an empty list.
				pageID = 1;
				my = -1;
				v1.setVisibility(View.VISIBLE);
				v2.setVisibility(View.GONE);
				list2.clear();
				if (adapter2 != null) {
					adapter2.notifyDataSetChanged();
				}
				v3.setVisibility(View.GONE);
				top.setVisibility(View.GONE);
			}
			break;
		case R.id.send:
			hideInput();
			String replyText = edit.getText().toString().trim();
			// Text that is empty or only whitespace shows a toast instead of being sent.
			if (!replyText.isEmpty()) {
				bar.setVisibility(View.VISIBLE);
				edit.setText("");
				util.send(replyText, onlineid, topicId);
			} else
				Toast.makeText(getActivity(), "回帖不能为空", Toast.LENGTH_SHORT)
						.show();
			break;
		}
	}

	/**
	 * Adds the user's reply locally instead of reloading the page, and counts it in rnum so the
	 * paging check in the refresh listener includes it.
	 */
	private void addReply(String content) {
		v3.setVisibility(View.GONE);
		rnum++;
		num.setText("  " + rnum);
		ForumItem item = new ForumItem();
		item.creator = Whatyurls.info.username;
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String date = sDateFormat.format(new java.util.Date());
		item.create_time = date;
		item.content = content.split("#@S")[0];
		list2.add(item);
		if (adapter2 == null) {
			adapter2 = new ReplyAdapter(getActivity(), list2, null, isPad);
			lv2.setAdapter(adapter2);
		} else {
			adapter2.notifyDataSetChanged();
		}
	}

	/**
	 * The weak reference keeps pending messages from holding on to a destroyed fragment; messages
	 * that arrive after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<ForumFragment> mFragment;

		MyHandler(ForumFragment fragment) {
			mFragment = new WeakReference<ForumFragment>(fragment);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			ForumFragment fragment = mFragment.get();
			if (fragment != null) {
				super.handleMessage(msg);
				try {
					// Every message first hides the progress bar.
					fragment.bar.setVisibility(View.GONE);
					if (msg.what == 400) {
						if (fragment.adapter == null) {
							fragment.adapter = new ForumAdapter(
									fragment.getActivity(), fragment.list,
									fragment.isPad);
							fragment.lv.setAdapter(fragment.adapter);
						} else {
							fragment.adapter.notifyDataSetChanged();
						}
						// The tip is shown when there are no topics.
						if (fragment.list.isEmpty())
							fragment.tip.setVisibility(View.VISIBLE);
						else
							fragment.tip.setVisibility(View.GONE);
					} else if (msg.what == 401) {
						Toast.makeText(fragment.getActivity(), "获取帖子错误\n"+msg.obj, Toast.LENGTH_LONG).show();
					} else if (msg.what == 402) {
						fragment.addTopic(msg.obj.toString());
					} else if (msg.what == 403) {
						Toast.makeText(fragment.getActivity(), "发表新帖出错，请稍后重试", Toast.LENGTH_SHORT).show();
					} else if (msg.what == 501) {
						if (fragment.isRefresh) {
							fragment.isRefresh = false;
							fragment.listview.onRefreshComplete();
						}
						// A failed page load rolls pageID back, so the next pull asks for the same
						// page again.
						if (fragment.pageID > 1) {
							fragment.pageID--;
						}
						Toast.makeText(fragment.getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					} else if (msg.what == 500) {
						if (fragment.isRefresh) {
							fragment.isRefresh = false;
							fragment.listview.onRefreshComplete();
						}
						// msg.obj is one page of replies, appended after those already loaded.
						LinkedList<ForumItem> list = (LinkedList<ForumItem>) msg.obj;
						int len = list.size();
						for (int i = 0; i < len; i++) {
							fragment.list2.add(list.get(i));
						}
						// On page 1 the first returned element is dropped. Example: 20 items from
						// page 1 leave 19 in list2.
						if (fragment.pageID == 1 && !fragment.list2.isEmpty()) {
							fragment.list2.remove(0);
						}

						// With nothing left, the top marker is hidden and the handler returns
						// without creating or refreshing adapter2.
						if (fragment.list2.isEmpty()) {
							fragment.top.setVisibility(View.GONE);
							Toast.makeText(fragment.getActivity(), "没有回帖", Toast.LENGTH_SHORT).show();
							return;
						} else {
							fragment.top.setVisibility(View.VISIBLE);
						}

						if (fragment.adapter2 == null) {
							fragment.adapter2 = new ReplyAdapter(fragment.getActivity(),
									fragment.list2, null, fragment.isPad);
							fragment.lv2.setAdapter(fragment.adapter2);
						} else {
							// 把自己刚发的回帖移到列表末尾
							if (fragment.my >= 0) {
								// Example: list2 holds 5 replies with my = 2 and a page adds 3
								// more, making 8. Removing index 2 leaves 7, so my becomes 7 and
								// the reply is added back at index 7, the end of the list.
								ForumItem item = fragment.list2.get(fragment.my);
								fragment.list2.remove(fragment.my);
								fragment.my = fragment.list2.size();
								fragment.list2.add(item);
							}
							fragment.adapter2.notifyDataSetChanged();
						}
					} else if (msg.what == 20) {
						fragment.getData();
					} else if (msg.what == 502) {
						Toast.makeText(fragment.getActivity(), "回帖成功", Toast.LENGTH_SHORT).show();
						// my is set to the index the reply will get when addReply appends it.
						fragment.my = fragment.list2.size();
						fragment.addReply(msg.obj.toString());
					} else if (msg.what == 503) {
						Toast.makeText(fragment.getActivity(), "回帖失败", Toast.LENGTH_SHORT).show();
					} else if (msg.what == 600) {
						fragment.listview.onRefreshComplete();
					}
				} catch (Exception e) {
					// Any exception while handling a message, such as an unexpected obj, is logged
					// instead of being thrown.
					Log.e("tag", e.toString());
				}
			}
		}
	}
}
