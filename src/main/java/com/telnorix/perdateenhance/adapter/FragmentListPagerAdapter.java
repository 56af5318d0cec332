package com.telnorix.perdateenhance.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.ae;
import android.support.v4.app.ag;

import java.util.ArrayList;

/**
 * 
 * ViewPager适配器
 * 
 */
public class FragmentListPagerAdapter extends ag {
	/**
	 * Fragment列表
	 */
	 ArrayList<Object> fragments;

	public FragmentListPagerAdapter(ae fm,
			ArrayList<Object> fragments) {
		super(fm);
		// The caller's list is kept, not copied, so later changes to it show here.
		this.fragments = fragments;
	}

	@Override
	public int b() {
		return fragments.size();
	}

	@Override
	public Fragment a(int position) {
		// Every element must be a Fragment, or the cast fails.
		return (Fragment) fragments.get(position);
	}

}
