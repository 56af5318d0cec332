/*
 * Drives an expandable list whose groups are Badge entries. Children are Account lists looked up
 * in childrenByGroup by the group's title. A child row shows an avatar URL read from getPassword,
 * an online or offline icon from isVerified and a name from getPhone cut to eight characters.
 * updateData swaps in new groups and friends and resets the map. toggleGroupIcon flips
 * Contants.videoCount between 0 and 1 and repaints the icon on the rows on screen.
 */
package com.telnorix.perdateenhance.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.Account;
import com.telnorix.perdateenhance.model.Badge;
import com.telnorix.perdateenhance.util.ImageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendListAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	private List<Badge> groups;
	private List<Account> friends;
	/**
	 * Keyed by group title, so groups with the same title share one child list, and a title with
	 * no entry counts as having no children.
	 */
	private Map<String, List<Account>> childrenByGroup;
	private ExpandableListView listView;

	public FriendListAdapter(Activity activity, ExpandableListView listView,
			List<Badge> groups, List<Account> friends) {
		this.activity = activity;
		this.groups = groups;
		this.listView = listView;
		// The friends argument is not stored here, and the map starts empty.
		childrenByGroup = new HashMap<String, List<Account>>();
	}

	public void updateData(List<Badge> groups, List<Account> friends) {
		this.groups = groups;
		this.friends = friends;
		// A fresh empty map drops every child list kept for the old titles.
		childrenByGroup = new HashMap<String, List<Account>>();
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return (childrenByGroup.get(groups.get(groupPosition).getTitle()) != null) ? childrenByGroup
				.get(groups.get(groupPosition).getTitle()).size()
				: 0;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Throws if the title has no entry, so call it only for children that getChildrenCount
		// counted.
		return childrenByGroup.get(groups.get(groupPosition).getTitle()).get(
				childPosition);
	}

	public void toggleGroupIcon() {
		// Any value other than 1, including the starting value, leads to groupname1 and stores 1.
		if (Contants.videoCount == 1) {
			setGroupIcon(R.drawable.groupname0);
			Contants.videoCount = 0;
		} else {
			setGroupIcon(R.drawable.groupname1);
			Contants.videoCount = 1;
		}
	}

	private void setGroupIcon(int resId) {
		// Only rows attached to the list at the time are repainted; getGroupView never sets this
		// background, so rows inflated later keep their layout default.
		for (int i = 0; i < listView.getChildCount(); i++) {
			View icon = listView.getChildAt(i).findViewById(R.id.iv_friend_list);
			if (icon != null) {
				icon.setBackgroundResource(resId);
			}
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		FriendGroupHolder holder;
		if (convertView != null) {
			holder = (FriendGroupHolder) convertView.getTag();
		} else {
			holder = new FriendGroupHolder();
			convertView = View.inflate(activity, R.layout.friendgroup, null);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.tv_friend_group_name);
			convertView.setTag(holder);
		}
		String name = groups.get(groupPosition).getTitle();
		holder.nameText.setText(name);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		FriendHolder holder;
		if (convertView != null) {
			holder = (FriendHolder) convertView.getTag();
		} else {
			convertView = View.inflate(activity, R.layout.friendlistadpter, null);
			holder = new FriendHolder();
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.iv_friend_list_head);
			holder.onlineIcon = (ImageView) convertView
					.findViewById(R.id.iv_friend_list_head_isonline);
			holder.offlineIcon = (ImageView) convertView
					.findViewById(R.id.iv_friend_list_head_isunonline);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.tv_friend_list_name);
			convertView.setTag(holder);
		}
		String avatarUrl = childrenByGroup.get(groups.get(groupPosition).getTitle()).get(childPosition)
				.getPassword();
		String imgUrl = avatarUrl;
		// A null or blank URL falls back to defaultMaleAvatarUri, and the pageman drawable shows
		// while loading.
		Contants.imageLoader.defaultImage(R.drawable.pageman).loadImage(
				avatarUrl == null
						|| avatarUrl.trim().equals("")? Contants.defaultMaleAvatarUri
						: imgUrl, holder.avatar, ScaleType.FIT_XY,
				ScaleType.FIT_XY);
		// Exactly one of the two icons is visible; the offline bitmap is decoded from the
		// resources on every bind.
		if (childrenByGroup.get(groups.get(groupPosition).getTitle()).get(childPosition)
				.isVerified()) {
			holder.onlineIcon.setVisibility(View.VISIBLE);
			holder.offlineIcon.setVisibility(View.INVISIBLE);
		} else {
			holder.offlineIcon.setImageBitmap(BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.unonline));
			holder.offlineIcon.setVisibility(View.VISIBLE);
			holder.onlineIcon.setVisibility(View.INVISIBLE);
		}
		String name = childrenByGroup.get(groups.get(groupPosition).getTitle()).get(childPosition)
				.getPhone();
		// getPhone must not return null. A ten-character "abcdefghij" becomes "abcdefgh...", while
		// eight characters or fewer are kept as they are.
		if (name.length() > 8) {
			name = name.substring(0, 8) + "...";
		}
		holder.nameText.setText(name);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Draws a filled oval on a new ARGB_8888 bitmap of the same size. SRC_IN then keeps source
	 * pixels only where the oval was drawn, so the corners turn transparent. A non-square input
	 * gives an ellipse, and the input bitmap is left unchanged.
	 */
	public Bitmap toCircleBitmap(Bitmap creatorIcon) {
		Bitmap output = Bitmap.createBitmap(creatorIcon.getWidth(),
				creatorIcon.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		final Rect rect = new Rect(0, 0, creatorIcon.getWidth(),
				creatorIcon.getHeight());
		final RectF rectF = new RectF(rect);
		canvas.drawOval(rectF, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		final Rect srcRect = new Rect(0, 0, creatorIcon.getWidth(),
				creatorIcon.getHeight());
		canvas.drawBitmap(creatorIcon, srcRect, rectF, paint);
		return output;
	}

	static class FriendHolder {
		ImageView avatar;
		ImageView onlineIcon;
		ImageView offlineIcon;
		TextView nameText;
	}

	static class FriendGroupHolder {
		TextView nameText;
	}

	/**
	 * Finds the view in listView whose tag equals the key and sets the bitmap on it. A null key, a
	 * null bitmap or no matching view does nothing.
	 */
	ImageUtil.OnBitmapLoadedListener imageCallback = new ImageUtil.OnBitmapLoadedListener() {

		@Override
		public void onBitmapLoaded(Bitmap bitmap, String key) {
			if (key != null) {
				ImageView imageView = (ImageView) listView.findViewWithTag(key);
				if (imageView != null && bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	};

}
