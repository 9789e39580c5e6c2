package com.jalnorio.whatykt.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.TeacherInfo;
import com.jalnorio.whatykt.util.DownLoadThread;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * One page of the teacher pager: the big avatar and the details of one teacher. setInfo must be
 * called before the page is shown.
 */
public class TeacherItemFragment extends Fragment {
	private TeacherInfo info;
	private ImageView image;
	private Handler handler;
	private View view;

	public void setInfo(TeacherInfo info){
		this.info=info;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(view==null){
			view=inflater.inflate(R.layout.teacher_pager_item, container, false);
			image=(ImageView)view.findViewById(R.id.icon);
			// The handler holds the fragment weakly, so a pending download does not keep a closed
			// page alive.
			handler=new MyHandler(this);
			TextView tv=(TextView)view.findViewById(R.id.name);
			tv.setText(info.name);
			TextView tv1=(TextView)view.findViewById(R.id.job);
			tv1.setText(info.job);
			TextView tv2=(TextView)view.findViewById(R.id.des);
			tv2.setText("性别："+info.sex+"\n类型："+info.type+"\n工作单位："+info.workPlace
					+"\n电话："+info.phone+"\n\n"+info.note);
			setImage();
		}else{
			// reuse the cached view: detach it from its old parent first
			ViewGroup parent = (ViewGroup) view.getParent();
			if(parent != null) {
				parent.removeAllViewsInLayout();
			}
		}
		return view;
	}
	/**
	 * The big avatar lives in the teachicon folder under the last path segment of its address,
	 * where TeacherView has usually fetched it already. Otherwise the default picture shows while
	 * it downloads, and message 20 brings the saved file.
	 */
	private void setImage(){
		String tmp=info.big;
		if(tmp!=null&&tmp.contains("/")&&tmp.contains(".")){
			tmp=tmp.substring(tmp.lastIndexOf("/")+1);
			File f=new File(CrashApplication.path+"teachicon/"+tmp);
			Bitmap bitmap=null;
			if(f.exists()&&f.isFile()){
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap=BitmapFactory.decodeFile(f.getAbsolutePath(), options);
				image.setImageBitmap(bitmap);
			}
			// A file that is missing or cannot be decoded is deleted and fetched again.
			if(bitmap==null){
				image.setImageResource(R.drawable.user_pic_big);
				f.delete();
				DownLoadThread thread=new DownLoadThread(info.big,
						CrashApplication.path+"teachicon", handler, 0, getClass().getName());
				thread.start();
			}
		}else{
			image.setImageResource(R.drawable.user_pic_big);
		}
	}
	/**
	 * Shows the avatar saved at path by the download. After a failed download (10) the default
	 * picture stays, so a bad address is not fetched again and again.
	 */
	private void showImage(String path){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap=BitmapFactory.decodeFile(path, options);
		// A file that cannot be decoded leaves the current picture in place.
		if(bitmap!=null){
			image.setImageBitmap(bitmap);
		}
	}
	private static class MyHandler extends Handler{
		private final WeakReference<TeacherItemFragment> mFragment;
		MyHandler(TeacherItemFragment fragment) {
			mFragment = new WeakReference<TeacherItemFragment>(fragment);
	    }
		@Override
		public void handleMessage(Message msg) {
			TeacherItemFragment fragment=mFragment.get();
			// After the fragment is gone, messages are dropped.
			if(fragment!=null){
				// Any message other than 20 is ignored; exceptions are caught so a bad message
				// cannot end the handler thread.
				super.handleMessage(msg);
				try{
					switch (msg.what) {
					case 20:
						fragment.showImage((String)msg.obj);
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
}
