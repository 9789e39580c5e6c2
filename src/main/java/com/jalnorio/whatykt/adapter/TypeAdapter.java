/*
 * Feeds a list widget with RecommondType rows that show each item's name and num. Exactly one row,
 * the one at the position given to the constructor, is drawn with a highlight colour and white
 * text.
 */
package com.jalnorio.whatykt.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.RecommondType;

import java.util.List;

public class TypeAdapter extends BaseAdapter {
	private List<RecommondType> list;
	private Context context;
	/**
	 * Index of the highlighted row, set only by the constructor, so moving the highlight needs a
	 * new adapter. A value outside 0..size-1 leaves every row unhighlighted.
	 */
	private int current = 0;

	public TypeAdapter(List<RecommondType> list, int current, Context context) {
		this.list = list;
		this.context = context;
		this.current = current;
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
		// Rows are recycled, and a reused convertView keeps the previous row's texts and colours.
		// That is why both branches below set the background and both text colours.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.type_item, null);
		}
		RecommondType item = list.get(position);
		TextView tv1 = (TextView) convertView.findViewById(R.id.title);
		tv1.setText(item.name);
		TextView tv2 = (TextView) convertView.findViewById(R.id.num);
		tv2.setText(item.num);
		if (current == position) {
			convertView.setBackgroundColor(0xfffe6564);
			tv1.setTextColor(Color.WHITE);
			tv2.setTextColor(Color.WHITE);
		}else{
			convertView.setBackgroundColor(0xffffffff);
			tv1.setTextColor(0xff838486);
			tv2.setTextColor(0xff838486);
		}
		return convertView;
	}

}
