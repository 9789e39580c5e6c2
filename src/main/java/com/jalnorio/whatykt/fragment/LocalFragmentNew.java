/*
 * Shows the user's downloaded courses as a pull-to-refresh grid on tablets or a list on phones,
 * with keyword filtering, an edit mode for selecting courses, and deletion of the selected courses
 * together with their torrents and files. initList copies the controller's course map into
 * listAll, which holds every course, and into list, the filtered subset the adapter draws; both
 * hold the same map objects, each with a "course" and a "select" flag. On confirmed deletion the
 * chosen entries move into deleteQ and a worker thread runs deleteCourses. That thread then posts
 * message 100, so MyHandler dismisses the progress dialog and leaves edit mode on the main thread.
 */
package com.jalnorio.whatykt.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jpushdemo.PushMsgActivity;
import com.handmark.pulltorefresh.library.PadGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshPadGridView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.WebServerManager;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.adapter.LocalFragmentAdapterNew;
import com.jalnorio.whatykt.items.Urls;

import fz.autrack.com.db.ChildTordbUtil;
import fz.autrack.com.db.CoursedbUtil;
import fz.autrack.com.db.PushDB;
import fz.autrack.com.item.Course;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.ui.PageDetail;
import fz.autrack.com.util.CheckHash;
import fz.autrack.com.util.MySAXHandler;
import fz.autrack.com.util.NetUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * One onClick serves both layouts, because the tablet and phone layouts reuse the same view ids
 * such as exit_edit and edit.
 */
public class LocalFragmentNew extends Fragment implements View.OnClickListener{
	private static final String TAG = "LocalFragment";
	
	private PullToRefreshPadGridView gridview1;
	private PadGridView grid;
	private PullToRefreshListView gridview2;
	private ListView grid2;
	private LocalFragmentAdapterNew adapter;
	/**
	 * Entries are the same map objects that listAll holds, so a "select" flag written through one
	 * list is seen through the other.
	 */
	private ArrayList<LinkedHashMap<String, Object>> list =
		new ArrayList<LinkedHashMap<String,Object>>();// 加载后的书本列表
	/**
	 * initList compares the size of this list with the controller's course map to decide whether
	 * to rebuild.
	 */
	private ArrayList<LinkedHashMap<String, Object>> listAll =
			new ArrayList<LinkedHashMap<String,Object>>();// 加载后的书本列表
	/**
	 * The confirm dialog fills this queue on the main thread, and deleteCourses drains and clears
	 * it on a worker thread.
	 */
	private LinkedList<Course> deleteQ = new LinkedList<Course>();
	private Handler handler;
	private Button exitBtn, editBtn, deleteAllBtn, deleteBtn;
	private View btns;
	private View noticeBtn;
	private TextView chooseV, flag;
	private boolean isPad;
	private Course course;
	private View view;
	/**
	 * Number of entries currently flagged "t"; chooseV shows it as text, and clickItem, the
	 * select-all toggle and the delete dialog keep it in step with the flags.
	 */
	private int choose = 0;
	private boolean isChooseAll = false;
	private ProgressDialog m_pDialog;
	private CheckHash checkHash;
	private boolean fromNotice;
	//for phone
	private ImageView none;
	/**
	 * Phone top-bar states: v3 visible means normal mode, and v5 visible means edit mode, as
	 * exitEdit and clickItem test.
	 */
	private View v1, v2, v3, v4, v5;
	private EditText edit;
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}
	
	/**
	 * word is reset before the text is cleared, so the watcher's doSearch("") finds an equal
	 * keyword and returns early instead of filtering a list that was just rebuilt.
	 */
	public void refresh(){
		if(initList()){
			word = "";
			edit.setText("");
			adapter.notifyDataSetChanged();
			checkNone();
		}
	}
	
	/**
	 * Any failure opening or querying the push database yields false, so the new-message flag
	 * stays hidden.
	 */
	private boolean hasNew(){
		boolean result = false;
		try{
			PushDB db = new PushDB(getActivity(), false);
			result = db.hasNew();
			db.close();
		}catch(Exception e){
		}
		return result;
	}
	
	/**
	 * Rebuilds only when the course count differs from listAll's size, and returns true only then;
	 * it returns false if the controller is null. The LinkedHashMap keeps its iteration order, and
	 * every entry starts unselected as "f".
	 */
	private boolean initList(){
		boolean result = false;
		if (Whatyurls.myController != null) {
			LinkedHashMap<String, Course> CoursesCopy = Whatyurls.myController.CoursesGetCopy();
			if(CoursesCopy.size() != listAll.size()){
			
			Iterator<Map.Entry<String, Course>> itr = CoursesCopy.entrySet().iterator();
			Map.Entry<String, Course> entry;
			Course val;
			list.clear();
			listAll.clear();
			while (itr.hasNext()) {
				entry = itr.next();
				val = entry.getValue();
				Log.e("tagg", "add course " + val.coursename
						+ ", id is " + val.courseid);
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("course", val);
				map.put("select", "f");
				list.add(map);
				listAll.add(map);
				
			}
			
			result = true;
		 }
		}
		return result;
	}
	
	private String word = "";
	
	/**
	 * The guard on word skips repeated calls with unchanged text, as well as calls made before the
	 * adapter exists. An empty keyword restores the full list only when the list has been
	 * narrowed. Otherwise names are lowered with Locale.US and matched by substring, for example
	 * "math" keeps "Advanced Math".
	 */
	private void doSearch(String keyword){
		int len;
		if(adapter == null || word.equals(keyword))
			return;
		word = keyword;
		
		len = listAll.size();
		if(len > 0){
			if(keyword.trim().isEmpty()){
				if(list.size() != len){
					list.clear();
					for(int i = 0;i < len;i++){
						list.add(listAll.get(i));
					}
					adapter.notifyDataSetChanged();
				}
				
			}else{
				list.clear();
				for(int i = 0;i < len;i++){
					Course course = (Course) listAll.get(i).get("course");
					String name = course.coursename.toLowerCase(Locale.US);
					if(name.contains(keyword))
						list.add(listAll.get(i));
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	private TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
			// Trimming and lowering here makes the search ignore case and surrounding spaces,
			// which doSearch relies on when it compares with lowered course names.
			String keyword = edit.getText().toString().trim().toLowerCase(Locale.US);
			doSearch(keyword);
		}
	};
	/**
	 * The arguments are read back in onCreate; if isPad is missing it defaults to true.
	 */
	public static LocalFragmentNew newInstance(boolean isPad, boolean fromNotice) {
        LocalFragmentNew f = new LocalFragmentNew();
        Bundle args = new Bundle();
        args.putBoolean("isPad", isPad);
        args.putBoolean("fromNotice", fromNotice);
        f.setArguments(args);
        return f;
    }
	
	@Override
	public void onCreate(Bundle myBundle) {
		super.onCreate(myBundle);

		isPad = getArguments().getBoolean("isPad", true);
		fromNotice = getArguments().getBoolean("fromNotice", false);
	}

	/**
	 * position indexes the filtered list, not listAll. The course is stored on the application
	 * object for PageDetail to use, and the activity is started with request code 100.
	 */
	private void openCourse(int position) {
		course = (Course) list.get(position).get("course");
		((CrashApplication) getActivity().getApplication()).setCourse(course);
		if (isPad) {
			Intent intent = new Intent();
			intent.setClass(this.getActivity(), PageDetail.class);
			intent.putExtra("isPad", isPad);
			this.getActivity().startActivityForResult(intent, 100);
		} else {
			Intent intent = new Intent();
			intent.setClass(this.getActivity(), PageDetail.class);
			this.getActivity().startActivityForResult(intent, 100);
		}
	}
	
	/**
	 * Tapping a row opens the course when not editing: on a tablet when the edit button is
	 * visible, on a phone when v5 is hidden. In edit mode it flips the row's "t"/"f" flag, adjusts
	 * choose and changes the check image on the tapped row view directly, without notifying the
	 * adapter.
	 */
	private void clickItem(int position, View view){
		if((isPad && (editBtn.getVisibility() == View.VISIBLE)) || (!isPad && v5.getVisibility() != View.VISIBLE)){
			openCourse(position);
		} else {
			String tmp = list.get(position).get("select").toString();
			ImageView check = (ImageView)view.findViewById(R.id.check);
			if(tmp.equals("f")){
				list.get(position).put("select", "t");
				choose++;
				chooseV.setText("已选择：" + choose + "项");
				check.setBackgroundResource(R.drawable.bd_choose);
			} else {
				list.get(position).put("select", "f");
				choose--;
				chooseV.setText("已选择：" + choose + "项");
				check.setBackgroundResource(R.drawable.bd_dot);
			}
		}
	}
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating; at density 2.0, 80dp gives
	 * 160.5, which becomes 160.
	 */
	private int dip2px(float dipValue) {
	      final float scale = this.getResources().getDisplayMetrics().density;
	      return (int) (dipValue * scale + 0.5f);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached in a field, so setup runs only on the first call and later
		// calls reuse it.
		if (view == null) {

			// Without logged-in info the host activity is closed and no view is returned.
			if (Whatyurls.info == null) {
				this.getActivity().finish();
				return null;
			}
			
			if(isPad){
				view = inflater.inflate(R.layout.local_fragment, container, false);
				gridview1 = (PullToRefreshPadGridView) view.findViewById(R.id.bookShelf);
				grid = gridview1.getRefreshableView();
				
				grid.setPadding(dip2px(80), 0, dip2px(80), 0);
				
				grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent,
							final View view, final int position, long id) {
						clickItem(position, view);
					}
				});
			
				gridview1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PadGridView>() {
					
					@Override
					public void onRefresh(PullToRefreshBase<PadGridView> refreshView) {
						String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						if(adapter != null)
							adapter.notifyDataSetChanged();
						// Pulling to refresh only redraws the current data; message 10 ends the
						// spinner one second later.
						handler.sendEmptyMessageDelayed(10, 1000);
					}
				});
				
				exitBtn = (Button) view.findViewById(R.id.exit_edit);
				exitBtn.setOnClickListener(this);
				
				editBtn = (Button) view.findViewById(R.id.edit);
				editBtn.setOnClickListener(this);
				
			}else{
				view = inflater.inflate(R.layout.local_fragment_phone, container, false);
				gridview2 = (PullToRefreshListView) view.findViewById(R.id.bookShelf);
				grid2 = gridview2.getRefreshableView();
				
				v1 = view.findViewById(R.id.top1);
				v2 = view.findViewById(R.id.top2);
				v3 = view.findViewById(R.id.top3);
				v4 = view.findViewById(R.id.top4);
				v5 = view.findViewById(R.id.top5);
				
				none = (ImageView) view.findViewById(R.id.tv_none);
				
				TextView tv_delete = (TextView) view.findViewById(R.id.tv_delete);
				tv_delete.setOnClickListener(this);
				ImageButton btn = (ImageButton)view.findViewById(R.id.search);
				btn.setOnClickListener(this);
				ImageButton btn1 = (ImageButton)view.findViewById(R.id.exit_edit);
				btn1.setOnClickListener(this);
				ImageButton btn2 = (ImageButton)view.findViewById(R.id.edit);
				btn2.setOnClickListener(this);
				Button btn21 = (Button)view.findViewById(R.id.page_search_cancel);
				btn21.setOnClickListener(this);
				
				gridview2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						if(adapter != null)
							adapter.notifyDataSetChanged();
						handler.sendEmptyMessageDelayed(10, 1000);
					}
				});
				
				grid2.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Positions in the phone list are one higher than the index into list, so
						// arg2-1 is passed.
						clickItem(arg2-1, arg1);
					}
				});
			}
			
			edit = (EditText) view.findViewById(R.id.keyword);
			edit.addTextChangedListener(watcher);
			
			TextView text = (TextView) view
					.findViewById(R.id.account);
			text.setText(Whatyurls.info.username);
			
			TextView text2 = (TextView) view
					.findViewById(R.id.organization);
			text2.setText(Whatyurls.info.getJGTitle(0));
			
			chooseV = (TextView) view.findViewById(R.id.choose);
			
			deleteAllBtn = (Button) view.findViewById(R.id.deleteall);
			deleteBtn = (Button) view.findViewById(R.id.delete);
			deleteAllBtn.setOnClickListener(this);
			deleteBtn.setOnClickListener(this);
			
			noticeBtn = view.findViewById(R.id.ppnotice);
			noticeBtn.setOnClickListener(this);
			
			btns = view.findViewById(R.id.btns);
			
			// list is filled before the adapter is built around it, so the first draw already
			// shows the courses.
			initList();
			
			// The handler must exist before the adapter and CheckHash are created, because both
			// receive it.
			handler = new MyHandler(this);
			
			adapter = new LocalFragmentAdapterNew(getActivity(), list, handler);
			if(isPad)
				grid.setAdapter(adapter);
			else
				grid2.setAdapter(adapter);
			

			m_pDialog = new ProgressDialog(getActivity());
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("提示");
			m_pDialog.setMessage("删除课程...");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(false);
			
			flag = (TextView) view.findViewById(R.id.new_flag);
			updateFlag();
			
			checkHash = new CheckHash(handler);
			// The check covers every course in listAll and is handed the handler, so its results
			// can come back as messages.
			checkHash.checkTorrentHash(listAll);
			
			// The flag is consumed once, so a later view creation will not reopen the notice
			// screen.
			if(fromNotice){
				fromNotice = false;
				noticeBtn.performClick();
			}
			
			checkNone();
		} else {
			// If we are returning from a configuration change:
			// "view" is still attached to the previous view hierarchy
			// so we need to remove it and re-attach it to the current one
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeAllViewsInLayout();
		}

		return view;
	}
	
	/**
	 * none exists only in the phone layout; the placeholder shows whenever the visible list is
	 * empty.
	 */
	private void checkNone(){
		if(list.size()> 0 && listAll.size() > 0){
			if(none!=null)
				none.setVisibility(View.GONE);
		}else{
			if(none!=null)
				none.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Only visible entries are changed, so courses hidden by the current search keep their
	 * previous flag.
	 */
	private void setValue(String value){
		int len = list.size();
		for(int i = 0;i < len;i++){
			list.get(i).put("select", value);
		}
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		
		checkNone();
	}
	
	public void updateFlag() {
		if(hasNew()){
			flag.setVisibility(View.VISIBLE);
		} else {
			flag.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Returns false when already out of edit mode, so callers can tell whether anything was
	 * closed. On a phone it restores the search bar v2 if a keyword is active, and the title bar
	 * v1 otherwise.
	 */
	public boolean exitEdit(){
		
		boolean result = false;
		
		if(isPad){
			if(!(btns.getVisibility() == View.VISIBLE)){
				return result;
			}
			btns.setVisibility(View.INVISIBLE);
			chooseV.setVisibility(View.INVISIBLE);
			editBtn.setVisibility(View.VISIBLE);
		}else{
			if(v3 == null || v3.getVisibility() == View.VISIBLE)
				return result;
			if(word.isEmpty()){
				v1.setVisibility(View.VISIBLE);
			}
			else{
				v2.setVisibility(View.VISIBLE);
			}
			v5.setVisibility(View.GONE);
			v3.setVisibility(View.VISIBLE);
			v4.setVisibility(View.GONE);
		}
		adapter.setEdit(false);
		// Selections and their count are cleared only when something is chosen.
		if(choose > 0){
			choose = 0;
			setValue("f");
		}
		adapter.notifyDataSetChanged();
		
		checkNone();
		
		result = true;
		
		return result;
	}

	/**
	 * Handles the edit, exit, select-all, delete, notice and phone search buttons, telling them
	 * apart by view id.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
	
		case R.id.exit_edit:
			exitEdit();
			break;
		case R.id.edit:
			if(isPad){
				editBtn.setVisibility(View.INVISIBLE);
				chooseV.setVisibility(View.VISIBLE);
				btns.setVisibility(View.VISIBLE);
			}else{
				v1.setVisibility(View.INVISIBLE);
				v2.setVisibility(View.INVISIBLE);
				v5.setVisibility(View.VISIBLE);
				v3.setVisibility(View.INVISIBLE);
				v4.setVisibility(View.VISIBLE);
			}
			chooseV.setText("已选择：0项");
			adapter.setEdit(true);
			adapter.notifyDataSetChanged();
			
			checkNone();
			
			break;	
		case R.id.deleteall:
			// Choosing all counts only the visible entries and opens the confirm dialog at once;
			// toggling again clears every visible flag.
			isChooseAll = !isChooseAll;
			if(isChooseAll){
				deleteAllBtn.setText("取消全选");
				choose = list.size();
				chooseV.setText("已选择：" + choose + "项");
				setValue("t");
				if(choose>0)
					deleteCourse(0, "");
			}else{
				deleteAllBtn.setText("删除全部");
				choose = 0;
				chooseV.setText("已选择：" + choose + "项");
				setValue("f");
			}
			break;
		case R.id.ppnotice:
				Intent intent = new Intent();
					intent.setClass(this.getActivity(), PushMsgActivity.class);
				intent.putExtra("isPad", isPad);
				// Opens the notice screen with request code 102.
				this.getActivity().startActivityForResult(intent, 102);
			break;
		case R.id.delete:
			// The confirm dialog opens only when at least one course is selected.
			if(choose!=0)
				deleteCourse(0, "");
			break;	
		case R.id.search:
			v1.setVisibility(View.INVISIBLE);
			v2.setVisibility(View.VISIBLE);
			break;
		case R.id.page_search_cancel:
			edit.setText("");
			v1.setVisibility(View.VISIBLE);
			v2.setVisibility(View.GONE);
			break;
		case R.id.tv_delete:
			if(choose!=0)
				deleteCourse(0, "");
			break;
		}
	}
	

	/** 
	* 删除文件夹中的所有内容
	*/ 
	private void delAllFile(String path) {
	   // Walks the tree depth first: it deletes plain files directly and empties each subdirectory
	   // before removing it through delFolder. Results of delete are not checked, so items that
	   // fail to delete are left in place.
	   File file = new File(path);
	   if (!file.exists() || !file.isDirectory()) {
	    return;
	   }
	   String[] tempList = file.list();
	   if (tempList == null) {
	    return;
	   }
	   File temp = null;
	   for (int i = 0; i < tempList.length; i++) {
	    if (path.endsWith(File.separator)) {
	     temp = new File(path + tempList[i]);
	    } else {
	     temp = new File(path + File.separator + tempList[i]);
	    }
	    if (temp.isFile()) {
	     temp.delete();
	    }
	    if (temp.isDirectory()) {
	     delAllFile(path+"/"+tempList[i]);//先删除文件夹里面的文件
	     delFolder(path+"/"+tempList[i]);//再删除空文件夹
	    }
	   }
	}
	  
	/** 
	* 删除文件夹
	*/ 
        private void delFolder(String folderPath) {
        // Empties the folder with delAllFile first, because File.delete removes only empty
        // directories; exceptions are logged, not thrown.
        try {
                delAllFile(folderPath); //删除完里面所有内容
                String filePath = folderPath;
                filePath = filePath.toString();
                java.io.File myFilePath = new java.io.File(filePath);
                myFilePath.delete(); //删除空文件夹
            }catch (Exception e) {
                	Log.e("tag", e.toString());
            }
      }
	
	/**
	 * Runs on the worker thread with a database already opened by deleteCourses. An online course
	 * is removed from the course database, and cur then counts the records still sharing its
	 * onlineid. A local course is only removed from the map that CoursesGetCopy returns, and cur
	 * stays null.
	 */
	private void deleteCourse(Course course, CoursedbUtil db){
		int n;
		Cursor cur = null;
		if (!course.local) {
			// 删除课程
			Whatyurls.myController.deleteCourseFromDatabase(course.onlineid, db);// 从数据库中删除
			
			// 再检查有多少本书与之同名，如果数据中已经没有关于这门课的信息，则删除此课的文件
			cur = db.fetchAllCourses(course.onlineid);
		} else {
			Whatyurls.myController.CoursesGetCopy().remove(course.onlineid);// 从课程列表中删除
		}
		// cur stays null for local courses, so this branch runs only for online "_wats" courses
		// with no remaining records.
		if (course.filename.contains("_wats") &&//tor 课程
				(cur != null && cur.getCount() == 0)) {//用户在课程大厅中没有
			String path;
			if (course.local) {
				path = "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/wats/jalnorioWats/" + course.filename
						+ "/paths.xml";
			} else {
				path = "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/WHATYP2PDATA/wats/"
						+ course.filename + "/paths.xml";
			}

			// paths.xml is fetched from the local web server on the nginx port. MySAXHandler fills
			// the local list with maps, each holding a child "course". A parse failure leaves that
			// list empty, so no child torrents are removed.
			String data = NetUtil.getHtml_data(path);
			ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>();
			if (data.length() > 0) {
				try {
					SAXParserFactory fac = SAXParserFactory.newInstance();

					SAXParser sp = fac.newSAXParser();

					XMLReader reader = sp.getXMLReader();

					MySAXHandler mhandler = new MySAXHandler(list, course);

					reader.setContentHandler(mhandler);

					reader.parse(new InputSource(new ByteArrayInputStream(data
							.getBytes())));

					mhandler.getResult();
				} catch (Exception e) {
				}
			}

			n = list.size();
			// Each child torrent is stopped, removed from the controller and deleted from the
			// child torrent database, which is opened once for the whole loop.
			if (n > 0) {
				Course tmp;
				ChildTordbUtil tmpdb = ChildTordbUtil.getIntence(getActivity());
				tmpdb.open();
				for (int i = 0; i < n; i++) {
					tmp = (Course) list.get(i).get("course");
					Whatyurls.myController.stopTorrent(tmp.torname);
					Whatyurls.myController.removeTorrent(tmp.torname);
					tmpdb.delete(tmp.torname);
				}
				tmpdb.close();
			}
		}
		// Files go only when no course record still refers to them; for local courses cur is null,
		// so this always runs.
		if (cur == null || cur.getCount() == 0) {
			if (!course.local) {
				Whatyurls.myController.stopTorrent(course.torname);
				Whatyurls.myController.removeTorrent(course.torname);
			}

			String coursesDirPath;
			if (course.local) {
				coursesDirPath = Environment.getExternalStorageDirectory().
						getAbsolutePath() + "/wats/jalnorioWats/" + course.filename;
			} else {
				coursesDirPath = Whatyurls.watFilePath + course.filename ;
			}
			Log.i("tag", "delete path" + coursesDirPath);
			File coursefiles = new File(coursesDirPath);
			// A course directory is removed recursively; otherwise a local course's sibling .wat,
			// .txt and .jpg files are deleted.
			if (coursefiles.isDirectory() && coursefiles.exists()) {
				delFolder(coursesDirPath);
			} else {
				// 只有本地课需要删除文件
				if (course.local) {
					File f = new File(coursesDirPath + ".wat");
					f.delete();

					File f1 = new File(coursesDirPath + ".txt");
					f1.delete();

					File f2 = new File(coursesDirPath + ".jpg");
					if (f2.exists())
						f2.delete();
				}
			}
		}
		if(cur!=null)
			cur.close();
		Log.i("tag", "delete one course");
	}
	
	/**
	 * Runs on the worker thread and opens one database for the whole batch. For each queued course
	 * it removes the first listAll entry with the same onlineid, then deletes the course. Message
	 * 100 is sent even when the queue is empty, so the progress dialog is always dismissed.
	 */
	private void deleteCourses(){
		CoursedbUtil db;
		Course course;
		int len = deleteQ.size();
		int size;
		Course c;
		if(len>0){
			db = CoursedbUtil.getIntence(getActivity());
			db.open();
			for(int i = 0;i<len;i++){
				course = deleteQ.get(i);
				size = listAll.size();
				for(int j=0;j<size;j++){
					c = (Course)listAll.get(j).get("course");
					if(c.onlineid.equals(course.onlineid)){
						listAll.remove(j);
						break;
					}
				}
				deleteCourse(course, db);
			}
			deleteQ.clear();
			db.close();
		}
		handler.sendEmptyMessage(100);
	}

	/**
	 * value 0 shows the fixed warning for a user deletion; any other value shows mesg, and
	 * cancelling then clears all visible selections. On confirm, selected courses whose onlineid
	 * is in freshMap are still syncing: they stay selected and are counted in choose. The others
	 * move to deleteQ and leave list. For example, with 3 selected and 1 syncing, 2 are queued and
	 * choose becomes 1.
	 */
	private void deleteCourse(final int value, final String mesg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String msg;
		if(value==0){
			msg="删除课程将会删除学习记录，请同步记录后再删除\n确定删除选中课程？";
		}else{
			msg=mesg;
		}
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Iterator<LinkedHashMap<String, Object>> itr = list.iterator();
						Course tempCourse;
						choose = 0;
						while (itr.hasNext()) {
							LinkedHashMap<String, Object> item = itr.next();
							tempCourse = (Course) item.get("course");
							if (item.get("select").toString().equals("t")) {
								if(Whatyurls.myController.freshMap.contains(tempCourse.onlineid)){
									//课程正在同步，不允许删除
									choose++;
									Toast.makeText(getActivity(), tempCourse.coursename
											+" 正在同步学习记录，请稍后删除", Toast.LENGTH_SHORT).show();
								}else{
									deleteQ.add(tempCourse);
									itr.remove();
								}
								
								
							}
						}
						// The progress dialog and worker thread start only if something was
						// queued.
						if(deleteQ.size()>0){
							chooseV.setText("已选择：" + choose + "项");
							adapter.notifyDataSetChanged();
							checkNone();
							m_pDialog.show();
							new Thread(){
								@Override
								public void run(){
									deleteCourses();
								}
									
							}.start();
						}
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(value!=0)
							setValue("f");
					}
				});
		builder.create().show();
	}
	
	/**
	 * Holds the fragment through a WeakReference, so pending messages don't keep it alive;
	 * messages that arrive after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<LocalFragmentNew> mFragment; 
		MyHandler(LocalFragmentNew fragment){
			mFragment = new WeakReference<LocalFragmentNew>(fragment);
		}
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			LocalFragmentNew fragment = mFragment.get();
			if(fragment != null){
				super.handleMessage(msg);
			 try {
			 switch (msg.what) {
			// Sent one second after a pull to refresh, to end the spinner in whichever layout is
			// in use.
			case 10:
				if (fragment.isPad)
					fragment.gridview1.onRefreshComplete();
				else
					fragment.gridview2.onRefreshComplete();
				break;
			// Posted by deleteCourses after the batch is done.
			case 100:
				fragment.m_pDialog.dismiss();
				fragment.exitEdit();
				break;
			case 102:
				break;
			case 500:
				// obj carries a list of course names. For example, ["A","B"] becomes
				// "课程：\nA\nB\n有更新，请删除本地课程，重新下载", and the dialog opens with value 1, so cancelling
				// clears the selections.
				ArrayList<String> list = (ArrayList<String>) msg.obj;
				int len = list.size();
				StringBuffer sb = new StringBuffer();
				sb.append("课程：\n");
				for(int i = 0;i < len;i++){
					sb.append(list.get(i)+"\n");
				}
				sb.append("有更新，请删除本地课程，重新下载");
				fragment.deleteCourse(1, sb.toString());
				break;
			case Urls.UPDATEIMAGE:
				fragment.adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			}catch (Exception e){
					// Exceptions are logged rather than thrown, so a message that arrives after
					// views are gone does not end the app.
					Log.e("tag", "pad local fragment\n" + e.toString());
			}
			
			}
		}
		
	}
	
}
