/*
 * Drives an expandable list where each group is a numbered stage and its children are task
 * entries. The group list and the child list run in parallel: child.get(g) holds the entries of
 * group g. When a group has more than one entry its first entry is hidden; getChildrenCount
 * reports one less and getChildView shifts positions by one to match. Children are labeled by
 * their index text, prefixed with a task word when it parses as a number.
 */
package com.jalnorio.whatykt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.ResourceChild;
import com.jalnorio.whatykt.items.ResourceGroup;

import java.util.ArrayList;
import java.util.LinkedList;

public class ResourceAdapter extends BaseExpandableListAdapter{

	private Context context;
	private ArrayList<ResourceGroup> group;
	/**
	 * One entry list per group, in the same order as the group list.
	 */
	private ArrayList<LinkedList<ResourceChild>> child;

	public ResourceAdapter(Context context ,ArrayList<ResourceGroup> group, ArrayList<LinkedList<ResourceChild>> child) {
		this.context=context;
		this.group = group;
		this.child = child;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return child.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child has id 0, in line with hasStableIds returning false.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.resource_child ,null);
		}
		int size=child.get(groupPosition).size();
		// with more than one entry the first one is skipped
		childPosition=(size>1)?childPosition+1:childPosition;
		ResourceChild item=child.get(groupPosition).get(childPosition);
		TextView name=(TextView)convertView.findViewById(R.id.name);
		int index=-1;
		try {
			// A non-numeric index leaves -1, so the raw text is shown instead.
			index=Integer.parseInt(item.index);
		} catch (Exception e) {
			
		}
		// An index that is literally "-1" also takes this branch and shows as raw text.
		if (index==-1){
			name.setText(item.index);
		}else{
			// In a single-entry group nothing is skipped, so the number is raised by one, e.g.
			// index 0 shows as task 1.
			if (size==1) index=index+1;
			name.setText("任务"+index);
		}
		name=(TextView)convertView.findViewById(R.id.title);
		name.setText(item.title);
		ImageView image=(ImageView)convertView.findViewById(R.id.icon);
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int size =child.get(groupPosition).size();
		// Must agree with the shift in getChildView, or rows would read past the end of the group.
		return (size > 1)?size-1:size;
	} 

	@Override
	public Object getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.resource_group ,null);
		}
		ResourceGroup item=group.get(groupPosition);
		TextView name=(TextView)convertView.findViewById(R.id.title);
		name.setText(item.name);
		name=(TextView)convertView.findViewById(R.id.stage);
		// Stage numbers count from 1, so group 0 shows stage 1.
		name.setText("阶段"+(groupPosition+1));
		name=(TextView)convertView.findViewById(R.id.num);
		name.setText(item.num);
		ImageView image=(ImageView)convertView.findViewById(R.id.arrow);
		// The arrow image flips with the expanded state each time the row is drawn.
		if (isExpanded){
			image.setImageResource(R.drawable.jrkt_c_06);
		}else{
			image.setImageResource(R.drawable.jrkt_c_21);
		}
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
