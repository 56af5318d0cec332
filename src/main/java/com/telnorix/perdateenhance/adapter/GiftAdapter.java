/*
 * Shows Attachment gifts as cells with an image and a gold amount. It copies the caller's list
 * into its own, so edits to the caller's list do not reach the adapter until setGifts copies them
 * again.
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
import com.telnorix.perdateenhance.model.Attachment;

import java.util.ArrayList;
import java.util.List;

public class GiftAdapter extends BaseAdapter {

	public Context context;

	/**
	 * Public, so outside code can change the list directly; such changes show only after
	 * notifyDataSetChanged.
	 */
	public List<Attachment> gifts;
	

	public GiftAdapter(Context context, List<Attachment> gifts) {
		this.context = context;
		// Copied into a new list; a null argument throws NullPointerException in addAll.
		this.gifts = new ArrayList<Attachment>();
		this.gifts.addAll(gifts);
	}
	
	/**
	 * Refills the same list object in place and then redraws.
	 */
	public void setGifts(List<Attachment> gifts){
		this.gifts.clear();
		this.gifts.addAll(gifts);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return gifts.size();
	}

	@Override
	public Object getItem(int position) {
		return gifts.get(position);//gift
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GiftViewHolder holder;

		// A recycled cell brings its holder, so findViewById runs only for newly inflated cells.
		if (convertView != null) {
			holder = (GiftViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(context, R.layout.gift_adapter, null);

			holder = new GiftViewHolder();
			convertView.setTag(holder);

			holder.image = (ImageView) convertView.findViewById(R.id.iv_gift);
			holder.gold = (TextView) convertView.findViewById(R.id.tv_gift_gold);
		}
		String url = gifts.get(position).getImageUrl();
		// A null or blank URL falls back to defaultAvatarUri, and the image is fitted centred.
		Contants.imageLoader
				.defaultImage(R.drawable.error)
				.loadImage(
						url == null || url.trim().equals("") ? Contants.defaultAvatarUri
								: url, holder.image,
						ScaleType.FIT_CENTER, ScaleType.FIT_CENTER);

		holder.gold.setText(gifts.get(position).getGold());
		return convertView;
	}

	static class GiftViewHolder {
		public ImageView image;
		public TextView gold;
	}
}
