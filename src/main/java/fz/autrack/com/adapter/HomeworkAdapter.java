/*
 * Shows homework entries from a list of HomeworkItem, one row per item, with a tablet or phone
 * layout picked by isPad. Each row shows the title, the author, the start time and the end time.
 * The author name falls back to the author id, and times containing a space are split over two
 * lines.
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

public class HomeworkAdapter  extends BaseAdapter {
	private boolean isPad;
	private Context context;
	private List<HomeworkItem> list;

	public HomeworkAdapter(Context context, List<HomeworkItem> list, boolean ispad) {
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
		// Inflates only when there is no recycled row; isPad is fixed, so a reused row already
		// matches.
		if (convertView == null) {
			if (isPad)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.homework_item, null);
			else
				convertView = LayoutInflater.from(context).inflate(
						R.layout.homework_item_phone, null);
		}
		HomeworkItem item = list.get(position);
		TextView title = (TextView)convertView.findViewById(R.id.title);
		TextView creator = (TextView)convertView.findViewById(R.id.creator);
		TextView c_time = (TextView)convertView.findViewById(R.id.creat_time);
		TextView l_time = (TextView)convertView.findViewById(R.id.last_time);
		
		title.setText(item.title);
		
		// Uses authorId when authorName is null or empty, showing it as it is.
		String tmp = item.authorName;
		if (tmp == null || tmp.isEmpty())
			tmp = item.authorId;
		creator.setText(tmp);
		
		tmp = item.time;
		// Keeps only the first two space-separated parts, so "a b c" becomes "a" and "b" on two
		// lines. A null time makes contains throw.
		if (tmp.contains(" ")) {
			String[] array = tmp.split(" ");
			tmp = array[0] + "\n" + array[1];
		}
		c_time.setText(tmp);
		
		// The end time gets the same two-line split.
		tmp = item.end;
		if (tmp.contains(" ")) {
			String[] array = tmp.split(" ");
			tmp = array[0] + "\n" + array[1];
		}
		l_time.setText(tmp);
		return convertView;
	}

}
