/*
 * Lists students, each row with a gender icon, a round avatar, a display name and a divider shown
 * on every other row. The avatar comes from the "stu_image" cache folder, keyed by the last part
 * of the item's big image URL. A cached file that fails to decode is deleted, and when no bitmap
 * is available the row shows a default photo and starts a download into that folder. A decoded
 * avatar is clipped to rounded corners before display.
 */
package com.jalnorio.whatykt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.StudentItem;
import com.jalnorio.whatykt.util.DownLoadThread;

import java.io.File;
import java.util.List;

public class StudentAdapter extends BaseAdapter{

	private Context context;
	private List<StudentItem> list;
	private Handler handler;
	/**
	 * RGB_565 keeps decoded avatars at 2 bytes per pixel.
	 */
	private BitmapFactory.Options options;
	
	public StudentAdapter(Context context,List<StudentItem> list,Handler handler){
		this.context = context;
		this.list = list;
		this.handler = handler;
		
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView==null)
			convertView=LayoutInflater.from(context).inflate(R.layout.student_item, null);
		StudentItem item =list.get(position);
		ImageView image=(ImageView)convertView.findViewById(R.id.male);
		// Only "0" picks the first icon; any other value gets the second, and a null value throws
		// here.
		if (item.male.equals("0")){
			image.setImageResource(R.drawable.jrkt_b_18);
		}else{
			image.setImageResource(R.drawable.jrkt_b_19);
		}
		image=(ImageView)convertView.findViewById(R.id.icon);
        String url=item.big;
        if (null!=url){
            if (url.contains("/")&&url.contains(".")){
                url=url.substring(url.lastIndexOf("/")+1);
                File f = new File(CrashApplication.path+"stu_image/"+url);
                Bitmap tempBitmap = null;
                if (f.exists()&&f.isFile())
                {
                	tempBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                	// A file that exists but will not decode is removed so the download can
                	// replace it.
                	if (tempBitmap!=null){
                		image.setImageBitmap(GetRoundedCornerBitmap(tempBitmap));
                	}else{
                		f.delete();
                	}
                }
                // Also reached when the file never existed, so a download starts in both cases.
                if (tempBitmap==null){
                    image.setImageResource(R.drawable.login_photo_180_180);
                    DownLoadThread thread=new DownLoadThread(item.big,CrashApplication.path+"stu_image",handler,0,getClass().getName());
            		thread.start();
                }
            }else{
                image.setImageResource(R.drawable.login_photo_180_180);
            }

        } else {
            image.setImageResource(R.drawable.login_photo_180_180);
        }
		TextView name=(TextView)convertView.findViewById(R.id.name);
		name.setText(item.nick);
		if ((item.nick == null) || ("".equals(item.nick))) {
			if (item.id.contains("@")) {
				name.setText(item.id.substring(0, item.id.lastIndexOf("@")));
			} else {
				name.setText(item.id);
			}
		}
		TextView split=(TextView)convertView.findViewById(R.id.split);
		// The divider shows on even positions 0, 2, 4 and is hidden but keeps its space on odd
		// ones.
		if (position%2==0){
			split.setVisibility(View.VISIBLE);
		}else{
			split.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * 转换图片成圆角
	 * @param bitmap 传入Bitmap对象
	 * @return the rounded bitmap, or the original one if drawing fails
	 */
	private  Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
		// Builds a transparent ARGB_4444 copy, paints a black rounded rectangle with corner radius
		// 90, then draws the bitmap in SRC_IN mode so only pixels inside that shape remain.
		Bitmap output;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(output);
	
			final int color = 0xff000000;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight()));
			final float roundPx = 90;
	
			paint.setAntiAlias(true);
			// Clears the new bitmap to transparent so everything outside the rounded shape stays
			// see-through.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	
			// SRC_IN keeps the source only where the destination already has alpha, i.e. inside
			// the painted shape.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			final Rect src = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			canvas.drawBitmap(bitmap, src, rect, paint);
		} catch (Exception e) {
			// Any exception while drawing falls back to the square bitmap.
			output = bitmap;
		}
		return output;
	}

}
