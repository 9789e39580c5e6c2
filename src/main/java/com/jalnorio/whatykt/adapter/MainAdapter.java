/*
 * Feeds a ViewPager of banner images, one ImageView per recommended item, kept in an array sized
 * once from the list at construction. instantiateItem reuses or creates the view, detaches it from
 * any old parent, fills it through setImage and adds it to the pager. setImage loads the large
 * image from the "rcorver" cache folder or shows a default and starts a download. A flag per
 * position records a successful load so later calls skip it, and getItemPosition forces pages to
 * rebuild so a freshly cached image can appear.
 */
package com.jalnorio.whatykt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.RecommondItem;
import com.jalnorio.whatykt.util.DownLoadThread;

import java.io.File;
import java.util.LinkedList;

public class MainAdapter extends PagerAdapter {

	private LinkedList<RecommondItem> list;
	/**
	 * One cached view per item; the modulo below maps a position past the end back into range,
	 * e.g. position 4 of 3 items uses slot 1.
	 */
	private ImageView[] mImageViews ;
	private Context context;
	private Handler handler;
	/**
	 * True once a position's bitmap has been decoded; it stays false after a failed attempt, so
	 * the next setImage call retries.
	 */
	private boolean[] set;
	private BitmapFactory.Options options;
	
	public MainAdapter(Context context,LinkedList<RecommondItem> list,Handler handler) {
		this.list = list;
		this.context=context;
		this.handler=handler;
		mImageViews = new ImageView[list.size()];
		set=new boolean[list.size()];
		
		options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	@Override
	public int getCount() {
		return list.size();
	}


	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0==arg1;
	}

	@Override
	public int getItemPosition(Object object) {
		// Pages are built again on notifyDataSetChanged, so a downloaded banner gets shown.
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView(mImageViews[position % mImageViews.length]);
	}

	@Override
	public Object instantiateItem(View container, final int position) {
		// Views are created once and then reused whenever the pager asks for that page again.
		ImageView image=mImageViews[position % mImageViews.length];
		if (image==null){
			image=new ImageView(context);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ViewPager.LayoutParams params =new ViewPager.LayoutParams();
			params.width=ViewGroup.LayoutParams.MATCH_PARENT;
			params.height=ViewGroup.LayoutParams.MATCH_PARENT;
			image.setLayoutParams(params);
			// The listener is attached only when the view is first made, so it keeps the position
			// from that first call.
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Message what 50 with the page position in arg1 tells the handler which
					// banner was tapped.
					Message msg=handler.obtainMessage(50,position,0);
					handler.sendMessage(msg);
				}
			});
		} 
		mImageViews[position % mImageViews.length] = image;
		ViewGroup parent=(ViewGroup)image.getParent();
		// A view can have only one parent, and addView throws if it still has one, so any old
		// attachment is removed first.
		if (parent!=null){
			parent.removeView(image);
		}
		setImage(position);
		((ViewPager)container).addView(image, 0);
		return image; 
	}
	
	public void setImage(final int position){
		if (!set[position]){
			final ImageView image=mImageViews[position];
			final RecommondItem item=list.get(position); 
		    
			String url=item.imageL;
	        if (null!=url){
	            if (url.contains("/")&&url.contains(".")){
	                url=url.substring(url.lastIndexOf("/")+1);
	                File f = new File(CrashApplication.path+"rcorver/"+url);
	                Bitmap tempBitmap = null;
	                if (f.exists()&&f.isFile())
	                {
	                	tempBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
	                    image.setImageBitmap(tempBitmap);
	                }
	                // A missing file or a failed decode both lead here, so the flag remains false
	                // and the download is started again on the next call.
	                if (tempBitmap==null){
	                    image.setImageResource(R.drawable.class_default);
	                    f.delete();
	                    DownLoadThread thread=new DownLoadThread(item.imageL,CrashApplication.path+"rcorver",handler,0,getClass().getName());
	            		thread.start();
	                } else {
	                	set[position]=true;
	                }
	            }else{
	                image.setImageResource(R.drawable.class_default);
	            }

	        } else {
	            image.setImageResource(R.drawable.class_default);
	        }
	        
			// The background color is set on every call that does not skip, whether or not an
			// image was found.
			image.setBackgroundColor(0xff69ceda);
		}
	}

}
