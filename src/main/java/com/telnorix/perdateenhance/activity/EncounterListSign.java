/*
 * Shows the same three liked, liked-me and match pages as the main screen, but as a plain
 * FragmentActivity with a back button instead of a sliding menu. It always opens on the first page
 * and gates the second and third pages on network type or load state, as the main screen does. The
 * cursor image slides under the tabs as pages scroll. Layout and views are set up only when
 * Contants.genderMaleValue is set; otherwise onStart opens SplashActivity and finishes.
 */
package com.telnorix.perdateenhance.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.FragmentListPagerAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class EncounterListSign extends FragmentActivity {
	private TextView tab1, tab2, tab3;
	private ImageView cursorView;

	private TextView titleView;
	private Button backButton;
	private ViewPager pager;

	/**
	 * Horizontal offset applied to the cursor image; initCursor always sets it to 0.
	 */
	private int offset;
	/**
	 * Cursor position in tab units, starting at 0 and fractional while a page is dragged.
	 */
	private float currentPosition;
	private int bitmapWidth;
	private int bitmapHeight;
	private int tabWidth;

	private ArrayList<Object> fragments;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a session no layout is set, and onStart then redirects.
		if (Contants.genderMaleValue != null) {
			setContentView(R.layout.encounter_list);
			initTabs();
			initViewPager();
			initCursor();
		}
	}

	private void initTabs() {
		tab1 = (TextView) findViewById(R.id.text1);
		tab2 = (TextView) findViewById(R.id.text2);
		tab3 = (TextView) findViewById(R.id.text3);

		titleView = (TextView) findViewById(R.id.tv_back_title);
		// The title starts on the first page's string because the pager always opens on page 0.
		titleView.setText(getResources().getString(R.string.whoilike));

		backButton = (Button) findViewById(R.id.bt_back_mean);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button only closes this screen.
				finish();	
			}
		});

		tab1.setOnClickListener(new SignTabClickListener(0));
		tab2.setOnClickListener(new SignTabClickListener(1));
		tab3.setOnClickListener(new SignTabClickListener(2));
	}

	/**
	 * 切换选项卡
	 */
	public class SignTabClickListener implements View.OnClickListener {
		private int tabIndex = 0;

		public SignTabClickListener(int i) {
			tabIndex = i;
		}

		@Override
		public void onClick(View v) {
			// Tab 0 always switches. Tabs 1 and 2 switch only with a positive network type or a
			// finished load; otherwise a toast and TypeActivity appear instead.
			if(tabIndex != 0){
				if(Contants.networkType > 0 || Contants.currentPageIndex == Contants.loadStateDone){
					pager.setCurrentItem(tabIndex);
				}else{
					Toast.makeText(Contants.appContext, R.string.updatemoreerror,
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(EncounterListSign.this, TypeActivity.class);
					startActivity(intent);
				}
			}else{
				pager.setCurrentItem(tabIndex);
			}
		}

	}

	private void initViewPager() {
		pager = (ViewPager) findViewById(R.id.vPager);
		fragments = new ArrayList<Object>();
		
		LikeFragment fmLike = new LikeFragment();
		LikeMeFragment fmLiked = new LikeMeFragment();
		MatchFragment fmMatch = new MatchFragment();		
		fragments.add(fmLike);
		fragments.add(fmLiked);
		fragments.add(fmMatch);
		// List order fixes the page indices that the tabs and titles use.
		FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(0);
		pager.setOnPageChangeListener(new SignPageChangeListener());
	}

	public class SignPageChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				titleView
						.setText(getResources().getString(R.string.whoilike));
				break;
			case 1:
				// Swipes reach pages 1 and 2 without the tab check, so the check is repeated here;
				// the title changes either way.
				if (Contants.networkType <= 0 && Contants.currentPageIndex != Contants.loadStateDone) {
					Toast.makeText(Contants.appContext, R.string.updatemoreerror,
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(EncounterListSign.this, TypeActivity.class);
					startActivity(intent);
				}
				titleView.setText(getResources().getString(
						R.string.wholikeme));
				break;
			case 2:
				if (Contants.networkType <= 0 && Contants.currentPageIndex != Contants.loadStateDone) {
					Toast.makeText(Contants.appContext, R.string.updatemoreerror,
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(EncounterListSign.this, TypeActivity.class);
					startActivity(intent);
				}
				titleView.setText(getResources().getString(
						R.string.matchlist));
				break;
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// Moves the cursor from the previous to the new pixel position, e.g. tabWidth 360,
			// arg0 0 and arg1 0.5 give 0 to 180; the new position is then stored.
			Animation animation = new TranslateAnimation(
					tabWidth * currentPosition, tabWidth * (arg0 + arg1), 0, 0);
			currentPosition = arg0 + arg1;
			animation.setFillAfter(true);
			animation.setDuration(100);
			cursorView.startAnimation(animation);
		}
	}

	private void initCursor() {
		cursorView = (ImageView) findViewById(R.id.cursor);
		Bitmap cursorBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.titleprogress);
		bitmapWidth = cursorBitmap.getWidth();
		bitmapHeight = cursorBitmap.getHeight();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// One third of the screen width, using integer division.
		tabWidth = displayMetrics.widthPixels / 3;
		// Stretches the cursor to one tab width with a height factor of 1. No start animation
		// runs, since the pager always begins at page 0.
		float scaleWidth = ((float) tabWidth / bitmapWidth);
		float scaleHeight = ((float) bitmapHeight / bitmapHeight);
		offset = 0;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		matrix.postTranslate(offset, 0);

		cursorView.setImageMatrix(matrix);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Without a session, open the splash screen and close this one.
		if (Contants.genderMaleValue == null) {
			startActivity(new Intent(this, SplashActivity.class));
			EncounterListSign.this.finish();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Analytics resume and pause calls are paired across onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
