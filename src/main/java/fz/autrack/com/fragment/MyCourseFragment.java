/*
 * Shows the signed-in user's courses in a pull-to-refresh grid, grouped by course category (type
 * 0) and by class (type 1), with pad and phone layouts. On first creation refresh2 takes the class
 * list from Urls.list and posts message 101. The handler then runs buildList, which makes one
 * empty bucket and one page counter per entry and starts a background thread that asks Market for
 * the first page of the selected entry. The handler reads the replies: 103 is success, with the
 * course count in arg1, and 102 and 104 are errors. setAdapter copies the selected bucket into the
 * grid's list and advances that entry's page counter. The progress bar's visibility doubles as a
 * busy flag, and while it is visible every selection and click is ignored.
 */
package fz.autrack.com.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.Urls;

import fz.autrack.com.adapter.MyCourseAdapter;
import fz.autrack.com.adapter.TypeListAdapter;
import fz.autrack.com.item.Course;
import fz.autrack.com.item.MyCourseType;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.ui.CourseDetailActivity;
import fz.autrack.com.util.Market;
import fz.autrack.com.view.MyCourseScrollItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class MyCourseFragment extends Fragment{
	/**
	 * Pull-to-refresh wrapper whose inner GridView is kept in grid.
	 */
	private PullToRefreshGridView gridview; 
	private GridView grid;		//展示课程的网格
	private View view;
	private MyCourseAdapter adapter;
	private  Handler handler;
	private Market market;
	private int eachPage=20;	//每页大小
	private ProgressBar bar;
	/**
	 * Rows shown by the grid adapter; each row keeps its Course under the key "course". doSearch
	 * can filter this list down to a subset of listAll.
	 */
	private ArrayList<LinkedHashMap<String, Object>> list =new ArrayList<LinkedHashMap<String, Object>>();		//存放展示课程的Arraylist
	/**
	 * Points at the selected bucket inside alltype or allclass, because it is assigned, not
	 * copied, so it changes whenever that bucket grows.
	 */
	private ArrayList<LinkedHashMap<String, Object>> listAll =new ArrayList<LinkedHashMap<String, Object>>();		//存放当前分类的课程
	/**
	 * Bucket i belongs to typelist entry i; allclass lines up with classlist the same way.
	 */
	private List<ArrayList<LinkedHashMap<String, Object>>> alltype =new ArrayList<ArrayList<LinkedHashMap<String, Object>>>();		//存放所有分类的课程列表
	private List<ArrayList<LinkedHashMap<String, Object>>> allclass =new ArrayList<ArrayList<LinkedHashMap<String, Object>>>();		//存放所有班级的课程列表
	/**
	 * Next page number to request for each bucket. buildList starts it at 1 and setAdapter adds 1
	 * after a load that returns courses.
	 */
	private ArrayList<Integer> typePage=new ArrayList<Integer>();	//记录课程列表的分页情况
	private ArrayList<Integer> classPage=new ArrayList<Integer>();	//记录班级列表的分页情况
	private ArrayList<MyCourseType> typelist=new ArrayList<MyCourseType>();	//课程分类的列表
	private ArrayList<MyCourseType> classlist=new ArrayList<MyCourseType>();	//班级的列表
	private LinkedHashMap<String, Course> CoursesCopy=null;
	private int currentIndex;		//记录点击哪一个条目，根据currentType区分班级和课程分类
	private View current;			//临时变量，用于改变颜色效果
	private int currentType;		//表明选择的是分类0还是班级1
	private boolean isPad=false;
	private LinearLayout tline,cline;		//分类列表
	private ListView typeLv,clazzLv;
	private View typeV,clazzV;
	private TextView account,org;
	private TypeListAdapter cadapter,tadapter;
	/**
	 * Last search query; while it is non-empty, pull-up no longer loads more pages.
	 */
	private String word="";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view reads the username and organization from Whatyurls.info, so without it the
		// activity is closed and no view is returned.
		if(Whatyurls.info==null){
			getActivity().finish();
			return null;
		}
		// The inflated view is kept across onCreateView calls so that loaded data and selection
		// survive; a reused view is detached from its old parent in the else branch.
		if(view==null){
			if(isPad){
				view = inflater.inflate(R.layout.pad_mycourse, container,false);
				account=(TextView) view.findViewById(R.id.account);
				account.setText(Whatyurls.info.username);
				org=(TextView) view.findViewById(R.id.organization);
				org.setText(Whatyurls.info.getJGTitle(0));
				//课程分类
				typeV=view.findViewById(R.id.typelayout);
				clazzV=view.findViewById(R.id.clazzlayout);
				typeLv=(ListView)view.findViewById(R.id.typelv);
				typeLv.setCacheColorHint(0);
				typeLv.setDivider(new ColorDrawable(0xFF000000));
				typeLv.setDividerHeight(1);
				typeLv.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						typeV.setVisibility(View.GONE);
						// Ignored during a load so that currentIndex and currentType cannot change
						// while a page for the old selection is in flight.
						if(bar.getVisibility()!=View.VISIBLE){
							//选择的是分类方式的条目，判断是否与之前选择的一样 getTypeCourseItem
							if(currentType!=0||currentIndex!=position){
								currentIndex = position;
								currentType = 0;
								tadapter.setCurrent(position);
								tadapter.notifyDataSetChanged();
								cadapter.setCurrent(-1);
								cadapter.notifyDataSetChanged();
								dealType(false);
							}
						}
					}
				});
				clazzLv=(ListView)view.findViewById(R.id.clazzlv);
				clazzLv.setCacheColorHint(0);
				clazzLv.setDivider(new ColorDrawable(0xFF000000));
				clazzLv.setDividerHeight(1);
				clazzLv.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						clazzV.setVisibility(View.GONE);
						if(bar.getVisibility()!=View.VISIBLE){
							//选择的是班级的条目，判断是否与之前选择的一样
							if(currentType!=1||currentIndex!=position){
								currentIndex = position;
								currentType = 1;
								cadapter.setCurrent(position);
								cadapter.notifyDataSetChanged();
								tadapter.setCurrent(-1);
								tadapter.notifyDataSetChanged();
								dealType(false);
							}
						}
					}
				});
				// The type and class dropdowns toggle, and opening one hides the other.
				view.findViewById(R.id.type).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(typeV.getVisibility()==View.VISIBLE)
							typeV.setVisibility(View.GONE);
						else{
							clazzV.setVisibility(View.GONE);
							typeV.setVisibility(View.VISIBLE);
						}
					}
				});
				view.findViewById(R.id.clazz).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(clazzV.getVisibility()==View.VISIBLE)
							clazzV.setVisibility(View.GONE);
						else{
							typeV.setVisibility(View.GONE);
							clazzV.setVisibility(View.VISIBLE);
						}
					}
				});
			}else{
				view=inflater.inflate(R.layout.phone_mycourse, container,false);
				tline=(LinearLayout)view.findViewById(R.id.type);
				cline=(LinearLayout)view.findViewById(R.id.clazz);
			}
			gridview = (PullToRefreshGridView) view.findViewById(R.id.bookShelf);
			//禁用下拉刷新
			gridview.setMode(Mode.DISABLED);
			gridview.setOnRefreshListener(new OnRefreshListener2<GridView>() {
				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<GridView> refreshView) {
					refresh();
				}
				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<GridView> refreshView) {
					// During a search, pull-up does not page. It only posts 100 one second later,
					// which ends the refresh animation.
					if(!word.isEmpty())
						handler.sendEmptyMessageDelayed(100, 1000);
					else
						nextPage();
				}
			});
			grid=gridview.getRefreshableView();
			grid.setCacheColorHint(0);
			grid.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(bar.getVisibility()!=View.VISIBLE)
						editCourse(view, position, 1);
				}
			});
			bar = (ProgressBar) view.findViewById(R.id.progressBar1);
			handler=new MyHandler(this);
			market=new Market(getActivity(), handler, false);
			// The initial load runs only when the view is first built.
			refresh2();
		}else{
			ViewGroup p=(ViewGroup)view.getParent();
			if(p!=null){
				// The old parent must release the cached view before the new container can attach
				// it again.
				p.removeAllViewsInLayout();
			}
		}
		return view;
	}
	
	
	//首次初始化数据
	private void refresh2(){
		// The progress bar guards against starting a second initial load.
		if(bar.getVisibility()!=View.VISIBLE){
			bar.setVisibility(View.VISIBLE);
			typelist.clear();
			//更新班级列表
			classlist=Urls.list;
			if(classlist.isEmpty()){
				bar.setVisibility(View.GONE);
				gridview.onRefreshComplete();
				Toast.makeText(getActivity(),"尚未加入任何课堂",Toast.LENGTH_SHORT).show();
				return;
			}
			//如果都有，则构建，会重新从0开始更新
			handler.sendEmptyMessage(101);
		}
	}
	
	//下拉刷新
	public void refresh(){
		// Once either list has entries, a refresh does not reload. It posts 100 after one second
		// to close the pull animation, and refresh2 runs only when both lists are empty.
		if(bar.getVisibility()!=View.VISIBLE){
			if(!typelist.isEmpty()||!classlist.isEmpty()){
				handler.sendEmptyMessageDelayed(100, 1000);
				return;
			}
			refresh2();
		}
	}
	
	public void update(){
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}

	//跳转课程详情页面
	private void editCourse(View view,int position,int type){
		((CrashApplication)getActivity().getApplication()).setList(list);
		// Before this, the whole displayed list is handed to the application object, so position
		// indexes that list, filtered or not; the result comes back with request code 101.
		Intent intent=new Intent();
		intent.putExtra("position", position);
		intent.putExtra("type", "我的课程");
		intent.putExtra("isPad", isPad);
		intent.setClass(getActivity(), CourseDetailActivity.class);//跳转课程详情页面
		getActivity().startActivityForResult(intent, 101);
	}

	//搜索
	public void doSearch(String str){
		// Nothing happens until the grid adapter exists, or when the query equals the previous
		// one. word is updated even when listAll is empty.
		if(adapter==null||word.equals(str))
			return;
		else
			word=str;
		int len=listAll.size();
		if(0<len){
			// Names are lowercased with Locale.US and tested with contains, so str must already be
			// lower case to match. For example, "java" matches "Java Basics".
			if(!str.trim().isEmpty()){
				//清空原先展示列表，遍历所有搜索的结果
				list.clear();
				for(int i=0;i<len;i++){
					Course course=(Course) listAll.get(i).get("course");
					String name=course.coursename.toLowerCase(Locale.US);
					if(name.contains(str)){
						list.add(listAll.get(i));
					}
				}
				adapter.notifyDataSetChanged();
			}else{
				//如果需要清空搜索
				if(list.size()!=len){
					list.clear();
					for(int i=0;i<len;i++)
						list.add(listAll.get(i));
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * isPad travels in the arguments so that it survives re-creation; onCreate reads it back with
	 * a default of true.
	 */
	public static MyCourseFragment newInstance(boolean isPad){
		MyCourseFragment df= new MyCourseFragment();
		Bundle args = new Bundle();  
		args.putBoolean("isPad",isPad );
		df.setArguments(args);  
		return df;
	}
	
	@Override
	public void onCreate(Bundle myBundle) {
		super.onCreate(myBundle);
		isPad=getArguments().getBoolean("isPad",true);
	}
	
	//下一页
	private void nextPage(){
		//如果没有加载任何班级和课程，进行一次刷新
		if(alltype.isEmpty()){
			refresh();
			return;
		}
		bar.setVisibility(View.VISIBLE);
		dealType(true);
	}
	
	/**
	 * Each selector row gets the handler, and clickItem expects its message to carry the index in
	 * arg1, the type in arg2 and the row view in obj.
	 */
	private View getText(int index,int type,MyCourseType item){
		return new MyCourseScrollItem(getActivity(), index, type, item, handler);
	}
	
	//可滑动的分类布局
	private void setItems(LinearLayout linear,ArrayList<MyCourseType> list,int type){
		int i;
		for( i=0;i<list.size();i++){
			View v=getText(i,type,list.get(i));
			linear.addView(v);
			// current is null only before the first row ever added, so just that row gets the grey
			// highlight: the first type row, or the first class row when there are no types.
			if(current==null){
				current=v;
				current.setBackgroundColor(0xFFCCCCCC);
			}
		}
	}
	
	//选中条目
	private void clickItem(Message msg){
		// Clicks are ignored during a load or when they repeat the current selection. Otherwise
		// the grey highlight moves from the old row to the clicked one.
		if(bar.getVisibility()==View.VISIBLE)
			return;
		if(currentIndex==msg.arg1&&currentType==msg.arg2){
			return;
		}
		currentIndex=msg.arg1;
		currentType=msg.arg2;
		current.setBackgroundColor(0);
		View view=(View)msg.obj;
		view.setBackgroundColor(0xFFCCCCCC);
		current=view;
		dealType(false);
	}

	//处理分类，如果flag为true，首先加载下一页
	private void dealType(boolean flag){
		if(alltype.isEmpty()&&allclass.isEmpty()){
			return;
		}
		
		//根据flag判断是否需要更新下一页
		ArrayList<LinkedHashMap<String, Object>> list=null;
		if(currentType==0){
			list=alltype.get(currentIndex);
		}else{
			list=allclass.get(currentIndex);
		}
		if(flag||list.isEmpty()){
			bar.setVisibility(View.VISIBLE);
			int page=1;
			String id="";
			// A type load passes the id in the type argument slot and a class load passes it in
			// the class slot, with "" in the other slot.
			if(currentType==0){
				page = typePage.get(currentIndex);
				id=typelist.get(currentIndex).id;
			}else{
				page = classPage.get(currentIndex);
				id=classlist.get(currentIndex).id;
			}
			// On page 1 the grid is cleared at once, so the courses of the previous selection do
			// not stay visible while the new ones load.
			if(page==1){
				this.list.clear();
			}
			//加载该分类的列表
			listAll=list;
			if(adapter!=null)
				adapter.notifyDataSetChanged();
			// Copied into final locals so that the anonymous thread can read them.
			final int pageToLoad=page;
			final String selectedId=id;
			final ArrayList<LinkedHashMap<String, Object>> bucket=list;
			new Thread() {
				@Override
				public void run() {
					if(currentType==0){
						market.getTypeCourseItem(pageToLoad, eachPage, selectedId,"", CoursesCopy,bucket);
					}else{
						market.getTypeCourseItem(pageToLoad, eachPage, "",selectedId, CoursesCopy,bucket);
					}
				}
			}.start();
		}else{
			// For example, returning to a type whose bucket already holds 20 courses shows those
			// 20 again, and its page counter stays unchanged.
			setAdapter(0);
		}
	}
	
	//构造
	private void buildList(){
		// Toasts that there are no courses and stops when there are neither categories nor
		// classes.
		if(typelist.isEmpty()&&classlist.isEmpty()){
			bar.setVisibility(View.GONE);
			gridview.onRefreshComplete();
			Toast.makeText(getActivity(),"暂无课程",Toast.LENGTH_SHORT).show();
			return;
		}
		int i;
		for(i=0;i<typelist.size();i++){
			ArrayList<LinkedHashMap<String, Object>> list=new ArrayList<LinkedHashMap<String, Object>>();
			alltype.add(list);
			typePage.add(1);
		}
		//选择的是分类方式，初始化分类列表
		if(isPad){
			tadapter=new TypeListAdapter(getActivity(), typelist,0);
			typeLv.setAdapter(tadapter);
		}else{
			setItems(tline, typelist,0);
		}
		
		for(i=0;i<classlist.size();i++){
			ArrayList<LinkedHashMap<String, Object>> list=new ArrayList<LinkedHashMap<String, Object>>();
			allclass.add(list);
			classPage.add(1);
		}
		//选择的是班级方式，初始化班级列表
		if(isPad){
			// -1 leaves every class row unhighlighted, while the type adapter starts with index 0
			// highlighted.
			cadapter=new TypeListAdapter(getActivity(), classlist,-1);
			clazzLv.setAdapter(cadapter);
		}else{
			cline.removeAllViews();
			setItems(cline,classlist,1);
		}
		
		//设置当前类别
		currentType=0;
		if(typelist.isEmpty()){
			currentType=1;
		}
		currentIndex=0;
		bar.setVisibility(View.VISIBLE);
		
		// The first page for entry 0 is fetched off the main thread.
		new Thread() {
			@Override
			public void run() {
				if(typelist.isEmpty()){
					market.getTypeCourseItem(classPage.get(0), eachPage, "", classlist.get(0).id, CoursesCopy,allclass.get(0));
				}else{
					market.getTypeCourseItem(typePage.get(0), eachPage, typelist.get(0).id, "", CoursesCopy,alltype.get(0));
				}
			}
		}.start();
	}

	//更新，len 表明有多少课程，等于0表明首次进入该类
	private void setAdapter(int len){
		//更新列表内容
		list.clear();
		// The selected bucket is copied row by row into list, which clears any search filter, and
		// listAll is pointed at that bucket.
		ArrayList<LinkedHashMap<String, Object>> currentlist;
		if(currentType==0)
			currentlist=alltype.get(currentIndex);
		else
			currentlist=allclass.get(currentIndex);
		listAll=currentlist;
		for(int i=0;i<currentlist.size();i++)
			list.add(currentlist.get(i));
		
		//如果能加载课程，则增加分页
		if(len>0){
			if(currentType==0){
				typePage.set(currentIndex,typePage.get(currentIndex)+1);
			}else{
				classPage.set(currentIndex,classPage.get(currentIndex)+1);
			}
		}
		
		bar.setVisibility(View.GONE);
		// The grid adapter is created on the first successful load and only notified after that.
		if(adapter==null){
			adapter=new MyCourseAdapter(getActivity(), list,handler,isPad);
			grid.setAdapter(adapter);
		}else
			adapter.notifyDataSetChanged();
		//该班级为空
		if(list.isEmpty()){
			//如果还需要加载则，准备下一次加载
			if(len>0){
				nextPage();
			}else
				Toast.makeText(getActivity(),"暂无该类型课程",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds the fragment weakly so that queued messages do not keep it alive. Once the fragment is
	 * collected, messages are dropped, and any exception in handling is logged and swallowed.
	 */
	@SuppressLint("HandlerLeak")
	private static class MyHandler extends Handler{
		private final WeakReference<MyCourseFragment> mFragment;

		MyHandler(MyCourseFragment fragment){
			mFragment = new WeakReference<MyCourseFragment>(fragment);
		}
		
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			MyCourseFragment fragment=mFragment.get();
			if(fragment==null)return;
			
			super.handleMessage(msg);
			try { 
				// Market.updatePadPic applies the image carried in msg to the displayed rows, and
				// the grid is then redrawn.
				if(msg.what==Urls.UPDATEIMAGE){
					fragment.market.updatePadPic(msg, fragment.list, null);
					fragment.adapter.notifyDataSetChanged();
				}else if(msg.what==100){
					//更新成功，结束刷新
					fragment.gridview.onRefreshComplete();
					// If the grid adapter does not exist yet, message 100 builds the lists instead
					// of redrawing.
					if(fragment.adapter!=null){
						if(fragment.list.isEmpty())
							Toast.makeText(fragment.getActivity(),"暂无该类型课程",Toast.LENGTH_SHORT).show();
						fragment.adapter.notifyDataSetChanged();
					}
					else
						fragment.buildList();
				}else if(msg.what==101){
					//刷新
					fragment.buildList();
				}else if(msg.what==102){
					//刷新课程列表错误
					fragment.gridview.onRefreshComplete();
					fragment.bar.setVisibility(View.GONE);
					// CrashApplication.wifi decides whether the toast reports a server error or no
					// network.
					if(CrashApplication.wifi)
						Toast.makeText(fragment.getActivity(),"获取分类列表错误，请稍后重试",Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(fragment.getActivity(),"没有可用网络",Toast.LENGTH_SHORT).show();
				}else if(msg.what==103){
					//更新分类成功
					fragment.gridview.onRefreshComplete();
					// arg1 is the number of courses the load returned and controls paging in
					// setAdapter.
					fragment.setAdapter(msg.arg1);
				}else if(msg.what==104){
					//更新分类中的课程错误
					fragment.gridview.onRefreshComplete();
					fragment.bar.setVisibility(View.GONE);
					if(CrashApplication.wifi)
						Toast.makeText(fragment.getActivity(),"获取课程错误，请稍后重试",Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(fragment.getActivity(),"没有可用网络",Toast.LENGTH_SHORT).show();
				}else if(msg.what==120){
					// 点击分类选项
					fragment.clickItem(msg);
				}
			} catch (Exception e) {
				Log.e("tag", "pad mycourse fragment\n"+e.toString());
			}
		}
	};

}
