/*
 * Supplies a ViewPager with one new TeacherItemFragment per teacher, each given its TeacherInfo
 * before it is returned. FragmentStatePagerAdapter keeps the saved state of off-screen pages while
 * letting their fragments go.
 */
package com.jalnorio.whatykt.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalnorio.whatykt.fragment.TeacherItemFragment;
import com.jalnorio.whatykt.items.TeacherInfo;

import java.util.List;

public class TeacherPagerAdapter extends FragmentStatePagerAdapter {
	
	private List<TeacherInfo> list;
	
	public TeacherPagerAdapter(FragmentManager fm,List<TeacherInfo> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		// A new fragment is made on every call; the base class decides when a page needs one.
		TeacherItemFragment fragment=new TeacherItemFragment();
		fragment.setInfo(list.get(position));
		return fragment;
	}
 
	@Override
	public int getCount() {
		return list.size();
	}

}
