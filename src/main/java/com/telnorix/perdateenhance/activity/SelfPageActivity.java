/*
 * Shows the signed-in user's own page: one list view whose adapter switches between a profile
 * "About" list and a notes list, with a photo pager in the header and two sliding side menus.
 * loadProfile, loadAlbums, reloadPhotos and loadNotes each run a request on a new thread. Each
 * fills shared fields (profileInfo, photoUrls, photoItems, noteList, profileUser) and then posts a
 * code to handler, which updates adapters and pull-to-refresh state on the main thread. onCreate
 * starts loadProfile, and its profileCode reply refreshes the header and, on the first load,
 * starts loadNotes. Picker, camera, crop, album, preview and image-viewer results come back
 * through onActivityResult and become reloads or handler codes. A receiver registered in onStart
 * and unregistered in onStop refreshes the chat contact list and badges.
 */
package com.telnorix.perdateenhance.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.AboutPageAdapter2;
import com.telnorix.perdateenhance.adapter.ContactAdapter;
import com.telnorix.perdateenhance.adapter.ImageViewPagerAdapter;
import com.telnorix.perdateenhance.adapter.NoteAdapter3;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.model.Contact2;
import com.telnorix.perdateenhance.model.Keyword;
import com.telnorix.perdateenhance.model.Label;
import com.telnorix.perdateenhance.model.ProfileDetail;
import com.telnorix.perdateenhance.model.Session;
import com.telnorix.perdateenhance.model.UserInfo;
import com.telnorix.perdateenhance.util.BitmapCache;
import com.telnorix.perdateenhance.util.CommonUtils;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.IconUploader;
import com.telnorix.perdateenhance.util.ImageLoaderHelper;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.RoundImageView;
import com.telnorix.perdateenhance.util.SideMenuHelper;
import com.telnorix.perdateenhance.widget.ActionSheetWidget;
import com.telnorix.perdateenhance.widget.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * slidingMenu, showProgress, dismissProgress and showInfoToast are not declared here and come from
 * SlidingMenuActivity; this class is also the click listener for the tab and header buttons.
 */
public class SelfPageActivity extends SlidingMenuActivity implements OnClickListener{
	
	private TextView add_note;
	
	/**
	 * Static and replaced with a new 13-slot array in each onCreate, before itemAdapter is built
	 * on it, so the adapter and loadProfile write into the same array. loadProfile fills the slots
	 * as follows: 0 ends up holding the about text, 1 gender text, 2 age, 3 language, 4 weight, 5
	 * height, 6 sexuality, 7 relationship, 8 country, 9 city, 10 education, 11 work and 12 income.
	 */
	private static String[] profileInfo; // 个人资料各项
	/**
	 * Set by code -2 when the first notes page is empty and cleared by code 1; page_text2 reads it
	 * to decide whether to show the no_Note placeholder.
	 */
	private boolean emptyNoteFlag = false;// 空note信息时标记
	/**
	 * The listener that loads the next notes page. Code -1 swaps in a listener that only
	 * completes, so no more pages are requested; a pull-down on the notes tab puts this one back.
	 */
	private PullToRefreshView.OnFooterRefreshListener footerRefreshListener;
	/**
	 * Footer added by code -1 once a later page comes back empty, and removed again by a pull-down
	 * on the notes tab.
	 */
	private LinearLayout loadedFooter;
	private List<Label> photoItems; // 相册
	/**
	 * pageIndex is 1-based, and loadNotes sends index pageIndex-1. Code 1 advances it after each
	 * non-empty page, and -3, a pull-down on the notes tab and a changed profile reset it to 1.
	 * refreshMode starts at 0 and is set to 1 by a pull-down on the About tab, which stops
	 * profileCode from chaining into loadNotes. scrollOffset keeps the list's top offset across a
	 * tab switch.
	 */
	private int pageIndex = 1, scrollOffset, refreshMode = 0;
	private View f1_1, f2_2, f3_3, f4_4, f1_xf, f2_xf, f3_xf, f4_xf;
	private LinearLayout xuanfu;
	/**
	 * Raw reply of the last loadProfile or reloadPhotos call, stored before parsing, so it holds
	 * error replies too; it is passed to AblumActivity as JSONDATA.
	 */
	private String profileJson = "";// 保留之前的json数据用以摘取相册列表
	private final int albumCode = 100;
	/**
	 * handler codes; they share msg.what with -3..5, 1001 and 1002, so every value must stay
	 * distinct.
	 */
	private final int profileCode = 200, uploadCode = 300, refreshCode = 33;
	private LinearLayout no_Note;
	private ListView lv_page_note; // 笔记列表
	private List<Session> noteList; // 笔记内容
	private NoteAdapter3 noteAdapter;
	private AboutPageAdapter2 itemAdapter; // About列表
	private TextView textView1, textView2;
	private ImageView animationView, onlineIcon, offlineIcon, stealthIcon;// 动画图片
	/**
	 * Always 0 here, so the cursor matrix in initCursor gets no horizontal shift.
	 */
	private int offset = 0; // 动画图片偏移量
	private int bmpW; // 动画图片宽度
	private int bmpH; // 动画图片高度
	/**
	 * Set in initCursor to half the display width; the tab cursor slides between x = 0 and x =
	 * screenW1.
	 */
	private int screenW1; // 半屏宽度，标签切换动画的位移
	/**
	 * 0 means the About adapter is on the list, 1 means the notes adapter; clicks on page_text1
	 * and page_text2 only switch when the other tab is active.
	 */
	private int selfPagePosition = 0;// 当前标签
	private static final int REQUEST_CODE_TAKE_PICTURE = 2;
	private static final int REQUEST_CODE_CHOOSE_PICTURE= 1;
	private static final int REQUEST_CODE_CROP_PICTURE = 3;
	/**
	 * Camera output file in ImageUtil.getImageDir(); after a successful capture it is handed to
	 * cropPhoto.
	 */
	public File headFile; //头像文件
	/**
	 * Output file for the crop step on external storage; saveCroppedPhoto uploads from this path.
	 */
	public String iconPath;// 裁剪后的头像路径
	private ViewPager otherviewphoto;
	/**
	 * One ImageView per entry of photoUrls, rebuilt on every refreshHeaderView call.
	 */
	private ImageView[] photoViews;
	/**
	 * Created as an ArrayList in onCreate, which lets refreshHeaderView cast it for
	 * putStringArrayListExtra. The loader threads clear and refill it before posting to the UI
	 * thread.
	 */
	private List<String> photoUrls;
	private TextView photos_count, photos_item_page;
	private RoundImageView update_head_image;
	private static final int REQUEST_CHAT = 102;
	private static final int REQUEST_PHOTO = 103;
	private static final int REQUEST_PREVIEW= 1002;
	private Context context;
	private UserInfo profileUser;
	private PullToRefreshView mPullToRefreshView;

	// 处理网络线程和适配器发来的消息
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This class itself posts -2, -1, 0, 1, refreshCode, profileCode, 1001 and 1002. The
			// same handler is also given to NoteAdapter3 and to IconUploader.uploadIcon, and the
			// cases with obj payloads read it as a String or String[].
			switch (msg.what) {
			// Restarts the notes from the first page.
			case -3:
				pageIndex = 1;
				loadNotes();
				break;
			// The first page came back empty, so the placeholder is shown, but only when the notes
			// tab is the one on screen.
			case -2:
				emptyNoteFlag = true;
				if (selfPagePosition == 1) {
					no_Note.setVisibility(View.VISIBLE);
				}
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			// A later page came back empty while notes were already listed, since loadNotes clears
			// the list before page 1. Further pull-ups now only complete, and a footer tells the
			// user everything is loaded.
			case -1:
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
				mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						System.out.println("sdfsf");
						mPullToRefreshView.onFooterRefreshComplete();
					}
				});
				loadedFooter = createLoadedFooter();
				lv_page_note.addFooterView(loadedFooter);
				noteAdapter.updateItems(noteList);
				break;
			// Failure, or a status other than 1, from a loader: only the spinners stop.
			case 0:
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			// A page was appended to noteList by loadNotes. Advancing pageIndex moves the next
			// request forward: the first load sends index=0, and after it pageIndex is 2, so the
			// next pull-up sends index=1.
			case 1:
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
				emptyNoteFlag = false;
				no_Note.setVisibility(View.GONE);
				noteAdapter.updateItems(noteList);
				pageIndex++;
				break;
			// obj is the id of a deleted note; only the first note with that id is removed.
			case 2: {
				String deletedId = (String) msg.obj;
				for (int i = 0; i < noteList.size(); i++) {
					if (noteList.get(i).getId().equals(deletedId)) {
						noteList.remove(i);
						break;
					}
				}
				noteAdapter.updateItems(noteList);
				break;
			}
			// obj is {noteId, praiseTotal}; every note with that id takes the new total.
			case 4: {
				String[] values = (String[]) msg.obj;
				for (Session note : noteList) {
					if (note.getId().equals(values[0])) {
						note.setPraiseTotal(values[1]);
					}
				}
				noteAdapter.updateItems(noteList);
				break;
			}
			// obj is {noteId, replyCount, replyIndex}. values[2] is parsed as an index into that
			// note's profiles list, and the count is shown in brackets, so "3" becomes "(3)".
			case 5: {
				String[] values = (String[]) msg.obj;
				for (Session note : noteList) {
					if (note.getId().equals(values[0])) {
						((ProfileDetail) note.getProfiles().get(Integer.parseInt(values[2])))
								.setReplyCount("(" + values[1] + ")");
					}
				}
				noteAdapter.updateItems(noteList);
				break;
			}
			// loadProfile skipped the photo list because Contants.unreadMatch was set, so only the
			// About rows are redrawn.
			case refreshCode:
				itemAdapter.setValues(profileInfo);
				mPullToRefreshView.onHeaderRefreshComplete();
				break;
			// Uses the same Contants.unreadMatch gate as loadProfile: 0 starts loadAlbums, which
			// ends by posting profileCode; otherwise the flag is consumed and nothing is fetched.
			case albumCode:
				if (Contants.unreadMatch == 0) {
					loadAlbums();
				} else {
					Contants.unreadMatch = 0;
				}
				itemAdapter.setValues(profileInfo);
				break;
			// Redraws the About rows and the header. On the first load (refreshMode 0) it goes on
			// to loadNotes, whose reply stops the spinners. After a pull-down it only stops the
			// header spinner, and refreshMode is not set back to 0 here.
			case profileCode:
				itemAdapter.setValues(profileInfo);
				refreshHeaderView();
				if (refreshMode == 0) {
					loadNotes();
					break;
				}
				mPullToRefreshView.onHeaderRefreshComplete();
				break;
			case uploadCode:
				Toast.makeText(SelfPageActivity.this,
						getResources().getString(R.string.photosuccess),
						Toast.LENGTH_SHORT).show();
				break;
			case 1001:
				mHelper.loadHeadImage();
				// 1001 follows a return from ViewImageActivity. A changed profile reloads
				// everything. Otherwise only the avatar reloads, with the default icon chosen by
				// Contants.ownGender (1 uses the man icon).
				if (Contants.profileChanged == 1) {
					Contants.profileChanged = 0;
					pageIndex = 1;
					loadProfile();
					break;
				}
				if (Contants.ownGender == Contants.genderMale) {
					Contants.imageLoader
							.defaultImage(R.drawable.pageman)
							.loadImage(
									Contants.ownAvatarUrl != null
											&& !Contants.ownAvatarUrl.trim().equals("") ? Contants.ownAvatarUrl
											: Contants.defaultManIcon,
									update_head_image, ScaleType.FIT_XY, ScaleType.FIT_XY);
					break;
				}
				Contants.imageLoader
						.defaultImage(R.drawable.pagewomen)
						.loadImage(
								Contants.ownAvatarUrl != null
										&& !Contants.ownAvatarUrl.trim().equals("") ? Contants.ownAvatarUrl
										: Contants.defaultWomanIcon,
								update_head_image, ScaleType.FIT_XY, ScaleType.FIT_XY);
				break;
			// Return from PreviewActivity: the profile reloads only when Contants.profileChanged
			// is 1, and the flag is cleared first so a repeated 1002 does not reload again.
			case 1002:
				if (Contants.profileChanged == 1) {
					Contants.profileChanged = 0;
					loadProfile();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Builds the grey footer with centred "已加载全部" text. The 15 margins are pixels, as setMargins
	 * takes pixels, and the text size 14 is in sp.
	 */
	private LinearLayout createLoadedFooter() {
		LinearLayout tips = new LinearLayout(this);
		tips.setBackgroundColor(Color.parseColor("#ededed"));
		new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tips.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams tipsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		tipsParams.setMargins(0, 15, 0, 15);
		TextView tv = new TextView(this);
		tv.setLayoutParams(tipsParams);
		tv.setText("已加载全部");
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.parseColor("#848484"));
		tv.setTextSize(14);
		
		tips.addView(tv, tipsParams);
		return tips;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_page);
		context = SelfPageActivity.this;
		if (Contants.genderMaleValue == null) {
			return;
		}
		lv_page_note = (ListView) findViewById(R.id.page_note_list);
		xuanfu=(LinearLayout) findViewById(R.id.other_page_xuanfu);
		// Both headers are added before any adapter is set, which ListView required before KitKat.
		// They stay in place when setAdapter swaps between the About and notes adapters.
		View header = View.inflate(SelfPageActivity.this, R.layout.activity_other_page_header, null);
		// 添加头部到笔记列表页面
		lv_page_note.addHeaderView(header);

		// The second header repeats the tab row inside the list; xuanfu is a copy laid over the
		// list that the scroll listener shows once this row would scroll away.
		View xuanfuheader = View.inflate(SelfPageActivity.this, R.layout.activity_self_page_xuanfu, null);
		// 添加头部到笔记列表页面
		lv_page_note.addHeaderView(xuanfuheader);
		
		
		messageBadge = (TextView) findViewById(R.id.tv_main_im_title);
		f1_1 = findViewById(R.id.llo3);
		f2_2 = findViewById(R.id.page_favorite);
		f3_3 = findViewById(R.id.llo1);
		f4_4 = findViewById(R.id.llo4);
		
		f1_xf = findViewById(R.id.llo3_xf);
		f2_xf = findViewById(R.id.page_favorite_xf);
		f3_xf = findViewById(R.id.llo1_xf);
		f4_xf = findViewById(R.id.llo4_xf);
		
		
		textView1 = (TextView) findViewById(R.id.page_text1);
		textView2 = (TextView) findViewById(R.id.page_text2);
		otherviewphoto = (ViewPager) findViewById(R.id.otherviewphoto);
		update_head_image = (RoundImageView) findViewById(R.id.otherpageicon);

		photos_count = (TextView) findViewById(R.id.photos_count);
		photos_item_page = (TextView) findViewById(R.id.photos_item_page);
		// Must run before itemAdapter is constructed so the adapter holds this same array that
		// loadProfile fills.
		profileInfo = new String[13];
		photoUrls = new ArrayList<String>();
		no_Note= (LinearLayout) findViewById(R.id.noNote);
		add_note = (TextView) findViewById(R.id.tv_addNote);
		add_note.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// Opens AddNoteActivity and finishes this page rather than waiting for a result.
		add_note.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent addNote = new Intent(SelfPageActivity.this,
						AddNoteActivity.class);
				startActivity(addNote);
				finish();
				
			}
		});
		noteList = new ArrayList<Session>();
		// NoteAdapter3 receives the handler so it can post codes such as 2, 4 and 5 back to this
		// page.
		noteAdapter = new NoteAdapter3(SelfPageActivity.this, noteList, handler);
		itemAdapter = new AboutPageAdapter2(SelfPageActivity.this, profileInfo);
		// The About adapter is shown first, which matches selfPagePosition 0.
		lv_page_note.setAdapter(itemAdapter);
		// 初始化个人头像路径
		iconPath = Environment.getExternalStorageDirectory() + "/icon.jpg";
		headFile = new File(ImageUtil.getImageDir().concat("head.jpg"));
		// The saved nickname fills both the title bar and the header name.
		if (Contants.savedNickname != null) {
			TextView title_nickname = (TextView) findViewById(R.id.tv_mean_title);
			title_nickname.setText(Contants.savedNickname);
			title_nickname = (TextView) findViewById(R.id.otherpagename);
			title_nickname.setText(Contants.savedNickname);
		}
		
		// firstVisibleItem counts header rows. Once item 0, the first header, is scrolled off, the
		// floating copy of the tab row is shown; otherwise it is made invisible but keeps its
		// space.
		lv_page_note.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	if (firstVisibleItem >= 1) {
                    xuanfu.setVisibility(View.VISIBLE);
                } else {
                    xuanfu.setVisibility(View.INVISIBLE);
                }
            }
        });
		
		// 设置点击监听
		textView1.setOnClickListener(this);
		textView2.setOnClickListener(this);
		f1_1.setOnClickListener(this);
		f1_xf.setOnClickListener(this);
		f2_2.setOnClickListener(this);
		f2_xf.setOnClickListener(this);
		f3_3.setOnClickListener(this);
		f3_xf.setOnClickListener(this);
		f4_4.setOnClickListener(this);
		f4_xf.setOnClickListener(this);
		// mHelper must exist before initSideMenu and onResume use it.
		mHelper = new SideMenuHelper();
		initCursor();
		initSideMenu();
		loadProfile();
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.note_pull_refresh_view);
		// On the About tab a pull-down reloads the profile with refreshMode 1. On the notes tab it
		// restarts at page 1, restores the paging listener that code -1 may have replaced, and
		// removes the "all loaded" footer.
		mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				if (selfPagePosition == 0) {
					refreshMode = 1;
					loadProfile(); // 加载
				} else {
					pageIndex = 1;
					mPullToRefreshView.setOnFooterRefreshListener(footerRefreshListener);
					lv_page_note.removeFooterView(loadedFooter);
					loadNotes();
				}
			}
		});

		// The About tab has nothing to page, so a pull-up there just completes.
		footerRefreshListener = new PullToRefreshView.OnFooterRefreshListener() {

			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				if (selfPagePosition == 0) {
					mPullToRefreshView.onFooterRefreshComplete();
				} else
					loadNotes();
			}
		};
		mPullToRefreshView.setOnFooterRefreshListener(footerRefreshListener);
	}

	// 列表第一个可见项的顶部位置
	public int getListScrollTop() {
		View c = lv_page_note.getChildAt(0);
		if (c == null) {
			return 0;
		}
		return c.getTop();
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// Opens the album page with the user's own id and the last profile reply; its result
		// arrives as REQUEST_PHOTO and runs reloadPhotos.
		case R.id.llo3:
		case R.id.llo3_xf:
			Intent intent3 = new Intent(SelfPageActivity.this,
					AblumActivity.class);
			intent3.putExtra("id", Contants.genderMaleValue);
			intent3.putExtra("page", 0);
			intent3.putExtra("JSONDATA", profileJson);
			startActivityForResult(intent3, REQUEST_PHOTO);
			break;
		case R.id.page_favorite:
		case R.id.page_favorite_xf:
			// The avatar sheet opens only when Contants.currentPageIndex differs from
			// Contants.loadStateFailed.
			if (Contants.currentPageIndex != Contants.loadStateFailed) {
				showAvatarDialog();
			}
			break;
		case R.id.llo1:
		case R.id.llo1_xf:
			Intent intent = new Intent(SelfPageActivity.this,
					ReciveGiftActivity.class);
			startActivity(intent);
			break;
		case R.id.llo4:
		case R.id.llo4_xf:
			if (Contants.currentPageIndex != Contants.loadStateFailed) {
				showPreviewDialog();
			}
			break;
		
		// Switch to About: hide the placeholder, keep the list offset, and slide the cursor back
		// from screenW1 to 0 over 100 ms. setFillAfter keeps it at the end position.
		case R.id.page_text1:
			if (selfPagePosition == 1) {
				no_Note.setVisibility(View.GONE);
				scrollOffset = getListScrollTop();
				lv_page_note.setAdapter(itemAdapter);
				lv_page_note.setSelectionFromTop(0, scrollOffset);
				selfPagePosition = 0;
				Animation animation = new TranslateAnimation(screenW1,
						0, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(100);
				animationView.startAnimation(animation);
			}
			break;
		// Switch to notes: show the placeholder if the first page was empty and slide the cursor
		// from 0 to screenW1.
		case R.id.page_text2:
			if (selfPagePosition == 0) {
				if (emptyNoteFlag) {
					no_Note.setVisibility(View.VISIBLE);
				} 
				scrollOffset = getListScrollTop();
				lv_page_note.setAdapter(noteAdapter);
				lv_page_note.setSelectionFromTop(0, scrollOffset);
				selfPagePosition = 1;
				Animation animation = new TranslateAnimation(0,
						screenW1, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(100);
				animationView.startAnimation(animation);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs on the UI thread, from profileCode and from reloadPhotos through runOnUiThread. It
	 * rebuilds the header from the Contants values and from photoUrls.
	 */
	void refreshHeaderView() {
		// 设置在线，隐身，离线状态
		onlineIcon = (ImageView) findViewById(R.id.iv_other_head_isonline);
		offlineIcon = (ImageView) findViewById(R.id.iv_other_head_isunonline);
		stealthIcon = (ImageView) findViewById(R.id.iv_other_head_isstealth);
		// Contants.isAutoPlay comes from the profile's status field; it picks the online or the
		// stealth icon, and the offline icon is hidden in both branches.
		if (Contants.isAutoPlay) {
			onlineIcon.setVisibility(View.VISIBLE);
			offlineIcon.setVisibility(View.GONE);
			stealthIcon.setVisibility(View.GONE);
		} else {
			onlineIcon.setVisibility(View.GONE);
			offlineIcon.setVisibility(View.GONE);
			stealthIcon.setVisibility(View.VISIBLE);
		}

		// The counter reads page/total: five photos show "1/5", and an empty album shows "0/0".
		photos_count.setText("/" + photoUrls.size());
		if (photoUrls.size() == 0) {
			photos_item_page.setText("0");
		} else {
			photos_item_page.setText("1");
		}

		// 头像
		int drawableId = 0;
		// Contants.ownGender holds the profile's gender code; the man drawable is used when it equals
		// Contants.genderMale.
		if (Contants.ownGender == Contants.genderMale) {
			drawableId = R.drawable.pageman;
		} else {
			drawableId = R.drawable.pagewomen;
		}
		// Without an avatar URL the loader gets a resource URI for the same drawable it uses as
		// the default.
		Contants.imageLoader
				.defaultImage(drawableId)
				.loadImage(
						Contants.ownAvatarUrl != null
								&& !Contants.ownAvatarUrl.trim().equals("") ? Contants.ownAvatarUrl
								: ImageLoaderHelper.getResourceUri(context, drawableId),
						update_head_image,ScaleType.FIT_XY , ScaleType.FIT_XY);
		update_head_image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Contants.currentPageIndex != Contants.loadStateFailed) {
							showAvatarDialog();
						}
					}
				});

		// Each photo view opens ViewImageActivity at its own position with request 101, which
		// onActivityResult turns into handler code 1001.
		photoViews = new ImageView[photoUrls.size()];
		for (int i = 0; i < photoViews.length; i++) {
			ImageView imageView = new ImageView(SelfPageActivity.this);
			photoViews[i] = imageView;
			final int position = i;
			photoViews[i].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SelfPageActivity.this,ViewImageActivity.class);
					intent.putStringArrayListExtra("images", (ArrayList<String>) photoUrls);

					intent.putExtra("note", 2);
					intent.putExtra("page", position);
					intent.putExtra("gender", Contants.ownGender);
					startActivityForResult(intent, 101);
				}
			});
		}

		
		otherviewphoto.setAdapter(new ImageViewPagerAdapter(context, photoViews,photoUrls,Contants.ownGender,2));

		// Pager positions start at 0, so position 2 shows as page "3".
		otherviewphoto.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// 页面选中状态发生变化时，调用该方法
			@Override
			public void onPageSelected(int position) {
				photos_item_page.setText("" + (position + 1));
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		 ImageView otherpageimage = (ImageView) findViewById(R.id.otherpageimage);
		 // Contants.networkType comes from the profile's membership field: 0 hides the badge, 1
		 // and 2 pick a drawable, and any other value leaves the badge as it was.
		 switch (Contants.networkType) {
		case 0:
			otherpageimage.setVisibility(View.INVISIBLE);
			break;
		case 1:
			otherpageimage.setVisibility(View.VISIBLE);
			otherpageimage.setBackgroundResource(R.drawable.lanzuan);
			break;
		case 2:
			otherpageimage.setVisibility(View.VISIBLE);
			otherpageimage.setBackgroundResource(R.drawable.huangguan);
			break;

		default:
			break;
		}
	}

	// 选择头像的对话框
	private void showAvatarDialog() {
		ActionSheetWidget.ActionSheetBuilder builder = new ActionSheetWidget.ActionSheetBuilder(this);
		builder.setCancelButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setFirstButton(R.string.registAlbum,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						startActivityForResult(intent,REQUEST_CODE_CHOOSE_PICTURE);

					}
				});
		builder.setSecondButton(R.string.registcamera,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(headFile));
						startActivityForResult(intent,
								REQUEST_CODE_TAKE_PICTURE);
					}
				});
		ActionSheetWidget as = builder.create();
		as.show();
	}
	
	/**
	 * Below API 19 it uses ACTION_GET_CONTENT, from KitKat on ACTION_OPEN_DOCUMENT. Both report
	 * under REQUEST_CODE_CHOOSE_PICTURE, so the caller's onActivityResult must crop the returned
	 * uri.
	 */
	@SuppressLint("InlinedApi") public void openImagePicker(Activity activity){
		if (Build.VERSION.SDK_INT < 19) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			activity.startActivityForResult(intent,REQUEST_CODE_CHOOSE_PICTURE);
		} else {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
			activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_PICTURE);
		}
	}
	
	
	// 打开预览页面的对话框
	private void showPreviewDialog() {
		ActionSheetWidget.ActionSheetBuilder builder = new ActionSheetWidget.ActionSheetBuilder(this);
		builder.setCancelButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setFirstButton(R.string.registAlbum,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(SelfPageActivity.this,PreviewActivity.class);
						intent.putExtra("mIndex", "1");
						intent.putExtra("type", 1);
						startActivityForResult(intent, REQUEST_PREVIEW);
					}
				});
		builder.setSecondButton(R.string.registcamera,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(SelfPageActivity.this,PreviewActivity.class);
						intent.putExtra("mIndex", "1");
						intent.putExtra("type", 2);
						startActivityForResult(intent, REQUEST_PREVIEW);
					}
				});
		ActionSheetWidget as = builder.create();
		as.show();
	}


	// 加载笔记内容
	public void loadNotes() {
		// Pages hold 20 notes and index is 0-based, so pageIndex 3 requests index=2, the notes
		// after the first 40.
		final String url = Contants.actionUrl + "user/dynamic?";
		final String params = "device=1&index="+(pageIndex-1)+"&size=20&sid=" + Contants.genderMaleValue;
		new Thread() {
			@Override
			public void run() {
				// noteList is changed on this thread and the list is redrawn only when the posted
				// code is handled.
				String result = HttpUtil.post(url, params);
				try {
					JSONObject jsonObject = new JSONObject(result);
					switch (jsonObject.getInt("status")) {
					case 1:
						// A first-page load replaces the whole list, so a pull-down does not
						// duplicate notes.
						if (pageIndex == 1 && noteList.size() > 0)
							noteList.clear();
						JSONArray tuples = jsonObject.getJSONArray("data");
						// An empty page posts -2 when nothing at all is listed on page 1, and -1
						// when earlier pages already filled the list.
						if (tuples.length() == 0) {
							if (!(noteList.size() > 0) && pageIndex == 1 ) {
								handler.sendEmptyMessage(-2);
							} else if (tuples.length() == 0 && noteList.size() > 0){
								handler.sendEmptyMessage(-1);
							}
							break;
						}
						for (int i = 0; i < tuples.length(); i++) {
							JSONObject item = tuples.getJSONObject(i);
							
							String id = item.getString("id");
							String type = item.getString("type");
							String content = item.getString("content");
							JSONArray urls = item.getJSONArray("urls");
							String urlString = null;
							// After the loop urlString holds the URLs as a comma list, each with its
							// size tag rewritten, so "a_p640.jpg" becomes "a_p180.jpg". It stays
							// null when urls is empty.
							for (int j = 0; j < urls.length(); j++) {
								urlString = (urlString == null ? "" : urlString + ",") + ((String) urls.get(j)).replaceAll(
										"_p\\d+", "_p180");
							}
							String time = item.getString("time");
							// total and praiseTotal are optional in each item and default to "".
							String total = "";
							if (item.has("total")) {
								total = item.getString("total");
							}
							String praiseTotal = "";
							if (item.has("praiseTotal")) {
								praiseTotal = item.getString("praiseTotal");
							}
							ArrayList<Keyword> keywords = new ArrayList<Keyword>();
							ArrayList<ProfileDetail> profiles = new ArrayList<ProfileDetail>();
							// The author of every note is profileUser, which loadProfile sets
							// before it posts profileCode, the code that starts the first
							// loadNotes. Keywords and replies start empty; request 4 results
							// append replies later.
							Session note = new Session(id, type, content,CommonUtils.splitCommaList(urlString), time,profileUser, "", praiseTotal, keywords, total,profiles);
							noteList.add(note);
						}
						handler.sendEmptyMessage(1);
						break;
					default:
						handler.sendEmptyMessage(0);
						break;
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * Requests the user's albums with the own id as both friendId and userId. Every album's photos
	 * are flattened, in order, into photoUrls and photoItems with the size tag rewritten to _p180,
	 * and each Label keeps the photo id, url and album id.
	 */
	public void loadAlbums() {
		final String url = Contants.actionUrl + "album/get";
		final String params = "device=1&friendId=" + Contants.genderMaleValue+ "&userId=" + Contants.genderMaleValue;
		new Thread() {
			@Override
			public void run() {
				try {
					String result = HttpUtil.post(url, params);
					JSONObject jsonObject = new JSONObject(result);
					switch (jsonObject.getInt("status")) {
					case 1:
						JSONArray tuples = jsonObject.getJSONArray("data");
						photoItems = new ArrayList<Label>();
						photoUrls.clear();
						for (int i = 0; i < tuples.length(); i++) {
							JSONObject tuple = tuples.getJSONObject(i);
							JSONArray photos = tuple.getJSONArray("photos");
							
							String labelParentId = tuple.getString("id");
							for (int j = 0; j < photos.length(); j++) {
								JSONObject photo = photos.getJSONObject(j);
								String labelId = photo.getString("id");
								String url = photo.getString("url");
								url = url. replaceAll("_p\\d+", "_p180");
								photoUrls.add(url);
								Label label = new Label(labelId, "", url, labelParentId);
								photoItems.add(label);
							}
						}
						// Publishes the photo list through Contants.galleryPhotos, then posts
						// profileCode, which redraws the header and may go on to load notes. A
						// non-1 status or an exception posts nothing.
						Contants.galleryPhotos = photoItems;
						Message message = new Message();
						message.what = profileCode;
						handler.sendMessage(message);
						break;
					default:
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Shows a progress dialog and fetches the profile on a new thread. Every branch dismisses the
	 * dialog, and each branch that does not fill the About rows posts 0 to stop the spinners.
	 */
	void loadProfile() {
		final String url = Contants.actionUrl + "user/profile?";
		final String params = "device=1&sid=" + Contants.genderMaleValue;
		showProgress(R.string.loading);
		new Thread() {
			@Override
			public void run() {
				try {
					String result = HttpUtil.post(url, params);
					profileJson = result;
					JSONObject jsonObject = new JSONObject(result);
					int status = jsonObject.getInt("status");
					if (status == 1) {
						JSONObject data = jsonObject.getJSONObject("data");
						JSONObject tuple = data.getJSONObject("base");
						tuple.getString("id");
						profileInfo[0] = tuple.getString("name");

						profileInfo[2] = tuple.getString("age");
						profileInfo[8] = tuple.getString("country");
						Contants.ownGender = tuple.getInt("gender");
						// profileInfo[1] is written only for the two known gender codes; any other
						// code leaves the previous text.
						if (Contants.ownGender == Contants.genderMale) {
							profileInfo[1] = getResources().getString(R.string.man);
						}
						if (Contants.ownGender == Contants.genderFemale) {
							profileInfo[1] = getResources().getString(R.string.woman);
						}
						int height = tuple.getInt("height");
						String[] heightSelections = getResources().getStringArray(R.array.heigh);
						// Each enumerated field uses -1 for unset, which gives ""; any other value
						// indexes its string array, so height 3 shows item 3 of R.array.heigh.
						if (height == -1) {
							profileInfo[5] = "";
						} else {
							profileInfo[5] = heightSelections[height];
						}
						// Contants.ownAvatarUrl holds the name derived from the icon field with 80 passed
						// to getPagedFileName; blank means no icon.
						Contants.ownAvatarUrl = ImageUtil.getPagedFileName(tuple.getString("icon"), 80);
						int weight = tuple.getInt("weight");
						String[] weightSelections = getResources().getStringArray(R.array.weight);
						if (weight == -1) {
							profileInfo[4] = "";
						} else {
							profileInfo[4] = weightSelections[weight];
						}
						int sexuality = tuple.getInt("sexuality");
						String[] sexualitySelections = getResources().getStringArray(R.array.interest);
						if (sexuality == -1) {
							profileInfo[6] = "";
						} else {
							profileInfo[6] = sexualitySelections[sexuality];
						}
						profileInfo[0] = tuple.getString("about");
						profileInfo[9] = tuple.getString("city");
						profileInfo[11] = tuple.getString("work");
						int education = tuple.getInt("education");
						String[] educationSelections = getResources().getStringArray(R.array.edcuation);
						if (education == -1) {
							profileInfo[10] = "";
						} else {
							profileInfo[10] = educationSelections[education];
						}
						int income = tuple.getInt("income");
						String[] incomeSelections = getResources().getStringArray(
								R.array.icome);
						if (income == -1) {
							profileInfo[12] = "";
						} else {
							profileInfo[12] = incomeSelections[income];
						}
						
						// A profile status of 1 sets Contants.isAutoPlay, which refreshHeaderView
						// shows as the online icon.
						if (tuple.getInt("status") == 1) {
							Contants.isAutoPlay = true;
						} else {
							Contants.isAutoPlay = false;
						}
						
						Contants.networkType = tuple.getInt("membership");
						String languages = tuple.getString("language");
						// The language code is matched by position against R.array.language, so
						// "ja" at position 3 shows languagesName[3]. An empty or unmatched code
						// leaves profileInfo[3] unchanged.
						if (!"".equals(languages)) {
							String[] languagesCode = {"zh", "zh-TW","en", "ja", "ko", "de","es", "fr", 
									"it", "nl","pt", "ru"};
							String[] languagesName = getResources().getStringArray(R.array.language);
							for (int i = 0; i < languagesCode.length; i++) {
								if (languagesCode[i].equals(languages)) {
									profileInfo[3] = languagesName[i];
								}
							}
						}
						
						
						int relationship = tuple.getInt("relationship");
						String[] relationshipSelections = getResources().getStringArray(R.array.marriages);
						if (relationship == -1) {
							profileInfo[7] = "";
						} else {
							profileInfo[7] = relationshipSelections[relationship];
						}
						
						profileUser = new UserInfo(tuple.getString("id"),tuple.getString("name"), tuple.getString("gender"),
					              tuple.getString("membership"), Contants.ownAvatarUrl,tuple.getString("age"), tuple.getString("country"),
					              tuple.getString("city"));
						// With Contants.unreadMatch at 0 the photo list is rebuilt from
						// data.photo, with URLs kept as sent, and profileCode follows. Otherwise
						// the flag is consumed and only refreshCode is posted, so the header and
						// notes are not reloaded.
						if (Contants.unreadMatch == 0) {
							JSONArray tuples = data.getJSONArray("photo");
							photoItems = new ArrayList<Label>();
							photoUrls.clear();
							for (int i = 0; i < tuples.length(); i++) {
								JSONObject tmp = tuples.getJSONObject(i);
								String labelParentId = tmp.getString("albumId");
								String labelId = tmp.getString("id");
								String url = tmp.getString("url");
								photoUrls.add(url);
								Label label = new Label(labelId, "", url,
										labelParentId);
								photoItems.add(label);
							}
							Contants.galleryPhotos = photoItems;
							dismissProgress();
							Message message = new Message();
							message.what = profileCode;
							handler.sendMessage(message);
						} else {
							Contants.unreadMatch = 0;
							Message message = new Message();
							message.what = refreshCode;
							handler.sendMessage(message);
							dismissProgress();
						}
					} else if (status == 500) {
						showInfoToast(jsonObject.getString("info"));
						dismissProgress();
						handler.sendEmptyMessage(0);
					} else {
						showInfoToast(jsonObject.getString("info"));
						dismissProgress();
						handler.sendEmptyMessage(0);
					}
				} catch (Exception ex) {
					dismissProgress();
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * Same request as loadProfile, but it reads only the photo list, rewrites each URL's size tag
	 * to _p180, and redraws the header directly instead of posting profileCode, so notes are not
	 * reloaded. Nothing is posted to handler on failure.
	 */
	void reloadPhotos() {
		final String url = Contants.actionUrl + "user/profile?";
		final String params="device=1&sid=" +Contants.genderMaleValue;
		showProgress(R.string.loading);
		new Thread() {
			@Override
			public void run() {
				try {
					String result = HttpUtil.post(url, params);
					profileJson = result;
					JSONObject jsonObject = new JSONObject(result);
					int status = jsonObject.getInt("status");
					if (status == 1) {
						JSONObject data = jsonObject.getJSONObject("data");
						if (Contants.unreadMatch == 0) {
							JSONArray tuples = data.getJSONArray("photo");
							photoItems = new ArrayList<Label>();
							photoUrls.clear();
							for (int i = 0; i < tuples.length(); i++) {
								JSONObject tmp = tuples.getJSONObject(i);
								String labelParentId = tmp.getString("albumId");
								String labelId = tmp.getString("id");
								String url = tmp.getString("url");
								url = url.replaceAll("_p\\d+", "_p180");
								photoUrls.add(url);
								Label label = new Label(labelId, "", url, labelParentId);
								photoItems.add(label);
							}
							Contants.galleryPhotos = photoItems;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshHeaderView();
								}
							});
							dismissProgress();
						} else {
							Contants.unreadMatch = 0;
							dismissProgress();
						}
					} else if (status == 500) {
						showInfoToast(jsonObject.getString("info"));
						dismissProgress();
					} else {
						showInfoToast(jsonObject.getString("info"));
						dismissProgress();
					}
				} catch (Exception ex) {
					dismissProgress();
				}
			}
		}.start();
	}

	/**
	 * Asks for a square 1:1 crop scaled to 300x300 JPEG, written to iconPath instead of returned
	 * as data. The result arrives as REQUEST_CODE_CROP_PICTURE.
	 */
	public void cropPhoto(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
	    intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());

		intent.putExtra("output", Uri.fromFile(new File(iconPath)));
		startActivityForResult(intent, REQUEST_CODE_CROP_PICTURE);
	}

	/**
	 * Uploads the file at iconPath only when the crop returned an intent; the handler is passed on
	 * to the uploader.
	 */
	private void saveCroppedPhoto(Intent data) {
		if (data != null) {
			IconUploader.uploadIcon(this, handler, iconPath);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The share API sees every result first, whatever the request code.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Gallery result: there is no resultCode check, and a cancelled pick normally carries no
		// intent, so nothing is cropped.
		case REQUEST_CODE_CHOOSE_PICTURE://打开相册后返回
			if (data != null) {
				cropPhoto(data.getData());
			}
			break;
		// The camera writes to headFile and returns no data, so RESULT_OK is the only signal that
		// a photo exists.
		case REQUEST_CODE_TAKE_PICTURE://拍照后返回
			if (resultCode == Activity.RESULT_OK) {
				cropPhoto(Uri.fromFile(headFile));
			}
			break;
		case REQUEST_CODE_CROP_PICTURE:
			if (resultCode == RESULT_OK) {
				saveCroppedPhoto(data);
			}
			break;
		case 4:
			// Request 4 returns a new reply. "position" must parse as an index into noteList, and
			// the reply is appended to that note before the list is redrawn.
			if (data != null) {

				String id = data.getExtras().getString("id");
				String content = data.getExtras().getString("words");
				String posterId = data.getExtras().getString("posterId");
				String posterSimpleId = data.getExtras().getString("posterSimpleId");
				String posterName = data.getExtras().getString("posterName");
				String posterIcon = data.getExtras().getString("posterIcon");
				String officialPosterId = data.getExtras().getString("replyId");
				String officialPosterSimpleId = data.getExtras().getString("replySimpleId");
				String officialPosterName = data.getExtras().getString("replyName");
				String officialPosterIcon = data.getExtras().getString("replyIcon");
				String time = data.getExtras().getString("time");
				int fatherId = Integer.parseInt(data.getExtras().getString("position"));
				

				ProfileDetail profileDetail = new ProfileDetail(id, content, posterId, posterSimpleId, posterName, posterIcon, officialPosterId, officialPosterSimpleId, officialPosterName, officialPosterIcon, time, "");
				noteList.get(fatherId).getProfiles().add(profileDetail);
				noteAdapter.updateItems(noteList);
			}
			break;
		// Return from ViewImageActivity, opened from a header photo.
		case 101:
			handler.sendEmptyMessage(1001);
			break;
		// Reloads only when Contants.unreadMatch is 1; loadProfile then clears the flag and posts
		// refreshCode, so only the About rows are redrawn.
		case REQUEST_CHAT:
			if (Contants.unreadMatch == 1) {
				loadProfile();
			}
			break;
		case REQUEST_PHOTO: // 已从相册页面返回
			reloadPhotos();
			break;
		case REQUEST_PREVIEW: // 已从预览页面返回
			handler.sendEmptyMessage(1002);
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 初始化动画
	 */
	private void initCursor() {

		animationView = (ImageView) findViewById(R.id.cursor);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.titleprogress);
		bmpW = bmp.getWidth();
		bmpH = bmp.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW1 = dm.widthPixels / 2;
		float scaleWidth = (float) screenW1 / (float) bmpW;
		float scaleHeight = (float) bmpH / (float) bmpH;
		offset = 0;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		matrix.postTranslate(offset * screenW1, 0);
		animationView.setImageMatrix(matrix);
		Animation animation = new TranslateAnimation(0, 0, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(100);
		animationView.startAnimation(animation);
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		BitmapCache.getInstance().clear();

		slidingMenu.showContent(true);
	}


	/** MARK 开始：初始化消息页面 */
	private SideMenuHelper mHelper;
	/**********************侧滑栏**********************/

	
	private MessageReceiver messageReceiver;
	/**
	 * Drives the chat contacts shown in the secondary menu.
	 */
	private ContactAdapter imContactAdapter;
	private List<Contact2> imContacts = new ArrayList<Contact2>();
	private ListView imContactListView;// 消息界面
	private TextView messageBadge;// 未读消息
	/**
	 * Reads the contacts with message counts through ChatDao on the calling thread, which is the
	 * main thread from onResume and from the receiver. imContacts is replaced by a new list, so
	 * the adapter gets it through updateItems.
	 */
	private void refreshImContacts()
	{
		Context context = Contants.appContext;
		ChatDao dao = new ChatDao(context);
		imContacts = dao.getUsersWithMessageCount();
		// The badge shows Contants.unreadChatCount and is hidden at 0.
		if (messageBadge != null)
		{
			if (Contants.unreadChatCount > 0)
			{
				messageBadge.setVisibility(View.VISIBLE);
				messageBadge.setText("" + Contants.unreadChatCount);
			}
			else
			{
				messageBadge.setVisibility(View.GONE);
			}
		}
		if (imContactAdapter != null) {
			imContactAdapter.updateItems(imContacts);
		}
	}
	
	/**
	 * The page_img container is the sliding content. The left menu and the chat contact menu on
	 * the right are both built by mHelper.
	 */
	public void initSideMenu()
	{
		View img = View.inflate(this, R.layout.act_right_im, null);
		imContactListView = (ListView) img.findViewById(R.id.lv_im_contacts);
		imContactAdapter = new ContactAdapter(imContacts, imContactListView, this);
		RelativeLayout container = (RelativeLayout) findViewById(R.id.page_img);
		slidingMenu.setContent(container);
		slidingMenu.setMenu(mHelper.createMenuView(this, slidingMenu));
		slidingMenu.setSecondaryMenu(mHelper.createImView(this, imContactAdapter));
		// When Contants.unreadCount is 1 the contact progress bar is hidden, and
		// Contants.totalCount of 0 shows the no-chat view.
		if (Contants.unreadCount == 1) {
			mHelper.hideProgressBar();
			if (Contants.totalCount == 0)
			{
				mHelper.showNoChat();
			}
			else
			{
				mHelper.hideNoChat();
			}
		}
		
		if (Contants.isPaused)
		{
			mHelper.hideTitleProgress();
		}
		
		findViewById(R.id.bt_mean_mean).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				slidingMenu.showMenu(true);						
			}
		});
		findViewById(R.id.bt_IM).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{			
				slidingMenu.showSecondaryMenu(true);	
			}
		});
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.i("itper", "MainActivity---onStart....");
		if(Contants.genderMaleValue != null){
			messageReceiver = new MessageReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.send.msg");
			registerReceiver(messageReceiver, intentFilter);
		}else {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
	}
	
	@Override
	protected void onStop()
	{
		// Unregisters the receiver from the last onStart; messageReceiver stays null if onStart
		// never registered one.
		super.onStop();
		Log.i("itper", "MainActivity---onStop....");
		if (messageReceiver != null)
		{
			unregisterReceiver(messageReceiver);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i("itper", "MainActivity---onResume....");
		// 检测聊天消息
		refreshImContacts();
		mHelper.updateBadges();
		mHelper.restoreScrollPosition();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i("itper", "MainActivity---onDestroy....");
	}
	/** MARK 开始：IM聊天消息接收广播类 **/
	public class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("action.send.msg"))
			{
				// 刷新消息列表
				refreshImContacts();
				mHelper.updateBadges();
			}
		}
	}
	/** MARK 结束：IM聊天消息接收广播类 **/
	

}
