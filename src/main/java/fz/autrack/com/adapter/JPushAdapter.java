package fz.autrack.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

import fz.autrack.com.item.JPushItem;

import java.util.ArrayList;

/**
 * Push message list: title, sender and time, with a "new" marker on unread messages.
 */
public class JPushAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<JPushItem> list;

	public JPushAdapter(Context context, ArrayList<JPushItem> list) {
		this.context = context;
		// The caller's list is kept, not copied; after changing it, call notifyDataSetChanged.
		this.list = list;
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
					R.layout.push_item, null);
		}
		JPushItem item = list.get(position);
		TextView tv = (TextView) convertView.findViewById(R.id.title);
		tv.setText(item.title);
		tv = (TextView) convertView.findViewById(R.id.author);
		// author must not be null, since it is trimmed before the blank check.
		String author = item.author.trim();
		// A blank sender is shown as the placeholder text instead, as in the notice list.
		if (author.isEmpty()) {
			author = "暂无";
		}
		tv.setText("发布人：" + author);
		tv = (TextView) convertView.findViewById(R.id.time);
		tv.setText("发布时间：" + item.date);
		// Set on every row, since recycled rows keep the marker state of an earlier message.
		convertView.findViewById(R.id.new_flag).setVisibility(item.isRead ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
