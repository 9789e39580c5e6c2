/*
 * Shows the course catalogue tree from the application's shared ImsAdapter and syncs study records
 * on demand. The refresh button starts sync on a background thread, which reports back as message
 * 313 or 314. MyHandler is also registered with Whatyurls.myController, so outside code can send
 * it 1 (open the next node), 312 (reload local data), 310 or 315. Message 1 walks the tree with
 * OpenNextNode and skips nodes in the same directory. When no node is left it sends 312, whose
 * thread then posts 310 to redraw the tree. The progress bar doubles as a busy flag.
 */
package fz.autrack.com.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.adapter.ImsAdapter;
import fz.autrack.com.item.ImsItem;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.ImsReader;

import java.lang.ref.WeakReference;

import treeview.TreeNodeInfo;
import treeview.TreeViewList;

/**
 * 该页面显示课程目录并同步学习记录。
 * 
 */
public class PageRecordNew extends Activity {

	private Handler handler;
	private ProgressBar bar;
	
	private ImsReader ims;
	private TreeViewList tree;
	private ImsAdapter adapter;
	private String courseid;

	@Override
	public void onResume() {
		super.onResume();
		String cl =this.getClass().getName();
        MobclickAgent.onPageStart(cl.substring(cl.lastIndexOf(".") + 1, cl.length()));
        MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		String cl =this.getClass().getName();
        MobclickAgent.onPageEnd(cl.substring(cl.lastIndexOf(".") + 1, cl.length()));
        MobclickAgent.onPause(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title-less window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_record);
		
		tree = (TreeViewList) findViewById(R.id.listview);
		adapter = ((CrashApplication)getApplication()).getImsAdapter();
		ims = ((CrashApplication)getApplication()).getIms();
		// With no adapter the tree stays empty, and refresh shows the same error again instead of
		// syncing.
		if(adapter == null){
			Toast.makeText(this, "课程制作有误，请联系客服人员", Toast.LENGTH_SHORT).show();
		}else
			tree.setAdapter(adapter);
		
		ImageButton btn = (ImageButton) findViewById(R.id.common_titlebar_left);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		btn = (ImageButton) findViewById(R.id.title_bar_more_app);
		btn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		bar = (ProgressBar)findViewById(R.id.bar);
		courseid = ((CrashApplication)getApplication()).getCourse().courseid;
		handler = new MyHandler(this);	
		// Sends the shared controller's messages for this course page to this activity's handler.
		Whatyurls.myController.setHandler(handler);
	}
	
	private void refresh(){
		if(adapter == null){
			Toast.makeText(this, "课程制作有误，请联系客服人员", Toast.LENGTH_SHORT).show();
		}else{
			if(bar.getVisibility() == View.VISIBLE)
				return ;
			// The bar is shown first so that repeated taps return early until a reply hides it.
			bar.setVisibility(View.VISIBLE);
			sync();
		}
	}
	
	private void sync(){
		// freshMap marks courses with a sync in progress, so a second request for the same course
		// starts no thread and hides the bar again.
		if(!Whatyurls.myController.freshMap.contains(courseid)){
			new Thread() {
				@Override
				public void run() {
					Whatyurls.myController.freshMap.add(courseid);
					try {
						// Uses the commit address at index 0; any exception during sync becomes
						// message 314.
						ims.sync(Whatyurls.info.getCommitUrl(0));
						handler.sendEmptyMessage(313);
					} catch (Exception e1) {	
						Log.e("tagg", "my sync: "+e1.toString());
						handler.sendEmptyMessage(314);
					}
					// Reached after both success and failure, so a failed sync does not block
					// later ones.
					Whatyurls.myController.freshMap.remove(courseid);
				}
			}.start();
		}else bar.setVisibility(View.GONE);
	}
	
	private void record() throws Exception{
		ims.getRecord();
	}
	
	/**
	 * With update true, records are re-read first; the tree is then redrawn. Any exception is only
	 * logged, and the toast is skipped.
	 */
	private void updateMyself(boolean update){
		try {
			if(update)
				record();
			ImsAdapter.manager.refresh();
			Toast.makeText(this, "获取学习记录完成", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}
	/**
	 * Runs ims.refresh off the main thread, then 310 redraws the tree without re-reading records.
	 */
	private void refreshLocal() {
		new Thread() {
			@Override
			public void run() {
				ims.refresh();
				handler.sendEmptyMessage(310);
			}
		}.start();
	}
	
	/**
	 * Returns the next sibling; if there is none, it climbs to the parent and tries the parent's
	 * sibling, and so on. For example, the last lesson of chapter 1 yields the chapter 2 node
	 * itself. It returns null when a top-level node has no sibling.
	 */
	private ImsItem OpenNextNode(ImsItem child) {
		ImsItem node = child;
		ImsItem parent;
		ImsItem next;
		do {
			next = ImsAdapter.manager.getNextSibling(node);
			if (next != null)
				return next;// 直接返回同级节点
			else {
				parent = ImsAdapter.manager.getParent(node);// 不存在同级节点，向父节点查找
				if (parent != null) {
					node = parent; // 更新node
				} else
					break;// 子结点为根节点，结束
			}
		} while (next == null);
		return null;
	}

	// 跳过与当前节点位于同一目录下的后续节点，打开下一个不同目录的节点
	private boolean openNextNode(ImsItem child){
		boolean hasNext = false;
		ImsItem curItem = child;
		if(ImsAdapter.manager != null){
			while(true){
				String tmpCur = curItem.href;
				curItem = OpenNextNode(curItem);
				if(curItem==null)
					break;
				String tmpNext = curItem.href;
				// Hrefs are compared by the part before the last "/", so "c1/s/a.html" and
				// "c1/s/b.html" match and the walk continues. If either href has no "/", the walk
				// stops at that node.
				if(tmpCur.contains("/") && tmpNext.contains("/")){
					tmpCur = tmpCur.substring(0, tmpCur.lastIndexOf("/"));
					tmpNext = tmpNext.substring(0, tmpNext.lastIndexOf("/"));
					if(tmpCur.equals(tmpNext)){
						continue;
					}
					break;
				}
				break;
			}
			if(curItem!=null){
				hasNext = true;
				// The found node is opened through the adapter with the flag set to true.
				TreeNodeInfo<ImsItem> nextInfo = ImsAdapter.manager.getNodeInfo(curItem);
				adapter.handleOpenItem(nextInfo, true);
			}
		}
		return hasNext;
	}
	
	private void refreshLocalLua(){
		updateMyself(true);
	}
	
	/**
	 * Holds the activity weakly. Every message hides the bar, and any exception in dispatch is
	 * swallowed.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<PageRecordNew> mActivity;

		MyHandler(PageRecordNew activity) {
			mActivity = new WeakReference<PageRecordNew>(activity);
		}

		@Override
		public void handleMessage(Message msg) { 
			PageRecordNew activity = mActivity.get();
			if (activity != null) {
				super.handleMessage(msg);
				try{
					activity.bar.setVisibility(View.GONE);
					switch (msg.what) {
					case 1:
						// The adapter's static child is taken as the current node; at the end of
						// the course a local reload is queued through 312.
						boolean hasNext = activity.openNextNode(ImsAdapter.child);
						if(!hasNext){
							Toast.makeText(activity, "已到达最后一节", Toast.LENGTH_SHORT).show();
							activity.handler.sendEmptyMessage(312);
						}
						break;
					case 310:
						activity.updateMyself(false);
						break;
					case 312:
						activity.refreshLocal();
						break;
					case 313:
						activity.updateMyself(true);
						break;
					case 314:
						Toast.makeText(activity, "同步记录错误，请稍后重试", Toast.LENGTH_SHORT).show();
						break;
					case 315:
						activity.refreshLocalLua();
						break;
					}
				}catch(Exception ex){
					
				}
			}
		}
	}
}
