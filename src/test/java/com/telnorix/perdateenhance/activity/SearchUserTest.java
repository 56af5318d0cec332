/*
 * Tests the user search screen, reached from the main screen's title icon through SearchDialog,
 * against the stub server. Users are seeded with a country and a birth date of January 1 in the
 * year that gives the wanted age. The age RangeBar is moved with synthetic touches through drag.
 * Each test fills the form, taps search, and then waits either for the result list to become
 * visible or for a toast.
 */
package com.telnorix.perdateenhance.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnorix.perdateenhance.Backend;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.rangebar.RangeBar;
import com.telnorix.perdateenhance.widget.SearchDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;

/** Search of all users by age range and country, from the chat panel's search icon. */
@RunWith(RobolectricTestRunner.class)
public class SearchUserTest {

	private Server server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	/**
	 * Birth is set to January 1 of this year minus the age, so the birthday has already passed: a
	 * user seeded at 26 is 26 now, as the row "Ivo,26" expects.
	 */
	private String addUser(String account, String name, int gender, int age, String country) {
		// Every seeded user gets the password that openSearch logs in with.
		String id = server.addUser(account, "secret9", name, gender);
		synchronized (server.store()) {
			server.store().users.get(id).birth = (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - age) + "-1-1";
			server.store().users.get(id).country = country;
		}
		return id;
	}

	/** Drags a thumb of the bar from one tick to another. */
	static void drag(RangeBar bar, int from, int to) {
		// The thumb radius is taken as 12 dp, so tick positions start one radius in from the left
		// edge.
		float radius = 12 * bar.getResources().getDisplayMetrics().density;
		// 38 gaps give ticks 0 to 38. In these tests tick 2 reads as age 20, tick 17 as 35 and
		// tick 37 as 55, while tick 38 shows "55+".
		float tick = (bar.getWidth() - 2 * radius) / 38;
		long t = SystemClock.uptimeMillis();
		// All three events share one time stamp; the down event at tick from grabs the thumb
		// there, and the move and up events at tick to drop it there.
		bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, radius + from * tick, 1, 0));
		bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, radius + to * tick, 1, 0));
		bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, radius + to * tick, 1, 0));
	}

	/** Logs in, taps the chat panel's search icon, then the dialog's search button. */
	private SerachUserConditions openSearch(String account) throws Exception {
		// Logs in through VisitorFavoriteTest's helper with the shared password.
		MainActivity main = VisitorFavoriteTest.logIn(account, "secret9");
		main.findViewById(R.id.iv_title_edit).performClick();
		SearchDialog dialog = Backend.next(main, SearchDialog.class);
		dialog.findViewById(R.id.btn_contants_search).performClick();
		return Backend.next(dialog, SerachUserConditions.class);
	}

	@Test
	public void searchByAgeRangeAndCountryListsTheMatchesAndOpensAProfile() throws Exception {
		addUser("hal.s@example.com", "Hal", 2, 30, "");
		String ivo = addUser("ivo.s@example.com", "Ivo", 1, 26, "Canada");
		addUser("jon.s@example.com", "Jon", 1, 40, "Canada");
		addUser("kai.s@example.com", "Kai", 1, 26, "Japan");
		SerachUserConditions search = openSearch("hal.s@example.com");
		RangeBar ages = (RangeBar) search.findViewById(R.id.search_ages);
		// Moves the low thumb from tick 0 to 2 and the high thumb from 38 to 17, giving ages 20 to
		// 35.
		drag(ages, 0, 2);
		drag(ages, 38, 17);
		assertEquals("20", ((TextView) search.findViewById(R.id.tv_minAge)).getText().toString());
		assertEquals("35", ((TextView) search.findViewById(R.id.tv_maxAge)).getText().toString());
		search.findViewById(R.id.ll_serarch_country).performClick();
		Intent pick = shadowOf(search).getNextStartedActivityForResult().intent;
		assertEquals(InfoActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(18, pick.getIntExtra("ITEM", 0));
		// Hands in the chooser's reply by hand, with result code 102 and "Canada". The label
		// updates asynchronously, so it is polled.
		shadowOf(search).receiveResult(pick, 102, new Intent().putExtra("country", "Canada"));
		Backend.waitFor(() -> "Canada".equals(((TextView) search.findViewById(R.id.tv_serarch_country)).getText().toString()));
		search.findViewById(R.id.search_button).performClick();
		ListView results = (ListView) search.findViewById(R.id.search_result_list);
		Backend.waitFor(() -> results.getVisibility() == View.VISIBLE);
		// Only Ivo matches: Jon is 40, Kai lives in Japan, and Hal is the one searching.
		assertEquals(1, results.getAdapter().getCount());
		View row = results.getAdapter().getView(0, null, results);
		assertEquals("Ivo,26", ((TextView) row.findViewById(R.id.tv_onlinename)).getText().toString());
		results.performItemClick(row, 0, 0);
		Backend.next(search, OtherPageActivity.class);
		// Tapping the row records Ivo as the peer in Contants.
		assertEquals(ivo, Contants.peerUserId);
		assertEquals("Ivo", Contants.peerName);
	}

	@Test
	public void noMatchKeepsTheFormAndBackFromResultsReturnsToIt() throws Exception {
		addUser("lia.s@example.com", "Lia", 2, 30, "");
		addUser("max.s@example.com", "Max", 1, 60, "Korea");
		SerachUserConditions search = openSearch("lia.s@example.com");
		RangeBar ages = (RangeBar) search.findViewById(R.id.search_ages);
		// The high thumb starts on the top tick, which shows "55+".
		assertEquals("55+", ((TextView) search.findViewById(R.id.tv_maxAge)).getText().toString());
		((EditText) search.findViewById(R.id.search_names)).setText("Nobody");
		search.findViewById(R.id.search_button).performClick();
		// No user is named Nobody, so the no-result toast appears and the form stays shown.
		Backend.waitFor(() -> search.getString(R.string.no_search_contants).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_modle).getVisibility());
		((EditText) search.findViewById(R.id.search_names)).setText("Ma");
		// Moving the low thumb to tick 37 means age 55; Max, at 60 and under "55+", is the only
		// match for "Ma".
		drag(ages, 0, 37);
		search.findViewById(R.id.search_button).performClick();
		ListView results = (ListView) search.findViewById(R.id.search_result_list);
		Backend.waitFor(() -> results.getVisibility() == View.VISIBLE);
		assertEquals(1, results.getAdapter().getCount());
		// Back from the results shows the form again and hides and empties the list, but keeps the
		// age range.
		search.onBackPressed();
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_modle).getVisibility());
		assertEquals(View.INVISIBLE, results.getVisibility());
		assertEquals(0, results.getAdapter().getCount());
		assertEquals("55", ((TextView) search.findViewById(R.id.tv_minAge)).getText().toString());
	}
}
