/*
 * Shows a list of courses, one row per entry, with title, site, count, a star rating and a cover
 * image. getView reads the image from a local cache folder keyed by the last part of the image
 * URL. When that file is missing or cannot be decoded, the row shows a default picture and starts
 * a DownLoadThread aimed at the same folder, so a later redraw of the row can find the file.
 */
package com.jalnorio.whatykt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.Course;
import com.jalnorio.whatykt.util.DownLoadThread;

import java.io.File;
import java.util.LinkedList;

public class CourseListAdapter extends BaseAdapter{
	
	private LinkedList<Course> list;
	private Context context;
	private Handler handler;
	/**
	 * Shared decode settings built once in the constructor; RGB_565 uses 2 bytes per pixel instead
	 * of the 4 of the default ARGB_8888, halving cover memory.
	 */
	private BitmapFactory.Options options;
	
	public CourseListAdapter(LinkedList<Course> list,Handler handler,Context context){
		this.list=list;
		this.context=context;
		this.handler=handler;
		
		options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so it changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.course_item, null);
		}
		Course item=list.get(position);
		TextView text=(TextView)convertView.findViewById(R.id.title);
		text.setText(item.title);
		text=(TextView)convertView.findViewById(R.id.site);
		text.setText(item.site);
		text=(TextView)convertView.findViewById(R.id.num);
		// The leading space also turns the number into a String, so setText takes it as text
		// rather than as a resource id.
		text.setText(" "+item.num);
		RatingBar ratingBar=(RatingBar)convertView.findViewById(R.id.ratingBar1);
		// The stored rating is halved for the bar, e.g. a rating of 7 shows as 3.5 stars.
		ratingBar.setRating(item.rating/2.0F);
		
		ImageView image=(ImageView)convertView.findViewById(R.id.image);
		 String url=item.imageUrlS;
	        if (null!=url){
	            if (url.contains("/")&&url.contains(".")){
	                url=url.substring(url.lastIndexOf("/")+1);
	                File f = new File(CrashApplication.path+"image/"+url);
	                Bitmap tempBitmap = null;
	                if (f.exists()&&f.isFile())
	                {
	                	tempBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
	                    image.setImageBitmap(tempBitmap);
	                }
	                if (tempBitmap==null){
	                    image.setImageResource(R.drawable.class_default);
	                    // Removes a file that exists but failed to decode so it does not block the
	                    // next download; on a missing file the delete does nothing.
	                    f.delete();
	                    // The thread gets the full URL, the cache folder the lookup above reads
	                    // from, the handler and this class's name.
	                    DownLoadThread thread=new DownLoadThread(item.imageUrlS,CrashApplication.path+"image",handler,0,getClass().getName());
	            		thread.start();
	                }
	            }else{
	                image.setImageResource(R.drawable.class_default);
	            }

	        } else {
	            image.setImageResource(R.drawable.class_default);
	        }
		
  
		return convertView;
	}


}
