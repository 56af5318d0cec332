/*
 * Feeds a list of gift entries to an Android list or grid, drawing each entry as an image with a
 * gold amount beside it. The adapter keeps its own copy of the entries, and updateItems swaps that
 * copy's contents and asks attached views to redraw. getView recycles row views through a holder
 * stored in the view tag. Each row is inflated once, and later binds only reset its image and
 * text.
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
import com.telnorix.perdateenhance.model.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class GiftAdapter2 extends BaseAdapter {

	public Context context = null;
	public List<GeoPoint> items;

	/**
	 * Copying into a new list means later changes to the caller's list do not reach the adapter
	 * until updateItems is called.
	 */
	public GiftAdapter2(Context context, List<GeoPoint> items) {

		this.context = context;
		this.items = new ArrayList<GeoPoint>();
		this.items.addAll(items);
	}

	/**
	 * Clearing and refilling the same list keeps the adapter's list object stable while the
	 * attached views reload from it.
	 */
	public void updateItems(List<GeoPoint> items) {

		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class GiftViewHolder {
		public ImageView giftIcon;
		public TextView goldText;
		public ImageView badgeIcon;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		GiftViewHolder viewHolder = null;
		// A recycled view already carries the holder that was put in its tag when it was first
		// inflated below.
		if (view != null) {
			viewHolder = (GiftViewHolder) view.getTag();
		} else {
			view = View.inflate(this.context, R.layout.gift_adapter, null);
			viewHolder = new GiftViewHolder();
			view.setTag(viewHolder);

			viewHolder.giftIcon = (ImageView) view.findViewById(R.id.iv_gift);
			viewHolder.goldText = (TextView) view.findViewById(R.id.tv_gift_gold);
		}
		// The entry's label is the image address. A null or blank label falls back to the shared
		// default avatar, with the error drawable passed as the default image.
		String headUrl = items.get(position).getLabel();
		Contants.imageLoader.defaultImage(R.drawable.error).loadImage(headUrl == null || headUrl.trim().equals("") ? Contants.defaultAvatarUri
				: headUrl, viewHolder.giftIcon, ScaleType.FIT_CENTER, ScaleType.FIT_CENTER);
		// The longitude value is shown as the gold amount, so 50 becomes "50 G".
		viewHolder.goldText.setText(items.get(position).getLongitude() + " G");
		return view;
	}
}
