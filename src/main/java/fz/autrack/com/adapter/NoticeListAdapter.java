/*
 * Binds NoticeItem entries to notice_item rows that show a scrolling title, the author and the
 * publish time. Rows are reused, and every field and the background are set again on each bind.
 */
package fz.autrack.com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

import fz.autrack.com.item.NoticeItem;
import fz.autrack.com.view.AlwaysMarqueeTextView;

import java.util.List;

public class NoticeListAdapter extends BaseAdapter 
{
    Context context;
    List<NoticeItem> list;
    
    public NoticeListAdapter(Context c, List<NoticeItem> l)
    {
        super();
        context = c;
        list = l;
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
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        // A negative position gets no row at all.
        if (position < 0) 
        {
                return null;
        } 
        else 
        {
            if (convertView == null) 
            {
                    convertView = LayoutInflater.from(context).inflate(
                                    R.layout.notice_item, null);
            }
            
            // A position past the list end returns the row untouched, so a recycled row keeps its
            // previous item's text.
            if(position >= list.size())
            {
                return convertView;
            }
            
            NoticeItem item = list.get(position);
            
            AlwaysMarqueeTextView tv = (AlwaysMarqueeTextView)convertView.findViewById
                    (R.id.title);
            tv.setText(item.getTitle());
            
            TextView tt = (TextView)convertView.findViewById(R.id.author);
            // The author is trimmed, and a null, empty or blank author is replaced by a fixed
            // placeholder text.
            String author = item.getAuthor() == null ? null : item.getAuthor().trim();
            if(author == null || author.isEmpty())
            {
                author = "暂无";
            }
            // The label uses a full-width colon.
            tt.setText("发布人" + "：" + author);
            
            tt = (TextView)convertView.findViewById(R.id.time);
            tt.setText("发布时间" + "：" + item.getTime());
            
            // The background is made transparent on every bind so a reused row keeps no earlier
            // color.
            convertView.setBackgroundColor(Color.TRANSPARENT);
            
            return convertView;
        }
    }
}
