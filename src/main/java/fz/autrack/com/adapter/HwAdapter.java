/*
 * Fills a list view with HomeworkItem records, one hw_item row per element of the list passed to
 * the constructor. The adapter keeps that list by reference, so getCount and getView read whatever
 * it holds at the moment the view asks, and each row is filled from the item at its position.
 */
package fz.autrack.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

import fz.autrack.com.item.HomeworkItem;

import java.util.List;

public class HwAdapter extends BaseAdapter
{
    private List<HomeworkItem> list;
    private Context context;
    private boolean isPad;

    /**
     * The pad flag is read only when a new row is inflated; the list is stored as given, not
     * copied.
     */
    public HwAdapter(Context c, List<HomeworkItem> l, boolean pad)
    {
        context = c;
        list = l;
        isPad = pad;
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
        return 0;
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
        // A row is inflated only when the list view offers no recycled one; every text below is
        // set again on each call, so a reused row never keeps the previous item's text.
        if(convertView == null)
        {
            if(isPad)
            {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.hw_item, null);
            }
            else
            {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.hw_item, null);
            }
        }

        HomeworkItem item = list.get(position);

        TextView tv = (TextView)convertView.findViewById(R.id.content);
        tv.setText(item.content);

        tv = (TextView)convertView.findViewById(R.id.creator);
        // The creator line falls back to the author id when the name is null or empty.
        if(item.authorName == null || item.authorName.isEmpty())
        {
            tv.setText(item.authorId);
        }
        else
        {
            tv.setText(item.authorName);
        }

        tv = (TextView)convertView.findViewById(R.id.creator_time);
        tv.setText(item.time);

        // The reply view gets the item's date and the score view its body.
        tv = (TextView)convertView.findViewById(R.id.reply);
        tv.setText(item.date);

        tv = (TextView)convertView.findViewById(R.id.score);
        tv.setText(item.body);

        return convertView;
    }

}
