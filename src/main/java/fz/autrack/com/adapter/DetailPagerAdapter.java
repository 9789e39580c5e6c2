/*
 * Pages through a list of maps and builds one MarketDetailFragment per entry. Each fragment gets
 * that entry's course, plus the type and pad flag shared by the whole adapter.
 */
package fz.autrack.com.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import fz.autrack.com.fragment.MarketDetailFragment;
import fz.autrack.com.item.Course;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DetailPagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<LinkedHashMap<String, Object>> list;
	private String type;
	private boolean isPad;

	public DetailPagerAdapter(FragmentManager fm, ArrayList<LinkedHashMap<String, Object>> list, String type, boolean isPad) {
		super(fm);
		this.list = list;
		this.type = type;
		this.isPad = isPad;
	}

	@Override
	public Fragment getItem(int position) {
		MarketDetailFragment frag = MarketDetailFragment.newInstance(isPad);
		// Each entry must hold a Course under the key "course"; any other type there throws
		// ClassCastException.
		frag.setCourse((Course) list.get(position).get("course"), type);
		return frag;
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
