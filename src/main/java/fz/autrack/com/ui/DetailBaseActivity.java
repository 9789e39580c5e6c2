/*
 * Loads a course's learning record into an in-memory tree of ImsItem nodes on a worker thread,
 * then builds or refreshes a shared ImsAdapter on the UI thread. onCreate must run first: it needs
 * a course from the application and a logged-in student, otherwise the activity finishes and the
 * handler and tree manager stay null. Subclasses call checkRecord or startNetThread, which look at
 * the course's torrent state and either start a download, setting a status text in result, or
 * refresh the record. The worker reports through a weak-referenced handler: message 7 installs the
 * adapter, and message 8 carries an error string to toast. Both paths notify the listener.
 * openCourse and openNextNode walk the tree to choose the node to open.
 */
package fz.autrack.com.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Toast;

import com.jalnorio.TorStat;
import com.jalnorio.whatykt.CrashApplication;

import fz.autrack.com.adapter.ImsAdapter;
import fz.autrack.com.item.Course;
import fz.autrack.com.item.ImsItem;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.ImsReader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import treeview.InMemoryTreeStateManager;
import treeview.TreeNodeInfo;
import treeview.TreeStateManager;

public abstract class DetailBaseActivity extends FragmentActivity {
	// 各个参数
	protected String result;
    private Handler handler;
    protected Course myCourse;
    protected TreeStateManager<ImsItem> manager;
    protected ImsAdapter adapter;
    protected ImsReader ims;
    /**
     * Filled by ImsReader, which receives this same list. setAdapter uses its first entry as the
     * adapter's starting level.
     */
    private ArrayList<Integer> level = new ArrayList<Integer>();
    /**
     * Search result written by visit. openCourse clears it before each search, and a non-null
     * value stops the search early.
     */
    private ImsItem aim = null;

    // 公开的接口
	public interface onGetImsListener { 
        public void onGetIms(); 
    }
    private onGetImsListener listener;
    public void setOnGetImsListener(onGetImsListener listener) {
        this.listener = listener;
    }

	// 初始化
	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		myCourse = ((CrashApplication)getApplication()).getCourse();
		// 确保登录并获取一门课程
		if(myCourse== null || Whatyurls.info== null || Whatyurls.info.studentId.isEmpty()) finish();
		else{ // 初始化 handler
			handler = new MyHandler(this);
			// Only created when the login and course checks pass. After finish() these fields stay
			// null.
			manager = new InMemoryTreeStateManager<ImsItem>();
		}
    }
	
	/**
	 * Runs on the worker thread. Clearing the manager and level first keeps a repeated refresh
	 * from stacking a second copy of the tree. The reader is built once and then reused, since it
	 * holds the same manager and list.
	 */
	private void getRecord() throws Exception{
		manager.clear();
		level.clear();
		
		if(ims== null) ims = new ImsReader(manager,myCourse,level,this);
		ims.getRecord();
	}
	
	// 刷新学习记录的线程
    private void refreshRecord(){
    	if(myCourse== null) finish();
    	// freshMap is a guard keyed by the course's online id. A second call made while a refresh
    	// thread is running for the same course does nothing.
    	if(!Whatyurls.myController.freshMap.contains(myCourse.onlineid)){
    		Whatyurls.myController.freshMap.add(myCourse.onlineid);
    		// 开启新的线程获取成绩
        	new Thread(){
        		@Override public void run(){
					try{
						getRecord();
						// Message 7 is handled on the UI thread, where the adapter may be touched.
						handler.sendEmptyMessage(7);
					}catch(Exception e){
						Message msg = handler.obtainMessage(8,e.toString());
						handler.sendMessage(msg);
					}
					// The id is removed when the thread ends, so the guard covers the download itself.
					Whatyurls.myController.freshMap.remove(myCourse.onlineid);
        		}
        	}.start();
    	}
    }
    
    // 启动时调用该函数
    protected boolean checkRecord(){
    	boolean flag = true;
    	// The return value is true while the course still needs parsing or downloading, and result
    	// then holds the text to show. It is false only when the torrent is complete. Example:
    	// percentDone 0.5 and a filename without "_wats" set result to "正在刷新学习记录", start a refresh
    	// and return true.
    	TorStat torStat = Whatyurls.myController.getTorrentState(myCourse.torname);
    	if(torStat== null){ // 种子不存在
    		if(CrashApplication.allow3G){ // 3G网络允许同步
    			result = "正在解析种子";
    			// 开启种子
    			Whatyurls.myController.startDownloading(myCourse, "", true);
    		}else{ // 如果不允许，提示用户
    			result = "未解析种子！3G网络不允许下载，可在设置中开启";
    		}
    	}else{ // 种子存在
    		if(torStat.percentDone< 1){ // 种子未下载完
    			// 提示相应操作
    			if(myCourse.filename.contains("_wats")){
    				if(CrashApplication.allow3G){ // 3G网络允许同步
    					result = "正在下载课程";
    					// 开启种子
    					Whatyurls.myController.startDownloading(myCourse, "", true);
    				}else{ // 如果不允许，提示用户
    					result = "课程未下载完！3G网络不允许下载，可在设置中开启";
    				}
    			}else{ // 否则刷新本地成绩
    				result = "正在刷新学习记录";
    				refreshRecord();
    			}
    		}else{ // 种子已下载完成
    			// The torrent is complete, so no status text is set and the caller gets false.
    			flag = false;
    			refreshRecord();
    		}
    	}
    	return flag;
    }
	
    // 非直接操作的启动相应操作的函数，即非点击“阅读”
    protected void startNetThread(){
    	// 判断是否本地课程，如果是不用检查种子解析情况
    	if(myCourse.torname.equals("local")) refreshRecord();
    	else{
    		// The torrent lookup is reached only for courses whose torname is not "local". Local
    		// courses refresh directly.
    		TorStat torStat = Whatyurls.myController.getTorrentState(myCourse.torname);
    		if(torStat== null){ // 种子不存在
    			if(CrashApplication.allow3G){ // 3G网络允许同步
    				// 开启种子
    				Whatyurls.myController.addTorrentUrl(myCourse, "");
        			// 写成绩
        			Whatyurls.myController.CoursesGetCopy().put(myCourse.onlineid,myCourse);
        			// After the torrent URL is added, the course goes into the controller's course
        			// map and is passed to updateCourse.
        			Whatyurls.myController.updateCourse(myCourse);
        			result = "正在解析种子";
    			}else{ // 如果不允许，提示用户
    				result = "尚未解析种子！3G网络不允许下载，可在设置中开启";
    			}
    			// Toasted in both the allowed and the refused cases.
    			Toast.makeText(this,result,Toast.LENGTH_SHORT).show();
            }else{ // 种子存在
        		if(torStat.percentDone< 1){ // 种子未下载完
        			if(myCourse.filename.toLowerCase(Locale.US).contains("_wats")){
        				if(CrashApplication.allow3G){ // 3G网络允许同步
        					result = "正在下载课程";
        					// 开启种子
        				    Whatyurls.myController.startDownloading(myCourse, "", true);
        				}else{ // 如果不允许，提示用户
        					result = "课程未下载完！3G网络不允许下载，可在设置中开启";
        				}
        				// No toast is shown on the refresh paths. Their outcome arrives later
        				// through handler messages 7 or 8.
        				Toast.makeText(this,result,Toast.LENGTH_SHORT).show();
        			}else{ // 否则刷新本地成绩
        				refreshRecord();
        			}
        		}else{ // 种子已下载完成
        			refreshRecord();
        		}
            }
    	}
    }
    
	@SuppressWarnings("deprecation")
	private boolean getScreenSize(Activity context){
    	DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		double x = Math.pow(dm.widthPixels,2);
		double y = Math.pow(dm.heightPixels,2);
		double diagonal = Math.sqrt(x+y);
		// The pixel diagonal divided by 160 times density gives the size in inches. Example:
		// 1080x1920 at density 3 gives a diagonal of about 2203 px. Dividing by 480 gives about
		// 4.59, so the result is false. Only screens above 6 inches return true.
		double screenSize = diagonal/(160F*dm.density);
		return (screenSize> 6);
    }
    
    private void setAdapter(){
    	// The adapter is created once, and the application keeps it and the reader. Later loads
    	// only refresh the tree manager, which the adapter already shares.
    	if(adapter== null){
	    	// level.get(0) requires the reader to have added at least one level; with an empty
	    	// list this throws, and the handler reports that exception as message 8.
	    	adapter = new ImsAdapter(this,manager,level.get(0),getScreenSize(this));
	    	((CrashApplication)getApplication()).setImsAdapter(adapter);
	    	((CrashApplication)getApplication()).setIms(ims);
    	}else manager.refresh();
	    // Fires only after the adapter exists or has been refreshed.
	    if(listener!= null) listener.onGetIms();
    }
	
	// 公共搜索节点函数
    private void visit(ImsItem parent,String sid){
		// This is a depth-first search by sid, starting from the root level when parent is null.
		// The loop condition stops further siblings once a deeper call has set aim.
		List<ImsItem> list = manager.getChildren(parent);
		int len = list.size();
		for(int i= 0;i< len&& aim== null;i++){
			ImsItem item = list.get(i);
			if(sid.equals(item.sid)){
				aim= item;
				break;
			}else{
				List<ImsItem> children = manager.getChildren(item);
				if(!children.isEmpty()) visit(item,sid);
			}
		}
	}
	
	protected void openCourse(){
		// 判断adapter状态
		if(adapter== null || adapter.isEmpty()){
			Toast.makeText(this,"课程制作有误，请联系客服人员",Toast.LENGTH_SHORT).show();
			return;
		}
		// 初次利用进入课程，如果上次阅读的位置为空 
		String sid = adapter.getTreeId(0).location;
		// The first tree entry's location holds the sid to resume at. An empty value skips the
		// search.
		aim = null;
		if(!sid.isEmpty()) visit(null,sid);
		// 寻找节点数据
		TreeNodeInfo<ImsItem> info;
		// With no match, the walk goes down from the first top item through the first child at
		// each level until it reaches a leaf.
		if(aim== null){
			info = adapter.getTreeNodeInfo(0);
			while(info.isWithChildren()){
				ImsItem item = manager.getChildren(info.getId()).get(0);
				info = manager.getNodeInfo(item);
		    }
		}else info = manager.getNodeInfo(aim);
		adapter.handleOpenItem(info,false);
	}
	
	// 计算下一节点
	private ImsItem OpenNextNode(ImsItem node){
		// Returns the next sibling, or else the next sibling of the nearest ancestor that has one,
		// or else null at the end of the tree. Example: for the last child of chapter A, where A
		// is followed by B, the result is B.
		ImsItem next = null;
		ImsItem sibling = manager.getNextSibling(node);
		if(sibling!= null) next = sibling;
		else{
			ImsItem parent = manager.getParent(node);
			if(parent!= null){
				sibling = manager.getNextSibling(parent);
				while(sibling== null){
					parent = manager.getParent(parent);
					if(parent!= null) sibling = manager.getNextSibling(parent);
					else{
						next = null;	
						break;
					}
				}				
				next = sibling;
			}else next = null;
		}			
		return next;
	}
	
	// 开始阅读下一节点
    protected boolean openNextNode(ImsItem node){
    	boolean status = false;
    	ImsItem next;
    	String linki;
    	// Following nodes whose href has the same directory as the current one are skipped.
    	// Example: "c1/a.html" to "c1/b.html" shares "c1" and moves on, while "c2/x.html" is
    	// opened. If either href lacks "/", the next node opens at once. The method returns false
    	// only when the tree ends.
    	while(true){
			linki = node.href;
			next = OpenNextNode(node);
			if(next== null) return status;
			String linkj = next.href;
			if(linki.contains("/")&&linkj.contains("/")){
				linki = linki.substring(0,linki.lastIndexOf("/"));
				linkj = linkj.substring(0,linkj.lastIndexOf("/"));
				if(linki.equals(linkj)) node = next;
				else break;
			}else break;
		}
		TreeNodeInfo<ImsItem> info = manager.getNodeInfo(next);
		adapter.handleOpenItem(info,true); 
		status = true;
		return status;
	}
    
    // 创建Handle对象
    private static class MyHandler extends Handler{
    	/**
    	 * The weak reference lets the activity be collected while messages are still queued.
    	 * Messages that arrive after that are ignored.
    	 */
    	private final WeakReference<DetailBaseActivity> mActivity; 
    	MyHandler(DetailBaseActivity activity){
            mActivity = new WeakReference<DetailBaseActivity>(activity);
        }
		@Override public void handleMessage(Message msg){
			// 避免Handle内存泄露 
            DetailBaseActivity activity = mActivity.get();
            if(activity!= null){
				super.handleMessage(msg);
				try{
					switch(msg.what){
					case 7:
						activity.setAdapter(); // 设置Adapter
						break;
					case 8:
						if(activity.listener!= null) activity.listener.onGetIms();
						Toast.makeText(activity,(String)msg.obj,Toast.LENGTH_SHORT).show();
						break;
					}
				}catch(Exception e){
					// A failure while handling message 7, such as an empty level list, is reposted
					// as message 8 and toasted. Failures while handling message 8 are dropped.
					if(msg.what== 7) sendMessage(obtainMessage(8,e.toString()));
				}
			}
		}
	}
}
