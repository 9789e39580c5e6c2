/*
 * Adapts the institution list held by Whatyurls.info to an AdapterView. No copy of the list is
 * kept: the count and every title are read from that object on each call, so rows reflect its
 * state at that moment. Each row's id is simply its position.
 */
package com.jalnorio.whatykt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnorio.whatykt.R;

import fz.autrack.com.item.Whatyurls;

/**
 * Lists the institutions of the account that has just logged in (Whatyurls.info); the row
 * position is the institution's index.
 */
public class JGAdapter extends BaseAdapter {
	private Context context;

	public JGAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return Whatyurls.info.getJGLen();
	}

	@Override
	public Object getItem(int position) {
		return Whatyurls.info.getJGTitle(position);
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, so a click listener's id argument is already the institution
		// index.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when there is no recycled view. It is inflated without a
			// parent, and a recycled row just gets its text replaced.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.choosejg_item, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.jg);
		tv.setText(Whatyurls.info.getJGTitle(position));
		return convertView;
	}

}
