package com.telnorix.perdateenhance.adapter;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView.ScaleType;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.activity.NoteActivity;
import com.telnorix.perdateenhance.model.Session;
import com.telnorix.perdateenhance.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The news feed's note list. Rows are drawn by NoteAdapter2, which shows one user's avatar,
 * country and presence on every row (OtherPageActivity's user); here each row shows its own
 * author instead. NoteActivity builds the author as (id, name, active "1"/"0", null, icon, age,
 * country, null), so the gender slot holds the active flag and the man default avatar is used.
 */
public class NoteAdapter extends NoteAdapter2 {

	private List<Session> notes = new ArrayList<Session>();

	public NoteAdapter(NoteActivity activity, List<Session> list, Handler handler) {
		super(activity, list, handler);
		notes.addAll(list);
	}

	/**
	 * Replaces every row with the new list and redraws.
	 */
	public void setNotes(List<Session> list) {
		notes.clear();
		notes.addAll(list);
		refresh(list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		NoteViewHolder holder = (NoteViewHolder) row.getTag();
		UserInfo author = notes.get(position).getUser();
		String icon = author.getAvatarUrl();
		Contants.imageLoader.defaultImage(R.drawable.pageman)
				.loadImage(icon == null || icon.trim().equals("") ? Contants.defaultMaleAvatarUri : icon,
						holder.avatar, ScaleType.FIT_XY, ScaleType.FIT_XY);
		holder.addressText.setText(author.getAddress());
		boolean online = "1".equals(author.getPhone());
		holder.onlineBadge.setVisibility(online ? View.VISIBLE : View.INVISIBLE);
		holder.offlineBadge.setVisibility(online ? View.INVISIBLE : View.VISIBLE);
		return row;
	}
}
