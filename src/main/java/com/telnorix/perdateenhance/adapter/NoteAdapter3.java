package com.telnorix.perdateenhance.adapter;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView.ScaleType;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.activity.SelfPageActivity;
import com.telnorix.perdateenhance.model.Session;
import com.telnorix.perdateenhance.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's own notes on SelfPageActivity. Rows are drawn by NoteAdapter2, with the
 * note's user (SelfPageActivity's profile: gender, icon = Contants.ownAvatarUrl, country) in
 * place of OtherPageActivity's user, presence from Contants.isAutoPlay like the page header, and
 * comments opened with request code and commentFrom 4, which SelfPageActivity.onActivityResult
 * reads.
 */
public class NoteAdapter3 extends NoteAdapter2 {

	private List<Session> notes = new ArrayList<Session>();

	public NoteAdapter3(SelfPageActivity activity, List<Session> list, Handler handler) {
		super(activity, list, handler);
		commentRequestCode = 4;
		notes.addAll(list);
	}

	/**
	 * Replaces every row with the new list and redraws.
	 */
	public void updateItems(List<Session> list) {
		notes.clear();
		notes.addAll(list);
		refresh(list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		NoteViewHolder holder = (NoteViewHolder) row.getTag();
		UserInfo user = notes.get(position).getUser();
		String icon = user.getAvatarUrl();
		boolean blank = icon == null || icon.trim().equals("");
		if ("1".equals(user.getGender())) {
			Contants.imageLoader.defaultImage(R.drawable.pageman).loadImage(blank ? Contants.defaultMaleAvatarUri : icon,
					holder.avatar, ScaleType.FIT_XY, ScaleType.FIT_XY);
		} else {
			Contants.imageLoader.defaultImage(R.drawable.pagewomen).loadImage(blank ? Contants.defaultFemaleAvatarUri : icon,
					holder.avatar, ScaleType.FIT_XY, ScaleType.FIT_XY);
		}
		holder.addressText.setText(user.getAddress());
		holder.onlineBadge.setVisibility(Contants.isAutoPlay ? View.VISIBLE : View.INVISIBLE);
		holder.offlineBadge.setVisibility(Contants.isAutoPlay ? View.INVISIBLE : View.VISIBLE);
		return row;
	}
}
