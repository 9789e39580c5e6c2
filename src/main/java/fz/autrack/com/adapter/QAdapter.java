/*
 * Turns each QItem into a row, inflating the pad or phone layout only when there is no row to
 * reuse. Title, author, time and content are filled on every call, so a reused row shows the
 * current item. isPad is fixed in the constructor, so every row this adapter makes shares one
 * layout.
 */
package fz.autrack.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

import fz.autrack.com.item.QItem;

import java.util.List;

/**
 * Question list of the Q&A page. The layout depends on isPad, like ForumAdapter: pad rows label
 * the author and time, phone rows show them bare.
 */
public class QAdapter extends BaseAdapter {
	private boolean isPad;
	private Context context;
	private List<QItem> list;

	public QAdapter(Context context, List<QItem> list, boolean ispad) {
		this.context = context;
		this.list = list;
		isPad = ispad;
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
		// The position serves as the id, so an id changes when items before it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			if (isPad)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.q_item, null);
			else
				convertView = LayoutInflater.from(context).inflate(
						R.layout.q_item_phone, null);
		}
		QItem item = list.get(position);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView creator = (TextView) convertView.findViewById(R.id.creator);
		TextView c_time = (TextView) convertView.findViewById(R.id.creat_time);
		TextView content = (TextView) convertView.findViewById(R.id.content);
		// The leading spaces indent the title; phone rows indent the author the same way, while
		// pad rows put a label there instead.
		title.setText("  " + item.title);
		if (isPad) {
			creator.setText("作者：" + item.author);
			c_time.setText("发表于：" + item.time);
		} else {
			creator.setText("  " + item.author);
			c_time.setText(item.time);
		}
		content.setText(item.content);
		return convertView;
	}
}
