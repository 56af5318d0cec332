/*
 * Runs the screen for writing a comment or reply on a dynamic post, with a face panel offering
 * emoji, big faces and downloaded sticker packs. onCreate reads the intent extras, wires the input
 * and buttons, then builds the face panel through initFaceGrids, initFacePager and initPageDots in
 * that order, because the last two read the page list the first one fills. The page list always
 * has one blank view at each end, and the pager listener bounces off them. Tapping the tab buttons
 * rebuilds the grids for the chosen mode. Submitting posts the text on a background thread; on
 * server status 1 the returned comment fields go back to the caller through setResult, and the
 * screen finishes.
 */
package com.telnorix.perdateenhance.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.BigFaceAdapter;
import com.telnorix.perdateenhance.adapter.FaceAdapter;
import com.telnorix.perdateenhance.adapter.GridPagerAdapter;
import com.telnorix.perdateenhance.adapter.ViewPagerAdapter;
import com.telnorix.perdateenhance.util.EmojiManager;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ItemInfo;
import com.telnorix.perdateenhance.util.TranslationPopup2;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论界面
 */
@SuppressLint("NewApi")
public class CommentActivity extends BaseActivity implements View.OnClickListener,
		View.OnLayoutChangeListener, OnItemClickListener {

	private RelativeLayout faceLayout;
	private RelativeLayout faceButtonsLayout;
	private LinearLayout faceButtonMap;
	private ImageView faceMallButton;
	private LinearLayout pageIndicatorLayout;
	private ImageView emojiTabButton;
	private ImageView stickerTabButton;

	private int faceIconWidth;
	private int faceIconHeight;
	private int pageDotSpacing;
	private List<View> facePageViews;
	private List<ImageView> pageDots;
	/**
	 * Chooses which adapter type initFaceGrids builds and how onItemClick reads a tapped cell, so
	 * it must be set before the grids are built.
	 */
	private int faceMode; // 1-emoji, 2-big faces, 3-face pack
	/**
	 * onClick compares this sentinel with the tapped tab so that tapping the tab already shown
	 * skips the rebuild.
	 */
	private int selectedFaceIndex;
	private List<List<String>> stickerPaths;
	/**
	 * Holds FaceAdapter or BigFaceAdapter objects. Entry i belongs to pager page i+1 because page
	 * 0 is a blank view, so lookups use currentPage rather than the pager position.
	 */
	private List<Object> gridAdapters;
	private List<List<ItemInfo>> faceGroups;
	private ImageView[] packIcons;
	private int defaultTab;

	public Button faceButton;
	public Button sendButton;
	public ViewPager facePager;
	public ViewPager functionPager;
	public GridPagerAdapter chatMenu;
	public ViewPagerAdapter functionPagerAdapter;
	public PopupWindow popupWindow;

	public RelativeLayout viewPagerContainer;
	public ProgressBar loadingProgress;
	public Context appContext;
	private Activity hostActivity;

	private View rootView;
	@SuppressWarnings("unused")
	private LinearLayout commentInputBar;
	private Button spareButton;
	private Button functionButton;
	private EditText messageInput;
	private String replyId;
	private String dynamicId;
	private Button submitButton;
	private String position;
	private String userName;
	private String type;
	private String commentFrom;
	/**
	 * Passed to setResult when the server accepts the comment; derived from the commentFrom extra
	 * in onCreate.
	 */
	private int resultCode;
	private LinearLayout commentLayout;
	private List<View> functionViews;

	/**
	 * Sends text through show3 and reports back through messageHandler2, where message 3 replaces
	 * the input text.
	 */
	private TranslationPopup2 commentSender;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_input);
		hostActivity = this;
		rootView = findViewById(R.id.my_linerlayout);
		replyId = getIntent().getStringExtra("replyId");
		dynamicId = getIntent().getStringExtra("dynamicId");
		position = getIntent().getStringExtra("position");
		userName = getIntent().getStringExtra("name");
		type = getIntent().getStringExtra("type");
		commentFrom = getIntent().getStringExtra("commentFrom");
		// commentFrom and type are dereferenced without checks, so the launching intent must
		// supply both. "1" maps to 1 and "4" maps to 4; any other value, for example "2", maps to
		// 0.
		if (commentFrom.equals("1")) {
			resultCode = 1;
		} else if (commentFrom.equals("4")) {
			resultCode = 4;
		} else {
			resultCode = 0;
		}
		commentInputBar = (LinearLayout) findViewById(R.id.note_Comment_Enter);
		faceButton = (Button) findViewById(R.id.btn_chat_face);
		functionButton = (Button) findViewById(R.id.btn_chat_function);
		messageInput = (EditText) findViewById(R.id.msg_input);
		String strReply = this.getResources().getString(R.string.reply);
		String strComment = this.getResources().getString(R.string.comment);
		// The hint is the reply or comment string followed by the target's name and a colon.
		if (type.equals("1")) {// 回复别人的评论
			messageInput.setHint(strReply + userName + ":");
		} else {
			messageInput.setHint(strComment + userName + ":");
		}
		// The emoji set (mode 1) must be loaded before faceGroups reads the manager's pages.
		EmojiManager.getInstance().load(getApplication(), 1);
		faceGroups = EmojiManager.getInstance().pages;
		appContext = this;
		defaultTab = 1;
		selectedFaceIndex = -10; // -10 for emoji; -20 for big faces; 0~n for
									// face packs;
		sendButton = (Button) findViewById(R.id.btn_chat_function);
		faceButtonsLayout = (RelativeLayout) findViewById(R.id.facebuttons);
		faceButtonMap = (LinearLayout) findViewById(R.id.facebtnmap2);
		pageIndicatorLayout = (LinearLayout) findViewById(R.id.imgpoint);
		facePager = (ViewPager) findViewById(R.id.facepager);
		functionPager = (ViewPager) findViewById(R.id.functionpager);
		viewPagerContainer = (RelativeLayout) findViewById(R.id.vp);
		loadingProgress = (ProgressBar) findViewById(R.id.chatprogress);
		initFunctionPager();
		// Sizes are converted from dp to pixels; on a display with density 2.0, 100dp becomes
		// 200px.
		faceIconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
				getResources().getDisplayMetrics());
		faceIconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				getResources().getDisplayMetrics());
		pageDotSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				getResources().getDisplayMetrics());
		
		commentSender = new TranslationPopup2(this, messageHandler2);
		// Must be 1 before initFaceGrids so the first panel uses FaceAdapter with 7 columns.
		faceMode = 1;
		initFaceButtons();
		// initFaceGrids fills facePageViews, and the two calls after it read that list, so this
		// order cannot change.
		initFaceGrids();
		initFacePager();
		initPageDots();

		messageInput.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides every panel so the keyboard has room. Returning false lets the EditText
				// still handle the touch itself, placing the cursor and opening the keyboard.
				viewPagerContainer.setVisibility(View.GONE);
				facePager.setVisibility(View.GONE);
				functionPager.setVisibility(View.GONE);
				faceButton.setBackgroundResource(R.drawable.face);
				messageInput.requestFocus();
				return false;
			}

		});
		
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String comment = messageInput.getText().toString();
				// The comment text goes to commentSender; any reply arrives later through
				// messageHandler2.
				commentSender.show3(comment, "", Contants.genderMaleValue);
				InputMethodManager imm = (InputMethodManager) CommentActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = CommentActivity.this.getWindow().peekDecorView();
				if (view != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}

		});

		faceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				functionPager.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) CommentActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Acts as a toggle. When the panel is hidden, the keyboard is closed and the panel
				// is shown with the open icon; otherwise the panel is hidden and the keyboard is
				// toggled back.
				if (facePager.getVisibility() == View.GONE) {
					faceButton.setBackgroundResource(R.drawable.faceopen);
					View view = CommentActivity.this.getWindow().peekDecorView();
					if (view != null) {
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					facePager.setVisibility(View.VISIBLE);
					viewPagerContainer.setVisibility(View.VISIBLE);
					pageIndicatorLayout.setVisibility(View.VISIBLE);
				} else {
					faceButton.setBackgroundResource(R.drawable.face);
					facePager.setVisibility(View.GONE);
					viewPagerContainer.setVisibility(View.GONE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}

		});
		messageInput.setFocusable(true);
		messageInput.setFocusableInTouchMode(true);
		messageInput.requestFocus();
		submitButton = (Button) findViewById(R.id.btn);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 给动态回复评论
				if (!messageInput.getText().toString().trim().equals("")
						&& messageInput.getText().toString() != null) {
					// The trimmed text is sent; input made only of whitespace shows the toast
					// instead.
					String comment = messageInput.getText().toString().trim();
					sendComment(comment);
				} else {
					BaseActivity.showToast("请输入内容");
				}
			}
		});
		commentLayout = (LinearLayout) findViewById(R.id.my_linerlayout);
		findViewById(R.id.top_view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回
				if (commentLayout != null) {
					commentLayout.setVisibility(View.GONE);
				}
				// The screen closes without calling setResult, so the caller receives the default
				// canceled result.
				CommentActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers the layout listener again on each resume; the callback below does nothing.
		rootView.addOnLayoutChangeListener(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {

	}

	/**
	 * Builds a form body with the words URL-encoded and replyId and dynamicId appended as they
	 * are. For example, "hi there" becomes words=hi+there. The network call runs on a new thread.
	 * Only status 1 sets a result and finishes; any other status, or a JSON parse error, leaves
	 * the screen open with no message.
	 */
	private void sendComment(final String comment) {
		final String params = "device=1&words=" + encodeParam(comment) + "&replyId="
				+ replyId + "&dynamicId=" + dynamicId;
		final String url = Contants.actionUrl + "comment/add?";
		new Thread() {
			public void run() {
				super.run();
				String s = HttpUtil.post(url, params);
				try {
					JSONObject jsonObject = new JSONObject(s);
					int status = jsonObject.getInt("status");
					switch (status) {
					case 1:
						JSONObject object = jsonObject.getJSONObject("data");
						String id = object.getString("id");
						String words = object.getString("words");
						String posterId = object.getString("posterId");
						String posterSimpleId = object
								.getString("posterSimpleId");
						String posterName = object.getString("posterName");
						String posterIcon = object.getString("posterIcon");
						// This local shadows the replyId field, so the intent carries the server's
						// value, not the one from the launching intent.
						String replyId = object.getString("replyId");
						String replySimpleId = object
								.getString("replySimpleId");
						String replyName = object.getString("replyName");
						String replyIcon = object.getString("replyIcon");
						String time = object.getString("time");
						Intent intent = new Intent();
						intent.putExtra("id", id);
						intent.putExtra("words", words);
						intent.putExtra("posterId", posterId);
						intent.putExtra("posterSimpleId", posterSimpleId);
						intent.putExtra("posterName", posterName);
						intent.putExtra("posterIcon", posterIcon);
						intent.putExtra("replyId", replyId);
						intent.putExtra("replySimpleId", replySimpleId);
						intent.putExtra("replyName", replyName);
						intent.putExtra("replyIcon", replyIcon);
						intent.putExtra("time", time);
						// position is passed back unchanged from the launching intent so the
						// caller can find the item that was commented on.
						intent.putExtra("position", position);
						CommentActivity.this.setResult(resultCode, intent);
						CommentActivity.this.finish();
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Falls back to the raw text if the UTF-8 charset cannot be found.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * The function pager has a single page, inflated from the function layout.
	 */
	private void initFunctionPager() {
		LayoutInflater layoutInflater = getLayoutInflater();
		functionViews = new ArrayList<View>();
		functionViews.add(layoutInflater.inflate(R.layout.function, null));
		functionPagerAdapter = new ViewPagerAdapter(functionViews);
		functionPager.setAdapter(functionPagerAdapter);
	}

	public void initFaceButtons() {
		stickerTabButton = (ImageView) findViewById(R.id.facebutton1);
		emojiTabButton = (ImageView) findViewById(R.id.facebutton2);
		faceMallButton = (ImageView) findViewById(R.id.facemall);
		stickerTabButton.setBackgroundColor(Color.parseColor("#ffffff"));

		stickerTabButton.setOnClickListener(this);
		emojiTabButton.setOnClickListener(this);
		faceMallButton.setOnClickListener(this);
		// Pack icons are built only when the cached folder count matches stickerFolderCount;
		// otherwise packIcons stays null.
		if (Contants.stickerFolderCount > 0
				&& Contants.cachedFiles.size() == Contants.stickerFolderCount) {
			initPackIcons();
		}
	}

	/**
	 * Index into gridAdapters, equal to the pager position minus 1.
	 */
	private int currentPage = 0;

	private void initFacePager() {
		facePager.setAdapter(new ViewPagerAdapter(facePageViews));
		// Starts on item 1, the first real grid, because item 0 is the leading blank view.
		facePager.setCurrentItem(1);
		currentPage = 0;
		facePager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Shifts by one to skip the leading blank page, so pager position 1 maps to
				// adapter 0.
				currentPage = position - 1;
				updatePageIndicator(position);
				// Reaching a blank end page jumps back to the nearest real page. With 3 grids the
				// pages run 0 to 4: selecting 4 jumps to 3, and selecting 0 jumps to 1. The nested
				// selection this causes then sets currentPage for the real page.
				if (position == pageDots.size() - 1 || position == 0) {
					if (position == 0) {
						facePager.setCurrentItem(position + 1);
						pageDots.get(1).setBackgroundResource(R.drawable.d2);

					} else {
						facePager.setCurrentItem(position - 1);
						pageDots.get(position - 1).setBackgroundResource(
								R.drawable.d2);
					}
				}
			}
		});
	}

	/**
	 * Creates one dot per page view, blanks included, so dot indexes match pager positions. The
	 * two end dots are hidden, and dot 1 starts highlighted to match the pager's starting item 1.
	 * Sizes and margins are raw pixels, not dp.
	 */
	private void initPageDots() {

		pageDots = new ArrayList<ImageView>();
		for (int i = 0; i < facePageViews.size(); i++) {
			ImageView view = new ImageView(this);
			view.setBackgroundResource(R.drawable.d1);
			LayoutParams params = new LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			params.leftMargin = 10;
			params.rightMargin = 10;
			params.width = 8;
			params.height = 8;
			pageIndicatorLayout.addView(view, params);
			if (i == 0 || i == facePageViews.size() - 1) {
				view.setVisibility(View.GONE);
			}
			if (i == 1) {
				view.setBackgroundResource(R.drawable.d2);
			}
			pageDots.add(view);
		}
	}

	public void updatePageIndicator(int position) {
		// The loop starts at 1 because dot 0 belongs to the hidden leading blank.
		for (int i = 1; i < pageDots.size(); i++) {
			if (position == i) {
				pageDots.get(i).setBackgroundResource(R.drawable.d2);
			} else {
				pageDots.get(i).setBackgroundResource(R.drawable.d1);
			}
		}
	}

	@SuppressLint("NewApi")
	private void initFaceGrids() {
		// The list is built as a blank view, one GridView per face group, then a blank view, so
		// its size is the number of groups plus 2.
		facePageViews = new ArrayList<View>();
		View nullView1 = new View(this);
		// 设置透明背景
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		facePageViews.add(nullView1);
		gridAdapters = new ArrayList<Object>();
		for (int i = 0; i < faceGroups.size(); i++) {
			GridView view = new GridView(this);
			// Emoji use 7 columns with FaceAdapter; every other mode uses 5 columns with
			// BigFaceAdapter.
			if (faceMode == 1) {
				FaceAdapter adapter = new FaceAdapter(this, faceGroups.get(i));
				view.setAdapter(adapter);
				gridAdapters.add(adapter);
				view.setNumColumns(7);
				view.setVerticalSpacing(20);
			} else {
				BigFaceAdapter adapter = new BigFaceAdapter(this,
						faceGroups.get(i));
				view.setAdapter(adapter);
				gridAdapters.add(adapter);
				view.setNumColumns(5);
				view.setVerticalSpacing(10);
			}
			// Every grid reports taps to this activity's onItemClick, which finds the adapter
			// through currentPage.
			view.setOnItemClickListener(this);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setHorizontalSpacing(1);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			view.setPadding(5, 0, 5, 0);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setGravity(Gravity.CENTER);
			facePageViews.add(view);
		}

		View nullView2 = new View(this);
		// 设置透明背景
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		facePageViews.add(nullView2);
	}

	@SuppressLint("NewApi")
	public void initPackIcons() {
		packIcons = new ImageView[Contants.stickerFolderCount];
		int facebtnWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
						.getDisplayMetrics());
		int facebtnHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
						.getDisplayMetrics());
		int paddingSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 7, getResources()
						.getDisplayMetrics());
		Contants.loadedBitmaps = new ArrayList<Bitmap>();
		for (int i = 0; i < Contants.stickerFolderCount; i++) {
			Bitmap bitmap = BitmapFactory.decodeFile(Contants.cachedFiles
					.get(i).getAbsolutePath()
					+ File.separator + "icon");
			Contants.loadedBitmaps.add(bitmap);
			packIcons[i] = new ImageView(hostActivity);
			packIcons[i].setId(i);
			packIcons[i].setScaleType(ScaleType.FIT_CENTER);
			packIcons[i].setPadding(paddingSize, paddingSize, paddingSize,
					paddingSize);
			packIcons[i].setLayoutParams(new LinearLayout.LayoutParams(
					facebtnWidth, facebtnHeight));
			// The highlight only matches a pack index; at startup selectedFaceIndex is -10, so no
			// pack is highlighted.
			if (selectedFaceIndex == i) {
				// 设置选中背景
				packIcons[i].setBackgroundColor(Color.parseColor("#ffffff"));
			}
			// A bitmap that is missing or cannot be decoded leaves the icon empty, but the view is
			// still added and clickable.
			if (bitmap != null) {
				packIcons[i].setImageBitmap(bitmap);
			}
			faceButtonMap.addView(packIcons[i]);
			final int index = i;

			packIcons[i].setOnClickListener(new OnClickListener() {
				@Override
				@SuppressLint("ResourceAsColor")
				public void onClick(View v) {

					stickerTabButton.setBackgroundColor(Color.parseColor("#00000000"));
					emojiTabButton.setBackgroundColor(Color.parseColor("#00000000"));
					// Clears the background only on packs whose bitmap loaded.
					for (int j = 0; j < Contants.stickerFolderCount; j++) {
						if (Contants.loadedBitmaps.get(j) != null)
							packIcons[j].setBackgroundColor(Color.parseColor("#00000000"));
					}
					packIcons[index].setBackgroundColor(Color.parseColor("#ffffff"));
					faceMode = 3;
					// When a different pack is chosen, or no sticker paths exist yet, the dots and
					// pager views are cleared and the progress bar is shown. The new index is then
					// recorded on a background thread.
					if (selectedFaceIndex != index
							|| stickerPaths == null) {
						pageIndicatorLayout.removeAllViews();
						facePager.removeAllViews();
						loadingProgress.setVisibility(View.VISIBLE);
						new Thread() {
							public void run() {
								selectedFaceIndex = index;
							};
						}.start();
					}
				}
			});
		}
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onClick(View v) {
		// Every tap except the face mall clears all tab highlights. Pack icons are cleared only
		// under the count match that initFaceButtons used to create them.
		if (v.getId() != R.id.facemall) {
			if( Contants.stickerFolderCount == Contants.cachedFiles.size() ){
				for (int i = 0; i < Contants.stickerFolderCount; i++) {
					packIcons[i].setBackgroundColor(Color.parseColor("#00000000"));
				}
			}
			stickerTabButton.setBackgroundColor(Color.parseColor("#00000000"));
			emojiTabButton.setBackgroundColor(Color.parseColor("#00000000"));
		}
		switch (v.getId()) {
		case R.id.facebutton1:
			// Rebuilds the emoji panel only when another tab was active or faceGroups is null,
			// then records -10 as the active tab.
			if (selectedFaceIndex != -10 || faceGroups == null) {
				pageIndicatorLayout.removeAllViews();
				// 设置选中背景
				stickerTabButton.setBackgroundColor(Color.parseColor("#ffffff"));
				faceMode = 1;
				EmojiManager.getInstance().load(getApplication(), faceMode);
				faceGroups = EmojiManager.getInstance().pages;
				initFaceGrids();
				initFacePager();
				initPageDots();
				selectedFaceIndex = -10;
			}
			break;
		case R.id.facebutton2:
			// Loads and shows the big-face set, records -20, and then loads mode 1 into the
			// manager again after the grids are built.
			if (selectedFaceIndex != -20 || faceGroups == null) {
				pageIndicatorLayout.removeAllViews();
				// 设置选中背景
				emojiTabButton.setBackgroundColor(Color.parseColor("#ffffff"));
				faceMode = 2;
				EmojiManager.getInstance().load(getApplication(), faceMode);
				faceGroups = EmojiManager.getInstance().pages;
				initFaceGrids();
				initFacePager();
				initPageDots();
				selectedFaceIndex = -20;
				EmojiManager.getInstance().load(getApplication(), 1);
			}
			break;
		case R.id.facemall:
			// Opens the face mall with request code 0.
			startActivityForResult(new Intent(appContext,
					FaceMallActivity.class), 0);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// In emoji mode, the delete icon removes either one whole bracketed token or a single
		// character before the cursor.
		if (faceMode == 1) {
			ItemInfo face = (ItemInfo) ((FaceAdapter) gridAdapters.get(currentPage))
					.getItem(position);
			if (face.getPosition() == R.drawable.face_del_icon) {
				int selection = messageInput.getSelectionStart();
				String text = messageInput.getText().toString();
				if (selection > 0) {
					// This takes the single character just before the cursor.
					String text2 = text.substring(selection - 1, selection);
					if ("]".equals(text2)) {
						// For example, with "ab[smile]" and the cursor at 9, the character before
						// it is "]" and the last "[" is at index 2, so delete(2, 9) leaves "ab".
						int start = text.lastIndexOf("[", selection - 1);
						int end = selection;
						// a "]" without a matching "[" is deleted as a single character
						if (start >= 0) {
							messageInput.getText().delete(start, end);
							return;
						}
					}
					messageInput.getText().delete(selection - 1, selection);
				}
			}
			// A face with a non-empty name is appended as an image span built by EmojiManager.
			if (!TextUtils.isEmpty(face.getName())) {
				SpannableString spannableString = EmojiManager.getInstance()
						.createImageSpan(hostActivity, face.getPosition(),
								face.getName());
				messageInput.append(spannableString);
			}
		} else if (faceMode == 2) {
			// Big-face names number cells 10 per page; page 1, cell 3 gives [DADA_13].
			String name = "[DADA_" + (currentPage * 10 + position) + "]";
		} else {
			// Takes the path segment after the genderMaleValue folder, keeps the second component
			// of it, and strips the extension. For example, x/V/a/b.png becomes a/b.png, then
			// b.png, then b.
			List<String> faceInfos = stickerPaths.get(currentPage);
			String faceFile = faceInfos.get(position);
			faceFile = faceFile.split("/" + Contants.genderMaleValue + "/")[1];
			String rawName = faceFile.split("/")[1];
			rawName = rawName.split("[.]")[0];
		}
	}

	/**
	 * Created as a field on the main thread, so messages are handled there. Message 3 carries a
	 * String that replaces the whole input text; other message codes are ignored.
	 */
	private Handler messageHandler2 = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 3:
				String translation = (String) msg.obj;
				messageInput.setText(translation);
				break;
			default:
				break;
			}
			}
	};

}
