/*
 * Binds one of two reply lists to the rows of a list view. When the forum list is null, the
 * adapter shows the QItem list; otherwise it shows the ForumItem list. The chosen list sets both
 * the row count and the fields that fill the creator, time and content views. isPad picks the row
 * layout and the style of the time label. Rows reuse convertView, and every text field is
 * rewritten on each bind.
 */
package fz.autrack.com.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

import fz.autrack.com.item.ForumItem;
import fz.autrack.com.item.QItem;

import java.util.List;

public class ReplyAdapter extends BaseAdapter {

	private Context context;
	private List<ForumItem> list;
	private List<QItem> list2;
	private boolean isPad;

	public ReplyAdapter(Context context, List<ForumItem> list,
			List<QItem> list2, boolean isPad) {
		this.context = context;
		this.list = list;
		this.list2 = list2;
		this.isPad = isPad;
	}

	@Override
	public int getCount() {
		// A null forum list switches the adapter to QItem mode, and getView makes the same test,
		// so the row count and the row contents always come from the same list.
		if (list == null)
			return list2.size();
		else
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
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			if (isPad)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.reply_item, null);
			else
				convertView = LayoutInflater.from(context).inflate(
						R.layout.reply_item_phone, null);
		}
		TextView creator = (TextView) convertView.findViewById(R.id.creator);
		TextView c_time = (TextView) convertView
				.findViewById(R.id.creator_time);
		TextView content = (TextView) convertView.findViewById(R.id.content);

		if (list == null) {
			QItem item = list2.get(position);
			// Only QItem rows get an icon to the left of the author name; forum rows show the
			// creator with no icon.
			creator.setText(" " + item.author);
			// 昵称左边图标
			Drawable checkImg = context.getApplicationContext().getResources()
					.getDrawable(R.drawable.kcdy_ico_30_30);
			creator.setCompoundDrawablesWithIntrinsicBounds(checkImg, null,
					null, null);

			// Pad rows put a label before the time, while phone rows put only a tab before it.
			if (isPad)
				c_time.setText("发表于：" + item.time);
			else
				c_time.setText("\t" + item.time);
			content.setText(item.content);
		} else {
			ForumItem item = list.get(position);
			creator.setText("  " + item.creator);
			if (isPad)
				c_time.setText("回复于：" + item.create_time);
			else
				c_time.setText("\t" + item.create_time);
			content.setText(item.content);
		}
		return convertView;
	}

}
