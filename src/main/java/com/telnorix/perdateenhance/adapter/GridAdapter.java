/*
 * Shows a grid of users built from Notification entries, each cell with a head image, an online or
 * offline marker and a name. The adapter holds its own copy of the entries, which updateItems
 * replaces in place before notifying the grid. Cells are recycled through a holder kept in each
 * view's tag. Every bind resets the image, both markers and the name, so a recycled cell never
 * shows a previous user's state.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.Notification;

import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends BaseAdapter {

	private Context context;
	private List<Notification> items;

	/**
	 * The entries are copied, so later edits to the caller's list are not seen until updateItems
	 * runs.
	 */
	public GridAdapter(List<Notification> items, Context context) {

		this.context = context;
		this.items = new ArrayList<Notification>();
		this.items.addAll(items);
	}

	public void updateItems(List<Notification> items) {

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

	/**
	 * Holds a cell's child views so they are looked up only once per inflated cell.
	 */
	static class GridViewHolder {

		ImageView headIcon;
		ImageView onlineIcon;
		ImageView offlineIcon;
		TextView nameText;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		GridViewHolder viewHolder = null;
		if (view != null) {
			viewHolder = (GridViewHolder) view.getTag();
		} else {
			view = View.inflate(context, R.layout.gridadapter, null);
			viewHolder = new GridViewHolder();
			view.setTag(viewHolder);

			viewHolder.headIcon = (ImageView) view.findViewById(R.id.iv_grid_head_image);
			viewHolder.onlineIcon = (ImageView) view.findViewById(R.id.iv_grid_isonline);
			viewHolder.offlineIcon = (ImageView) view.findViewById(R.id.iv_grid_isunonline);
			viewHolder.nameText = (TextView) view.findViewById(R.id.tv_grid_username);
		}

		// The icon URL is the avatar address, and a null or blank value uses the shared default
		// male avatar.
		String headUrl = items.get(position).getIconUrl();
		//加载头像；
		Contants.imageLoader.defaultImage(R.drawable.pageman).loadImage(headUrl == null || headUrl.trim().equals("") ? Contants.defaultMaleAvatarUri
				: headUrl, viewHolder.headIcon, ScaleType.FIT_XY, ScaleType.FIT_XY);

		// Only a badge count of exactly 1 means online; 0, 2 or any other count shows the offline
		// marker. INVISIBLE rather than GONE keeps both markers' space, so the cell layout does
		// not shift between states.
		if (items.get(position).getBadgeCount() == 1) {
			//加载在线
			viewHolder.onlineIcon.setVisibility(View.VISIBLE);
			viewHolder.offlineIcon.setVisibility(View.INVISIBLE);
		} else {
			//加载不在线；
			viewHolder.offlineIcon.setVisibility(View.VISIBLE);
			viewHolder.onlineIcon.setVisibility(View.INVISIBLE);
		}
		//显示名字：
		viewHolder.nameText.setText(items.get(position).getMessage());

		return view;
	}
}
