/*
 * Shows ListItem entries as rows with a title, a running time and an optional picture read from
 * external storage at a fixed width. Pictures are decoded in two passes: the first reads only the
 * bounds to pick a sample size and the view height, the second loads the downsampled pixels. A
 * click on a row redraws the list and posts a message with what 2 and the item's time to the
 * handler given at construction, so the owner of that handler decides what a click does.
 */
package fz.autrack.com.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

import fz.autrack.com.item.ListItem;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class ImageListAdapter extends BaseAdapter
{
    private List<ListItem> list;
    private Context context;
    private Handler handler;
    private boolean isPad;
    /**
     * Pictures are looked up under this root plus /jalnorioCourses/pics/.
     */
    private String path = Environment.getExternalStorageDirectory().
			toString();
    
    public ImageListAdapter(Context c, List<ListItem> l, Handler h, boolean b)
    {
        super();
        this.context = c;
        this.list = l;
        handler = h;
        isPad = b;
    }
    
    /**
     * Turns milliseconds into zero-padded hh:mm:ss; the modulo drops whole days, so hours wrap at
     * 24. Example: 3725000 ms is 1 h, 2 min, 5 s, shown as 01:02:05, while 90000000 ms (25 h)
     * shows as 01:00:00.
     */
    private String formatTime(long mss)
    {
        long hour = mss % (1000 * 60 * 60 * 24) / (1000 * 60 * 60);
        long min = mss % (1000 * 60 * 60) / (1000 * 60);
        long sec = mss % (1000 * 60) / (1000);
        
        String h = "";
        if (hour >= 10) 
        {
            h = h + hour;
        } 
        else 
        {
            h = h + "0" + hour;
        }
        String m = "";
        if (min >= 10) 
        {
            m = m + min;
        } 
        else 
        {
            m = m + "0" + min;
        }
        String s = "";
        if (sec >= 10) 
        {
            s = s + sec;
        } 
        else 
        {
            s = s + "0" + sec;
        }
        
        return h + ":" + m + ":" + s;
    }
        
    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel; 120 dp at density 1.5
     * gives 180.5, cast to 180.
     */
    private int dip2px(float dpValue) 
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
        
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (position < 0)
        {
            return null;
        }
        if (convertView == null) 
        {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.imagelist, null);
        }
        TextView title = (TextView)convertView.findViewById(R.id.image_title);
        title.setText(list.get(position).title);
        
        TextView time = (TextView)convertView.findViewById(R.id.image_time);
        // Item time is in seconds.
        time.setText(formatTime(list.get(position).time * 1000));
        
        File f = new File(path + "/jalnorioCourses/pics/" + 
                list.get(position).image);
        ImageView image = (ImageView)convertView.findViewById(R.id.image);
        if(f.exists())
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            int scale = 1;
            double ratio = 0;
            int width;
            // This decode fills only outWidth and outHeight, so the picture's size is known before
            // any pixels are loaded.
            opts.inJustDecodeBounds = true;
            try
            {
                FileInputStream in = new FileInputStream(f);
                Bitmap pic = BitmapFactory.decodeStream(in, null, opts);
                in.close();
                width = dip2px(120);
                // The sample size is the integer quotient of picture width over the 120 dp target:
                // at density 2 the target is 240 px, so a 1000 px wide picture decodes with
                // inSampleSize 4, and a picture no wider than the target keeps 1.
                if (opts.outWidth > width)
                {
                    scale = opts.outWidth / width;
                }
                ratio = opts.outHeight / (opts.outWidth * 1.0);
                // The view is always laid out 120 dp wide with the picture's aspect ratio, whether
                // the picture is smaller or larger than that.
                setSize(image, width, ratio);

                opts = new BitmapFactory.Options();
                opts.inSampleSize = scale;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                in = new FileInputStream(f);
                pic = BitmapFactory.decodeStream(in, null, opts);
                in.close();
                if(pic != null)
                {
                    image.setImageBitmap(pic);
                }
            }
            catch(Exception e)
            {
                Log.e("tag", e.toString());
            }
             
        }
        else
        {
            // A recycled row must not keep the picture and size of the item it showed before.
            image.setImageDrawable(null);
            image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        
        // A new listener is set on every bind, so a recycled row reports the item it now shows
        // through the final position; arg1 carries that item's time in seconds, truncated to int.
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                notifyDataSetChanged();
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = (int)list.get(position).time;
                handler.sendMessage(msg);
            }
        });
        
        // Only pad rows get this background; phone rows keep the one from the layout.
        if(isPad)
        {
            convertView.setBackgroundResource(R.drawable.setting_click_trans);
        }
        
        return convertView;
    }
    
    /**
     * Height is width times the height-to-width ratio, e.g. 240 px wide with ratio 0.75 gives 180
     * px, with 5 dp margins above and below.
     */
    private void setSize(ImageView v, int width, double ratio)
    {
        int h = (int)(width * ratio);
        
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width, h);
        ll.setMargins(0, dip2px(5), 0, dip2px(5));
        v.setLayoutParams(ll);
    }
}
