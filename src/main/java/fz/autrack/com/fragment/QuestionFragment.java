/*
 * Shows a paged list of questions for one online id and a detail pane with the selected question
 * and its paged replies, with dialogs to ask a question, send a reply, and delete either one by
 * long press. Every request goes through an Answer object built with a MyHandler, and MyHandler
 * dispatches on message codes to update lists, adapters and pull-to-refresh state. The progress
 * bar's visibility doubles as a busy flag: it is shown when a request starts, hidden on every
 * handled message, and several actions are ignored while it is visible. pageID and pageID2 track
 * the current page of each list, where page 1 replaces the list contents and later pages append.
 * onCreateView must run first, because it builds the views, the handler and util that every other
 * method uses.
 */
package fz.autrack.com.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.R;

import fz.autrack.com.adapter.QAdapter;
import fz.autrack.com.adapter.ReplyAdapter;
import fz.autrack.com.item.QItem;
import fz.autrack.com.util.Answer;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * Also serves as the click listener for the back, reply, send and exit buttons, told apart by view
 * id in onClick.
 */
public class QuestionFragment extends Fragment implements OnClickListener {

	/**
	 * Inner ListViews of the two pull-to-refresh lists: lv for questions, lv2 for replies.
	 */
	private ListView lv, lv2;
	/**
	 * Backing list shared with QAdapter; the handler fills it, and delete dialogs index into it.
	 */
	private List<QItem> list = new LinkedList<QItem>();
	private QAdapter adapter = null;
	private Handler handler;
	private boolean isPad;
	private ProgressBar bar;
	private Answer util;
	/**
	 * v1 holds the question list and v2 the question detail; clickItem and the fback button switch
	 * between them.
	 */
	private View view, v1, v2;
	private View v3;// 回复布局
	private ImageButton back, exit, ask, reply;// 返回按钮，询问按钮
	private TextView tip;// 提示（当前没有提问问题）
	private PullToRefreshListView listview, listview2;
	/**
	 * pageID is 1-based, and pageNum is the page size sent with each question list request.
	 */
	private int pageID = 1, pageNum = 20;
	private TextView title, author, time, content;// 话题布局
	private ImageView top;// 回复榜的顶部小标题
	private String onlineid;
	/**
	 * Spinner choices; the selected position becomes type, so the first entry sends "0" and the
	 * second "1".
	 */
	private String[] item = { "学术性问题", "非学术性问题" };
	private Button btn1, btn2;// 提交，返回按钮
	private EditText titleEdit, contentEdit, keyEdit, edit;// 输入得题目，得内容
	private String type = "0";
	private Dialog topic;// 主题
	private Spinner spinner;// 类型
	private TextView num;// 已输入字数
	private ArrayAdapter<String> sadapter;// 提问类型
	private Button send;// 发送
	private int pageID2 = 1;
	private int eachPage = 20;
	/**
	 * Id of the question shown in the detail pane; loading, sending and deleting replies all use
	 * it.
	 */
	private String topicId;
	private List<QItem> list2 = new LinkedList<QItem>();
	private ReplyAdapter adapter2 = null;
	/**
	 * isRefresh and isRefresh2 mark that a pull started a request, so the handler knows to call
	 * onRefreshComplete on the matching list.
	 */
	private boolean isRefresh2 = false;
	private boolean isRefresh = false;
	
	/**
	 * Requests page pageID when no adapter exists yet or more is true; once a first page has built
	 * the adapter, refresh(false) does nothing, so reusing the cached view does not reload.
	 */
	private void refresh(boolean more) {
		// 每次从剩余页面加载更多或第一次加载（adapter==null)
		if (adapter == null || more) {
			// Only the first load shows the bar; later pages rely on the pull header as their
			// indicator.
			if (adapter == null) {
				bar.setVisibility(View.VISIBLE);
			}
			util.getList(pageID, pageNum);
		}
	}

	public void onResume() {
		super.onResume();
		// 统计页面
		String name = getClass().getName();
		// Keeps the text after the last dot, so the page is reported as just "QuestionFragment";
		// if there were no dot, -1 + 1 gives 0 and the whole name is kept.
		MobclickAgent.onPageStart(name.substring(
				name.lastIndexOf(".") + 1, name.length()));
	}

	public void onPause() {
		super.onPause();
		// Uses the same name as onPageStart so the start and end events pair up.
		String name = getClass().getName();
		MobclickAgent.onPageEnd(name.substring(
				name.lastIndexOf(".") + 1, name.length()));
	}
	
	/**
	 * The arguments are read back in onCreate, which lets them survive fragment re-creation.
	 */
	public static QuestionFragment newInstance(boolean isPad,String id){
		QuestionFragment f=new QuestionFragment();
		Bundle bundle=new Bundle();
		bundle.putBoolean("isPad", isPad);
		bundle.putString("id", id);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the flag is missing, the pad layout is assumed.
		isPad=getArguments().getBoolean("isPad",true);
		onlineid=getArguments().getString("id");
	}
	
	// 自定义类型警告框 type=1时表示删除回复，type=0时表示删除问题
	private void tipDialog(final int index, final int type) {

		// index is a position in list (type 0) or list2 (type 1); it is captured when the dialog
		// opens and passed on, so a success message can carry it back in arg2 for removal.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示");
		if (type == 0) {
			builder.setMessage("删除该问题？");
		} else {
			builder.setMessage("删除该回复？");
		}
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The bar is shown here and hidden by whichever result message the handler
						// receives.
						bar.setVisibility(View.VISIBLE);
						if (type == 0) {
							util.deleteQ(onlineid, list.get(index).id,
									index);
						} else {
							util.deleteReply(list2.get(index).id,
									onlineid, topicId, index);
						}
						dialog.dismiss();
					}
				});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Loads page pageID2 of the replies to topicId; callers set pageID2 and topicId beforehand.
	 */
	private void getData() {
		util.getReply(pageID2, eachPage, onlineid, topicId);// 加载回复
	}

	/**
	 * Switches to the detail pane and fills the question header. pageID2 is reset to 1 so the
	 * reply result clears list2 rather than appending to another topic's replies.
	 */
	private void clickItem(QItem item) {
		v1.setVisibility(View.GONE);
		v2.setVisibility(View.VISIBLE);
		title.setText(" " + item.title);
		// The pad layout gets label prefixes, while the phone layout shows bare values.
		if(isPad){//手机屏幕不加作者、发表于等字
			author.setText("作者：" + item.author);
			time.setText("发表于：" + item.time);
		}else{
			author.setText("	"+item.author);
			time.setText(item.time);
		}
		content.setText(item.content);
		topicId = item.id;
		bar.setVisibility(View.VISIBLE);
		pageID2 = 1;
		getData();// 获得对应话题下的回复
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The view is built only once and then cached; later calls take the else branch and reuse
		// it.
		if (view == null) {
			if (isPad) {
				view = inflater.inflate(R.layout.q_fragment, container, false);
			} else {
				view = inflater.inflate(R.layout.q_fragment_phone, container,
						false);
				// Only the phone layout has this exit button; onClick finishes the activity for
				// R.id.back.
				exit = (ImageButton) view.findViewById(R.id.back);
				exit.setOnClickListener(this);
			}
			v1 = view.findViewById(R.id.layout_1);
			v2 = view.findViewById(R.id.layout_2);
			v3 = view.findViewById(R.id.send_layout);

			title = (TextView) view.findViewById(R.id.title);
			author = (TextView) view.findViewById(R.id.creator);
			time = (TextView) view.findViewById(R.id.creat_time);
			content = (TextView) view.findViewById(R.id.content);
			top = (ImageView) view.findViewById(R.id.list_top);
			listview2 = (PullToRefreshListView) view
					.findViewById(R.id.detail_list);
			// Reply list pulls follow the same page scheme as the question list, using pageID2 and
			// message codes 21 and 10.
			listview2
					.setOnRefreshListener(new OnRefreshListener<ListView>() {

						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							String label = DateUtils.formatDateTime(getActivity()
									.getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							isRefresh2 = true;
							// An existing adapter means a first page arrived, so the next page is
							// requested; message 10 steps pageID2 back if that load fails.
							if (adapter2 != null) {
								pageID2++;
								handler.sendEmptyMessage(21);
							} else if (bar.getVisibility() != View.VISIBLE) {
								getData();
							}
						}
					});
			lv2 = listview2.getRefreshableView();
			lv2.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					// The pull-to-refresh list puts a header row at position 0, so position 1 maps
					// to list2 index 0.
					tipDialog(position - 1, 1);
					return true;
				}
			});
			back = (ImageButton) view.findViewById(R.id.fback);
			back.setOnClickListener(this);
			reply = (ImageButton) view.findViewById(R.id.freply);
			reply.setOnClickListener(this);
			send = (Button) view.findViewById(R.id.send);
			send.setOnClickListener(this);
			edit = (EditText) view.findViewById(R.id.edit);
			// The handler must exist before util, which receives it below.
			handler = new MyHandler(this);
			tip= (TextView) view.findViewById(R.id.tip);
			bar = (ProgressBar) view.findViewById(R.id.bar);
			listview = (PullToRefreshListView) view.findViewById(R.id.list);
			listview.setOnRefreshListener(new OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getActivity()
							.getApplicationContext(),
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
							label);
					isRefresh = true;
					// Pulling loads the next page once a first page has arrived and built the
					// adapter, and until then the first page again. pageID is raised before posting
					// message 20, and message 1 lowers it again if the load fails.
					if (adapter != null) {
						pageID++;
						handler.sendEmptyMessage(20);
					} else if (bar.getVisibility() != View.VISIBLE) {
						refresh(false);
					}
				}
			});
			lv = listview.getRefreshableView();
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Same header offset as the reply list: position 1 is list index 0.
					QItem item = list.get(position - 1);
					clickItem(item);
				}

			});
			lv.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					tipDialog(position - 1, 0);
					return true;
				}
			});
			// Built after the handler and before refresh(false) at the end, which is the first
			// call to use util.
			util = new Answer(handler,onlineid,getActivity());
			ask = (ImageButton) view.findViewById(R.id.ask);
			ask.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The ask dialog cannot be opened while a request is pending.
					if (bar.getVisibility() != View.VISIBLE) {
						ReplyDialog();
					}

				}
			});
		} else {
			// A reused view may still be attached to its old container, and it must be detached
			// before it is returned again; removeAllViewsInLayout clears every child of that
			// parent.
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null) {
				p.removeAllViewsInLayout();
			}
		}
		// 第一次加载，获取第一页数据
		refresh(false);
		return view;
	}
	//隐藏输入法
	private void hideInput(){
		// Any exception is caught and logged, for example when there is no focused view, so the
		// calling click still goes on.
		try{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
	        if(imm.isActive()){   
	            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        }
		}catch(Exception e){
			Log.e("tag", e.toString());
		}
	}
	// 提问主页
	private void ReplyDialog() {
		// The dialog and its widgets are built lazily on first use and then reused. Only the three
		// text fields are cleared below, so the spinner keeps its last choice and type keeps its
		// value.
		if (topic == null) {
			topic = new Dialog(getActivity(),
					R.style.dialog);
			View view = View.inflate(getActivity(), R.layout.topic_dialog,
					null);
			topic.setContentView(view);
			keyEdit = (EditText) view.findViewById(R.id.key);
			spinner = (Spinner) view.findViewById(R.id.type);
			sadapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, item);
			sadapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(sadapter);
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					type = position + "";
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			titleEdit = (EditText) view.findViewById(R.id.title);
			contentEdit = (EditText) view.findViewById(R.id.edit);
			contentEdit.addTextChangedListener(watcher);
			num = (TextView) view.findViewById(R.id.num);
			btn1 = (Button) view.findViewById(R.id.btn1);
			btn2 = (Button) view.findViewById(R.id.btn2);
			btn1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
                    hideInput();
					String t = titleEdit.getText().toString().trim();
					String content = contentEdit.getText().toString().trim();
					String key = keyEdit.getText().toString().trim();
					// Fields are checked in the order key, title, content; the first empty one
					// shows a toast and nothing is sent.
					if (key.isEmpty()) {
						Toast.makeText(getActivity(), "请填写问题关键字",
								Toast.LENGTH_SHORT).show();
					} else if (t.isEmpty()) {
						Toast.makeText(getActivity(), "请填写主题",
								Toast.LENGTH_SHORT).show();
					} else if (content.isEmpty()) {
						Toast.makeText(getActivity(), "请填写内容",
								Toast.LENGTH_SHORT).show();
					} else {

						bar.setVisibility(View.VISIBLE);
						// Message 4 with arg1 == 1 reloads the list from page 1 through addQ, so
						// the new question appears.
						util.addQ(onlineid,t,content,key,type);
						topic.dismiss();
					}
				}
			});
			btn2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideInput();
					topic.dismiss();
				}
			});
		}
		titleEdit.setText("");
		contentEdit.setText("");
		keyEdit.setText("");
		keyEdit.requestFocus();
		topic.show();
	}

	/**
	 * Caps the content at 200 characters. Pasting 230 characters cuts the text to 200 and shows a
	 * toast; the setText call fires this watcher again with length 200, and that pass sets the
	 * counter to "200/200".
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			int len = s.toString().length();
			if (len > 200) {
				String str = s.toString().substring(0, 200);
				contentEdit.setText(str);
				Toast.makeText(getActivity(), "最多可填写200个字!",
						Toast.LENGTH_SHORT).show();
			} else {
				num.setText(len + "/200");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	/**
	 * Reloads from page 1 so the handler clears the list before adding the fresh first page.
	 */
	private void addQ() {
		bar.setVisibility(View.VISIBLE);
		pageID = 1;
		util.getList(pageID, pageNum);
	}

	// 发送回复
	private void send() {
		hideInput();
		// The reply is trimmed, so input made only of spaces counts as empty. The field is cleared
		// before the request is sent.
		String replyText = edit.getText().toString().trim();
		if (!replyText.isEmpty()) {
			bar.setVisibility(View.VISIBLE);
			edit.setText("");
			util.send(replyText, onlineid, topicId);
		} else {
			Toast.makeText(getActivity(), "回复不能为空", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Acts like the on-screen buttons: first leave the reply detail, otherwise finish the activity
	 * as the exit button does (the pad layout has none).
	 */
	public void back(){
		if (v2.getVisibility() == View.VISIBLE) {
			// This goes through the fback case of onClick, so it is ignored while a request is
			// pending.
			back.performClick();
		} else {
			getActivity().finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fback:
			// Leaving the detail pane is blocked while a request is pending. Otherwise it resets
			// the reply paging, list and header so the next topic starts empty.
			if (bar.getVisibility() != View.VISIBLE) {
				pageID2 = 1;
				v1.setVisibility(View.VISIBLE);
				v2.setVisibility(View.GONE);
				// list2 is shared with adapter2, so the adapter has to be notified after clearing
				// it.
				list2.clear();
				if (adapter2 != null) {
					// 切换页面，清空
					adapter2.notifyDataSetChanged();
				}
				top.setVisibility(View.GONE);
				v3.setVisibility(View.GONE);
			}
			break;
		case R.id.send:
			send();
			break;
		case R.id.freply:
			// The reply input pane opens only when no request is pending; message 12 hides it
			// again after a reply succeeds.
			if(bar.getVisibility()!=View.VISIBLE){
				v3.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.back:
			getActivity().finish();
			break;
		default:
			break;
		}
	}

	/**
	 * After a reply succeeds, replies are reloaded from page 1 so the new one appears.
	 */
	private void addReply() {
		bar.setVisibility(View.VISIBLE);
		pageID2 = 1;
		getData();
	}

	/**
	 * index comes from arg2 of message 6, which is the row chosen in the delete dialog.
	 */
	private void removeQ(int index) {
		list.remove(index);
		adapter.notifyDataSetChanged();
		if (list.isEmpty()) {
			// 显示当前没有提问的提示
			tip.setVisibility(View.VISIBLE);
		} else {
			tip.setVisibility(View.GONE);
		}
	}

	private void removeReply(int index) {
		// adapter2 exists here, because a reply can only be long-pressed once a reply page has
		// built it.
		list2.remove(index);
		adapter2.notifyDataSetChanged();
		if (list2.isEmpty()) {
			top.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the fragment through a weak reference, so queued messages do not keep it reachable; if
	 * it has been collected, messages are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<QuestionFragment> mFragment;

		MyHandler(QuestionFragment fragment) {
			mFragment = new WeakReference<QuestionFragment>(fragment);
		}
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			QuestionFragment out = mFragment.get();
			if (out != null) {
				super.handleMessage(msg);
				try {
					// Every message hides the bar first, including 20 and 21, whose follow-up
					// requests do not show it again.
					out.bar.setVisibility(View.GONE);
					// Code 0 carries a page of questions in obj as a LinkedList.
					if (msg.what == 0) {
						if (out.isRefresh) {
							out.isRefresh = false;
							out.listview.onRefreshComplete();
						}
						// Page 1 replaces the list, and later pages append: with pageID 2 and 20
						// new items, a 20-item list becomes 40.
						if (out.pageID == 1) {
							out.list.clear();
						}
						LinkedList<QItem> qlist = (LinkedList<QItem>) msg.obj;
						int len = qlist.size();
						for (int i = 0; i < len; i++) {
							out.list.add(qlist.get(i));
						}
						// 显示当前没有提问的提示
						if (out.list.isEmpty()) {
							out.tip.setVisibility(View.VISIBLE);
						} else {
							out.tip.setVisibility(View.GONE);
						}
						// The adapter is created on the first successful page; from then on, its
						// presence tells refresh and the pull listener that the first page is in.
						if (out.adapter == null) {
							out.adapter = new QAdapter(out.getActivity(),
									out.list, out.isPad);
							out.lv.setAdapter(out.adapter);
						} else {
							out.adapter.notifyDataSetChanged();
						}
					} else if (msg.what == 1) {
						if (out.isRefresh) {
							out.isRefresh = false;
							out.listview.onRefreshComplete();
						}
						if (out.pageID > 1) {
							out.pageID--;
						}
						Toast.makeText(out.getActivity(),
								"获取问题列表错误，请稍后重试", Toast.LENGTH_SHORT).show();
					} else if (msg.what == 4) {
						if (msg.arg1 == 1) {
							Toast.makeText(out.getActivity(), "提问成功",
									Toast.LENGTH_SHORT).show();

							out.addQ();
						} else {
							Toast.makeText(out.getActivity(), msg.obj.toString(),
									Toast.LENGTH_SHORT).show();
						}
					} else if (msg.what == 5) {
						Toast.makeText(out.getActivity(), "提问失败，请稍后重试",
								Toast.LENGTH_SHORT).show();
					} else if (msg.what == 6) {
						// Code 6 is a delete result; on success arg2 holds the list index to
						// remove.
						if (msg.arg1 == 1) {
							Toast.makeText(out.getActivity(), "删除问题成功",
									Toast.LENGTH_SHORT).show();
							out.removeQ(msg.arg2);
						}
						else{
							Toast.makeText(out.getActivity(), msg.obj.toString(),
									Toast.LENGTH_SHORT).show();
						}
					} else if (msg.what == 7) {
						Toast.makeText(out.getActivity(), "删除问题失败，请稍后重试",
								Toast.LENGTH_SHORT).show();
					} 
					// 加载回复错误
					else if (msg.what == 10) {
						if (out.isRefresh2) {
							out.isRefresh2 = false;
							out.listview2.onRefreshComplete();
						}
						if (out.pageID2 > 1) {
							out.pageID2--;
						}
						Toast.makeText(out.getActivity(), "回复加载出错，请稍后重试",
								Toast.LENGTH_SHORT).show();
					} else if (msg.what == 11) {
						if (out.isRefresh2) {
							out.isRefresh2 = false;
							out.listview2.onRefreshComplete();
						}

						if (out.pageID2 == 1) {
							out.list2.clear();
						}
						LinkedList<QItem> qlist = (LinkedList<QItem>) msg.obj;
						int len = qlist.size();
						for (int i = 0; i < len; i++) {
							out.list2.add(qlist.get(i));
						}
						// An empty result still creates the adapter, so later pulls request the
						// next page.
						if (out.list2.isEmpty()) {
							Toast.makeText(out.getActivity(), "回复列表为空",
									Toast.LENGTH_SHORT).show();
						} else {
							out.top.setVisibility(View.VISIBLE);
						}
						if (out.adapter2 == null) {
							out.adapter2 = new ReplyAdapter(out.getActivity(), null,
									out.list2, out.isPad);
							out.lv2.setAdapter(out.adapter2);
						} else {
							out.adapter2.notifyDataSetChanged();
						}
					} else if (msg.what == 12) {
						// Code 12 is a send-reply result, and code 14 below is a delete-reply
						// result; both follow the arg1 and obj rule of codes 4 and 6.
						if (msg.arg1 == 1) {
							// 隐藏回复布局
							out.v3.setVisibility(View.GONE);
							Toast.makeText(out.getActivity(), "回复成功",
									Toast.LENGTH_SHORT).show();
							out.addReply();
						}
						else{
							Toast.makeText(out.getActivity(), msg.obj.toString(),
									Toast.LENGTH_SHORT).show();
						}
					} else if (msg.what == 13) {
						Toast.makeText(out.getActivity(), "回复失败，请稍后重试",
								Toast.LENGTH_SHORT).show();
					}else if (msg.what == 14) {
						if (msg.arg1 == 1) {
							Toast.makeText(out.getActivity(), "删除回复成功",
									Toast.LENGTH_SHORT).show();
							out.removeReply(msg.arg2);
						}
						else{
							Toast.makeText(out.getActivity(), msg.obj.toString(),
									Toast.LENGTH_SHORT).show();
						}
					} else if (msg.what == 15) {
						Toast.makeText(out.getActivity(), "删除回复失败，请稍后重试",
								Toast.LENGTH_SHORT).show();
					} else if (msg.what == 20) {
						out.refresh(true);
					} else if (msg.what == 21) {
						out.getData();
					}
				} catch (Exception e) {
					Log.e("tag", e.toString());
				}

			}
		}
	}
}
