package com.jalnorio.whatykt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.ScoreItem;

import java.util.List;

/**
 * Lists the comments of a class: floor number, author, rating and text. A reply names the floor
 * it answers instead of showing a rating.
 */
public class ScoreAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The list is held by reference, so changes the caller makes show after notifyDataSetChanged.
	 */
	private List<ScoreItem> list;

	public ScoreAdapter(Context context, List<ScoreItem> list) {
		this.context = context;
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
		// Rows are recycled, so every field and both visibilities are set on each call and no
		// state is carried over from an earlier row.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.score_item, null);
		}
		ScoreItem item = list.get(position);

		TextView tv = (TextView) convertView.findViewById(R.id.num);
		// The row number is one-based, so position 0 shows "1.".
		tv.setText((position + 1) + ".");

		TextView tv1 = (TextView) convertView.findViewById(R.id.author);
		// Without an author name the user key stands in.
		if (item.author == null || item.author.isEmpty()) {
			tv1.setText("  " + item.key);
		} else {
			tv1.setText("  " + item.author);
		}

		TextView tv2 = (TextView) convertView.findViewById(R.id.content);
		tv2.setText(item.content);

		RatingBar bar = (RatingBar) convertView.findViewById(R.id.ratingBar1);
		bar.setRating(item.rating);

		TextView tv3 = (TextView) convertView.findViewById(R.id.replyto);
		// A replyTo of "0" marks a top-level comment that shows its rating; a reply names the
		// floor of the comment it answers, when that comment is in the list.
		if (item.replyTo.equals("0")) {
			tv3.setVisibility(View.GONE);
			bar.setVisibility(View.VISIBLE);
		} else {
			// The floor is the one-based position of the answered comment; a replyTo matching the
			// third item gives "对3楼说：", and no match leaves -1.
			int floor = -1;
			for (int i = 0; i < list.size(); i++) {
				if (item.replyTo.equals(list.get(i).id)) {
					floor = i + 1;
					break;
				}
			}
			tv3.setVisibility(View.VISIBLE);
			if (floor > 0) {
				tv3.setText("对" + floor + "楼说：");
			} else {
				tv3.setText("回复：");
			}
			bar.setVisibility(View.GONE);
		}
		return convertView;
	}

}
