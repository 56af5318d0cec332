/*
 * Backs an emoji picker grid in which each cell shows an ItemInfo drawable, the delete key, or a
 * blank. getView and getItem read only the emoji list supplied by the first constructor. A view
 * holder keeps each cell's original background so it can be restored after recycling.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.ItemInfo;

import java.util.List;

public class FaceAdapter extends BaseAdapter {
	class FaceViewHolder {
		public ImageView image;
		/**
		 * Captured from the freshly inflated cell, so a recycled cell that was blanked can get its
		 * background back when it later shows a real emoji.
		 */
		public Drawable background;
	}

	private int count = 0;
	private List<ItemInfo> emojis;
	private List<String> faceNames;
	private LayoutInflater inflater;

	public FaceAdapter(Context context, List<ItemInfo> datas) {

		inflater = LayoutInflater.from(context);
		emojis = datas;
		// count is fixed here, so getCount does not follow later changes to the list.
		count = datas.size();
	}
	public FaceAdapter(Context context, List<String> names, int count) {

		inflater = LayoutInflater.from(context);
		faceNames = names;
		this.count = names.size();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return emojis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemInfo item = emojis.get(position);

		FaceViewHolder holder;
		if (convertView == null) {
			holder = new FaceViewHolder();
			convertView = inflater.inflate(R.layout.face_items, null);
			holder.background = convertView.getBackground();
			convertView.setTag(holder);
		} else {
			holder = (FaceViewHolder) convertView.getTag();
		}
		// Looked up on every call, not only when the cell is inflated.
		holder.image = (ImageView) convertView.findViewById(R.id.iv_gvItem);
		// Three cases. The delete icon id is shown with no background. A blank name gives an empty
		// cell with neither background nor image. Otherwise the saved background is restored and
		// the item is stored as the image's tag. Every branch sets both the background and the
		// image, which clears leftovers from a recycled cell.
		if (item.getPosition() == R.drawable.face_del_icon) {
			convertView.setBackgroundDrawable(null);
			holder.image.setImageResource(item.getPosition());
		} else if (TextUtils.isEmpty(item.getName()))
		{
			convertView.setBackgroundDrawable(null);
			holder.image.setImageDrawable(null);
		} else {
			convertView.setBackgroundDrawable(holder.background);
			holder.image.setTag(item);
			holder.image.setImageResource(item.getPosition());
		}
		return convertView;
	}
}
