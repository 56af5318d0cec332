/*
 * Drives the visitor and favourite screens end to end against a local HTTP server that setUp
 * starts fresh for each test. logIn saves an account in the app's preferences so that
 * SplashActivity signs in on its own and hands back MainActivity. visit plays a second user who
 * calls the server directly, so a visit exists before the app looks. The tests read lists through
 * row, remove entries with deleteRow, and then check the server's store while holding its lock.
 */
package com.telnorix.perdateenhance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnorix.perdateenhance.Backend;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Server;
import stubserver.Store;

/** Visitors and favourites: lists from the side menu, removing rows, adding from a profile. */
@RunWith(RobolectricTestRunner.class)
public class VisitorFavoriteTest {

	private Server server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	/** Logs in at start with a saved account and returns the home screen. */
	static MainActivity logIn(String account, String password) throws Exception {
		// commit writes synchronously, so the account is already saved when SplashActivity is
		// built on the next line and reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences(Contants.PREFS, 0).edit()
				.putString("userAccount", account).putString("password", password).commit();
		// setup() takes SplashActivity through create, start and resume; Backend.next then yields
		// the MainActivity it moved on to.
		return Backend.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
	}

	/** Another user, on another phone, logs in and opens the profile of sid. */
	static void visit(Server server, String account, String password, String sid) throws Exception {
		// The form values are sent unencoded, so the accounts and passwords passed in must not
		// contain & or =. The token from the login reply is sent as a cookie on the profile
		// request, and a status other than 1 fails the test.
		String token = new JSONObject(post(server.url() + "login/user?", "device=1&name=" + account + "&pwd=" + password, ""))
				.getString("token");
		assertEquals(1, new JSONObject(post(server.url() + "user/profile?", "device=1&sid=" + sid, token)).getInt("status"));
	}

	/**
	 * Sends body with the token cookie and returns the whole reply as UTF-8 text. getInputStream
	 * throws on an HTTP error status, so a failed call fails the test rather than returning an
	 * error page.
	 */
	static String post(String url, String body, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		// Without doOutput, getOutputStream refuses and no request body can be sent.
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", "token=" + token);
		// The body stream is closed before the reply is read, which completes the request.
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The row view the list shows at position. */
	static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row for the item now at position,
		// whether or not it is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a row's "more" icon, then delete, then OK in the confirmation. */
	static void deleteRow(ListView list, int position) {
		row(list, position).findViewById(R.id.ilike_more).performClick();
		// Relies on the "more" tap having just shown a popup, so the latest popup window is this
		// row's menu.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.encounter_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void visitorListShowsWhoOpenedTheProfileAndRemovesOne() throws Exception {
		String ann = server.addUser("ann.v@example.com", "secret1", "Ann", 2);
		String bob = server.addUser("bob.v@example.com", "secret2", "Bob", 1);
		// Bob's visit happens before Ann's app starts, so the entry can only come from the server.
		visit(server, "bob.v@example.com", "secret2", ann);
		MainActivity main = logIn("ann.v@example.com", "secret1");
		// The visit made while offline shows in the badge once the heartbeat has asked for the counters.
		TextView badge = (TextView) main.findViewById(R.id.menu_visiternum);
		Backend.waitFor(() -> Contants.isPaused);
		// Advancing the main looper's clock by ten seconds runs the delayed tasks that fall due in
		// that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The badge must be both visible and read "1", one visit.
		Backend.waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
		main.findViewById(R.id.menu_visiter).performClick();
		VisitorActivity visitors = Backend.next(main, VisitorActivity.class);
		ListView list = (ListView) visitors.findViewById(R.id.encounter_ilike_list);
		// The list fills asynchronously, so the test polls until one row is there.
		Backend.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Bob, 25", ((TextView) row(list, 0).findViewById(R.id.ilike_msg)).getText().toString());
		deleteRow(list, 0);
		Backend.waitFor(() -> list.getAdapter().getCount() == 0);
		// Reads the store under its own lock, since the server thread changes it while handling
		// the delete.
		synchronized (server.store()) {
			assertNull(Store.find(server.store().visits, bob, ann));
		}
	}

	@Test
	public void favouriteAddedOnAProfileIsListedChattedWithAndRemoved() throws Exception {
		String cat = server.addUser("cat.f@example.com", "secret3", "Cat", 2);
		String dan = server.addUser("dan.f@example.com", "secret4", "Dan", 1);
		visit(server, "dan.f@example.com", "secret4", cat);
		MainActivity main = logIn("cat.f@example.com", "secret3");
		main.findViewById(R.id.menu_visiter).performClick();
		VisitorActivity visitors = Backend.next(main, VisitorActivity.class);
		ListView visitorList = (ListView) visitors.findViewById(R.id.encounter_ilike_list);
		Backend.waitFor(() -> visitorList.getAdapter().getCount() == 1);
		// Tapping the visitor's row opens that visitor's profile page.
		visitorList.performItemClick(row(visitorList, 0), 0, 0);
		OtherPageActivity page = Backend.next(visitors, OtherPageActivity.class);
		// The favourite request is asynchronous, so the test polls the store until the (cat, dan)
		// entry shows up.
		page.findViewById(R.id.page_favorite).performClick();
		Backend.waitFor(() -> {
			synchronized (server.store()) {
				return Store.find(server.store().favourites, cat, dan) != null;
			}
		});
		main.findViewById(R.id.menu_favorite).performClick();
		FavoriteActivity favorites = Backend.next(main, FavoriteActivity.class);
		ListView list = (ListView) favorites.findViewById(R.id.encounter_ilike_list);
		Backend.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Dan, 25", ((TextView) row(list, 0).findViewById(R.id.ilike_msg)).getText().toString());
		// Cleared first, so the check below proves that the chat tap set it.
		Contants.peerUserId = null;
		row(list, 0).findViewById(R.id.ilike_im).performClick();
		// Only the started intent is checked; ChatActivity itself is not created.
		assertEquals(ChatActivity.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());
		assertEquals(dan, Contants.peerUserId);
		assertEquals("Dan", Contants.peerName);
		deleteRow(list, 0);
		Backend.waitFor(() -> list.getAdapter().getCount() == 0);
		synchronized (server.store()) {
			assertNull(Store.find(server.store().favourites, cat, dan));
		}
	}

	@Test
	public void emptyListsShowTheirEmptyViews() throws Exception {
		// Eve has no visits or favourites, so both lists come back empty.
		server.addUser("eve.v@example.com", "secret5", "Eve", 2);
		MainActivity main = logIn("eve.v@example.com", "secret5");
		main.findViewById(R.id.menu_visiter).performClick();
		VisitorActivity visitors = Backend.next(main, VisitorActivity.class);
		Backend.waitFor(() -> visitors.findViewById(R.id.noVisitor).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.menu_favorite).performClick();
		FavoriteActivity favorites = Backend.next(main, FavoriteActivity.class);
		Backend.waitFor(() -> favorites.findViewById(R.id.noVisitor).getVisibility() == View.VISIBLE);
		// The favourites screen reuses the noVisitor container but shows its own no_Collection
		// text in no_favorite.
		assertEquals(favorites.getString(R.string.no_Collection),
				((TextView) favorites.findViewById(R.id.no_favorite)).getText().toString());
	}
}
