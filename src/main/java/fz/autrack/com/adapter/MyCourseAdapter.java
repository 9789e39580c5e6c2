/*
 * Lists the user's courses with title, teacher, a status label and a picture, inflating a pad or
 * phone layout depending on the flag given at construction. The label depends on whether the
 * course url qualifies and whether Whatyurls.myController reports the course's online id. Pictures
 * come from the cached pic file when it decodes; otherwise a placeholder is shown, and when a pic
 * path is set but no file exists there an AsyncBitmapLoader fetches course.url for that position.
 */
package fz.autrack.com.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

import fz.autrack.com.item.Course;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.util.AsyncBitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MyCourseAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<LinkedHashMap<String, Object>> list;
    private Handler handler;
    private boolean isPad;
    private BitmapFactory.Options localOptions;
    
    public MyCourseAdapter(Context c, ArrayList<LinkedHashMap<String, Object>> l, 
            Handler h, boolean b)
    {
        super();
        this.context = c;
        this.list = l;
        handler = h;
        isPad = b;
        
        localOptions = new BitmapFactory.Options();
        localOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }
    
    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            // The layout is chosen only at inflation; the flag never changes, so recycled rows
            // already have the right one.
            if(isPad)
            {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.mycourse_item, null);
            }
            else
            {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.mycourse_item_phone, null);
            }
        }
                
        ImageView image = (ImageView)convertView.findViewById(R.id.image);
        ImageView label = (ImageView)convertView.findViewById(R.id.label);
        TextView tv = (TextView)convertView.findViewById(R.id.title);        
        TextView tv_t = (TextView)convertView.findViewById(R.id.teacher);
        
        Course course = (Course)list.get(position).get("course");
        tv.setText(course.coursename);
        tv_t.setText(course.teacher);
        
        // A url qualifies only if it is non-null, non-empty, starts with "http" and ends with
        // ".wat"; any other url gets cs_no without asking the controller.
        if (course.url == null || "".equals(course.url) || 
                !course.url.startsWith("http") || !course.url.endsWith(".wat"))
        {
            label.setImageResource(R.drawable.cs_no);
        }
        else
        {
            // For a qualifying url the label shows whether the controller's course set contains
            // onlineid.
            if (Whatyurls.myController.CoursesContains(course.onlineid)) 
            {
                label.setImageResource(R.drawable.cs_finish);
            } 
            else 
            {
                label.setImageResource(R.drawable.cs_un);
            }
        }
        
        String path = course.pic;
        Bitmap bm = null;
        File f = path == null ? null : new File(path);
        // Only an existing regular file is decoded; a directory at that path falls through to the
        // download branch.
        if(f != null && f.exists() && f.isFile())
        {
            bm = BitmapFactory.decodeFile(path, localOptions);
            // No download starts in this same bind; the next bind finds the file gone and takes
            // the download branch.
            if(bm == null)
            {
                // unreadable cached picture, drop it
                f.delete();
            }
        }
        else if(path != null && path.length() > 0)
        {
            // Reached when the path is non-empty but no file is there yet; each such bind creates
            // another loader.
            AsyncBitmapLoader loader = new AsyncBitmapLoader(handler, position, true);
            loader.loadBitmap(course.url);
        }
                
        // Any row without a decoded bitmap, including one whose file was just deleted, shows the
        // placeholder.
        if(bm == null)
        {
            image.setImageResource(R.drawable.img_course_for_test);
        }
        else
        {
            image.setImageBitmap(bm);
        }
        
        return convertView;
    }
    
}
