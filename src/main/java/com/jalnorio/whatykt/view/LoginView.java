/*
 * Builds one list row from the account_item layout that shows the record's name, hides the jg view
 * and sets a click background.
 */
package com.jalnorio.whatykt.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.items.RecordItem;

public class LoginView extends LinearLayout {

	public LoginView(Context context, RecordItem item) {
		super(context);
		init(context, item);
	}

	private void init(Context context, RecordItem item) {
		// With attachToRoot true, inflate returns this layout itself, so the lookups below search
		// its new children.
		View view = LayoutInflater.from(context).inflate(R.layout.account_item, this, true);
		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setText(item.getName());
		((TextView) view.findViewById(R.id.jg)).setVisibility(View.GONE);
		view.setBackgroundResource(R.drawable.setting_click_trans);
	}

}
