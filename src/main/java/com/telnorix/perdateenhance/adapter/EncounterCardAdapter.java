package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.UserInfo;

import java.util.List;

/**
 * EncounterActivity's card adapter for the swipe stack. The list is held by reference: the
 * activity removes the head user itself and then calls notifyDataSetChanged. Each card shows the
 * photo and "name, age, country city" through EncounterPagerAdapter.showUser.
 */
public class EncounterCardAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<UserInfo> users;

	public EncounterCardAdapter(Context context, List<UserInfo> users) {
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
		// The swipe indicators start hidden; onScroll raises their alpha while the card is dragged.
		convertView.findViewById(R.id.item_swipe_left_indicator).setAlpha(0);
		convertView.findViewById(R.id.item_swipe_right_indicator).setAlpha(0);
		EncounterPagerAdapter.showUser(convertView, users.get(position));
		return convertView;
	}
}
