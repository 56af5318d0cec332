/*
 * Lays out the frames of one sticker folder in rows of four. getCount rounds count up to whole
 * rows, and getView maps row p to frames 4p through 4p+3, loading each from stickerServerUrl +
 * folder + "/" + n + ".gif". Slots past the last frame are hidden.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;

public class FaceMallInfoAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private String folder;
	private int count;
	/**
	 * Row width, also used by getCount; getView multiplies by a literal 4, so the two must change
	 * together.
	 */
	private int columns = 4;

	public FaceMallInfoAdapter(Context context, String folder, int count) {
		this.inflater = LayoutInflater.from(context);
		this.count = count;
		this.folder = folder;
	}

	@Override
	public int getCount() {
		// Ceiling division: count 10 gives 2 + 1 = 3 rows, count 8 gives 2 and count 0 gives none.
		int result = (count % columns) > 0 ? (count / columns + 1)
				: (count / columns);
		return result;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int index = position * 4;
		FaceMallInfoHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.facemall_info_item, null);
			holder = new FaceMallInfoHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (FaceMallInfoHolder) convertView.getTag();
		}
		// Frame n of the folder is stickerServerUrl + folder + "/" + n + ".gif".
		String imgUrl1 = Contants.stickerServerUrl + folder + "/" + index + ".gif";
		String imgUrl2 = Contants.stickerServerUrl + folder + "/" + (index + 1)
				+ ".gif";
		String imgUrl3 = Contants.stickerServerUrl + folder + "/" + (index + 2)
				+ ".gif";
		String imgUrl4 = Contants.stickerServerUrl + folder + "/" + (index + 3)
				+ ".gif";
		String imgUrl11 =imgUrl1;
		// Frame index is always loaded, because any row below getCount holds at least one frame.
		Contants.imageLoader.defaultImage(R.drawable.error).loadImage(
				imgUrl11 == null || imgUrl1.trim().equals("") ? Contants.defaultAvatarUri
						: imgUrl11, holder.image1, ScaleType.FIT_XY,
				ScaleType.FIT_XY);
		Log.i("jdoe", position + "");
		// The branch depends on how many frames remain. With count 10, row 2 has index 8: 11 and
		// 10 are not below 10 but 9 is, so frames 8 and 9 show and slots 3 and 4 are hidden.
		if ((index + 3) < count) {
			Contants.imageLoader.defaultImage(R.drawable.error).loadImage(
					imgUrl2 == null || imgUrl2.trim().equals("") ? Contants.defaultAvatarUri
							: imgUrl2, holder.image2, ScaleType.FIT_XY,
					ScaleType.FIT_XY);

			Contants.imageLoader.defaultImage(R.drawable.error).loadImage(
					imgUrl3 == null || imgUrl3.trim().equals("") ? Contants.defaultAvatarUri
							: imgUrl3, holder.image3, ScaleType.FIT_XY,
					ScaleType.FIT_XY);

			Contants.imageLoader.defaultImage(R.drawable.error).loadImage(
					imgUrl4 == null || imgUrl4.trim().equals("") ? Contants.defaultAvatarUri
							: imgUrl4, holder.image4, ScaleType.FIT_XY,
					ScaleType.FIT_XY);
			// image1 is left as it is here; every other branch sets it visible, so a recycled row
			// never keeps it hidden.
			holder.image2.setVisibility(View.VISIBLE);
			holder.image3.setVisibility(View.VISIBLE);
			holder.image4.setVisibility(View.VISIBLE);
		} else if ((index + 2) < count) {
			Contants.imageLoader.defaultImage(R.drawable.error).loadImage(
					imgUrl2 == null || imgUrl2.trim().equals("") ? Contants.defaultAvatarUri
							: imgUrl2, holder.image2, ScaleType.FIT_XY,
					ScaleType.FIT_XY);

			Contants.imageLoader.defaultImage(R.drawable.error).loadImage(
					imgUrl3 == null || imgUrl3.trim().equals("") ? Contants.defaultAvatarUri
							: imgUrl3, holder.image3, ScaleType.FIT_XY,
					ScaleType.FIT_XY);
			holder.image1.setVisibility(View.VISIBLE);
			holder.image2.setVisibility(View.VISIBLE);
			holder.image3.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the empty slot's space, so partial rows stay
			// aligned with full ones.
			holder.image4.setVisibility(View.INVISIBLE);
		} else if ((index + 1) < count) {
			Contants.imageLoader.defaultImage(R.drawable.error).loadImage(
					imgUrl2 == null || imgUrl2.trim().equals("") ? Contants.defaultAvatarUri
							: imgUrl2, holder.image2, ScaleType.FIT_XY,
					ScaleType.FIT_XY);
			holder.image1.setVisibility(View.VISIBLE);
			holder.image2.setVisibility(View.VISIBLE);
			holder.image3.setVisibility(View.INVISIBLE);
			holder.image4.setVisibility(View.INVISIBLE);
		} else {
			holder.image1.setVisibility(View.VISIBLE);
			holder.image2.setVisibility(View.INVISIBLE);
			holder.image3.setVisibility(View.INVISIBLE);
			holder.image4.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	public static class FaceMallInfoHolder {
		public ImageView image1;
		public ImageView image2;
		public ImageView image3;
		public ImageView image4;

		public FaceMallInfoHolder(View view) {
			image1 = (ImageView) view.findViewById(R.id.facemallinfo_item_img1);
			image2 = (ImageView) view.findViewById(R.id.facemallinfo_item_img2);
			image3 = (ImageView) view.findViewById(R.id.facemallinfo_item_img3);
			image4 = (ImageView) view.findViewById(R.id.facemallinfo_item_img4);
		}
	}
}
