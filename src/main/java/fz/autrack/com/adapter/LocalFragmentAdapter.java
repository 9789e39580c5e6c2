/*
 * Shows locally held courses as rows built from maps whose "course" entry is a Course and whose
 * "select" entry reads "t" when chosen. An edit flag shows a per-row check mark that reflects that
 * selection. Each picture is decoded from the course's pic path; when that fails a placeholder is
 * shown and an AsyncBitmapLoader is started with the handler and the row position.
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
import fz.autrack.com.util.AsyncBitmapLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class LocalFragmentAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<LinkedHashMap<String, Object>> list;
    private Handler handler;
    private BitmapFactory.Options localOptions;
    private boolean isEdit;
        
    public LocalFragmentAdapter(Context c, ArrayList<LinkedHashMap<String, Object>> l, Handler h)
    {
        super();
        this.context = c;
        this.list = l;
        handler = h;
        // These shared options decode every picture as RGB_565, two bytes per pixel with no alpha.
        localOptions = new BitmapFactory.Options();
        localOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        isEdit = false;
    }
    
    
    /**
     * Changes only the flag; rows show the new mode when the list next rebinds them, e.g. after
     * notifyDataSetChanged.
     */
    public void setEdit(boolean edit)
    {
        isEdit = edit;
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
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.local_fragment_item, null);
        }
                
        Course course = (Course)list.get(position).get("course");
                
        ImageView image = (ImageView)convertView.findViewById(R.id.image);
        ImageView check = (ImageView)convertView.findViewById(R.id.check);
        TextView tv = (TextView)convertView.findViewById(R.id.title);
        
        tv.setText(course.coursename);
        
        if(isEdit)
        {
            check.setVisibility(View.VISIBLE);
            // In edit mode every map must hold a "select" entry, since it is read through toString
            // without a null check.
            if(list.get(position).get("select").toString().equals("t"))
            {
                check.setBackgroundResource(R.drawable.radio2_53_55);
            }
            else
            {
                check.setBackgroundResource(R.drawable.radio1_53_55);
            }
        }
        else
        {
            // INVISIBLE rather than GONE keeps the check's space in the row.
            check.setVisibility(View.INVISIBLE);
        }
        
        
        // The picture file is decoded on every bind; decodeFile yields null for a missing or
        // unreadable file, which leads to the placeholder.
        Bitmap b = BitmapFactory.decodeFile(course.pic, localOptions);
        if(b != null)
        {
            image.setImageBitmap(b);
        }
        else
        {
            image.setImageResource(R.drawable.img_course_for_test);
            // A download starts only when both the pic path and the url are non-empty, and a new
            // loader is created on each such bind.
            if(course.pic != null && course.pic.length() > 0 && 
                    course.url != null && !course.url.isEmpty())
            {
                AsyncBitmapLoader bl = new AsyncBitmapLoader(handler, position, false);
                bl.loadBitmap(course.url);
            }
        }
        
        return convertView;
    }
    
}
