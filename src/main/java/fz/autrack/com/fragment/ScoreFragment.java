/*
 * Shows a course's comments and lets the user post one rated comment and reply to existing
 * comments. onCreateView builds the views, creates a Score helper that is handed the handler, and
 * calls addProject; MyHandler then acts on numeric message codes, where code 0 marks the fragment
 * inited and queries all comments into the shared list and map. Code 4 binds or refreshes the
 * ScoreAdapter, which gets the same list, map and handler, and code 10 opens the reply dialog for
 * a list position. A successful comment or reply appends the returned item and re-posts code 4 so
 * the list redraws.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.R;

import fz.autrack.com.adapter.ScoreAdapter;
import fz.autrack.com.item.ScoreItem;
import fz.autrack.com.util.Score;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ScoreFragment extends Fragment
{
	/**
	 * Picks the pad or phone layout; on pad, hideScore also hides the cancel button.
	 */
	private boolean isPad;
	private String id;
	private String name;
	
	
	/**
	 * Stays false until the handler receives code 0; while false, refresh and score retry
	 * addProject instead of querying or submitting.
	 */
	private boolean inited = false;
	
	private View view;
	private TextView text;
	private TextView tip;
	private ImageButton scoreButton;
	private View scoreLayout;
	private EditText scoreEdit;
	private RatingBar scoreBar;
	private TextView scoreNum;

	private ImageButton scoreOk;
	private ImageButton scoreCancel;
	private ListView listView;
	private ProgressBar progressBar;
	
	private ScoreAdapter adapter;
	/**
	 * One instance is filled by queryAllComments and handed to the adapter, so items are added in
	 * place; a new list would leave the adapter showing the old one.
	 */
	private List<ScoreItem> list = new LinkedList<ScoreItem>();

	private Score scoreUtil;
	private Handler handler;
	
	/**
	 * Maps a comment id to its 1-based floor number, the list size right after that item was
	 * added; ReplyDialog uses it to name the floor being answered.
	 */
	private HashMap<String, Integer> map = new HashMap<String, Integer>();
	
	/**
	 * Arguments go in a Bundle so onCreate can read them back when the system recreates the
	 * fragment.
	 */
	public static ScoreFragment newInstance(boolean isPad, String id, String name)
	{
		ScoreFragment df = new ScoreFragment();
		Bundle args = new Bundle();
		args.putBoolean("isPad", isPad);
		args.putString("id", id);
		args.putString("name", name);
		df.setArguments(args);
		return df;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// For "fz.autrack.com.fragment.ScoreFragment" the page name is "ScoreFragment".
		String str = getClass().getName();
		MobclickAgent.onPageStart(str.substring(str.lastIndexOf(".") + 1, str.length()));
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		String str = getClass().getName();
		MobclickAgent.onPageEnd(str.substring(str.lastIndexOf(".") + 1, str.length()));
	}
	
	@Override
	public void onCreate(Bundle myBundle)
	{
		super.onCreate(myBundle);
		// A missing flag defaults to the pad layout.
		isPad = getArguments().getBoolean("isPad", true);
		id = getArguments().getString("id");
		name = getArguments().getString("name");
	}

	/**
	 * Warns that a submitted comment cannot be changed or resubmitted; only the positive button
	 * goes on to showScore.
	 */
	private void tipDialog()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle("提示");
	    builder.setMessage("课程评价提交后，将不能更改或再次提交，请认真填写");
	    builder.setIcon(android.R.drawable.ic_dialog_info);
	    builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
	        public void onClick(DialogInterface dialog, int which)
	        {
				dialog.dismiss();
				showScore();
			}
		});
	    builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	dialog.dismiss();
	        }
	    });
	    builder.create().show();
	}
	
	/**
	 * Re-runs whatever step has not finished: setup if not inited, the comment query if inited but
	 * no adapter exists yet; once the adapter exists it does nothing.
	 */
	private void refresh()
	{
		if (inited == false)
		{
			progressBar.setVisibility(View.VISIBLE);
			scoreUtil.addProject();
		}
		else
		{
			if (adapter == null)
			{
				progressBar.setVisibility(View.VISIBLE);
				scoreUtil.queryAllComments(list, map);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is built once and cached, so later calls reuse it with its listeners and loaded
		// list instead of inflating again.
		if (view == null)
		{
			if (isPad)
				view = inflater.inflate(R.layout.score_fragment_pad, container, false);
			else
				view = inflater.inflate(R.layout.score_fragment_phone, container, false);
			text = (TextView) view.findViewById(R.id.text);
			
			scoreButton = (ImageButton) view.findViewById(R.id.bottom);
			scoreButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					tipDialog();
				}
			});
			
			scoreOk = (ImageButton) view.findViewById(R.id.submit);
			scoreOk.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					hideInput();
					// Trimming makes whitespace-only text count as empty; the float rating is
					// truncated, so 3.5 becomes 3.
					score(scoreEdit.getText().toString().trim(), (int) scoreBar.getRating());
				}
			});
			
			scoreCancel = (ImageButton) view.findViewById(R.id.returnbtn);
			scoreCancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					onBack();
				}
			});
			
			tip = (TextView) view.findViewById(R.id.tip);
			listView = (ListView) view.findViewById(R.id.list);
			progressBar = (ProgressBar) view.findViewById(R.id.bar);
			scoreBar = (RatingBar) view.findViewById(R.id.ratingBar1);
			scoreEdit = (EditText) view.findViewById(R.id.edit);
			scoreEdit.addTextChangedListener(watcher);
			scoreNum = (TextView) view.findViewById(R.id.num);
			scoreLayout = view.findViewById(R.id.score_layout);
			
			// Created before the Score helper, which takes it in its constructor.
			handler = new MyHandler(ScoreFragment.this);

			scoreUtil = new Score(id, name, handler,getActivity());
			scoreUtil.addProject();
		}
		else
		{
			// Clears the previous parent's children so the cached view can be attached again.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) parent.removeAllViewsInLayout();
			refresh();
		}
		return view;
	}
	
	/**
	 * Caps the comment at 200 characters and keeps the counter text current.
	 */
	private TextWatcher watcher = new TextWatcher()
	{
		public void onTextChanged(CharSequence s, int start, int before, int count){}
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		public void afterTextChanged(Editable s) 
		{
			int len = s.toString().length();
			if (len > 200)
			{
				String str = s.toString().substring(0, 200);
				// setText fires afterTextChanged again with 200 characters, which then shows
				// "200/200"; pasting 205 characters ends there.
				scoreEdit.setText(str);
				// 0 is Toast.LENGTH_SHORT.
				Toast.makeText(getActivity(), "最多可填写200个字!",0).show();
			}
			else
			{
				scoreNum.setText(len + "/200");
			}
		}
	};


	/**
	 * Public so the hosting screen can route back presses here: an open score form closes without
	 * marking it submitted, otherwise the activity finishes.
	 */
	public void onBack()
	{
		if (scoreLayout.getVisibility() == View.VISIBLE)
		{
			hideScore(false);
		}
		else
		{
			getActivity().finish();
		}
	}
	
	/**
	 * Holds the fragment weakly so pending messages do not keep it alive; a message arriving after
	 * it is collected is dropped.
	 */
	private static class MyHandler extends Handler
    {
    	private final WeakReference<ScoreFragment> mFragment;
 
        MyHandler(ScoreFragment fragment)
        {
        	mFragment = new WeakReference<ScoreFragment>(fragment);
        }
        
        @Override
        public void handleMessage(Message msg) 
        {
        	ScoreFragment outer = mFragment.get();
        	if (outer != null)
        	{
        		super.handleMessage(msg);
        		// The try covers every branch, so a bad cast or index in one message is logged and
        		// the rest of the handler keeps working.
        		try
        		{
        			// Code 0 follows setup: the comment query can run only now.
        			if (msg.what == 0)
            		{
        				outer.inited = true;
            			outer.scoreUtil.queryAllComments(outer.list, outer.map);
            		}
            		else if (msg.what == 1)
            		{
            			outer.progressBar.setVisibility(View.INVISIBLE);
            			Toast.makeText(outer.getActivity(), "初始化失败，请稍后重试", 0).show();
            		}
            		else if (msg.what == 2)
            		{
            			outer.hideScore(true);
            			Toast.makeText(outer.getActivity(), "提交评价成功", 0).show();
            			
            			// arg1 1 means obj carries the new comment as a ScoreItem.
            			if (msg.arg1 == 1)
                		{
            				ScoreItem item = (ScoreItem) msg.obj;
            				outer.list.add(item);
            				// With two comments listed, the new one is the third and is stored as
            				// floor 3.
            				outer.map.put(item.id, outer.list.size());
            				
            				// Code 4 with arg1 1 hides the score button and shows the text view,
            				// since the user has now commented.
            				Message mesg = new Message();
            				mesg.what = 4;
            				mesg.arg1 = 1;
            				outer.handler.sendMessage(mesg);
                		}
            		}
            		else if (msg.what == 3)
            		{
            			outer.progressBar.setVisibility(View.INVISIBLE);
            			Toast.makeText(outer.getActivity(), "提交评价失败", 0).show();
            		}
            		else if (msg.what == 4)
            		{
            			outer.progressBar.setVisibility(View.INVISIBLE);
            			if (msg.arg1 == 1)
            			{
            				outer.scoreButton.setVisibility(View.INVISIBLE);
            				outer.text.setVisibility(View.VISIBLE);
            			}
            			else
            			{
            				outer.scoreButton.setVisibility(View.VISIBLE);
            				outer.text.setVisibility(View.INVISIBLE);
            			}
            			
            			// The first load creates and binds the adapter; later loads only notify
            			// it, since it reads the same list and map.
            			if (outer.adapter == null)
            			{
            				outer.adapter = new ScoreAdapter(outer.getActivity(), outer.list, outer.map, outer.handler, outer.isPad);
        					outer.listView.setAdapter(outer.adapter);
            			}
            			else
            			{
            				outer.adapter.notifyDataSetChanged();
            			}
            			// The tip is shown only when no comments exist.
            			if (outer.list.isEmpty()) outer.tip.setVisibility(View.VISIBLE);
            			else outer.tip.setVisibility(View.GONE);
            		}
            		else if (msg.what == 5)
            		{
            			outer.progressBar.setVisibility(View.INVISIBLE);
            			Toast.makeText(outer.getActivity(), "获取课程评价失败，请稍后重试", 0).show();
            		}
            		else if (msg.what == 6)
            		{
            			outer.progressBar.setVisibility(View.INVISIBLE);
            			// Without arg1 1 there is no item to add, but the success toast still
            			// shows.
            			if (msg.arg1 == 1)
            			{
            				ScoreItem item = (ScoreItem) msg.obj;
            				outer.list.add(item);
            				outer.map.put(item.id, outer.list.size());
            				
            				Message mesg = new Message();
            				mesg.what = 4;
            				// A reply is no comment: the score button stays as it was.
            				mesg.arg1 = outer.text.getVisibility() == View.VISIBLE ? 1 : 0;
            				outer.handler.sendMessage(mesg);
                		}
            			Toast.makeText(outer.getActivity(), "回复成功！", 0).show();
            		}
            		else if (msg.what == 7)
            		{
            			outer.progressBar.setVisibility(View.INVISIBLE);
            			Toast.makeText(outer.getActivity(), "回复失败，请稍后重试", 0).show();
            		}
            		else if (msg.what == 10)
            		{
            			// arg1 carries the list position of the comment to answer.
            			outer.ReplyDialog(msg.arg1);
            		}
            	}
            	catch (Exception e)
        		{
                	Log.e("tag", e.toString());
                }
        	}
        }
    }
	
	/**
	 * Returns false for empty content so the reply dialog stays open; otherwise shows progress and
	 * leaves the result to codes 6 and 7.
	 */
	private boolean addReply(String content, String id)
	{
		boolean isValid = true;
		if (content.isEmpty())
		{
			isValid = false;
			Toast.makeText(getActivity(), "回复内容为空", 0).show();
		}
		else
		{
			progressBar.setVisibility(View.VISIBLE);
			scoreUtil.addReply(content, id);
		}
		return isValid;
	}
	
	/**
	 * Built once by ReplyDialog and reused; each opening refills these views from the chosen item.
	 */
	private Dialog replyDialog;
	private EditText replyEdit;
	private TextView replyNum;
	private TextView replyAuthor;
	private TextView replyTime;
	private TextView replyContent;
	private TextView replyTo;
	private RatingBar replyRating;
	private Button replyOk;
	private Button replyCancel;
	/**
	 * Id of the comment the dialog currently answers, read by the OK button.
	 */
	private String replyId;
	
	
	private void hideInput()
	{
		try
		{
			// getCurrentFocus can return null when nothing has focus; the catch logs that instead
			// of crashing.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive())
			{
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		catch (Exception e)
		{
			Log.e("tag", e.toString());
		}
	}
	
	/**
	 * Returns true when it sent a request or retried setup, and false only for empty text; the
	 * result arrives later as code 2 or 3.
	 */
	private boolean score(String str, int score)
	{
		boolean isValid = true;
		if (inited == false)
		{
			scoreUtil.addProject();
		}
		else if (str.isEmpty())
		{
			Toast.makeText(getActivity(), "请填写评价内容", 0).show();
			isValid = false;
		}
		else
		{
			progressBar.setVisibility(View.VISIBLE);
			scoreUtil.addComment(score, str);
		}
		
		return isValid;
	}
	
	/**
	 * isRes true follows a successful submit and removes the score button; false is a cancel and
	 * shows it again.
	 */
	private void hideScore(boolean isRes)
	{
		listView.setVisibility(View.VISIBLE);
		scoreLayout.setVisibility(View.GONE);
		scoreOk.setVisibility(View.GONE);
		if (isPad) scoreCancel.setVisibility(View.GONE);

		scoreEdit.setText("");
		// Resets the form to three stars for the next opening.
		scoreBar.setRating(3);
		if (isRes) scoreButton.setVisibility(View.GONE);
		else scoreButton.setVisibility(View.VISIBLE);
		if (list.isEmpty()) tip.setVisibility(View.VISIBLE);
		hideInput();
	}
	
	/**
	 * Swaps the list for the form; the tip and score button are hidden until hideScore restores
	 * them.
	 */
	private void showScore()
	{
		listView.setVisibility(View.GONE);
		scoreLayout.setVisibility(View.VISIBLE);
		scoreOk.setVisibility(View.VISIBLE);
		scoreCancel.setVisibility(View.VISIBLE);
		
		tip.setVisibility(View.GONE);
		scoreButton.setVisibility(View.GONE);
	}
	
	/**
	 * Same 200-character rule as watcher, applied to the reply box.
	 */
	private TextWatcher rwatcher = new TextWatcher()
	{
		public void onTextChanged(CharSequence s, int start, int before,int count) {}
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		public void afterTextChanged(Editable s) 
		{
			int len = s.toString().length();
			if (len > 200)
			{
				String str = s.toString().substring(0, 200);
				replyEdit.setText(str);
				Toast.makeText(getActivity(), "最多可填写200个字!",0).show();
			}
			else
			{
				replyNum.setText(len + "/200");
			}
		}
	};

	/**
	 * An out-of-range position throws here; as this runs from the handler, its catch logs it.
	 */
	private void ReplyDialog(int position)
	{
		if (replyDialog == null)
		{
			replyDialog = new Dialog(getActivity(), R.style.dialog);
			View view = View.inflate(getActivity(), R.layout.reply_dialog, null);
			replyDialog.setContentView(view);
			
			replyEdit = (EditText) view.findViewById(R.id.edit);
			replyNum = (TextView) view.findViewById(R.id.num);
			replyEdit.addTextChangedListener(rwatcher);
			
			replyAuthor = (TextView) view.findViewById(R.id.author);
			replyTime = (TextView) view.findViewById(R.id.time);
			replyContent = (TextView) view.findViewById(R.id.content);
			replyTo = (TextView) view.findViewById(R.id.replyto);

			replyRating = (RatingBar) view.findViewById(R.id.ratingBar1);
			replyOk = (Button) view.findViewById(R.id.btn1);
			replyCancel = (Button) view.findViewById(R.id.btn2);
			
			replyCancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					hideInput();
					replyDialog.dismiss();
				}
			});
			
			replyOk.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View arg0)
				{
					hideInput();
					// The dialog closes only when addReply accepted the text.
					if (addReply(replyEdit.getText().toString().trim(), replyId))
					{
						replyDialog.dismiss();
					}
				}
			});
		}
		
		ScoreItem item = list.get(position);
		
		replyEdit.setText("");
		replyAuthor.setText(item.author);
		replyTime.setText(item.date);
		replyContent.setText(item.content);
		replyRating.setRating(item.rate);
		replyId = item.id;
		
		// A replyTo of "0" marks a top-level comment, which shows its rating; a reply instead
		// shows which floor it answers, looked up in map.
		if (item.replyTo.equals("0"))
		{
			replyRating.setVisibility(View.VISIBLE);
			replyTo.setVisibility(View.GONE);
		}
		else
		{
			replyRating.setVisibility(View.GONE);
			replyTo.setVisibility(View.VISIBLE);
			replyTo.setText("对" + String.valueOf(map.get(item.replyTo)) + "楼说：");
		}
		
		replyDialog.show();
	}
}
