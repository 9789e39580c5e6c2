/*
 * Shows a numbered list of rated comments and replies, with each row filled from the ScoreItem at
 * the same position. A row whose replyTo is "0" shows its star rating. Any other row hides the
 * rating and instead names the item it answers, using a number looked up in the shared map.
 * Tapping a row's reply control posts a Message to the caller's Handler, with what set to 10 and
 * arg1 set to the row position. isPad picks the layout and, on pads, adds a press effect to a text
 * reply button.
 */
package fz.autrack.com.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

import fz.autrack.com.item.ScoreItem;

import java.util.HashMap;
import java.util.List;

public class ScoreAdapter extends BaseAdapter {

	private Context context;
	private List<ScoreItem> list;
	private Handler handler;
	private HashMap<String, Integer> map;
	private boolean isPad;

	public ScoreAdapter(Context context, List<ScoreItem> list,
			HashMap<String, Integer> map, Handler handler, boolean isPad) {
		this.context = context;
		this.list = list;
		this.handler = handler;
		this.map = map;
		this.isPad = isPad;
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			if (isPad)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.score_item_pad, null);
			else
				convertView = LayoutInflater.from(context).inflate(
						R.layout.score_item_phone, null);
		}
		ScoreItem item = list.get(position);

		TextView tv = (TextView) convertView.findViewById(R.id.num);
		// Row numbers are one-based, so position 0 shows "1.".
		tv.setText((position + 1) + ".");

		TextView author = (TextView) convertView.findViewById(R.id.author);
		author.setText("  " + item.author);

		TextView date = (TextView) convertView.findViewById(R.id.date);
		date.setText(item.date);

		TextView content = (TextView) convertView.findViewById(R.id.content);
		content.setText(item.content);

		RatingBar bar = (RatingBar) convertView.findViewById(R.id.ratingBar1);
		bar.setRating(item.rate);

		TextView replyToView = (TextView) convertView.findViewById(R.id.replyto);
		// Each branch sets the visibility of both the reply text and the rating bar, because a
		// recycled row may still carry the other state.
		if (item.replyTo.equals("0")) {
			replyToView.setVisibility(View.GONE);
			bar.setVisibility(View.VISIBLE);
		} else {
			replyToView.setVisibility(View.VISIBLE);
			// map turns the replied-to key into the number shown in the text; for example, if
			// replyTo "7" maps to 3, the row shows 3 between the fixed prefix and suffix.
			replyToView.setText("对" + map.get(item.replyTo) + "楼说：");
			bar.setVisibility(View.GONE);
		}
		// 为回复按钮监听
		if (isPad) {
			final TextView btn = (TextView) convertView
					.findViewById(R.id.reply);
			// A new listener is set on every bind, so isTouch belongs to one row binding.
			// ACTION_DOWN swaps in the pressed icon and color, a MOVE after a down keeps them, and
			// any other action, such as UP or CANCEL, restores the normal look.
			btn.setOnTouchListener(new View.OnTouchListener() {
				boolean isTouch = false;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						isTouch = true;
						Drawable checkImg = context
								.getApplicationContext().getResources()
								.getDrawable(R.drawable.reply_ico2_32_24);
						btn.setCompoundDrawablesWithIntrinsicBounds(
								checkImg, null, null, null);
						btn.setTextColor(0xff037fc2);
					} else if ((isTouch)
							&& (event.getAction() == MotionEvent.ACTION_MOVE)) {

					} else {
						isTouch = false;
						Drawable checkImg = context
								.getApplicationContext().getResources()
								.getDrawable(R.drawable.reply_ico1_32_24);
						btn.setCompoundDrawablesWithIntrinsicBounds(
								checkImg, null, null, null);
						btn.setTextColor(0xff8F8F8F);
					}
					// Returning false leaves the touch unconsumed, so the click listener set below
					// still fires.
					return false;
				}
			});
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The handler receives position through arg1 and has to treat what value 10 as
					// a reply request.
					Message msg = new Message();
					msg.what = 10;
					msg.arg1 = position;
					handler.sendMessage(msg);
				}
			});

		} else {
			ImageButton btn = (ImageButton) convertView
					.findViewById(R.id.reply);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = 10;
					msg.arg1 = position;
					handler.sendMessage(msg);
				}
			});
		}
		return convertView;
	}

}
