/*
 * Shows purchasable gifts, each held as a CurrentUser record, as rows with image, name,
 * description and price in gold. It keeps a private copy of the list and refreshes that copy in
 * place through setGifts.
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
import com.telnorix.perdateenhance.model.CurrentUser;

import java.util.ArrayList;
import java.util.List;

public class RealGiftAdapter extends BaseAdapter {
	
	private Context context;
	
	private List<CurrentUser> gifts;

	static class RealGiftViewHolder {
		ImageView image;
		TextView name;
		TextView description;
		TextView price;
	}
	public RealGiftAdapter(Context context,List<CurrentUser> gifts){
		this.context = context;
	    // Copied into a new list, so the caller's later edits do not change what is shown; a null
	    // argument throws in addAll.
	    this.gifts = new ArrayList<CurrentUser>();
	    this.gifts.addAll(gifts);
	}
    /**
     * Clears and refills the same list object, then redraws.
     */
    public void setGifts(List<CurrentUser> gifts){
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
		return gifts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RealGiftViewHolder holder;
		
		// All four views are looked up once when a row is inflated; recycled rows reuse them
		// through the tag.
		if (convertView != null) {
			holder = (RealGiftViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(context, R.layout.real_gift_adapter, null);
			
			holder = new RealGiftViewHolder();
			
			holder.image = (ImageView) convertView.findViewById(R.id.iv_real_gift_image);
			holder.name = (TextView) convertView.findViewById(R.id.tv_real_gift_name);
			holder.description = (TextView) convertView.findViewById(R.id.tv_real_gift_description);
			holder.price = (TextView) convertView.findViewById(R.id.tv_real_gift_price);
			
			convertView.setTag(holder);
		}
		String url = gifts.get(position).getImageUrl();
		// A null or blank URL falls back to defaultAvatarUri; the image is centre-cropped.
		Contants.imageLoader.defaultImage(R.drawable.error).loadImage(url==null||url.trim().equals("")?Contants.defaultAvatarUri:url, holder.image, ScaleType.CENTER_CROP, ScaleType.CENTER_CROP);
		holder.name.setText(gifts.get(position).getName());
		holder.description.setText(gifts.get(position).getDescription());
		// " Gold" is appended to the price as returned, so a price of 50 shows as "50 Gold".
		holder.price.setText(gifts.get(position).getPrice()+" Gold");
		return convertView;
	}

}
