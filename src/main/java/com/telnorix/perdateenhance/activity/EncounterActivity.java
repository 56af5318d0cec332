/*
 * Runs the encounter screen: recommended users load page by page from the server into the shared
 * encounters list, which feeds both a swipeable card stack and a photo pager. Swiping or tapping
 * right sends a like, but only once the user has an avatar URL; otherwise they are asked to pick
 * or shoot a head photo, crop it and upload it. Network work runs on plain threads and reports
 * back through one Handler, whose message codes drive list changes on the UI thread. Side menus
 * hold navigation and a chat contact list, which is reloaded on resume and on a local broadcast.
 */
package com.telnorix.perdateenhance.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.ContactAdapter;
import com.telnorix.perdateenhance.adapter.EncounterCardAdapter;
import com.telnorix.perdateenhance.adapter.EncounterPagerAdapter;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.model.Contact2;
import com.telnorix.perdateenhance.model.UserInfo;
import com.telnorix.perdateenhance.util.BitmapCache;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.IconUploader;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.SideMenuHelper;
import com.telnorix.perdateenhance.widget.ActionSheetWidget;
import com.telnorix.perdateenhance.widget.DialogWidgets;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EncounterActivity extends SlidingMenuActivity implements View.OnClickListener {
	private Button menuButton;
	private Button infoButton;
	private ViewPager photoPager;
	private EncounterPagerAdapter photoAdapter;
	private LinearLayout yesLayout;
	private LinearLayout noLayout;
	/**
	 * One inflated view per encounter, rebuilt by populatePhotoViews and shown by photoAdapter.
	 */
	private List<View> itemViews;
	/**
	 * Shared by the card adapter and the pager adapter; index 0 is always the card on top, so
	 * removing it advances both views.
	 */
	private List<UserInfo> encounters;
	private LayoutInflater inflater;
	/**
	 * One-based page counter: requests send pageIndex - 1, and each loaded page raises it by one.
	 */
	private int pageIndex = 1;
	/**
	 * Camera output target for the head photo; request 2 crops this same file afterwards.
	 */
	public static File headPhotoFile;
	/**
	 * Where the crop activity writes its 300x300 JPEG, and the file that gets uploaded.
	 */
	private String photoPath;
	private ListView contactListView;
	private ContactAdapter contactAdapter;
	private List<Contact2> contacts = new ArrayList<Contact2>();
	private MessageReceiver receiver;
	private SideMenuHelper sidebarHelper;
	/**
	 * Set by swipeRight before it flings the card, so onRightCardExit knows the like was already
	 * sent and skips its own.
	 */
	private boolean isSwiping = false;

	private ImageView leftButton;
	private ImageView rightButton;
	private ImageView infoIcon;
	/**
	 * Set only in removeFirstObjectInAdapter and read by onRightCardExit to choose the user to
	 * like.
	 */
	private String currentUserId;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_encounter);
		// With no gender value, setup stops here; onStart then opens SplashActivity and finishes
		// this activity.
		if (Contants.genderMaleValue == null) {
			return;
		}

		sidebarHelper = new SideMenuHelper();
		menuButton = (Button) findViewById(R.id.encounter_title_menu);
		infoButton = (Button) findViewById(R.id.encounter_title_info);
		yesLayout = (LinearLayout) findViewById(R.id.encounter_yes);
		noLayout = (LinearLayout) findViewById(R.id.encounter_no);
		photoPager = (ViewPager) findViewById(R.id.viewphoto);
		inflater = LayoutInflater.from(this);
		encounters = new ArrayList<UserInfo>();
		itemViews = new ArrayList<View>();
		headPhotoFile = new File(ImageUtil.getImageDir().concat("head.jpg"));
		photoPath = Environment.getExternalStorageDirectory() + "/icon.jpg";

		photoAdapter = new EncounterPagerAdapter(itemViews, encounters);
		yesLayout.setOnClickListener(this);
		noLayout.setOnClickListener(this);
		infoButton.setOnClickListener(this);
		photoPager.setOnPageChangeListener(new PageChangeListener());

		// 从服务器读取推荐用户
		loadEncounters(0);

		setupSlidingMenu();

		leftButton = (ImageView) findViewById(R.id.entcounter_left);
		rightButton = (ImageView) findViewById(R.id.entcounter_right);
		infoIcon = (ImageView) findViewById(R.id.entcounter_info);

		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (encounters.size() > 0) {
					left();
				}
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (encounters.size() > 0) {
					swipeRight();
				}
			}
		});
		infoIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (encounters.size() > 0) {

					UserInfo user = encounters.get(0);
					// The peer is handed over through Contants static fields; the intent carries
					// no extras.
					Intent intent = new Intent(EncounterActivity.this, ChatActivity.class);

					// 对方昵称
					Contants.peerName = user.getName();

					// 对方id
					Contants.peerUserId = user.getUserId() + "";

					Contants.peerAvatarUrl = user.getNickname();

					startActivity(intent);
				}
			}
		});
		cardAdapter = new EncounterCardAdapter(this, encounters);
		cardStack = (SwipeFlingAdapterView) findViewById(R.id.frame);
		cardStack.setAdapter(cardAdapter);
		cardStack.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
			@Override
			public void removeFirstObjectInAdapter() {
				// Read before any removal, so the id still names the card that just left.
				currentUserId = encounters.get(0).getUserId();
				// The refill drops the head once it arrives (flag 1) only when the head is kept here.
				int refillFlag = 1;

				if (encounters.size() <= 1) {
					cardAdapter.notifyDataSetChanged();

					// Returning here skips loadEncounters, so the last user stays at the head and
					// no new page is requested.
					if (Contants.networkType <= 0 && Contants.currentPageIndex != Contants.loadStateDone) {
						showTipDialog(R.string.updatetovip, R.string.tovipnote);
						return;
					}
					// The pageIndex check counts loaded pages: a value of 10 means nine pages have
					// arrived.
					if (Contants.networkType == 1 && Contants.currentPageIndex != Contants.loadStateDone && pageIndex >= 10) {
						showTipDialog(R.string.updatetoking, R.string.tokingnote);
						return;
					}
				} else {
					// Example: with 5 users the head is dropped, 4 remain and nothing loads; with
					// 3, 2 remain, so a page is loaded with flag 0.
					encounters.remove(0);
					refillFlag = 0;
					cardAdapter.notifyDataSetChanged();
				}

				if (encounters.size() < 3) {
					loadEncounters(refillFlag);
				}
				// Resets the scale that onScroll applied while the card was dragged.
				rightButton.setScaleX(1f);
				rightButton.setScaleY(1f);
				leftButton.setScaleX(1f);
				leftButton.setScaleY(1f);

			}

			@Override
			public void onLeftCardExit(Object arg0) {

			}

			@Override
			public void onRightCardExit(Object arg0) {
				// 已通过按钮点赞时不再重复发送
				if (isSwiping) {
					isSwiping = false;
					return;
				}

				// A like is sent only when currentPageIndex is not loadStateFailed. An empty or
				// null Contants.ownAvatarUrl shows the head photo prompt instead.
				if (Contants.currentPageIndex != Contants.loadStateFailed) {
					if ((Contants.ownAvatarUrl == null) || ("".equals(Contants.ownAvatarUrl))) {
						showHeadPhotoPrompt();
					} else {
						if ((encounters != null) && (encounters.size() > 0)) {
							sendLike(currentUserId);
						}
					}
				}
				isSwiping = false;
			}

			@Override
			public void onAdapterAboutToEmpty(int arg0) {

			}

			@Override
			public void onScroll(float arg0) {
				try {
					View view = cardStack.getSelectedView();
					// arg0 is the drag progress. Example: 0.8 gives the left indicator alpha 0.8,
					// the right indicator 0, rightButton scale 0.8 / 8 + 1 = 1.1 and leftButton 1;
					// -0.4 gives the right indicator 0.4 and leftButton 1.05.
					view.findViewById(R.id.item_swipe_right_indicator).setAlpha(arg0 < 0 ? -arg0 : 0);
					view.findViewById(R.id.item_swipe_left_indicator).setAlpha(arg0 > 0 ? arg0 : 0);

					rightButton.setScaleX(arg0 > 0 ? arg0 / 8 + 1 : 1);
					rightButton.setScaleY(arg0 > 0 ? arg0 / 8 + 1 : 1);
					leftButton.setScaleX(arg0 < 0 ? -arg0 / 8 + 1 : 1);
					leftButton.setScaleY(arg0 < 0 ? -arg0 / 8 + 1 : 1);

					System.out.println("scrollProgressPercent::" + arg0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		cardStack.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
			@Override
			public void onItemClicked(int arg0, Object arg1) {

				// arg0 is the clicked card's position in encounters, and that user's profile
				// opens.
				UserInfo user = encounters.get(arg0);
				Intent intent = new Intent(EncounterActivity.this, OtherPageActivity.class);
				// 对方id
				Contants.peerUserId = user.getUserId();
				// 对方昵称
				Contants.peerName = user.getName();
				Contants.peerAvatarUrl = user.getNickname();

				startActivity(intent);
			}
		});
	}

	/**
	 * Created in onCreate; the Handler rebinds this adapter each time a page arrives.
	 */
	private EncounterCardAdapter cardAdapter;
	private SwipeFlingAdapterView cardStack;

	/**
	 * Sends the like for the head user first, then flings the top card to the right, which later
	 * triggers removeFirstObjectInAdapter.
	 */
	public void swipeRight() {
		// Must be set before selectRight, because the fling's exit callback reads it.
		isSwiping = true;
		if (Contants.currentPageIndex != Contants.loadStateFailed) {
			if ((Contants.ownAvatarUrl == null) || ("".equals(Contants.ownAvatarUrl))) {
				showHeadPhotoPrompt();
			} else {
				if ((encounters != null) && (encounters.size() > 0)) {
					sendLike(encounters.get(0).getUserId());
				}
			}
		}

		cardStack.getTopCardListener().selectRight();
	}

	/**
	 * Flings the top card left with no server call; removal and refill follow in
	 * removeFirstObjectInAdapter.
	 */
	public void left() {
		cardStack.getTopCardListener().selectLeft();
	}

	private void showTipDialog(int titleId, int msgId) {
		DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(this);
		builder.setTitle(titleId);
		builder.setMessage(msgId);
		builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		// The positive button reuses the title string as its label and opens TypeActivity.
		builder.setPositiveButton(titleId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(EncounterActivity.this, TypeActivity.class);
				startActivity(intent);
			}
		});
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.encounter_yes:
			if (Contants.currentPageIndex != Contants.loadStateFailed) {
				if ((Contants.ownAvatarUrl == null) || ("".equals(Contants.ownAvatarUrl))) {
					showHeadPhotoPrompt();
				} else {
					if ((encounters != null) && (encounters.size() > 0)) {
						// Likes the head user without removing it; the card stays until it is
						// swiped.
						sendLike(encounters.get(0).getUserId());
					}
				}
			}
			break;
		case R.id.encounter_no:
			// More than 3 users: the head is dropped locally. Otherwise the head stays and the
			// next page is requested with flag 1, which drops it on arrival. Example: with 3 users
			// and a page of 20, 23 arrive and the head is removed, leaving 22.
			if (encounters.size() > 3) {
				encounters.remove(0);
				populatePhotoViews();
			} else {
				loadEncounters(1);
			}
			break;
		case R.id.encounter_title_info:
			final Intent encounterListIntent = new Intent(this, EncounterListSign.class);
			startActivity(encounterListIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Every item view opens the profile of encounters.get(0), the current head user.
	 */
	public void populatePhotoViews() {
		// Rebuilds itemViews with one view per current encounter, then rebinds the pager adapter.
		itemViews.clear();
		for (int i = 0; i < encounters.size(); i++) {
			View itemView = inflater.inflate(R.layout.encounter_item, null);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserInfo user = encounters.get(0);
					Intent intent = new Intent(EncounterActivity.this, OtherPageActivity.class);
					// 对方id
					Contants.peerUserId = user.getUserId();

					// 对方昵称
					Contants.peerName = user.getName();

					Contants.peerAvatarUrl = user.getNickname();

					startActivity(intent);
				}
			});
			itemViews.add(itemView);
		}
		// Setting the adapter again makes the pager read the rebuilt itemViews.
		photoPager.setAdapter(photoAdapter);
	}

	public void loadEncounters(int flag) {
		showProgress(R.string.loading, false);
		final String url = Contants.actionUrl + "all/recommend";
		// With pageIndex 1 this posts index=0 and size=20; the Handler's increment then makes the
		// next request index=1.
		final String data = "device=1&index=" + (pageIndex - 1) + "&size=20";
		final int aflag = flag;
		// The request runs off the UI thread; results go back only through handler messages.
		new Thread() {
			@Override
			public void run() {
				String result = HttpUtil.post(url, data);
				try {
					// A missing field throws partway through the array. The page is then dropped
					// and only message 3 is sent.
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					switch (status) {
					case 1:
						JSONArray array = json.getJSONArray("data");
						// Users are collected here; message 0 adds them to encounters on the UI
						// thread.
						List<UserInfo> loaded = new ArrayList<UserInfo>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject userObject = array.getJSONObject(i);
							String userId = userObject.getString("id");
							String name = userObject.getString("name");
							String icon = ImageUtil.getPagedFileName(userObject.getString("icon"), 180);
							String age = userObject.getString("age");
							String vipLevel = userObject.getString("membership");
							String country = userObject.getString("country");
							String city = userObject.getString("city");
							String lastActiveDate = userObject.getString("active");
							String about = userObject.getString("about");
							UserInfo encounter = new UserInfo(userId, name, icon, null, age, vipLevel, country, city, lastActiveDate, about);
							loaded.add(encounter);
						}

						// The progress dialog is dismissed on success, on a non-1 status and on
						// any exception, so no path leaves it showing.
						dismissProgress();

						Message message = new Message();
						message.what = 0;
						// The caller's flag rides in arg1 so the Handler can decide whether to
						// drop the head once the page is added.
						message.arg1 = aflag;
						message.obj = loaded;
						handler.sendMessage(message);
						break;
					default:
						dismissProgress();
						Message message2 = new Message();
						message2.what = 3;
						handler.sendMessage(message2);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					dismissProgress();

					Message message2 = new Message();
					message2.what = 3;
					handler.sendMessage(message2);
				}
			}
		}.start();
	}

	/**
	 * Message codes: 0 means a page was loaded, with its users in obj and the load flag in arg1; 3
	 * means the load failed and has no case; 1 means a like succeeded; 2 means a like failed and
	 * shows a toast; 1002 means contacts were reloaded.
	 */
	private Handler handler = new Handler() {
		// 处理后台线程发回的消息
		public void handleMessage(android.os.Message msg) {
			noLayout.setClickable(true);
			// Every message, of any code, makes noLayout clickable again; only a loaded page
			// advances pageIndex.
			switch (msg.what) {
			case 0:
				pageIndex += 1;
				// msg.obj is the list built in loadEncounters; adding it here keeps every change
				// to encounters on the UI thread.
				encounters.addAll((List<UserInfo>) msg.obj);
				cardAdapter.notifyDataSetChanged();
				cardStack.setAdapter(cardAdapter);
				// Flag 1 moves past the head user when more than 3 remain. Otherwise it restarts
				// paging from index 0 and loads again, unless this page already was index 0
				// (pageIndex 2). Flag 0 only rebinds the card adapter.
				switch (msg.arg1) {
				case 1:
					if (encounters.size() > 3) {
						encounters.remove(0);
						populatePhotoViews();
					} else if (pageIndex > 2) {
						pageIndex = 1;
						loadEncounters(1);
					}
					break;
				default:
				}

				break;
			case 1002:
				// Gives the adapter the list that loadContacts just assigned, since the adapter
				// was built with the earlier list.
				contactAdapter.updateItems(contacts);
				break;
			case 2:
				Toast.makeText(EncounterActivity.this, EncounterActivity.this.getResources().getString(R.string.infofailure), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// A successful like clears isSwiping.
				isSwiping = false;
				break;
			default:
				break;
			}
		};
	};

	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Turning the pager follows the same rule as the no button: drop the head locally, or
			// fetch a page that drops it.
			if (encounters.size() > 3) {
				encounters.remove(0);
				populatePhotoViews();
			} else {
				loadEncounters(1);
			}
		}
	}

	public void sendLike(String otherId) {
		// Blocks the no button until the Handler gets a reply; handleMessage re-enables it for any
		// message code.
		noLayout.setClickable(false);
		final String url = Contants.actionUrl + "encounter/add?";
		final String data = "device=1&likeId=" + otherId;
		new Thread() {
			@Override
			public void run() {
				String result = HttpUtil.post(url, data);
				try {
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					switch (status) {
					case 1:
						// Status 1 posts 1; any other status, or unparsable JSON, posts 2, which
						// shows the failure toast.
						handler.sendEmptyMessage(1);
						break;
					default:
						handler.sendEmptyMessage(2);
						break;
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(2);
				}
			}
		}.start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Clears cached bitmaps and returns from any open menu to the content when the activity is
		// reused.
		BitmapCache.getInstance().clear();
		slidingMenu.showContent(true);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Contacts are read again on each resume; the adapter update happens later when the
		// Handler gets 1002.
		loadContacts();
		sidebarHelper.updateBadges();
		sidebarHelper.restoreScrollPosition();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		// The scroll position is saved only when the menu was opened from the title button, which
		// sets Contants.menuOpenedFromTitle. The flag is then cleared so the next pause skips it.
		if (Contants.menuOpenedFromTitle) {
			sidebarHelper.saveScrollPosition();
			Contants.menuOpenedFromTitle = false;
		}

		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Loads the saved conversations and refreshes the IM contacts list.
	 */
	private void loadContacts() {
		ChatDao dao = new ChatDao(Contants.appContext);
		// Replaces contacts with a new list from the database; the Handler passes it on to
		// contactAdapter.
		contacts = dao.getUsersWithMessageCount();
		handler.sendEmptyMessage(1002);
	}

	/**
	 * 初始化侧滑菜单.
	 */
	public void setupSlidingMenu() {

		// The layout is inflated only to get the ListView that ContactAdapter is built with;
		// sidebarHelper builds the secondary menu view itself.
		View imView = View.inflate(this, R.layout.act_right_im, null);
		contactListView = (ListView) imView.findViewById(R.id.lv_im_contacts);
		contactAdapter = new ContactAdapter(contacts, contactListView, this);

		slidingMenu.setMenu(sidebarHelper.createMenuView(this, slidingMenu));
		slidingMenu.setSecondaryMenu(sidebarHelper.createImView(this, contactAdapter));
		// Progress and empty-chat views change here only when Contants.unreadCount is 1, and the
		// empty view depends on Contants.totalCount being 0.
		if (Contants.unreadCount == 1) {
			sidebarHelper.hideProgressBar();
			if (Contants.totalCount == 0) {
				sidebarHelper.showNoChat();
			} else {
				sidebarHelper.hideNoChat();
			}
		}

		if (Contants.isPaused) {
			sidebarHelper.hideTitleProgress();
		}

		// LEFT mode allows only the navigation menu from the content; the secondary contact menu
		// opens only after a menu is open.
		slidingMenu.setMode(SlidingMenu.LEFT);
		findViewById(R.id.encounter_title_menu).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				slidingMenu.showMenu(true);
				// Tells onPause to save the menu's scroll position.
				Contants.menuOpenedFromTitle = true;
			}
		});

		slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

			@Override
			public void onOpened() {
				// Once a menu is open, both sides become reachable, so the user can move on to the
				// contact list.
				slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
			}
		});

		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

			@Override
			public void onClosed() {
				// Closing returns to LEFT so the content can again open only the main menu.
				slidingMenu.setMode(SlidingMenu.LEFT);
			}
		});

	}

	/**
	 * Shown in place of a like when Contants.ownAvatarUrl is null or empty; OK moves on to picking
	 * a photo source.
	 */
	private void showHeadPhotoPrompt() {
		DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(this);

		builder.setTitle(R.string.dialog_note);

		builder.setMessage(R.string.perfacehead);

		builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showPhotoSourceDialog();
			}
		});

		builder.create().show();
	}

	private void showPhotoSourceDialog() {

		ActionSheetWidget.ActionSheetBuilder actionBuilder = new ActionSheetWidget.ActionSheetBuilder(this);

		actionBuilder.setCancelButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Album pick uses request code 1; onActivityResult crops the returned URI.
		actionBuilder.setFirstButton(R.string.registAlbum, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

				startActivityForResult(intent, 1);
			}
		});

		// Camera capture uses request code 2 and writes into headPhotoFile, which is then cropped.
		actionBuilder.setSecondButton(R.string.registcamera, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(headPhotoFile));

				startActivityForResult(intent, 2);
			}
		});

		actionBuilder.create().show();

	}

	/**
	 * Asks a crop activity for a square 1:1 image of 300x300. With return-data false the result is
	 * written to photoPath rather than put in the reply, and request 3 handles it.
	 */
	public void cropPhoto(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);

		// 设置为不返回数据
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);

		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));

		startActivityForResult(intent, 3);
	}

	/**
	 * The upload reads the cropped file at photoPath and reports through this activity's handler.
	 */
	private void handleCropResult(Intent paramIntent) {
		if (paramIntent != null) {
			IconUploader.uploadIcon(this, handler, photoPath);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resultCode is not checked, so a cancelled camera capture still crops headPhotoFile as it
		// stands.
		switch (requestCode) {
		case 1:
			if (data != null) {
				Uri originalUri = data.getData();
				cropPhoto(originalUri);
			}
			break;

		case 2:
			Uri uri = Uri.fromFile(headPhotoFile);

			cropPhoto(uri);

			break;
		case 3:
			if (data != null) {
				handleCropResult(data);
			}
		default:
			break;
		}

		// The superclass call runs after every request code, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The receiver is registered on each start and unregistered in onStop, so registrations
		// pair up across visits.
		if (Contants.genderMaleValue != null) {
			// 注册广播接收者
			receiver = new MessageReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("action.send.msg");
			registerReceiver(receiver, filter);
		} else {
			final Intent splashIntent = new Intent(this, SplashActivity.class);
			startActivity(splashIntent);
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The null check covers a start that went to the splash screen and never created a
		// receiver.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On each send-message broadcast the contact list and menu badges are refreshed.
			if (action.equals("action.send.msg")) {
				loadContacts();
				sidebarHelper.updateBadges();
			}
		}
	}

}
