/*
 * Feeds a ViewPager of images, one ImageView per item, cached in an array sized from the list at
 * construction. instantiateItem reuses or creates the view, detaches it from any earlier parent,
 * fills it through setImage and adds it to the pager. setImage looks for the image in the "zheng"
 * cache folder under the last part of the item's URL; if that fails it shows a gray placeholder
 * and starts a download into that folder. A per-position flag records a successful decode so later
 * calls skip the work.
 */
package com.jalnorio.whatykt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.ZhengItem;
import com.jalnorio.whatykt.util.DownLoadThread;

import java.io.File;
import java.util.LinkedList;

public class MyAdapter extends PagerAdapter {

	private LinkedList<ZhengItem> list;
	private ImageView[] mImageViews ;
	private Context context;
	private Handler handler;
	/**
	 * Marks positions whose image decoded from the cache; failed positions stay false and are
	 * retried.
	 */
	private boolean[] set;
	private BitmapFactory.Options options;
	
	public MyAdapter(Context context,LinkedList<ZhengItem> list,Handler handler) {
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
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView(mImageViews[position % mImageViews.length]);
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// Positions past the list size wrap around, e.g. position 5 with 4 items reuses slot 1.
		ImageView image=mImageViews[position % mImageViews.length];
		if (image==null){
			image=new ImageView(context);
			mImageViews[position % mImageViews.length] = image;
		}
		ViewGroup parent=(ViewGroup)image.getParent();
		if (parent!=null){
			// Detaching first keeps addView from throwing when the cached view is still attached
			// to a container.
			parent.removeView(image);
		}
		setImage(position);
		((ViewPager)container).addView(image);
		return image; 
	}
	
	public void setImage(int position){
		if (!set[position]){
			ImageView image=mImageViews[position % mImageViews.length];
			ZhengItem item = list.get(position);
			
			String url=item.url;
	        if (null!=url){
	            // Only URLs holding a slash and a dot are looked up; e.g. ".../p/b.png" maps to
	            // CrashApplication.path + "zheng/b.png".
	            if (url.contains("/")&&url.contains(".")){
	                url=url.substring(url.lastIndexOf("/")+1);
	                File f = new File(CrashApplication.path+"zheng/"+url);
	                Bitmap tempBitmap = null;
	                if (f.exists()&&f.isFile())
	                {
	                	tempBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
	                    image.setImageBitmap(tempBitmap);
	                }
	                if (tempBitmap==null){
	                    image.setImageResource(R.drawable.image_default_gray_195_130);
	                    // Deleting clears a file that exists but fails to decode so the download
	                    // can write it fresh.
	                    f.delete();
	                    DownLoadThread thread=new DownLoadThread(item.url,CrashApplication.path+"zheng",handler,0,getClass().getName());
	            		thread.start();
	                } else {
	                	set[position] = true;
	                }
	            }else{
	                image.setImageResource(R.drawable.image_default_gray_195_130);
	            }

	        } else {
	            image.setImageResource(R.drawable.image_default_gray_195_130);
	        }
		}
	}

}
