/*
 * Lists UserInfo entries as rows with name and age, news text, an online or offline badge, and an
 * avatar chosen by gender. A holder made once per inflated row keeps the views. The address view
 * is hidden at inflation, so recycled rows keep it hidden. setUsers swaps the list reference and
 * redraws.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.UserInfo;

import java.util.List;

public class OnlineUserAdapter extends BaseAdapter {

	static class OnlineUserViewHolder {
		TextView name;
		TextView timeText;
		TextView address;
		ImageView head;
		ImageView headOnline;
		ImageView headOffline;
		TextView news;

	}

	/**
	 * Users to show in this list.
	 */
	private List<UserInfo> users;

	/**
	 * Current activity.
	 */
	private Context context;

	private LayoutInflater inflater;

	/**
	 * {@link #OnlineUserAdapter(android.content.Context, java.util.List)}
	 * 
	 * @param context
	 *            current activity
	 * @param users
	 *            users to show in this adapter.
	 */
	public OnlineUserAdapter(Context context, List<UserInfo> users) {
		this.users = users;
		this.context = context;
		// The inflater is built once from the activity context and reused for every row.
		this.inflater = LayoutInflater.from(context);
	}
	/**
	 * Keeps the given list by reference; the next layout pass reads it through getCount and
	 * getView.
	 */
	public void setUsers(List<UserInfo> users){
		this.users = users;
		notifyDataSetChanged();
	}

	/**
	 * {@link #getCount()}
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// users must be non-null, since size() is called directly.
		return users.size();
	}

	/**
	 * {@link #getItem(int)}
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	/**
	 * {@link #getItemId(int)}
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * {@link #getView(int, android.view.View, android.view.ViewGroup)}
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OnlineUserViewHolder holder;
		// A recycled row brings its holder through the tag, so the view lookups below run only for
		// new rows.
		if (convertView != null) {
			holder = (OnlineUserViewHolder) convertView.getTag();

		} else {
			convertView = inflater.inflate(R.layout.listadpter, null);
			holder = new OnlineUserViewHolder();
			convertView.setTag(holder);
			holder.name = (TextView) convertView.findViewById(R.id.tv_onlinename);
			holder.address = (TextView) convertView
					.findViewById(R.id.tv_onlineaddress);
			holder.news = (TextView) convertView.findViewById(R.id.tv_onlinenews);
			holder.head = (ImageView) convertView.findViewById(R.id.iv_main_head);
			holder.headOnline = (ImageView) convertView
					.findViewById(R.id.iv_main_head_isonline);
			holder.headOffline = (ImageView) convertView
					.findViewById(R.id.iv_main_head_isunonline);
			// the address is hidden in this list
			holder.address.setVisibility(View.INVISIBLE);
		}
		// Names longer than 10 characters are cut to 10 plus "...", e.g. "Christopherson" aged 30
		// shows as "Christophe...,30". getName must not return null (getUserName is the user id).
		String userName = users.get(position).getName();
		if (users.get(position).getName().length() > 10)
			userName = users.get(position).getName().substring(0, 10) + "...";
		// The age is appended after a comma exactly as getAge returns it.
		holder.name.setText(userName+ "," +users.get(position).getAge());
		holder.news.setText(users.get(position).getNews());

		// Only the exact string "true" counts as online, so null or any other value shows the
		// offline badge. Both badges are set on every call because a recycled row keeps the
		// previous user's state.
		if ("true".equals(users.get(position).getOnline())) {
			holder.headOnline.setVisibility(View.VISIBLE);
			holder.headOffline.setVisibility(View.INVISIBLE);
		} else {
			holder.headOffline.setVisibility(View.VISIBLE);
			holder.headOnline.setVisibility(View.INVISIBLE);
		}
		
		// A null or blank URL is replaced below by a gender-specific default avatar URI.
		String url = users.get(position).getAvatarUrl();

		// Gender "1" selects the male placeholder drawable and the male default URI; any other
		// value selects the female ones. getGender must be non-null, since equals is called on its
		// result.
		if (users.get(position).getGender().equals("1")) {
			Contants.imageLoader.defaultImage(R.drawable.pageman).loadImage(
					url == null || url.trim().equals("") ? Contants.defaultMaleAvatarUri
							: url, holder.head, ScaleType.FIT_XY,
					ScaleType.FIT_XY);
		} else {
			Contants.imageLoader.defaultImage(R.drawable.pagewomen).loadImage(
					url == null || url.trim().equals("") ? Contants.defaultFemaleAvatarUri
							: url, holder.head, ScaleType.FIT_XY,
					ScaleType.FIT_XY);
		}
		return convertView;
	}
}
