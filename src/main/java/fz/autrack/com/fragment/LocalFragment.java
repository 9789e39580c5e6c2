/*
 * Shows the user's locally stored courses in a pull-to-refresh grid, using a pad or phone layout
 * picked from the fragment arguments, and lets the user filter them by name, select them and
 * delete them. Course entries are built from the controller's course map into listAll, which holds
 * every course, and list, which holds what the grid shows; both hold the same map objects, and
 * each map's "select" entry is "t" or "f". Confirming a deletion moves the selected entries into
 * deleteQ and starts deleteCourses on a new thread, which removes database rows, torrents and
 * files and then posts message 100 to MyHandler. MyHandler also ends the refresh animation, turns
 * CheckHash's update report (message 500) into a deletion prompt, and redraws the grid for
 * Urls.UPDATEIMAGE.
 */
package fz.autrack.com.fragment;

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
import android.widget.TextView;
import android.widget.Toast;

import com.example.jpushdemo.PushMsgActivity;
import com.handmark.pulltorefresh.library.MyGridView;
import com.handmark.pulltorefresh.library.PadGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshMyGridView;
import com.handmark.pulltorefresh.library.PullToRefreshPadGridView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.WebServerManager;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.Urls;

import fz.autrack.com.adapter.LocalFragmentAdapter;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LocalFragment extends Fragment 
implements View.OnClickListener {
	/**
	 * Overwritten in onCreate from the arguments, so this initial value is not what the views are
	 * built from.
	 */
	private boolean isPad = false;
	private View view;

	private ImageView flag;
	private Button editBtn, exitBtn, deleteAllBtn, deleteBtn;
	private View btns;
	private EditText edit;
	private ProgressDialog m_pDialog;
	private View noticeBtn;
	private boolean fromNotice;
	
	/**
	 * The filtered view that is handed to the adapter; positions from grid clicks index into this
	 * list.
	 */
	private ArrayList<LinkedHashMap<String, Object>> list = 
			new ArrayList<LinkedHashMap<String, Object>>();
	/**
	 * Holds every course. Its maps are the same objects as in list, so a select flag set through
	 * one list is seen through the other.
	 */
	private ArrayList<LinkedHashMap<String, Object>> listAll = 
			new ArrayList<LinkedHashMap<String, Object>>();
	private TextView chooseV;
	/**
	 * Filled on the UI thread by the confirm dialog and drained by deleteCourses on a worker
	 * thread.
	 */
	private LinkedList<Course> deleteQ = new LinkedList<Course>();
	private PullToRefreshPadGridView gridview1;
	private PadGridView grid;
	private Handler handler;
	private LocalFragmentAdapter adapter;
	private Course course;

	private PullToRefreshMyGridView gridview2;
	/**
	 * The top bars of the phone layout. They are assigned only in the phone branch of onCreateView
	 * and stay null on pads.
	 */
	private View v1, v2, v3, v4, v5;
	private MyGridView grid2;

	@Override
	public void onResume() {
		super.onResume();
		// Takes the text after the last dot, so "a.b.LocalFragment" is reported as
		// "LocalFragment".
		String className = getClass().getName();
		MobclickAgent.onPageStart(className.substring(className.lastIndexOf(".")+1, className.length()));
	}

	@Override
	public void onPause() {
		super.onPause();
		String className = getClass().getName();
		MobclickAgent.onPageEnd(className.substring(className.lastIndexOf(".")+1, className.length()));
	}

	/**
	 * Any exception from the push database, including a failure to open it, yields false, so the
	 * new-message flag stays hidden.
	 */
	private boolean hasNew() {
		boolean hasNew = false;
		try {
			PushDB db = new PushDB(getActivity(), false);
			hasNew = db.hasNew();
			db.close();
		} catch (Exception e) {}
		return hasNew;
	}

	/**
	 * Rebuilds both lists only when the controller's course count differs from listAll's size. A
	 * rebuild resets every select flag to "f" and returns true. With no controller, nothing
	 * changes and the result is false.
	 */
	private boolean initList() {
		boolean changed =false;
		if(Whatyurls.myController!=null){
			LinkedHashMap<String, Course> CoursesCopy  = Whatyurls.myController.CoursesGetCopy();	
			if(CoursesCopy.size()!=listAll.size()){
				Iterator<Map.Entry<String, Course>> itr = CoursesCopy.entrySet().iterator();
				Course val;
				list.clear();
				listAll.clear();
				while(itr.hasNext()){
					Map.Entry<String, Course> entry = itr.next();
					val = entry.getValue();
					LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
					map.put("course", val);
					map.put("select", "f");
					list.add(map);
					listAll.add(map);
					Log.e("tagg", "add course "+val.coursename+", id is "+val.courseid);
				}
				changed = true;
			}
		}
		return changed;
	}

	public void refresh() {
		if(initList()) {
			// word is cleared before the text, so the watcher's doSearch("") returns at the
			// equality check and list keeps what initList just built.
			word ="";
			edit.setText("");
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The last trimmed, lowercased search term that was applied; exitEdit also reads it to decide
	 * which phone top bar to restore.
	 */
	private String word= "";
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		@Override
		public void afterTextChanged(Editable s) {
			// Lowercased with Locale.US, as course names are at the match, so the filter ignores
			// case.
			String str = edit.getText().toString().trim().toLowerCase(Locale.US);
			doSearch(str);
		}
	};

	/**
	 * Rebuilds list from listAll. A non-empty term keeps the courses whose lowercased name
	 * contains it, and an empty term restores every course. Example: with courses "Android" and
	 * "Java", the term "and" leaves only "Android".
	 */
	private void doSearch(String str) {
		// The watcher can fire before onCreateView has created the adapter.
		if(adapter==null){
			return;
		}
		if(word.equals(str)) {
			return;
		}
		// Stored before the empty-listAll check, so a term typed while there are no courses still
		// counts as applied.
		word = str;
		
		int len = listAll.size();
		if(len<=0)
			return;

		if(!str.trim().isEmpty()){
			list.clear();
		}else{
			// The full list is already shown, so redrawing is skipped.
			if(list.size()==len){
				return;
			}
			list.clear();
			for(int i=0;i<len;i++){
				list.add(listAll.get(i));
			}
			adapter.notifyDataSetChanged();
			return;
		}
		for (int i=0;i<len;i++) {
			Course course = (Course)listAll.get(i).get("course");
			String name = course.coursename.toLowerCase(Locale.US);
			if (name.contains(str)) {
				list.add(listAll.get(i));
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Stores the flags in the arguments bundle, which Android keeps when it recreates the
	 * fragment.
	 */
	public static LocalFragment newInstance(boolean isPad, boolean fromNotice) {
		LocalFragment df = new LocalFragment();
		Bundle args = new Bundle();
		args.putBoolean("isPad", isPad);
		args.putBoolean("fromNotice", fromNotice);
		df.setArguments(args);
		return df;
	}
	
	@Override
	public void onCreate(Bundle myBundle){
		super.onCreate(myBundle);
		// The default of true applies only when the key is absent; newInstance always sets it.
		isPad = getArguments().getBoolean("isPad", true);
		fromNotice = getArguments().getBoolean("fromNotice", false);
	}

	/**
	 * Puts the chosen course on the application object before starting PageDetail with request
	 * code 100. Because the activity starts it, the result goes to the activity; only the pad
	 * variant passes isPad.
	 */
	private void openCourse(int position) {
		course = (Course)list.get(position).get("course");
		((CrashApplication)getActivity().getApplication()).setCourse(course);

		if(isPad) {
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

	private void clickItem(int position, View view) {
		// Edit mode is signalled by the hidden edit button on pads and by the visible v5 bar on
		// phones. In edit mode a tap toggles the item's flag and the counter instead of opening
		// the course.
		if((isPad && editBtn.getVisibility()!= View.VISIBLE
				|| !isPad && v5.getVisibility() == View.VISIBLE)){
			String selectFlag = list.get(position).get("select").toString();
			ImageView check = (ImageView)view.findViewById(R.id.check);
			if(selectFlag.equals("f")){
				list.get(position).put("select", "t");
				choose = choose+1;
				chooseV.setText("已选择："+choose+"项");
				check.setBackgroundResource(R.drawable.radio2_53_55);
			}else{
				list.get(position).put("select", "f");
				choose = choose-1;
				chooseV.setText("已选择："+choose+"项");
				check.setBackgroundResource(R.drawable.radio1_53_55);
			}						
		} else {
			openCourse(position);
		}
	}

	/**
	 * Converts dp to pixels, with the added 0.5 rounding to nearest. At density 2.0, 80dp gives
	 * 160.5, which truncates to 160.
	 */
	private int dip2px(float dipValue){ 
		final float scale  = getResources().getDisplayMetrics().density; 
		return (int) (dipValue * scale + 0.5f); 
	} 

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is cached across calls. When it is reused it is detached from its old
		// parent, because a View can have only one parent.
		if (view == null) {
			// The account and organization labels need this info, so without it the activity is
			// closed and no view is returned.
			if (Whatyurls.info == null) {
				getActivity().finish();
				return null;
			}
			if(isPad){
				view = inflater.inflate(R.layout.local_fragment, container,false);
				gridview1 = (PullToRefreshPadGridView) view.findViewById(R.id.bookShelf);
				grid = gridview1.getRefreshableView();
				grid.setPadding(dip2px(80), 0, dip2px(80), 0);
				grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						clickItem(position, view);
					}
				});
				gridview1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PadGridView>(){
					@Override
					public void onRefresh(PullToRefreshBase<PadGridView> refreshView) {
						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);
						if (adapter != null)
							adapter.notifyDataSetChanged();
						// Message 10 reaches MyHandler one second later and stops the refresh
						// animation.
						handler.sendEmptyMessageDelayed(10, 1000);
					}
				});
				exitBtn = (Button)view.findViewById(R.id.exit_edit);
				exitBtn.setOnClickListener(this);
				editBtn = (Button)view.findViewById(R.id.edit);
				editBtn.setOnClickListener(this);
			}else{
				view = inflater.inflate(R.layout.local_fragment_phone, container,false);
				v1 = view.findViewById(R.id.top1);
				v2 = view.findViewById(R.id.top2);
				v3 = view.findViewById(R.id.top3);
				v4 = view.findViewById(R.id.top4);
				v5 = view.findViewById(R.id.top5);
				ImageButton btn = (ImageButton) view.findViewById(R.id.search);
				btn.setOnClickListener(this);
				ImageButton btn1 = (ImageButton)view.findViewById(R.id.exit_edit);
				btn1.setOnClickListener(this);
				ImageButton btn2 = (ImageButton)view.findViewById(R.id.edit);
				btn2.setOnClickListener(this);
				Button btn21 = (Button)view.findViewById(R.id.page_search_cancel);
				btn21.setOnClickListener(this);
				gridview2 = (PullToRefreshMyGridView) view.findViewById(R.id.bookShelf);
				grid2 = gridview2.getRefreshableView();
				grid2.setPadding(dip2px(15), 0, dip2px(15), 0);
				grid2.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						clickItem(position, view);
					}
				});
				gridview2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<MyGridView>(){
					@Override
					public void onRefresh(PullToRefreshBase<MyGridView> refreshView) {
						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);
						if (adapter != null)
							adapter.notifyDataSetChanged();
						handler.sendEmptyMessageDelayed(10, 1000);
					}
				});
			}
			// Both layouts provide these views, so the setup from here on is shared.
			edit = (EditText) view.findViewById(R.id.keyword);	
			edit.addTextChangedListener(watcher);
			TextView text = (TextView)view.findViewById(R.id.account);
			text.setText(Whatyurls.info.username);
			TextView text1 = (TextView)view.findViewById(R.id.organization);
			text1.setText(Whatyurls.info.getJGTitle(0));
			chooseV = (TextView)view.findViewById(R.id.choose);
			deleteAllBtn = (Button)view.findViewById(R.id.deleteall);
			deleteBtn = (Button)view.findViewById(R.id.delete);
			deleteAllBtn.setOnClickListener(this);
			deleteBtn.setOnClickListener(this);
			noticeBtn = view.findViewById(R.id.ppnotice);
			noticeBtn.setOnClickListener(this);
			btns = view.findViewById(R.id.btns);
			// The list is filled before the adapter is created, and the handler is created before
			// the adapter and CheckHash because both of them take it.
			initList();
			handler = new MyHandler(this);
			adapter = new LocalFragmentAdapter(getActivity(), list, handler);
			if (isPad) 
				grid.setAdapter(adapter);
			else 
				grid2.setAdapter(adapter);
			m_pDialog = new ProgressDialog(getActivity());
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("提示");
			m_pDialog.setMessage("删除课程...");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(false);
			flag = (ImageView)view.findViewById(R.id.new_flag);
			updateFlag();
			checkHash = new CheckHash(handler);		
			// CheckHash is given the full course list; MyHandler's message 500 case expects its
			// reply to be an ArrayList of course names.
			checkHash.checkTorrentHash(listAll);
			if(fromNotice){
				// Cleared first so the notice screen opens only once for this fragment.
				fromNotice = false;
				noticeBtn.performClick();
			}
		}else{
			ViewGroup p = (ViewGroup)view.getParent();
			if(p!=null){
				p.removeAllViewsInLayout();
			}
		}
		return view;
	}

	/**
	 * Marks only the items currently in list, so courses hidden by the filter keep their flags.
	 */
	private void setValue(String value) {
		int len = list.size();
		for(int i=0;i<len;i++){
			list.get(i).put("select", value);
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void updateFlag() {
		if(hasNew()){
			flag.setVisibility(View.VISIBLE);
		} else {
			flag.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns false when not in edit mode, and true after leaving it. On phones a visible v3 means
	 * the normal bar is already up, and a null v3 means the views were never built.
	 */
	public boolean exitEdit() {
		if (isPad) {
			if ( btns.getVisibility() == View.VISIBLE) {
				btns.setVisibility(View.INVISIBLE);
				chooseV.setVisibility(View.INVISIBLE);
				editBtn.setVisibility(View.VISIBLE);
			} else
				return false;
		} else {
			if (v3== null || v3.getVisibility() == View.VISIBLE) 
				return false;
			// Restores the search bar (v2) while a filter term is active, otherwise the normal
			// title bar (v1).
			if (word.isEmpty()) {
				v1.setVisibility(View.VISIBLE);
			} else {
				v2.setVisibility(View.VISIBLE);
			}
			v5.setVisibility(View.GONE);
			v3.setVisibility(View.VISIBLE);
			v4.setVisibility(View.GONE);

		}
		adapter.setEdit(false);
		if (choose > 0)
			setValue("f");
		adapter.notifyDataSetChanged();
		return true;
	}
	
	/**
	 * Number of selected items shown in chooseV. It is set by taps, by select-all and by the
	 * confirm dialog.
	 */
	private int choose = 0;
	/**
	 * Flipped on each press of the select-all button.
	 */
	private boolean isChooseAll = false;
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.page_search_cancel:
			// Clearing the text triggers the watcher, which restores the full course list.
			edit.setText("");
			v1.setVisibility(View.VISIBLE);
			v2.setVisibility(View.GONE);
			break;
		case R.id.exit_edit:
			exitEdit();
			break;
		case R.id.search:
			v1.setVisibility(View.INVISIBLE);
			v2.setVisibility(View.VISIBLE);
			break;
		case R.id.edit:
			if (isPad) {
				editBtn.setVisibility(View.INVISIBLE);
				chooseV.setVisibility(View.VISIBLE);
				btns.setVisibility(View.VISIBLE);
			} else {
				v1.setVisibility(View.INVISIBLE);
				v2.setVisibility(View.INVISIBLE);
				v5.setVisibility(View.VISIBLE);
				v3.setVisibility(View.INVISIBLE);
				v4.setVisibility(View.VISIBLE);
			}
			chooseV.setText("已选择："+0+"项");
			adapter.setEdit(true);
			adapter.notifyDataSetChanged();
			break;
		case R.id.ppnotice:
			Intent i = new Intent();
			i.setClass(getActivity(), PushMsgActivity.class);
			i.putExtra("isPad", isPad);
			getActivity().startActivityForResult(i, 102);
			break;
		case R.id.deleteall:
			// Selecting all also opens the delete confirmation straight away. For example, with
			// three courses shown, choose becomes 3 and all three are flagged "t".
			isChooseAll = !isChooseAll;
			if(isChooseAll){
				deleteAllBtn.setText("取消全选");
				choose = list.size();
				chooseV.setText("已选择："+choose+"项");
				setValue("t");
				if (choose > 0)
					deleteCourse(0, "");
			}else{
				deleteAllBtn.setText("删除全部");
				choose = 0;
				chooseV.setText("已选择："+choose+"项");
				setValue("f");
			}
			break;
		case R.id.delete:
			// With nothing selected, the button does nothing.
			if(choose !=0 )
				deleteCourse(0, "");
			break;
		default:break;
		}
	}
	
	
	/**
	 * 删除指定文件夹下所有文件
	 * @param path
	 */
	private void delAllFile(String path) {
		// Deletes files and, recursively, subdirectories inside path, leaving path itself in
		// place. A missing path, a non-directory or an unreadable listing (null) returns without
		// deleting anything.
		File file = new File(path);
		if (!file.exists()) {
			return;//如果文件夹不存在，不操作
		}
		if (!file.isDirectory()) {
			return;
		}
		String[] tempList = file.list();
		File temp = null;
		if(tempList==null)
			return;
		for (int i = 0; i < tempList.length; i++) {
			// Joins without doubling the separator; the recursive calls below join with "/"
			// directly.
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();//删除文件
			}
			if (temp.isDirectory()) {
				delAllFile(path+"/"+tempList[i]);//删除文件夹里面的文件
				delFolder(path+"/"+tempList[i]);//再删除空文件夹
			}
		}
	}

	/**
	 * 删除文件夹
	 * @param folderPath 文件夹完整绝对路径
	 */
	private void delFolder(String folderPath) {
		// The contents are removed first because File.delete removes only an empty directory.
		// Exceptions are logged, not thrown.
		try {
			delAllFile(folderPath);
			String filePath = folderPath;
			filePath = filePath.toString();
			File myFilePath = new File(filePath);
			myFilePath.delete();
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}

	/**
	 * Runs on the deletion thread. For an online course it deletes the database rows and then
	 * queries for any rows left with the same onlineid. For a local course it removes the entry
	 * from the map that CoursesGetCopy returns, and cur stays null.
	 */
	private void deleteCourse(Course course, CoursedbUtil db) {
		Cursor cur = null;
		if(!course.local){
			Whatyurls.myController.deleteCourseFromDatabase(course.onlineid, db);
			cur = db.fetchAllCourses(course.onlineid);
		}else{
			Whatyurls.myController.CoursesGetCopy().remove(course.onlineid);
		}
		
		if(course.filename.contains("_wats")) {
			// Reached only when the query returned an empty cursor. The course's paths.xml is then
			// fetched from the local web server on the nginx port to find its child torrents.
			if(cur!=null && cur.getCount()==0) {
				String path ;
				if(course.local){
					path = "http://127.0.0.1:"
							+WebServerManager.getNginxPort()
							+"/wats/jalnorioWats/"+course.filename+"/paths.xml";
				}else{
					path = "http://127.0.0.1:"
							+WebServerManager.getNginxPort()
							+"/WHATYP2PDATA/wats/"+course.filename+"/paths.xml";
				}

				String data = NetUtil.getHtml_data(path);
				ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>();
				// An empty response skips parsing. Parse errors are swallowed, so list keeps
				// whatever the handler added before the error.
				if (data.length()>0) {
					try{
						SAXParserFactory saxFactory = SAXParserFactory.newInstance();
						// keep external entities out of the parse where the parser allows it
						try{
							saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						}catch(Exception fe){}
						SAXParser parser = saxFactory.newSAXParser();
						XMLReader reader = parser.getXMLReader();
						MySAXHandler mhandler = new MySAXHandler(list, course);                
						reader.setContentHandler(mhandler);
						reader.parse(new InputSource( new ByteArrayInputStream(
								data.getBytes())));
						mhandler.getResult();
					}catch(Exception ex){}
				}
				int len = list.size();
				if (len>0) {
					ChildTordbUtil childTorDb = ChildTordbUtil.getIntence(getActivity());
					childTorDb.open();
					// Stops and removes each child course's torrent and deletes its row from the
					// child torrent table.
					for (int i=0;i<len;i++) {
						Course c = (Course)list.get(i).get("course");
						Whatyurls.myController.stopTorrent(c.torname);
						Whatyurls.myController.removeTorrent(c.torname);
						childTorDb.delete(c.torname);
					}
					childTorDb.close();
				}

			}
		}
		// Files are removed when no rows remain or the course is local (cur is null). Online
		// courses have their torrent stopped and removed first.
		if(cur==null || cur.getCount()==0) {
			if(!course.local){
				Whatyurls.myController.stopTorrent(course.torname);
				Whatyurls.myController.removeTorrent(course.torname);
			}
			String coursesDirPath ;
			if(course.local){
				coursesDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
						+"/wats/jalnorioWats/"+ course.filename;
			}else{
				coursesDirPath = Whatyurls.watFilePath+course.filename;
			}
			Log.i("tag", "delete path"+ coursesDirPath);
			File coursefiles = new File(coursesDirPath);
			// A course directory is deleted recursively. A local course without one instead has
			// its .wat, .txt and .jpg files, if present, deleted beside the path.
			if(coursefiles.isDirectory() && coursefiles.exists()) {
				delFolder(coursesDirPath);
			} else if(course.local){
				File watFile = new File(coursesDirPath+".wat"); 
				watFile.delete(); 
				File txtFile = new File(coursesDirPath+".txt"); 
				txtFile.delete(); 
				File jpgFile = new File(coursesDirPath+".jpg"); 
				if(jpgFile.exists())
					jpgFile.delete(); 
			}
		}
		// cur is null for local courses, so only a real cursor is closed.
		if(cur!=null)
			cur.close();
		Log.i("tag", "delete one course");
	}
	
	/**
	 * Runs on the thread started by the confirm dialog. Each queued course's first listAll entry
	 * with a matching onlineid is dropped before the course's data is deleted, and the database
	 * stays open for the whole batch.
	 */
	private void deleteCourses(){//in thread
		int len = deleteQ.size();
		if(len>0){
			CoursedbUtil db = CoursedbUtil.getIntence(getActivity());
			db.open();
			for(int i=0;i<len;i++){
				final Course course = deleteQ.get(i);
				int size = listAll.size();
				for(int j=0;j<size;j++){
					Course c = (Course) listAll.get(j).get("course");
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
		// Sent even when the queue was empty, so the progress dialog is always dismissed.
		handler.sendEmptyMessage(100);
	}

	/**
	 * Value 0 shows the standard warning and any other value shows mesg, as for the update prompt
	 * from MyHandler. Both variants act on the currently selected items when confirmed.
	 */
	private void deleteCourse(final int value, String mesg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String msg;
		if(value==0)
			msg = "删除课程将会删除学习记录，请同步记录后再删除\n确定删除选中课程？";
		else
			msg = mesg;
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Iterator<LinkedHashMap<String, Object>> itr = list.iterator();
				Course tempCourse ;
				// Recounted in the loop: selected courses still syncing (their onlineid is in
				// freshMap) stay selected and are counted again. Example: three selected with one
				// syncing leaves choose at 1 and queues two.
				choose = 0;
				while(itr.hasNext()){
					LinkedHashMap<String, Object> item = itr.next();
					tempCourse = (Course) item.get("course");
					if(item.get("select").toString().equals("t")){
						if(Whatyurls.myController.freshMap.contains(tempCourse.onlineid)){
							choose++;
							Toast.makeText(getActivity(), tempCourse.coursename+" 正在同步学习记录，请稍后删除", Toast.LENGTH_SHORT).show();
						}else{
							deleteQ.add(tempCourse);
							// Removed through the iterator so list can be changed during the walk.
							itr.remove();
						}
					}
				}
				if(deleteQ.size()>0){
					chooseV.setText("已选择："+choose+"项");
					adapter.notifyDataSetChanged();
					m_pDialog.show();
					// File and database work runs off the UI thread; the progress dialog blocks
					// input until message 100 arrives.
					new Thread(){@Override public void run(){deleteCourses();}}.start();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.create().show();
	}
    
	private CheckHash checkHash;
	
	/**
	 * Holds the fragment through a WeakReference, so pending messages do not keep it alive.
	 * Messages that arrive after it has been collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<LocalFragment> mFragment; 
		 
        MyHandler(LocalFragment fragment) { 
            mFragment = new WeakReference<LocalFragment>(fragment); 
        } 
		
		@Override
		public void handleMessage(Message msg) {
			final LocalFragment fragment = mFragment.get();
			if (fragment == null) return;
			
			super.handleMessage(msg);
			try {
				// Message 10 ends the pull-to-refresh animation on whichever grid the layout uses.
				if (msg.what==10) {
					if (fragment.isPad)
						fragment.gridview1.onRefreshComplete();
					else
						fragment.gridview2.onRefreshComplete();
				}else if(msg.what==100){
					fragment.m_pDialog.dismiss();
				}else if(msg.what==500){
					// msg.obj holds the names of courses that CheckHash found changed; the names
					// are listed one per line in the deletion prompt.
					@SuppressWarnings("unchecked")
					List<String> list = (ArrayList<String>)msg.obj;
					int len = list.size();
					StringBuffer sb = new StringBuffer();
					sb.append("课程：\n");
					for(int i=0;i<len;i++){
						sb.append(list.get(i)+"\n");
					}
					sb.append("有更新，请删除本地课程，重新下载");
					fragment.deleteCourse(1,sb.toString());
				}else if (msg.what == Urls.UPDATEIMAGE) {
					fragment.adapter.notifyDataSetChanged();
				} 
			} catch (Exception e) {
				Log.e("tag", "pad local fragment\n"+e.toString());
			}
		}
	}
}
