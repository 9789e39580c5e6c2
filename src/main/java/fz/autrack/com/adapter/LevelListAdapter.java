/*
 * Feeds an expandable list of ListItem entries in which group i's children are the LinkedList at
 * index i of the child list. Group and child rows share the courselist layout and each shows a
 * title and a formatted time. One entry, chosen through setCurrent, is highlighted; it is
 * addressed by a flat index that counts groups and children in display order as if every group
 * were expanded, so both view methods recompute that index for the row they bind.
 */
package fz.autrack.com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

import fz.autrack.com.item.ListItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LevelListAdapter extends BaseExpandableListAdapter
{
    /**
     * The group and child lists must be the same length, because getChildrenCount and both
     * highlight loops index the child list by group position.
     */
    private List<ListItem> group = new ArrayList<ListItem>();
    private List<LinkedList<ListItem>> child = new ArrayList<LinkedList<ListItem>>();
    private Context context;
    private int current;
    
    public LevelListAdapter(Context c, List<ListItem> grop, 
            List<LinkedList<ListItem>> chld)
    {
        context = c;
        group = grop;
        child = chld;
    }

    /**
     * Takes the flat index of the entry to highlight; rows pick it up only when they are next
     * bound, so the caller has to get the list redrawn.
     */
    public void setCurrent(int c)
    {
        current = c;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return child.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    /**
     * Works like an hh:mm:ss formatter with two leading spaces, e.g. 65000 ms gives "  00:01:05";
     * hours wrap at 24.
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
        
        return "  " + h + ":" + m + ":" + (sec >= 10 ? "" + sec : "0" + sec);
    }
        
    @Override
    public View getChildView(int groupPosition, final int childPosition, 
            boolean isLastChild, View convertView, ViewGroup parent)
    {
        if (convertView == null) 
        {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.courselist, null);
        }
        
        ImageView arrow = (ImageView)convertView.findViewById(R.id.arrow);
        // Children use the group layout, so the arrow is cleared on every child row.
        arrow.setImageDrawable(null);
        
        TextView child_title = (TextView)convertView.findViewById(R.id.index_title);
        TextView child_time = (TextView)convertView.findViewById(R.id.index_time);
        
        child_title.setText(child.get(groupPosition).get(childPosition).title);
        child_time.setText(formatTime(
                child.get(groupPosition).get(childPosition).time * 1000));
        
        // flat index of this child: all earlier groups and their children come first
        int cur = 0;
        for (int i = 0; i < groupPosition; i ++)
        {
            cur += child.get(i).size();
        }
        // Example: with groups of 2 and 3 children the order is group 0 = 0, its children 1 and 2,
        // group 1 = 3, its children 4 to 6; child 1 of group 1 gives 2 + 1 + 1 + 1 = 5.
        cur += groupPosition + 1 + childPosition;
        if (current == cur)
        {
            child_title.setTextColor(Color.WHITE);
            child_time.setTextColor(Color.WHITE);
            convertView.setBackgroundColor(0xff7398b2);
        }
        else
        {
            child_title.setTextColor(Color.BLACK);
            child_time.setTextColor(0xff023f6c);
            convertView.setBackgroundResource(R.drawable.setting_click_gray);
        }
        // Children are indented by 20 raw pixels, not dp; group rows set padding back to 0.
        convertView.setPadding(20, 0, 0, 0);
        
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return child.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return null;
    }

    @Override
    public int getGroupCount()
    {
        return group.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, 
            View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.courselist, null);
        }
        
        ImageView arrow = (ImageView)convertView.findViewById(R.id.arrow);
        // A group with no children shows no arrow; otherwise the arrow points down when expanded
        // and up when collapsed.
        if (child.get(groupPosition).isEmpty())
        {
            arrow.setImageDrawable(null);
        }
        else if(isExpanded)
        {
            arrow.setImageResource(R.drawable.arr_down_25_15);
        }
        else
        {
            arrow.setImageResource(R.drawable.arr_up_15_25);
        }
        
        TextView g_title = (TextView)convertView.findViewById(R.id.index_title);
        TextView g_time = (TextView)convertView.findViewById(R.id.index_time);
        
        g_title.setText(group.get(groupPosition).title);
        
        // A negative group time leaves the time field blank.
        if (group.get(groupPosition).time < 0)
        {
            g_time.setText("");
        }
        else
        {
            g_time.setText(formatTime(
                group.get(groupPosition).time * 1000));
        }
        
        int cur = 0;
        for (int i = 0; i < groupPosition; i ++)
        {
            cur += child.get(i).size();
        }
        
        // A group's flat index is the children of all earlier groups plus one per earlier group;
        // in the example above group 1 gives 2 + 1 = 3.
        cur += groupPosition;
        if (current == cur)
        {
            g_title.setTextColor(Color.WHITE);
            g_time.setTextColor(Color.WHITE);
            convertView.setBackgroundColor(0xff7398b2);
        }
        else
        {
            g_title.setTextColor(Color.BLACK);
            g_time.setTextColor(0xff023f6c);
            convertView.setBackgroundResource(R.drawable.setting_click_gray);
        }
        
        convertView.setPadding(0, 0, 0, 0);
        
        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
    
}
