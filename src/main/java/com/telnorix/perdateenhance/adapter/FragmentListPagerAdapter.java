/*
 * Supplies a ViewPager with fragments from a caller-owned list, casting each element to Fragment
 * when its page is requested; the page count is the list size.
 */
package com.telnorix.perdateenhance.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 
 * ViewPager适配器
 * 
 */
public class FragmentListPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Fragment列表
	 */
	 ArrayList<Object> fragments;

	public FragmentListPagerAdapter(FragmentManager fm,
			ArrayList<Object> fragments) {
		super(fm);
		// The list is held, not copied, so the caller's changes to it change the pages.
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		// An element that is not a Fragment throws ClassCastException here.
		return (Fragment) fragments.get(position);
	}

}
