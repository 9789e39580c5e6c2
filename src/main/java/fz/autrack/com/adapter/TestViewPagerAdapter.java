/*
 * Supplies the four pages of the main pager. Each fragment is built the first time its position is
 * requested and kept in a SparseArray, so later requests for that position return the same
 * instance.
 */
package fz.autrack.com.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.jalnorio.whatykt.fragment.LocalFragmentNew;

import fz.autrack.com.fragment.DownloadFragment;
import fz.autrack.com.fragment.PadMarketFragment;
import fz.autrack.com.fragment.SettingFragment;
import fz.autrack.com.ui.MainFragmentActivity;

public class TestViewPagerAdapter extends FragmentPagerAdapter {
	
	private boolean isPad, fromNotice;
	private SparseArray<Fragment> map = new SparseArray<Fragment>();
	private MainFragmentActivity acti;

	public TestViewPagerAdapter(Context context, FragmentManager fm,
			boolean isPad, boolean fromNotice) {
		super(fm);
		this.isPad = isPad;
		this.fromNotice = fromNotice;
		map.clear();
		
		// The context has to be a MainFragmentActivity, because it is registered to receive the
		// back callback of the market page.
		this.acti = (MainFragmentActivity) context;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions 0 to 3 build the market, local, download and settings pages, matching the
		// count of 4.
		Fragment frag = map.get(position);
		if(frag == null){
			switch (position) {
				case 0:
					
					PadMarketFragment tmp = PadMarketFragment.newInstance(isPad);
					tmp.setOnPadMarketFragmentBackListener(acti);
					frag = tmp;
					break;
				case 1:
					frag = LocalFragmentNew.newInstance(isPad, fromNotice);
					break;
				case 2:
					frag = DownloadFragment.newInstance(isPad);
					break;
				case 3:
					frag = SettingFragment.newInstance(isPad);
					break;
			}
			map.put(position, frag);
		}
		return frag;
	}

	@Override
	public int getCount() {
		return 4;
	}

}
