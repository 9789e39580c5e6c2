/*
 * Shows forum threads from a list of ForumItem, one row per item, with a tablet or phone layout
 * chosen by isPad. Each row copies the item's title, creator, creation time, last reply, last
 * reply time, reply count and content into its text views.
 */
package fz.autrack.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

import fz.autrack.com.item.ForumItem;

import java.util.List;

public class ForumAdapter extends BaseAdapter {
	private boolean isPad;
	private Context context;
	private List<ForumItem> list;

	public ForumAdapter(Context context, List<ForumItem> list, boolean ispad) {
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
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * With a single view type, any recycled row can be reused for any position.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflates only when there is no row to recycle; isPad never changes, so a recycled row
		// already has the right layout.
		if (convertView == null) {
			if (isPad)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.forum_item, null);
			else
				convertView = LayoutInflater.from(context).inflate(
						R.layout.forum_item_phone, null);
		}
		ForumItem item = list.get(position);
		TextView title = (TextView)convertView.findViewById(R.id.title);
		TextView creator = (TextView)convertView.findViewById(R.id.creator);
		TextView c_time = (TextView)convertView.findViewById(R.id.creat_time);
		TextView last = (TextView)convertView.findViewById(R.id.last);
		TextView l_time = (TextView)convertView.findViewById(R.id.last_time);
		TextView reply = (TextView)convertView.findViewById(R.id.reply);
		TextView content = (TextView)convertView.findViewById(R.id.content);
		title.setText("  "+item.title);
		// Tablet rows label the author and posting time with prefixes, while phone rows only
		// indent the author with two spaces and show the bare time.
		if (isPad) {
			creator.setText("作者："+item.creator);
			c_time.setText("发表于："+item.create_time);
			
		}
		else {
			creator.setText("  "+item.creator);
			c_time.setText(item.create_time);
		}
		last.setText("最后回复："+item.last);
		l_time.setText(item.last_time);
		reply.setText("  "+item.reply);
		content.setText(item.content);
		return convertView;
	}

}
