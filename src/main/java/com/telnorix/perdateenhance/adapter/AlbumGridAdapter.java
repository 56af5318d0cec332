/*
 * Feeds a photo grid from a list of Label entries. Cells are recycled through a view holder, and
 * each thumbnail is loaded through the shared Contants.imageLoader. setPhotos swaps the list and
 * redraws.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.Label;

import java.util.List;

public class AlbumGridAdapter extends BaseAdapter {

	private List<Label> photos;// photo urls

	private Context context;
	private GridView gridView;

	public AlbumGridAdapter(Context context, List<Label> photos,
			GridView gridView) {
		this.context = context;
		this.photos = photos;
		this.gridView = gridView;
	}

	@Override
	public int getCount() {
		// photos must be non-null; the grid shows exactly one cell per Label.
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Label at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumGridViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.ablum_grid_adpter,
					null);

			holder = new AlbumGridViewHolder(convertView);

			convertView.setTag(holder);
		} else {
			holder = (AlbumGridViewHolder) convertView.getTag();
		}
		// replaceAll turns every "_p" followed by digits into "_p80", so ".../a_p640.jpg" becomes
		// ".../a_p80.jpg". URLs without that pattern pass unchanged. getUrl must return non-null
		// here, because replaceAll runs before the blank check below.
		String url = photos.get(position).getUrl().replaceAll("_p\\d+", "_p80");
		// the placeholder entry shows the upload image
		if (("20141314").equals(photos.get(position).getId()))
			holder.image.setImageResource(R.drawable.upload_photo);
		else
			Contants.imageLoader
					.defaultImage(R.drawable.error)
					.loadImage(
							url == null || url.trim().equals("") ? Contants.defaultAvatarUri
									: url, holder.image,
							ScaleType.CENTER_CROP, ScaleType.CENTER_CROP);
		return convertView;
	}

	/**
	 * 设置数据
	 */
	public void setPhotos(List<Label> photos) {
		// Keeps the caller's list by reference, so later changes to it show after the next notify.
		this.photos = photos;
		notifyDataSetChanged();
	}

	class AlbumGridViewHolder {

		public ImageView image;

		public AlbumGridViewHolder(View convertView) {
			// Looked up once per inflated cell; recycled cells reuse this reference through the
			// tag.
			image = (ImageView) convertView.findViewById(R.id.iv_grid_photo);

		}

	}
}
