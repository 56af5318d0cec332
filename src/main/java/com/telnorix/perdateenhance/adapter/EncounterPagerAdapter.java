/*
 * Pages through encounter cards, taking each page view and the user shown on it from two parallel
 * lists at the same index. When a page is created, its view is added to the pager and filled by
 * showUser, which is public and static so other code can bind a user to an encounter_item view.
 * The caller creates the views; this adapter only attaches and detaches them.
 */
package com.telnorix.perdateenhance.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.UserInfo;

import java.util.List;

public class EncounterPagerAdapter extends PagerAdapter {
	private List<View> views;
	private List<UserInfo> users;

	/**
	 * Both lists are held by reference and indexed together, so users must have at least as many
	 * entries as views.
	 */
	public EncounterPagerAdapter(List<View> views, List<UserInfo> users) {
		super();
		this.views = views;
		this.users = users;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// Pages are the views themselves, so an identity comparison is enough.
		return view == obj;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

	/**
	 * 生成一个 Item
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		// This only prints the requested position and the list size; the lookup below still runs.
		if (position >= views.size()) {
			System.out.println("position = " + position + "views.size() = "
					+ views.size());
		}
		View view = views.get(position);
		UserInfo user = users.get(position);
		((ViewPager) container).addView(view, 0);
		showUser(view, user);
		return view;
	}

	/**
	 * Fills an encounter_item view with the user's photo and text; the card stack's adapter uses
	 * it too.
	 */
	public static void showUser(View view, UserInfo user) {
		ImageView imageView = (ImageView) view.findViewById(R.id.viewphoto);
		TextView textView = (TextView) view
				.findViewById(R.id.encounter_people_msg);
		// 加载图片
		String imgUrl = user.getNickname();
		// Uses the same avatar rule as the list rows: phone "1" picks the male fallback and
		// anything else the female one, cropped to fill.
		if ("1".equals(user.getPhone())) {
			Contants.imageLoader.defaultImage(R.drawable.encounter_man)
					.loadImage(
							imgUrl == null || imgUrl.trim().equals("") ? Contants.defaultMaleAvatarUri
									: imgUrl, imageView, ImageView.ScaleType.CENTER_CROP,
							ImageView.ScaleType.CENTER_CROP);
		} else {
			Contants.imageLoader.defaultImage(R.drawable.encounter_woman)
					.loadImage(
							imgUrl == null || imgUrl.trim().equals("") ? Contants.defaultFemaleAvatarUri
									: imgUrl, imageView, ImageView.ScaleType.CENTER_CROP,
							ImageView.ScaleType.CENTER_CROP);
		}
		// The location is appended only when address is non-empty; for example, address A and city
		// B give ", A B". A city without an address is never shown.
		String city = "";
		if (user.getAddress() != null && !"".equals(user.getAddress())) {
			city += ", " + user.getAddress() + " " + user.getCity();
		}
		// For example, name Ann, email x and the location above give "Ann, x, A B".
		textView.setText(user.getName() + ", " + user.getEmail() + city);
	}
}
