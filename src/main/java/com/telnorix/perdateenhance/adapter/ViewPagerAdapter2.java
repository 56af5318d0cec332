/*
 * Pages a fixed list of prebuilt views in a ViewPager. instantiateItem adds the view for a
 * position to the pager and returns that same view as the page key. This lets isViewFromObject
 * match pages by identity, and destroyItem removes the view again.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter2 extends PagerAdapter {

	public Context context;
	public List<View> pages;

	public ViewPagerAdapter2(Context context, List<View> pages) {
		// The page list is held by reference, so the caller's list and the pager share it.
		this.pages = pages;
		this.context = context;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(View view, int pos, Object object) {
		((ViewPager) view).removeView(pages.get(pos));

	}

	@Override
	public Object instantiateItem(View view, int pos) {
		((ViewPager) view).addView(pages.get(pos));
		return pages.get(pos);
	}

}
