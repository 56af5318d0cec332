/*
 * Hosts the main screen: a three-page ViewPager of liked, liked-me and match fragments under a row
 * of tabs, a cursor image that slides under the tabs as pages scroll, and a sliding menu with a
 * left side menu and a right contact list. onCreate builds the tabs, pager, cursor and menu in
 * that order, and does so only when Contants.genderMaleValue is set; otherwise onStart sends the
 * user to SplashActivity. Pages 1 and 2 are gated on network type or load state. The contact list
 * is refreshed from the chat database on resume and on each "action.send.msg" broadcast.
 */
package com.telnorix.perdateenhance.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.ContactAdapter;
import com.telnorix.perdateenhance.adapter.FragmentListPagerAdapter;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.model.Contact2;
import com.telnorix.perdateenhance.util.BitmapCache;
import com.telnorix.perdateenhance.util.SideMenuHelper;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面
 * 
 */
public class EncounterList extends SlidingMenuActivity{
	private TextView tab1, tab2, tab3;
	private ImageView cursorView;
	private TextView titleView;
	private ViewPager viewPager;
	
	/**
	 * Cursor position in tab units, fractional while a page is being dragged, e.g. 0.5 halfway
	 * between the first and second tabs. It is seeded from the "select" extra, so it also picks
	 * the first page shown.
	 */
	private float currentPosition;
	/**
	 * Width of one tab in pixels, a third of the screen width; zero until initCursor runs.
	 */
	private int tabWidth;
	
	/**
	 * List shown by contactAdapter; loadContacts replaces it as a whole.
	 */
	private List<Contact2> contacts = new ArrayList<Contact2>();
	private ContactAdapter contactAdapter;
	private ListView contactList;
	private ArrayList<Object> fragments;
	
	private ImMessageReceiver imReceiver;
	private SideMenuHelper menuHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.encounter_list);
		// The screen is built only for a signed-in session; without one, onStart redirects to the
		// splash screen. setupSlidingMenu must follow initViewPager because it reads the pager's
		// current item.
		if(Contants.genderMaleValue != null){
			menuHelper = new SideMenuHelper();
			currentPosition = this.getIntent().getIntExtra("select", 0);
			initTabs();
			initViewPager();
			initCursor();
			setupSlidingMenu();
		}
	}
	
	/**
	 * 选项卡设置
	 */
	private void initTabs() {
		tab1 = (TextView) findViewById(R.id.text1);
		tab2 = (TextView) findViewById(R.id.text2);
		tab3 = (TextView) findViewById(R.id.text3);
		
		titleView = (TextView) findViewById(R.id.tv_back_title);
		findViewById(R.id.bt_back_mean).setVisibility(View.INVISIBLE);
		findViewById(R.id.bt_left_menu).setVisibility(View.VISIBLE);
		
		// The title follows the starting page: 0 and 1 have their own strings, and any other value
		// falls to the match list title.
		if (currentPosition == 0) {
			titleView.setText(getResources().getString(R.string.whoilike));
		} else if(currentPosition == 1){
			titleView.setText(getResources().getString(R.string.wholikeme));
		}else{
			titleView.setText(getResources().getString(R.string.matchlist));
		}
		
		tab1.setOnClickListener(new TabClickListener(0));
		tab2.setOnClickListener(new TabClickListener(1));
		tab3.setOnClickListener(new TabClickListener(2));
	}
	
	/**
	 * 切换选项卡
	 */
	public class TabClickListener implements View.OnClickListener {
		private int tabIndex = 0;

		public TabClickListener(int i) {
			tabIndex = i;
		}

		@Override
		public void onClick(View v) {
			// The first tab always switches. The other two switch only when networkType is
			// positive or the load state equals loadStateDone; otherwise a toast is shown and
			// TypeActivity opens without the page changing.
			if(tabIndex != 0){
				if(Contants.networkType > 0 || Contants.currentPageIndex == Contants.loadStateDone){
					viewPager.setCurrentItem(tabIndex);
				}else{
					Toast.makeText(Contants.appContext, R.string.updatemoreerror,
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(EncounterList.this, TypeActivity.class);
					startActivity(intent);
				}
			}else{
				viewPager.setCurrentItem(tabIndex);
			}		
		}
	}
	/**
	 * 页面切换监听
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageSelected(int arg0) {
			// Swiping bypasses the tab gate, so pages 1 and 2 repeat the network check here, but
			// the title still changes after TypeActivity is opened.
			switch (arg0) {
			case 0:
				titleView.setText(getResources().getString(R.string.whoilike));
				// Only the first page lets an edge swipe open the sliding menu; on the other pages
				// horizontal swipes stay with the pager.
				slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				break;
			case 1:
				if(Contants.networkType <= 0 && Contants.currentPageIndex != Contants.loadStateDone){
					Toast.makeText(Contants.appContext, R.string.updatemoreerror,
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(EncounterList.this, TypeActivity.class);
					startActivity(intent);
				}
				titleView.setText(getResources().getString(R.string.wholikeme));
				slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
				break;
			case 2:
				if(Contants.networkType <= 0 && Contants.currentPageIndex != Contants.loadStateDone){
					Toast.makeText(Contants.appContext, R.string.updatemoreerror,
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(EncounterList.this, TypeActivity.class);
					startActivity(intent);
				}
				titleView.setText(getResources().getString(R.string.matchlist));
				slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
				break;
			}	
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// Animates the cursor from its last pixel position to the new one: with tabWidth 360,
			// arg0 1 and arg1 0.25, it moves to 450. fillAfter keeps the cursor where the
			// animation ends.
			Animation animation = new TranslateAnimation(
					tabWidth * currentPosition, tabWidth * (arg0 + arg1), 0, 0);
			currentPosition = arg0 + arg1;
			animation.setFillAfter(true);
			animation.setDuration(100);
			cursorView.startAnimation(animation);
		}
	}
	
	/**
	 * 设置ViewPager和数据集合
	 */
	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		fragments = new ArrayList<Object>();
		
		LikeFragment fmLike = new LikeFragment();
		LikeMeFragment fmLiked = new LikeMeFragment();
		MatchFragment fmMatch = new MatchFragment();
		
		fragments.add(fmLike);
		fragments.add(fmLiked);
		fragments.add(fmMatch);
		// List order sets the page index that the tabs, titles and touch-mode switch all rely on.
		FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		// Truncates the float start position to a page index.
		viewPager.setCurrentItem((int) currentPosition);
	}
	
	/**
	 * 设置指示条
	 */
    private void initCursor() {
    	cursorView = (ImageView) findViewById(R.id.cursor);
		Bitmap cursorBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.titleprogress);
		int bitmapWidth = cursorBitmap.getWidth();
		int bitmapHeight = cursorBitmap.getHeight();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Integer division, so a 1080 pixel wide screen gives 360 and any remainder pixels are
		// dropped.
		tabWidth = displayMetrics.widthPixels / 3;
		// Stretches the bitmap horizontally to span one tab; the height ratio divides the height
		// by itself, so it is 1 and the height is unchanged.
		float scaleWidth = ((float) tabWidth / bitmapWidth);
		float scaleHeight = ((float) bitmapHeight / bitmapHeight);

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		matrix.postTranslate(0, 0);

		cursorView.setImageMatrix(matrix);
		
		// Moves the cursor straight under the starting tab, e.g. from 0 to 720 pixels for tab 2 on
		// a 1080 pixel screen.
		Animation animation = new TranslateAnimation(0, tabWidth
				* currentPosition, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(100);
		cursorView.startAnimation(animation);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Returning to an existing instance clears cached bitmaps and closes any open menu; the
    	// "select" extra of the new intent is not read.
    	BitmapCache.getInstance().clear();
    	slidingMenu.showContent(true);
    }
    
    /**
     * Reloads contacts from the local chat database; an empty result empties the list.
     */
    private void loadContacts(){
    	ChatDao chatDao = new ChatDao(Contants.appContext);
    	contacts = chatDao.getUsersWithMessageCount();
    	contactAdapter.updateItems(contacts);
    }
    /**
     * 初始化左右菜单
     */
    public void setupSlidingMenu(){    	
    	View imContainer = View.inflate(this, R.layout.act_right_im, null);
		contactList = (ListView) imContainer.findViewById(R.id.lv_im_contacts);
		// The adapter starts with the field's list, which is empty at this point; loadContacts
		// fills it later.
		contactAdapter = new ContactAdapter(contacts, contactList, this);
		
    	// The left menu comes from the helper; the secondary (right) menu holds the contact list
    	// view.
    	slidingMenu.setMenu(menuHelper.createMenuView(this,slidingMenu));
    	slidingMenu.setSecondaryMenu(menuHelper.createImView(this, contactAdapter));
    	
    	// When unreadCount is 1, the loading spinner is dropped and the no-chat hint follows
    	// totalCount: shown at 0, hidden otherwise.
    	if (Contants.unreadCount == 1) {
    		menuHelper.hideProgressBar();
			if (Contants.totalCount == 0) {
				menuHelper.showNoChat();
			} else {
				menuHelper.hideNoChat();
			}
		}
		if (Contants.isPaused) {
			menuHelper.hideTitleProgress();
		}
		// Starts with only the left menu reachable. The open and close listeners below widen this
		// to both sides while a menu is open and narrow it back on close.
		slidingMenu.setMode(SlidingMenu.LEFT);
		// Matches the rule in onPageSelected for the page shown at start.
		slidingMenu.setTouchModeAbove(viewPager.getCurrentItem() == 0
				? SlidingMenu.TOUCHMODE_MARGIN : SlidingMenu.TOUCHMODE_NONE);
		
		findViewById(R.id.bt_left_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.showMenu(true);
			}
		});
		slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
			}
		});
		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				slidingMenu.setMode(SlidingMenu.LEFT);
			}
		});
    }
    /**
     * im消息接收
     */
    public class ImMessageReceiver extends BroadcastReceiver{
    	@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action is ignored.
			if (intent.getAction().equals("action.send.msg")) {
				loadContacts();
				
				menuHelper.updateBadges();
			}			
		}
    }
    @Override
    protected void onStart() {
    	super.onStart();
    	if (Contants.genderMaleValue != null) {
    		// A new receiver on each start pairs with the unregister in onStop, so messages are
    		// handled only while the screen is visible.
    		imReceiver = new ImMessageReceiver();
    		IntentFilter intentFilter = new IntentFilter();
    		intentFilter.addAction("action.send.msg");
    		registerReceiver(imReceiver, intentFilter);
		}else{
			// No session: open the splash screen and close this one.
			startActivity(new Intent(this, SplashActivity.class));
			EncounterList.this.finish();
		}
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		// Skips unregistering when onStart has never registered a receiver.
		if (imReceiver != null) {
			unregisterReceiver(imReceiver);
		}
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes contacts and badges each time the screen returns, picking up messages that
		// arrived while the receiver was unregistered.
		loadContacts();
		menuHelper.updateBadges();
		menuHelper.restoreScrollPosition();
		// The analytics resume here is paired with the pause in onPause.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
