/*
 * Pages a fixed list of views: each page's key is the view itself, which is added to the pager
 * when created and removed when destroyed.
 */
package com.telnorix.perdateenhance.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

	private List<View> pages;

	public ViewPagerAdapter(List<View> pages) {
		super();
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Identity works because instantiateItem returns the page view itself as the key.
		return arg0 == arg1;
	}

	@Override
	public int getItemPosition(Object object) {
		// The default answer is POSITION_UNCHANGED, so pages already built are kept after
		// notifyDataSetChanged.
		return super.getItemPosition(object);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(pages.get(position));
	}

	@Override
	public Object instantiateItem(View view, int position) {
		((ViewPager) view).addView(pages.get(position));
		return pages.get(position);

	}
}
