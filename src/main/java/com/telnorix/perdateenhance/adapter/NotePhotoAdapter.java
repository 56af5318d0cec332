package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;

import java.util.List;

/**
 * The image grid of a note with more than one image; one cell per image URL. Taps are handled by
 * the grid's listener in NoteAdapter2.
 */
public class NotePhotoAdapter extends BaseAdapter {

	private Context context;
	private List<String> urls;

	public NotePhotoAdapter(Context context, List<String> urls) {
		this.context = context;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.ablum_grid_adpter, null);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.iv_grid_photo);
		Contants.imageLoader.defaultImage(R.drawable.new_default)
				.loadImage(urls.get(position), image, ScaleType.CENTER_CROP, ScaleType.CENTER_CROP);
		return convertView;
	}
}
