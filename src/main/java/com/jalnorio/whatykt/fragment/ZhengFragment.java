package com.jalnorio.whatykt.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.adapter.MyAdapter;
import com.jalnorio.whatykt.items.ZhengItem;
import com.jalnorio.whatykt.util.Zheng;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Certificates of one class: one pager page per certificate photo, with the name, note, detail
 * and costs of the page shown below it, and back and next buttons forwarded to listeners.
 */
public class ZhengFragment extends Fragment{
	private OnZhengNextClickListener onNextClickListener;
	private OnZhengBackClickListener onBackClickListener;
	public interface OnZhengNextClickListener{
		public abstract void onZhengNextClick();
	}
	public interface OnZhengBackClickListener{
		public abstract void onZhengBackClick();
	}
	public void setOnZhengNextClickListener(OnZhengNextClickListener on){
		onNextClickListener=on;
	}
	public void setOnZhengBackClickListener(OnZhengBackClickListener on){
		onBackClickListener=on;
	}
	private TextView title,note,des;
	private ProgressBar bar;
	private Handler handler;
	private LinkedList<ZhengItem> list=new LinkedList<ZhengItem>();
	private Zheng util;
	private MyAdapter adapter;
	private ViewPager pager;
	private String id;
	/**
	 * The class id is stored under "url", like the other pages of the course detail.
	 */
	public static ZhengFragment newInstance(String id){
		ZhengFragment zf=new ZhengFragment();
		Bundle b=new Bundle();
		b.putString("url", id);
		zf.setArguments(b);
		return zf;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id=super.getArguments().getString("url");
	}
	private static class MyHandler extends Handler{
		/**
		 * The handler holds the fragment weakly, so a load still running does not keep a closed
		 * page alive.
		 */
		private final WeakReference<ZhengFragment> mFragment;
		MyHandler(ZhengFragment fragment) {
			mFragment = new WeakReference<ZhengFragment>(fragment);
	    }
		@Override
		public void handleMessage(Message msg) {
			ZhengFragment fragment=mFragment.get();
			if(fragment!=null){
				super.handleMessage(msg);
				try{
					switch (msg.what) {
					// The load has finished and list holds the certificates.
					case 0:
						fragment.bar.setVisibility(View.GONE);
						fragment.setAdapter();
						break;
					case 1:
						fragment.bar.setVisibility(View.GONE);
						Toast.makeText(fragment.getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
					// A certificate photo has been downloaded. A failed download (10) keeps the
					// placeholder, so a bad address is not fetched again and again.
					case 20:
						fragment.setImage((String)msg.obj);
						break;
					default:
						break;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
				  
	}
	private View view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(view==null){
			view=inflater.inflate(R.layout.zheng_fragment, container, false);
			pager=(ViewPager)view.findViewById(R.id.viewPager);
			bar=(ProgressBar)view.findViewById(R.id.bar);
			title=(TextView)view.findViewById(R.id.title);
			note=(TextView)view.findViewById(R.id.note);
			des=(TextView)view.findViewById(R.id.des);
			handler=new MyHandler(this);
			util=new Zheng(getActivity(),handler);
			// Swiping keeps the texts below the pager in step with the page shown.
			pager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
					showItem(arg0);
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			view.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onBackClickListener!=null){
						onBackClickListener.onZhengBackClick();
					}
				}
			});
			view.findViewById(R.id.next).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onNextClickListener!=null){
						onNextClickListener.onZhengNextClick();
					}
				}
			});
			// Loading starts only on the first inflate; a reused view keeps the data it has.
			refresh();
		}else{
			// reuse the cached view: detach it from its old parent first
			ViewGroup parent = (ViewGroup) view.getParent();
			if(parent != null) {
				parent.removeAllViewsInLayout();
			}
		}
		return view;
	}
	private void refresh(){
		// The visible bar doubles as the busy flag, so a refresh during a running load does
		// nothing.
		if(bar.getVisibility()!=View.VISIBLE){
			bar.setVisibility(View.VISIBLE);
			new Thread(){
				public void run(){
					// Success posts message 0, failure message 1 with the error text.
					util.getZheng(id, list);
				}
			}.start();
		}
	}
	/**
	 * MyAdapter sizes its arrays from the list when it is built, so a new one is made for every
	 * load instead of notifying the old one.
	 */
	private void setAdapter(){
		adapter=new MyAdapter(getActivity(), list, handler);
		pager.setAdapter(adapter);
		// An empty result shows "暂无" and clears the other texts; showItem(0) would throw on an
		// empty list.
		if(list.isEmpty()){
			title.setText("证书--暂无");
			note.setText("");
			des.setText("");
		}else{
			showItem(0);
		}
	}
	private void showItem(int position){
		ZhengItem item=list.get(position);
		// The third of five certificates shows as "(3/5)".
		title.setText("证书--"+item.name+" ("+(position+1)+"/"+list.size()+")");
		note.setText(item.note);
		des.setText(item.detail+"\n证书费用："+item.cost+"  附加费用："+item.add_cost);
	}
	/**
	 * Shows the photo that has just been saved at path on every page that uses it. A page the
	 * pager never built has no image view yet; its exception is caught and the page passed over.
	 */
	private void setImage(String path){
		// A photo that arrives before the first load has finished, or without a path, is ignored.
		if(adapter==null||path==null){
			return;
		}
		String name=new File(path).getName();
		for(int i=0;i<list.size();i++){
			String url=list.get(i).url;
			if(url!=null&&url.substring(url.lastIndexOf("/")+1).equals(name)){
				try{
					adapter.setImage(i);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
