/*
 * Inflates one course row into itself. When a course item is given, the row shows the item's name
 * and reports each click to a handler as a message that carries the row's index, type and view in
 * arg1, arg2 and obj.
 */
package fz.autrack.com.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

import fz.autrack.com.item.MyCourseType;

public class MyCourseScrollItem extends LinearLayout {
	public MyCourseScrollItem(Context context) {
		super(context);
		// With no item, the row gets neither text nor a click listener.
		init(context, 0, 0, null, null);
	}

	public MyCourseScrollItem(Context context, final int index,
			final int type, MyCourseType item, final Handler handler) {
		super(context);
		init(context, index, type, item, handler);
	}

	private void init(Context context, final int index, final int type,
			MyCourseType item, final Handler handler) {
		final View v = LayoutInflater.from(context).inflate(R.layout.mycourse_scroll_item, this, true);
		if (item != null) {
			TextView tv = (TextView) v.findViewById(R.id.text);
			tv.setText(item.name);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A null handler makes clicks do nothing.
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 120;
						msg.arg1 = index;
						msg.arg2 = type;
						msg.obj = v;
						handler.sendMessage(msg);
					}
				}
			});
		}
	}
}
