/*
 * Shows a list of Event entries in the listadpter row layout, reusing rows through a view holder
 * kept in each view's tag. Event fields fill the row as they stand: venue and host form the name
 * line, description and endTime the next two texts, capacity picks a badge, durationMinutes the
 * online icon, startTime the avatar URL and category the default avatar.
 */
package com.telnorix.perdateenhance.adapter;

import static android.widget.ImageView.ScaleType.FIT_XY;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.Event;

import java.util.ArrayList;
import java.util.List;

public class OnlineUserAdapter2 extends BaseAdapter {
	private List<Event> items = new ArrayList<Event>();
	private Context context;

	public OnlineUserAdapter2(List<Event> items, Context context) {
		// Entries are copied into the adapter's own list, which updateItems clears and refills
		// before notifying.
		this.items.addAll(items);
		this.context = context;
	}

	public void updateItems(List<Event> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OnlineUserViewHolder holder = null;
		if (convertView != null) {
			holder = (OnlineUserViewHolder) convertView
					.getTag();
		} else {

			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.listadpter, null);

			holder = new OnlineUserViewHolder();

			// The holder is tagged right after inflation and its views are looked up once, so
			// recycled rows reuse these references instead of calling findViewById again.
			convertView.setTag(holder);
			holder.name = (TextView) convertView.findViewById(R.id.tv_onlinename);
			holder.address = (TextView) convertView.findViewById(R.id.tv_onlineaddress);
			holder.news = (TextView) convertView.findViewById(R.id.tv_onlinenews);
			holder.avatar = (ImageView) convertView.findViewById(R.id.iv_main_head);
			holder.vipIcon = (ImageView) convertView.findViewById(R.id.online_vip_img);
			holder.onlineIcon = (ImageView) convertView.findViewById(R.id.iv_main_head_isonline);
			holder.offlineIcon = (ImageView) convertView.findViewById(R.id.iv_main_head_isunonline);

		}
		holder.name.setText(items.get(position).getVenue()+","+items.get(position).getHost());
		holder.address.setText(items.get(position).getDescription());
		holder.news.setText(items.get(position).getEndTime());
		// Capacity 0 hides the badge, 1 shows lanzuan and 2 shows huangguan; any other value
		// leaves the badge unchanged.
		switch (items.get(position).getCapacity()) {
			case 0:
				holder.vipIcon.setVisibility(View.GONE);
				break;
			case 1:
				holder.vipIcon.setVisibility(View.VISIBLE);
				holder.vipIcon.setImageResource(R.drawable.lanzuan);
				break;
			case 2:
				holder.vipIcon.setVisibility(View.VISIBLE);
				holder.vipIcon.setImageResource(R.drawable.huangguan);
				break;
		}

		// Only a value of exactly 1 counts as online; both icons are set on every bind, so one is
		// visible and the other invisible.
		if (items.get(position).getDurationMinutes() == 1) {
			holder.onlineIcon.setVisibility(View.VISIBLE);
			holder.offlineIcon.setVisibility(View.INVISIBLE);
		} else {
			holder.offlineIcon.setVisibility(View.VISIBLE);
			holder.onlineIcon.setVisibility(View.INVISIBLE);
		}

		// startTime serves as the avatar URL, and null or blank falls back to the default URI.
		// Category "1" picks the male placeholder and default, any other value the female ones;
		// equals is called on getCategory, so it must not be null.
		final String avatar = items.get(position).getStartTime();
		if (items.get(position).getCategory().equals("1")) {
				Contants.imageLoader.defaultImage(R.drawable.pageman).loadImage(
						avatar == null || avatar.trim().equals("") ? Contants.defaultMaleAvatarUri : avatar, holder.avatar, FIT_XY, FIT_XY);

		} else {
			Contants.imageLoader.defaultImage(R.drawable.pagewomen).loadImage(avatar == null || avatar.trim().equals("") ? Contants.defaultFemaleAvatarUri : avatar,  holder.avatar, FIT_XY, FIT_XY);

		}
		return convertView;
	}

	static class OnlineUserViewHolder {
		TextView name;
		TextView remark;
		TextView address;
		TextView news;
		ImageView avatar;
		ImageView vipIcon;
		ImageView onlineIcon;
		ImageView offlineIcon;
	}

}
