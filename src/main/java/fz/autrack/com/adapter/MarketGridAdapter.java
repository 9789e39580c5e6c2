/*
 * Fills a grid of market courses from maps that hold a "course" entry and a "select" flag, showing
 * picture, title, teacher, duration and a selection mark. setDragged marks one cell as dragged,
 * and that cell is drawn invisible while keeping its slot. A missing picture shows a placeholder
 * and starts an AsyncBitmapLoader for the course url at that position.
 */
package fz.autrack.com.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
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

public class MarketGridAdapter extends BaseAdapter
{
    private ArrayList<LinkedHashMap<String, Object>> list;
    private Context context;
    /**
     * Position of the cell being dragged, or -1 for none; positions start at 0, so -1 matches no
     * cell.
     */
    private int draggedIndex;
    private Handler handler;
    
    public MarketGridAdapter(Context c, 
            ArrayList<LinkedHashMap<String, Object>> f, Handler h)
    {
        super();
        this.context = c;
        this.list = f;
        handler = h;
        draggedIndex = -1;
    }
    
    /**
     * Takes effect only when the grid next rebinds its cells.
     */
    public void setDragged(int d)
    {
        draggedIndex = d;
    }

    @Override
    public int getCount()
    {
        Log.i("tag", "market len " + list.size());
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the boxed position, not the map at that position.
        return position;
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
    public View getView(int position, View contentView, ViewGroup parent)
    {
        if (contentView == null)
        {
            contentView = LayoutInflater.from(context).inflate(
                    R.layout.market_item, null);
        }
        ImageView img_select = 
                    (ImageView)contentView.findViewById(R.id.mark);
        // Raises the mark so it draws on top of the other children in its parent.
        img_select.bringToFront();
        ImageView img_label = 
                (ImageView) contentView.findViewById(R.id.image_label);
        TextView title =
                (TextView) contentView.findViewById(R.id.title);
        TextView teacher = 
                (TextView) contentView.findViewById(R.id.teacher);
        TextView time = 
                (TextView) contentView.findViewById(R.id.time);
    
        
        Course course = (Course)list.get(position).get("course");
        String path = course.pic;
        
        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        localOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                
        // Fresh options and a fresh decode are made on every bind; the drawable is only used when
        // the bitmap is not null.
        Bitmap bitmap = BitmapFactory.decodeFile(path, localOptions);
        Drawable d = new BitmapDrawable(bitmap);
        if(bitmap != null)
        {
            img_label.setBackgroundDrawable(d);
        }
        else
        {
            img_label.setBackgroundResource(R.drawable.img_course_for_test);
            // Only a non-empty picture path starts a download; course.url is what is fetched.
            if(path != null && path.length() > 0)
            {
                AsyncBitmapLoader loader = new AsyncBitmapLoader(handler, position, true);
                loader.loadBitmap(course.url);
            }
            
        }
        
        title.setTextColor(Color.BLACK);
        title.setText(course.coursename);
        
        // Every map must hold a "select" entry; the mark shows only for the string "t".
        if (list.get(position).get("select").toString().equals("t"))
        {
            img_select.setVisibility(View.VISIBLE);
        }
        else
        {
            img_select.setVisibility(View.INVISIBLE);
        }
        time.setTextColor(Color.WHITE);
        teacher.setTextColor(Color.WHITE);
        
        // Duration and teacher get fixed Chinese label prefixes.
        time.setText("时长: " + course.totalTime);
        teacher.setText("教师: " + course.teacher);
        
        // Visibility is set on every bind, so a recycled cell that was hidden as the dragged one
        // shows again.
        if (position == draggedIndex)
        {
            contentView.setVisibility(View.INVISIBLE);
        }
        else
        {
            contentView.setVisibility(View.VISIBLE);
        }

        return contentView;
    }
    
}
