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
import com.telnorix.perdateenhance.model.Label;
import com.telnorix.perdateenhance.model.SectionGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * AblumActivity's album grid: one cell per album with its first photo as cover and its name. The
 * built-in albums (subtitles "1" and "2") are named like AblumActivity.showPhotos names them.
 * Clicks are handled by the activity; in delete mode every album but the two built-in ones shows
 * a check mark that setSelectedIndex toggles.
 */
public class AlbumAdapter extends BaseAdapter {

	private Context context;
	private List<SectionGroup> albums;
	/** Whose albums these are; an own empty album shows the upload image as cover. */
	private String userId;
	private boolean showDelete = false;
	private List<Integer> selected = new ArrayList<Integer>();

	public AlbumAdapter(Context context, List<SectionGroup> albums, String userId) {
		this.context = context;
		this.albums = albums;
		this.userId = userId;
	}

	public void setAlbums(List<SectionGroup> albums) {
		this.albums = albums;
		notifyDataSetChanged();
	}

	/**
	 * Selects the album at index, or unselects it when it is already selected. A negative index
	 * (the activity passes -10) clears every selection.
	 */
	public void setSelectedIndex(int index) {
		if (index < 0) {
			selected.clear();
		} else if (selected.contains(index)) {
			selected.remove(Integer.valueOf(index));
		} else {
			selected.add(index);
		}
		notifyDataSetChanged();
	}

	public void setShowDelete(boolean showDelete) {
		this.showDelete = showDelete;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.album_item, null);
		}
		ImageView cover = (ImageView) convertView.findViewById(R.id.iv_album_cover);
		ImageView check = (ImageView) convertView.findViewById(R.id.iv_album_select);
		TextView name = (TextView) convertView.findViewById(R.id.tv_album_name);
		SectionGroup album = albums.get(position);

		if ("1".equals(album.getSubtitle())) {
			name.setText(R.string.defaultalbum);
		} else if ("2".equals(album.getSubtitle())) {
			name.setText(R.string.icon);
		} else {
			name.setText(album.getTitle());
		}

		// The cover is the first real photo; the "20141314" add cell is skipped.
		String url = null;
		for (Label photo : album.getItems()) {
			if (!"20141314".equals(photo.getId())) {
				url = photo.getUrl();
				break;
			}
		}
		if (url != null) {
			Contants.imageLoader.defaultImage(R.drawable.error)
					.loadImage(url, cover, ScaleType.CENTER_CROP, ScaleType.CENTER_CROP);
		} else if (userId.equals(Contants.genderMaleValue)) {
			cover.setImageResource(R.drawable.upload_photo);
		} else {
			cover.setImageResource(R.drawable.new_default);
		}

		if (showDelete && position > 1) {
			check.setVisibility(View.VISIBLE);
			check.setImageResource(selected.contains(position) ? android.R.drawable.checkbox_on_background
					: android.R.drawable.checkbox_off_background);
		} else {
			check.setVisibility(View.GONE);
		}
		return convertView;
	}
}
