/*
 * Builds the home screen once a session exists: a sliding layout with a left menu and a right
 * panel of chat contacts loaded from ChatDao. MainReceiver reacts to five broadcast actions by
 * reloading contacts and updating badges, gold and progress views, and onResume does the same
 * reload. When Contants.genderMaleValue is null, onCreate returns early and onStart opens
 * SplashActivity instead, so menuHelper, imAdapter and receiver stay null; onResume and onDestroy
 * check for that.
 */
package com.telnorix.perdateenhance.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.ContactAdapter;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.model.Contact2;
import com.telnorix.perdateenhance.util.AppUtils;
import com.telnorix.perdateenhance.util.HeartbeatTask;
import com.telnorix.perdateenhance.util.SideMenuHelper;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen every login opens: the left side menu and the right chat panel. The login screens
 * turn the chat service's handler codes into the broadcasts received here.
 */
public class MainActivity extends SlidingMenuActivity {

	private SideMenuHelper menuHelper;
	private ContactAdapter imAdapter;
	/**
	 * loadContacts replaces this list rather than changing it, and hands the new list to the
	 * adapter through updateItems.
	 */
	private List<Contact2> contacts = new ArrayList<Contact2>();
	private MainReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (Contants.genderMaleValue == null) {
			return;
		}
		((TextView) findViewById(R.id.tv_mean_title)).setText(Contants.savedNickname);
		menuHelper = new SideMenuHelper();
		View rightView = View.inflate(this, R.layout.act_right_im, null);
		imAdapter = new ContactAdapter(contacts, (ListView) rightView.findViewById(R.id.lv_im_contacts), this);
		slidingMenu.setMenu(menuHelper.createMenuView(this, slidingMenu));
		slidingMenu.setSecondaryMenu(menuHelper.createImView(this, imAdapter));
		// LEFT_RIGHT lets both the menu set above and the secondary panel open, from the two
		// title-bar buttons below.
		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		findViewById(R.id.bt_mean_mean).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.showMenu(true);
			}
		});
		findViewById(R.id.bt_IM).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.showSecondaryMenu(true);
			}
		});
		receiver = new MainReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.change.List");
		filter.addAction("action.change.TitleProgressBar");
		filter.addAction("action.change.onLine");
		filter.addAction("action.change.msgNum");
		filter.addAction("action.change.userMessage");
		registerReceiver(receiver, filter);
		Handler heartbeat = new Handler();
		heartbeat.post(new HeartbeatTask(heartbeat, this, MainActivity.class));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// isScrolling marks an ended session (log out, password change, code 7444): the start
		// screen logs in again with the saved account, or shows the welcome screen.
		if (Contants.genderMaleValue == null || Contants.isScrolling) {
			Contants.isScrolling = false;
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.cancelNotification(this);
		// Null when onCreate returned early; the redirect in onStart then finishes this screen.
		if (menuHelper != null) {
			loadContacts();
			menuHelper.updateBadges();
			menuHelper.updateGold();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private void loadContacts() {
		// Queries the database on the calling thread each time, from onResume and from the
		// receiver.
		contacts = new ChatDao(Contants.appContext).getUsersWithMessageCount();
		imAdapter.updateItems(contacts);
		// Only hides the no-chat view; showing it happens only after
		// action.change.TitleProgressBar finds no contacts.
		if (contacts.size() > 0) {
			menuHelper.hideNoChat();
		}
	}

	public class MainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action.change.List".equals(action)) {
				loadContacts();
				menuHelper.updateBadges();
				// The open chat and the other sliding screens refresh on this one.
				sendBroadcast(new Intent("action.send.msg"));
			} else if ("action.change.TitleProgressBar".equals(action)) {
				// The contacts are loaded: the panel's progress gives way to the list or the
				// no-chat view.
				menuHelper.hideProgressBar();
				menuHelper.hideTitleProgress();
				loadContacts();
				if (contacts.size() == 0) {
					menuHelper.showNoChat();
				}
			} else if ("action.change.onLine".equals(action)) {
				// Shows the title progress that action.change.TitleProgressBar later hides.
				menuHelper.showTitleProgress();
			} else {
				// The filter registers five actions, so this branch handles exactly
				// action.change.msgNum and action.change.userMessage.
				menuHelper.updateBadges();
				menuHelper.updateGold();
				menuHelper.updateLevelIcon();
			}
		}
	}
}
