/*
 * Serves one page of a paged face grid. It copies at most 21 entries starting at pageIndex * 21
 * from data, so page 2 takes entries 42 to 62 and a page past the end is empty. Each cell decodes
 * the drawable resource id stored under "pic".
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telnorix.perdateenhance.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FacePageAdapter extends BaseAdapter {
	public static final int PAGE_SIZE = 21;
	private Context context;
	private PackageManager packageManager;
	ArrayList<HashMap<String, Object>> items;

	public FacePageAdapter(Context context,
			ArrayList<HashMap<String, Object>> data, int pageIndex) {
		this.context = context;
		this.packageManager = context.getPackageManager();
		items = new ArrayList<HashMap<String, Object>>();
		// The bounds check on data.size() keeps a short last page from reading past the end.
		int start = pageIndex * PAGE_SIZE;
		
		int end = start + PAGE_SIZE;
		for (int i = start; i < data.size() && i < end; i++) {
			items.add(data.get(i));
		}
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.face_items, parent, false);
		}

		HashMap<String, Object> map = items.get(position);
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.iv_gvItem);
		// "pic" must hold an Integer resource id, or the cast or the unboxing throws. The bitmap
		// is decoded again on every bind.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				((Integer) map.get("pic")).intValue());
		imageView.setImageBitmap(bitmap);

		return convertView;
	}
}
