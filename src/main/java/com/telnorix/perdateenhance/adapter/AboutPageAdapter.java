package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnorix.perdateenhance.R;

/**
 * Single-item adapter that shows another user's "about" page, read only. It uses the same page
 * as AboutPageAdapter2 but hides the edit icons and opens no editor, and the number line
 * (other_page_text_03) shows values[13], the user's simpleId, instead of the own Contants.userSimpleId.
 */
public class AboutPageAdapter extends BaseAdapter {
	private static final int[] TEXT_IDS = { R.id.other_page_text_1, R.id.other_page_text_2,
			R.id.other_page_text_3, R.id.other_page_text_4, R.id.other_page_text_5,
			R.id.other_page_text_6, R.id.other_page_text_7, R.id.other_page_text_8,
			R.id.other_page_text_9, R.id.other_page_text_10, R.id.other_page_text_11,
			R.id.other_page_text_12, R.id.other_page_text_13 };
	private static final int[] EDIT_IMG_IDS = { R.id.person_page_edit_img1,
			R.id.person_page_edit_img2, R.id.person_page_edit_img3, R.id.person_page_edit_img4,
			R.id.person_page_edit_img5, R.id.person_page_edit_img6, R.id.person_page_edit_img7,
			R.id.person_page_edit_img8, R.id.person_page_edit_img9, R.id.person_page_edit_img10,
			R.id.person_page_edit_img11, R.id.person_page_edit_img12, R.id.person_page_edit_img13 };

	private LayoutInflater inflater;
	/**
	 * 14 entries: values[0] to values[12] go to the text views numbered 1 to 13, values[13] to
	 * other_page_text_03.
	 */
	private String[] values;

	public AboutPageAdapter(Context context, String[] values) {
		this.inflater = LayoutInflater.from(context);
		this.values = values;
	}

	public void setAboutTexts(String[] values) {
		this.values = values;
		notifyDataSetChanged();
	}

	/**
	 * The whole page is one list item.
	 */
	public int getCount() {
		return 1;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View aboutPage = inflater.inflate(R.layout.activity_self_page_about, null);
		// As in AboutPageAdapter2, a null or empty value leaves the layout's default text.
		for (int i = 0; i < TEXT_IDS.length; i++) {
			if (values[i] != null && values[i].length() > 0) {
				((TextView) aboutPage.findViewById(TEXT_IDS[i])).setText(values[i]);
			}
			aboutPage.findViewById(EDIT_IMG_IDS[i]).setVisibility(View.INVISIBLE);
		}
		((TextView) aboutPage.findViewById(R.id.other_page_text_03)).setText(values[13]);
		return aboutPage;
	}
}
