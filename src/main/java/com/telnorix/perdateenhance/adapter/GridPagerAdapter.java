/*
 * Pages a ViewPager through a fixed list of GridViews, each page being the GridView itself.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import java.util.List;

public class GridPagerAdapter extends PagerAdapter {

	private List<GridView> pages;

	public GridPagerAdapter(Context context, List<GridView> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * The GridView is both the child added to the pager and the returned key, which
	 * isViewFromObject matches by identity and destroyItem removes.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(pages.get(position));
		return pages.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
}
