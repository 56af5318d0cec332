/*
 * Renders a profile "about" page as the one row of a list. getView inflates a new layout on each
 * call. It fills thirteen text fields from the values array, shows Contants.userSimpleId in a
 * separate field, and shows or hides each row's edit hint image depending on whether that value is
 * filled. The clickable rows all report to onClick, which maps the tapped row to an item index and
 * starts InfoActivity for a result. Both paths read the same values array, so setValues replaces
 * it and forces a redraw.
 */
package com.telnorix.perdateenhance.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.activity.InfoActivity;

public class AboutPageAdapter2 extends BaseAdapter implements OnClickListener {
	/**
	 * Must be a FragmentActivity, because onClick casts it to one to start InfoActivity for a
	 * result.
	 */
	private Context context;
	private LayoutInflater inflater;
	/**
	 * getView reads indexes 0 to 12 and onClick reads 0, 9 and 11, so the array needs at least 13
	 * entries. A shorter array throws ArrayIndexOutOfBoundsException while drawing.
	 */
	private String[] values;

	public AboutPageAdapter2(Context context, String[] values) {
		this.inflater = LayoutInflater.from(context);
		this.values = values;
		this.context = context;
	}
	/**
	 * Swaps the array reference and notifies the list, which calls getView again and rebuilds the
	 * whole page from the new values.
	 */
	public void setValues(String[] values){
		this.values = values;
		this.notifyDataSetChanged();
	}

	/**
	 * The whole page is a single item whatever the length of values, so getView is only asked for
	 * position 0.
	 */
	public int getCount() {
		return 1;
	}

	/**
	 * No per-position object is exposed; the page content lives only in values.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new page is inflated on every call. The texts, icon states
		// and listeners below therefore apply only to this new view.
		View aboutPage = inflater.inflate(
				R.layout.activity_self_page_about, null);

		TextView tv1 = (TextView) aboutPage.findViewById(R.id.other_page_text_1);
		TextView tv2 = (TextView) aboutPage.findViewById(R.id.other_page_text_2);
		TextView tv03 = (TextView) aboutPage
				.findViewById(R.id.other_page_text_03);
		TextView tv3 = (TextView) aboutPage.findViewById(R.id.other_page_text_3);
		TextView tv4 = (TextView) aboutPage.findViewById(R.id.other_page_text_4);
		TextView tv5 = (TextView) aboutPage.findViewById(R.id.other_page_text_5);
		TextView tv6 = (TextView) aboutPage.findViewById(R.id.other_page_text_6);
		TextView tv7 = (TextView) aboutPage.findViewById(R.id.other_page_text_7);
		TextView tv8 = (TextView) aboutPage.findViewById(R.id.other_page_text_8);
		TextView tv9 = (TextView) aboutPage.findViewById(R.id.other_page_text_9);
		TextView tv10 = (TextView) aboutPage
				.findViewById(R.id.other_page_text_10);
		TextView tv11 = (TextView) aboutPage
				.findViewById(R.id.other_page_text_11);
		TextView tv12 = (TextView) aboutPage
				.findViewById(R.id.other_page_text_12);
		TextView tv13 = (TextView) aboutPage
				.findViewById(R.id.other_page_text_13);

		RelativeLayout re1 = (RelativeLayout) aboutPage.findViewById(R.id.other_page_edit_1);
		RelativeLayout re3 = (RelativeLayout) aboutPage.findViewById(R.id.other_page_edit_3);
		RelativeLayout re4 = (RelativeLayout) aboutPage.findViewById(R.id.other_page_edit_4);
		RelativeLayout re5 = (RelativeLayout) aboutPage.findViewById(R.id.other_page_edit_5);
		RelativeLayout re6 = (RelativeLayout) aboutPage.findViewById(R.id.other_page_edit_6);
		RelativeLayout re7 = (RelativeLayout) aboutPage.findViewById(R.id.other_page_edit_7);
		RelativeLayout re8 = (RelativeLayout) aboutPage.findViewById(R.id.other_page_edit_8);
		RelativeLayout re9 = (RelativeLayout) aboutPage.findViewById(R.id.other_page_edit_9);
		RelativeLayout re10 = (RelativeLayout) aboutPage.findViewById(R.id.other_page_edit_10);
		RelativeLayout re11 = (RelativeLayout) aboutPage.findViewById(R.id.other_page_edit_11);
		RelativeLayout re12 = (RelativeLayout) aboutPage.findViewById(R.id.other_page_edit_12);
		RelativeLayout re13 = (RelativeLayout) aboutPage.findViewById(R.id.other_page_edit_13);

		// This field shows the shared user id from Contants and is not taken from values. Because
		// of it, values[2] lands in tv3 and not in tv03.
		tv03.setText(Contants.userSimpleId);
		// Each block below follows one rule. A non-null, non-empty value is written into its text
		// view and its edit hint image is set INVISIBLE, which keeps its space in the layout. A
		// null or empty value leaves the inflated text and shows the image. For example, values[0]
		// = "" makes person_page_edit_img1 visible.
		if (values[0] != null && values[0].length() > 0) {
			tv1.setText(values[0]);
			aboutPage.findViewById(R.id.person_page_edit_img1).setVisibility(
					View.INVISIBLE);
		} else
			aboutPage.findViewById(R.id.person_page_edit_img1).setVisibility(
					View.VISIBLE);
		if (values[1] != null && values[1].length() > 0) {
			tv2.setText(values[1]);
			aboutPage.findViewById(R.id.person_page_edit_img2).setVisibility(
					View.INVISIBLE);
		} else
			aboutPage.findViewById(R.id.person_page_edit_img2).setVisibility(
					View.VISIBLE);
		if (values[2] != null && values[2].length() > 0) {
			tv3.setText(values[2]);
			aboutPage.findViewById(R.id.person_page_edit_img3).setVisibility(
					View.INVISIBLE);
		} else
			aboutPage.findViewById(R.id.person_page_edit_img3).setVisibility(
					View.VISIBLE);
		if (values[3] != null && values[3].length() > 0) {
			tv4.setText(values[3]);
			aboutPage.findViewById(R.id.person_page_edit_img4).setVisibility(
					View.INVISIBLE);
		} else
			aboutPage.findViewById(R.id.person_page_edit_img4).setVisibility(
					View.VISIBLE);
		if (values[4] != null && values[4].length() > 0) {
			tv5.setText(values[4]);
			aboutPage.findViewById(R.id.person_page_edit_img5).setVisibility(
					View.INVISIBLE);
		} else
			aboutPage.findViewById(R.id.person_page_edit_img5).setVisibility(
					View.VISIBLE);
		if (values[5] != null && values[5].length() > 0) {
			tv6.setText(values[5]);
			aboutPage.findViewById(R.id.person_page_edit_img6).setVisibility(
					View.INVISIBLE);
		} else
			aboutPage.findViewById(R.id.person_page_edit_img6).setVisibility(
					View.VISIBLE);
		if (values[6] != null && values[6].length() > 0) {
			tv7.setText(values[6]);
			aboutPage.findViewById(R.id.person_page_edit_img7).setVisibility(
					View.INVISIBLE);
		} else
			aboutPage.findViewById(R.id.person_page_edit_img7).setVisibility(
					View.VISIBLE);
		if (values[7] != null && values[7].length() > 0) {
			tv8.setText(values[7]);
			aboutPage.findViewById(R.id.person_page_edit_img8).setVisibility(
					View.INVISIBLE);
		} else
			aboutPage.findViewById(R.id.person_page_edit_img8).setVisibility(
					View.VISIBLE);
		if (values[8] != null && values[8].length() > 0) {
			tv9.setText(values[8]);
			aboutPage.findViewById(R.id.person_page_edit_img9).setVisibility(
					View.INVISIBLE);
		} else
			aboutPage.findViewById(R.id.person_page_edit_img9).setVisibility(
					View.VISIBLE);
		if (values[9] != null && values[9].length() > 0) {
			tv10.setText(values[9]);
			aboutPage.findViewById(R.id.person_page_edit_img10).setVisibility(
					View.INVISIBLE);
		} else
			aboutPage.findViewById(R.id.person_page_edit_img10).setVisibility(
					View.VISIBLE);
		if (values[10] != null && values[10].length() > 0) {
			tv11.setText(values[10]);
			aboutPage.findViewById(R.id.person_page_edit_img11).setVisibility(
					View.INVISIBLE);
		} else
			aboutPage.findViewById(R.id.person_page_edit_img11).setVisibility(
					View.VISIBLE);
		if (values[11] != null && values[11].length() > 0) {
			tv12.setText(values[11]);
			aboutPage.findViewById(R.id.person_page_edit_img12).setVisibility(
					View.INVISIBLE);
		} else
			aboutPage.findViewById(R.id.person_page_edit_img12).setVisibility(
					View.VISIBLE);
		if (values[12] != null && values[12].length() > 0) {
			tv13.setText(values[12]);
			aboutPage.findViewById(R.id.person_page_edit_img13).setVisibility(
					View.INVISIBLE);
		} else
			aboutPage.findViewById(R.id.person_page_edit_img13).setVisibility(
					View.VISIBLE);

		// Twelve rows share this adapter as their listener, and onClick tells them apart by view
		// id.
		re1.setOnClickListener(this);
		re3.setOnClickListener(this);
		re4.setOnClickListener(this);
		re5.setOnClickListener(this);
		re6.setOnClickListener(this);
		re7.setOnClickListener(this);
		re8.setOnClickListener(this);
		re9.setOnClickListener(this);
		re10.setOnClickListener(this);
		re11.setOnClickListener(this);
		re12.setOnClickListener(this);
		re13.setOnClickListener(this);

		return aboutPage;
	}

	@Override
	public void onClick(View v) {
		// Starts at 0, so an id that matches no case falls to default and still opens InfoActivity
		// with item 0.
		int thisPage = 0;
		// While the shared page state equals loadStateFailed, taps are dropped and no activity
		// starts.
		if (Contants.currentPageIndex == Contants.loadStateFailed) {
			return;
		}
		// Each case sets the zero-based index, one less than the row number, which is the same
		// index getView uses into values. For example, other_page_edit_5 gives 4.
		switch (v.getId()) {
		case R.id.other_page_edit_1:
			// Rows 1, 10 and 12 also pass their current value on through
			// Contants.tappedRowValue. Other rows leave that field as it was.
			Contants.tappedRowValue = values[0];
			thisPage = 0;
			break;
		case R.id.other_page_edit_3:
			thisPage = 2;
			break;
		case R.id.other_page_edit_4:
			thisPage = 3;
			break;
		case R.id.other_page_edit_5:
			thisPage = 4;
			break;
		case R.id.other_page_edit_6:
			thisPage = 5;
			break;
		case R.id.other_page_edit_7:
			thisPage = 6;
			break;
		case R.id.other_page_edit_8:
			thisPage = 7;
			break;
		case R.id.other_page_edit_9:
			thisPage = 8;
			break;
		case R.id.other_page_edit_10:
			Contants.tappedRowValue = values[9];
			thisPage = 9;
			break;
		case R.id.other_page_edit_11:
			thisPage = 10;
			break;
		case R.id.other_page_edit_12:
			Contants.tappedRowValue = values[11];
			thisPage = 11;
			break;
		case R.id.other_page_edit_13:
			thisPage = 12;
			break;
		default:
			break;
		}
		// The index travels as the int extra "ITEM". The result comes back to the hosting
		// FragmentActivity under request code 102, so that activity's result handler must expect
		// this code.
		Intent intent = new Intent(context, InfoActivity.class);
		intent.putExtra("ITEM", thisPage);
		((android.support.v4.app.FragmentActivity) context)
				.startActivityForResult(intent, 102);
	}
}
