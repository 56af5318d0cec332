package com.lorentzos.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.UserInfo;

import java.util.List;

/**
 * EncounterActivity's card adapter for the swipe stack. The list is held by reference: the
 * activity removes the head user itself and then calls notifyDataSetChanged. Each card shows the
 * photo and "name, age, country city" the same way EncounterPagerAdapter does.
 */
public class a_2 extends BaseAdapter {
	private LayoutInflater inflater;
	private List<UserInfo> users;

	public a_2(Context context, List<UserInfo> users) {
		this.inflater = LayoutInflater.from(context);
		this.users = users;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	/**
	 * The user is what the stack hands to the exit and click callbacks.
	 */
	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.encounter_item, parent, false);
		}
		UserInfo user = users.get(position);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.viewphoto);
		TextView textView = (TextView) convertView.findViewById(R.id.encounter_people_msg);
		// The swipe indicators start hidden; onScroll raises their alpha while the card is dragged.
		convertView.findViewById(R.id.item_swipe_left_indicator).setAlpha(0);
		convertView.findViewById(R.id.item_swipe_right_indicator).setAlpha(0);
		String imgUrl = user.getNickname();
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
		String city = "";
		if (user.getAddress() != null && !"".equals(user.getAddress())) {
			city += ", " + user.getAddress() + " " + user.getCity();
		}
		textView.setText(user.getName() + ", " + user.getEmail() + city);
		return convertView;
	}
}
