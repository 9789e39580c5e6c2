package com.jalnorio.whatykt.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.RecommondType;

/**
 * One category tile of the category menu: its name and course count, highlighted when it is the
 * current category.
 */
public class TypeItemView extends RelativeLayout {

	private TextView tv1, tv2;

	public TypeItemView(Context context) {
		super(context);
		init(context);
	}

	public TypeItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Attached to this layout, so the tile's views become children of this RelativeLayout.
		View view = LayoutInflater.from(context)
				.inflate(R.layout.type_item, this, true);
		tv1 = (TextView) view.findViewById(R.id.title);
		tv2 = (TextView) view.findViewById(R.id.num);
	}

	/**
	 * Shows item and highlights the tile when its index is the current category.
	 */
	public void setData(RecommondType item, int current, int index) {
		tv1.setText(item.name);
		tv2.setText(item.num);
		// Both branches set the background and both text colors. A second setData call after the
		// current category changes therefore fully repaints the tile.
		if (current == index) {
			setBackgroundColor(0xfffe6564);
			tv1.setTextColor(Color.WHITE);
			tv2.setTextColor(Color.WHITE);
		} else {
			setBackgroundColor(0xffffffff);
			tv1.setTextColor(0xff838486);
			tv2.setTextColor(0xff838486);
		}
	}

}
