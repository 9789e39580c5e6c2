package fz.autrack.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

import fz.autrack.com.item.MyCourseType;

import java.util.ArrayList;

/**
 * Pad list of course categories or classes. The row at current is highlighted the way the phone
 * strip (MyCourseScrollItem) highlights its chosen entry; -1 highlights none.
 */
public class TypeListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<MyCourseType> list;
	private int current;

	public TypeListAdapter(Context context, ArrayList<MyCourseType> list, int current) {
		this.context = context;
		// The caller's list is kept, not copied; changes show after notifyDataSetChanged.
		this.list = list;
		this.current = current;
	}

	public void setCurrent(int current) {
		// Takes effect on the next getView; call notifyDataSetChanged to repaint the rows.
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.mycourse_scroll_item, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.text);
		tv.setText(list.get(position).name);
		// Both branches set the background so a recycled row never keeps another row's highlight.
		if (position == current) {
			convertView.setBackgroundColor(0xFFCCCCCC);
		} else {
			// 0 is fully transparent, so the row shows its parent's background.
			convertView.setBackgroundColor(0);
		}
		return convertView;
	}
}
