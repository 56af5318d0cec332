/*
 * Shows a paged list of users from the "user/visitor" endpoint, 20 per request. loadVisitors posts
 * on a background thread and reports through handler message codes. On the main thread, handler
 * appends pages, advances page, and toggles the empty-state and footer-refresh views. Tapping a
 * row stores that user in Contants peer fields and opens OtherPageActivity. A sliding menu holds a
 * navigation menu and a chat-contact list read from ChatDao; the list is refreshed on resume and
 * on each "action.send.msg" broadcast received between onStart and onStop.
 */
package com.telnorix.perdateenhance.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.ContactAdapter;
import com.telnorix.perdateenhance.adapter.EncounterAdapter;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.model.Contact2;
import com.telnorix.perdateenhance.model.UserInfo;
import com.telnorix.perdateenhance.util.BitmapCache;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.SideMenuHelper;
import com.telnorix.perdateenhance.widget.FootPullToRefreshView;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitorActivity extends SlidingMenuActivity {
	private List<UserInfo> visitors;
	private EncounterAdapter visitorAdapter;
	private ListView contactListView;
	private Context context;
	/**
	 * The next page to request, counted from 1. It advances only when handler adds a non-empty
	 * page.
	 */
	private int page = 1;
	private FootPullToRefreshView refreshView;
	private LinearLayout noVisitorLayout;
	private MessageReceiver messageReceiver;
	private TextView seeUserText;

	private ListView rightMenuListView;
	private ContactAdapter rightMenuAdapter;
	private List<Contact2> contacts = new ArrayList<Contact2>();

	private SideMenuHelper menuHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visiter_activity);
		// Views stay unbound when global data is missing; onStart then opens the splash screen and
		// finishes.
		if (Contants.genderMaleValue == null)
			return;
		context = this;
		visitors = new ArrayList<UserInfo>();
		noVisitorLayout = (LinearLayout) findViewById(R.id.noVisitor);
		seeUserText = (TextView) findViewById(R.id.tv_seeUser);
		seeUserText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 给textview的文字添加下划线
		seeUserText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VisitorActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});

		menuHelper = new SideMenuHelper();
		contactListView = (ListView) findViewById(R.id.encounter_ilike_list);

		findViewById(R.id.bt_IM).setVisibility(View.INVISIBLE);
		TextView titleText = (TextView) findViewById(R.id.tv_mean_title);
		titleText.setText(getResources().getString(R.string.visiter));

		// The adapter also receives handler. Codes -3 and 1 are never sent from this class.
		visitorAdapter = new EncounterAdapter(context, visitors, handler);
		contactListView.setAdapter(visitorAdapter);
		refreshView = (FootPullToRefreshView) findViewById(R.id.ilike_foot_pull_refresh);
		refreshView.setOnFooterRefreshListener(new FootPullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(FootPullToRefreshView view) {
				loadVisitors();
			}
		});

		loadVisitors();

		contactListView.setOnItemClickListener(new OnItemClickListener() {
			 
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent(context, OtherPageActivity.class);
				 
				// Fills the global peer fields before OtherPageActivity starts; peerAvatarUrl is
				// set from getNickname().
				Contants.peerUserId = visitors.get(position).getUserId();
				 
				Contants.peerName = visitors.get(position).getName();
				Contants.peerAvatarUrl = visitors.get(position).getNickname();
				 
				startActivity(intent);
			}
		});
		
		setupSlidingMenu();
	}

	/**
	 * The server index counts from 0, so page 1 sends index=0 and page 3 sends index=2, each with
	 * size=20. The progress dialog is shown and dismissed only for the first page.
	 */
	public void loadVisitors() {
		if (page == 1)
			showProgress(R.string.loading);

		final String url = Contants.actionUrl + "user/visitor?";

		final String params = "device=1&" + "index=" + (page - 1) + "&" + "size=20";

		// page is captured here because handler increments it on the main thread while this thread
		// runs.
		final int requestPage = page;
		new Thread() {
			@Override
			public void run() {
				String result = "";
				result = HttpUtil.post(url, params);
				try {
					JSONObject object = new JSONObject(result);
					switch (object.getInt("status")) {
					case 1:
						JSONArray array = object.getJSONArray("data");
						// An empty reply means one of two things. With nothing loaded on the first
						// request, it sends code -2 to show the empty-state view. With earlier
						// rows present, it sends code -1 for the "no more" toast.
						if (array.length() == 0) {
							if (visitors.size() <= 0 && requestPage == 1) {
								// 第一页就没有数据
								handler.sendEmptyMessage(-2);
							} else if (array.length() == 0 && visitors.size() > 0) {
								handler.sendEmptyMessage(-1);
							}
						} else {
							// The page is collected here; code 0 adds it on the UI thread.
							List<UserInfo> loaded = new ArrayList<UserInfo>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);

								String id = item.getString("id");
								String name = item.getString("name");
								String icon = ImageUtil.getPagedFileName(item.getString("icon"), 80);
								String gender = item.getString("gender");
								String age = item.getString("age");
								String active = item.getString("active");
								String about = item.getString("about");
								String bindId = item.getString("bindId");
								String time = item.getString("time");


								UserInfo user = new UserInfo(id, name, icon, gender, age, active, about, bindId,time);

								loaded.add(user);
							}
							handler.obtainMessage(0, loaded).sendToTarget();
						}
						if (requestPage == 1)
							dismissProgress();
						break;
					// Any other status, and any exception (including a missing field), sends code
					// 2. That hides the empty view and ends the footer refresh without changing
					// the list.
					default:
						handler.sendEmptyMessage(2);
						if (requestPage == 1)
							dismissProgress();
					}

				} catch (Exception e) {
					handler.sendEmptyMessage(2);
					if (requestPage == 1)
						dismissProgress();
				}
			}
		}.start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When the activity is re-delivered, the bitmap cache is cleared and the menu closes to
		// show the content.
		BitmapCache.getInstance().clear();
		this.slidingMenu.showContent(true);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -3:
				// Resets paging to the first request, which shows the progress dialog again.
				page = 1;
				loadVisitors();
				break;
			case -2:
				noVisitorLayout.setVisibility(View.VISIBLE);
				break;
			case -1:
				noVisitorLayout.setVisibility(View.GONE);
				refreshView.onFooterRefreshComplete();
				Toast.makeText(VisitorActivity.this, R.string.no_more, Toast.LENGTH_SHORT).show();
				break;
			// For example, a first reply with 20 rows leaves 20 in visitors and sets page to 2, so
			// the next footer pull sends index=1.
			case 0:
				refreshView.onFooterRefreshComplete();
				visitors.addAll((List<UserInfo>) msg.obj);
				visitorAdapter.setItems(visitors);
				page++;
				break;
			case 2:
				noVisitorLayout.setVisibility(View.GONE);
				refreshView.onFooterRefreshComplete();
				break;
			// Removes the first visitor whose getToken() equals the String in msg.obj, then
			// refreshes the adapter.
			case 1:

				noVisitorLayout.setVisibility(View.GONE);
				String deletedId = (String) msg.obj;

				for (int i = 0; i < visitors.size(); i++) {

					if (visitors.get(i).getToken().equals(deletedId)) {
						visitors.remove(i);
						break;
					}
				}

				Toast.makeText(context, getResources().getString(R.string.photosuccess), Toast.LENGTH_SHORT).show();

				visitorAdapter.setItems(visitors);
				break;

			}
		};
	};

	/**
	 * Rebuilt from the local chat database on each resume and on each "action.send.msg" broadcast.
	 */
	private void loadContacts() {
		contacts = new ChatDao(Contants.appContext).getUsersWithMessageCount();
		rightMenuAdapter.updateItems(contacts);
	}

	/**
	 * The left menu comes from menuHelper, and the secondary menu holds the contact list. The
	 * no-chat hint is set only when Contants.unreadCount is 1: a zero totalCount shows it, and any
	 * other count hides it.
	 */
	public void setupSlidingMenu() {

		View imListView = View.inflate(this, R.layout.act_right_im, null);
		rightMenuListView = (ListView) imListView.findViewById(R.id.lv_im_contacts);
		rightMenuAdapter = new ContactAdapter(contacts, rightMenuListView, this);

		slidingMenu.setMenu(menuHelper.createMenuView(this, slidingMenu));
		slidingMenu.setSecondaryMenu(menuHelper.createImView(this, rightMenuAdapter));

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
		// Mode 0 while closed; the opened listener switches it to 2 and the closed listener sets
		// it back to 0.
		slidingMenu.setMode(0);

		findViewById(R.id.bt_mean_mean).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.showMenu(true);
				// Records in the global that the menu was opened from the title button.
				Contants.menuOpenedFromTitle = true;

			}
		});
		slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				slidingMenu.setMode(2);
			}
		});
		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				slidingMenu.setMode(0);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 全局数据为空时返回启动页
		if (Contants.genderMaleValue == null) {
			startActivity(new Intent(VisitorActivity.this, SplashActivity.class));
			finish();
		} else {
			// A new receiver is created and registered on each start, then removed in onStop.
			messageReceiver = new MessageReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("action.send.msg");
			registerReceiver(messageReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// messageReceiver is null until onStart first registers one, for example when it
		// redirected to the splash screen.
		if (messageReceiver != null)
			unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Contacts and menu badges are refreshed each time the screen returns to the foreground.
		loadContacts();
		menuHelper.updateBadges();
		menuHelper.restoreScrollPosition();

		MobclickAgent.onResume(this);

	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.send.msg")) {
				loadContacts();
				menuHelper.updateBadges();
			}
		}
	}
}
