package com.telnorix.perdateenhance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telnorix.perdateenhance.Backend;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;

/** The "I like", "likes me" and "matches" lists: their users, the membership gate, removal, empty state. */
@RunWith(RobolectricTestRunner.class)
public class EncounterListTest {

	/**
	 * Reassigned by setUp before every test, so no test reuses another test's server handle.
	 */
	private Server server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	/** The names the list shows, in order ("none" while its page is not built). */
	static String rows(Activity activity, int listId) {
		// findViewById gives null until the page holding this list has been built, so "none" lets
		// a waitFor condition keep polling instead of throwing.
		ListView list = (ListView) activity.findViewById(listId);
		if (list == null) {
			return "none";
		}
		int msgId = listId == R.id.encounter_ilike_list ? R.id.ilike_msg
				: listId == R.id.encounter_likeme_list ? R.id.likeme_msg : R.id.match_msg;
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		// Each row is built afresh with a null convert view, so its text reflects the adapter's
		// current data.
		for (int i = 0; i < adapter.getCount(); i++) {
			String text = ((TextView) adapter.getView(i, null, list).findViewById(msgId)).getText().toString();
			// Keeps the text before the first comma, so "Dan, 25" becomes "Dan"; a row text with
			// no comma would make substring throw, because indexOf returns -1.
			names.add(text.substring(0, text.indexOf(',')));
		}
		// List.toString yields the "[Dan, Bob]" form that the tests compare against, and "[]" for
		// a built but empty list.
		return names.toString();
	}

	private void like(String from, String to) {
		// Holds the store's lock while the link is written, as every store access in these tests
		// does.
		synchronized (server.store()) {
			server.store().link(server.store().likes, from, to);
		}
	}

	/** The empty-state view of the page that holds the given list. */
	private static View emptyOf(Activity activity, int listId) {
		// Assumes the list sits exactly two levels below its page root, where noLikeUser lives.
		return ((View) activity.findViewById(listId).getParent().getParent()).findViewById(R.id.noLikeUser);
	}

	@Test
	public void listsShowWhomILikeWhoLikesMeAndMatches() throws Exception {
		String ann = server.addUser("ann6e@example.com", "secret1", "Ann", 2);
		String bob = server.addUser("bob6e@example.com", "secret2", "Bob", 1);
		String cid = server.addUser("cid6e@example.com", "secret3", "Cid", 1);
		String dan = server.addUser("dan6e@example.com", "secret4", "Dan", 1);
		// Membership 1 is what lets Ann open "likes me" and matches here; the next test leaves it
		// unset.
		server.setMembership(ann, 1);
		// Ann likes Bob and Dan, while Cid and Dan like Ann, so Dan is the only mutual pair and
		// the only match.
		like(ann, bob);
		like(cid, ann);
		like(ann, dan);
		like(dan, ann);
		EncounterList list = (EncounterList) EncounterTest.open("ann6e@example.com", "secret1", R.id.menu_ilike);
		// Bob was liked before Dan yet comes second, and Cid comes after Dan on the "likes me"
		// page, so each list shows later links first.
		Backend.waitFor(() -> rows(list, R.id.encounter_ilike_list).equals("[Dan, Bob]"));
		// text2 switches to the "likes me" page and text3 to the matches page.
		list.findViewById(R.id.text2).performClick();
		Backend.waitFor(() -> rows(list, R.id.encounter_likeme_list).equals("[Dan, Cid]"));
		list.findViewById(R.id.text3).performClick();
		Backend.waitFor(() -> rows(list, R.id.encounter_match_list).equals("[Dan]"));
		assertEquals(list.getString(R.string.matchlist), ((TextView) list.findViewById(R.id.tv_back_title)).getText().toString());
	}

	@Test
	public void withoutMembershipLikesMeAndMatchesOpenTheUpgrade() throws Exception {
		String ann = server.addUser("ann6f@example.com", "secret1", "Ann", 2);
		String cid = server.addUser("cid6f@example.com", "secret3", "Cid", 1);
		like(cid, ann);
		EncounterList list = (EncounterList) EncounterTest.open("ann6f@example.com", "secret1", R.id.menu_ilike);
		// Ann likes nobody, so the first page settles on its empty-state view.
		Backend.waitFor(() -> emptyOf(list, R.id.encounter_ilike_list).getVisibility() == View.VISIBLE);
		list.findViewById(R.id.text2).performClick();
		// Without a membership the tab tap shows the updatemoreerror toast and starts
		// TypeActivity, which Backend.next requires.
		assertEquals(list.getString(R.string.updatemoreerror), ShadowToast.getTextOfLatestToast());
		Backend.next(list, TypeActivity.class);
		// The pager stays on the first page, and the "likes me" list is built but empty ("[]"
		// rather than "none").
		assertEquals(0, ((ViewPager) list.findViewById(R.id.vPager)).getCurrentItem());
		assertEquals("[]", rows(list, R.id.encounter_likeme_list));

		// role 2 passes the same gate without a membership
		server.setRole(ann, 2);
		// Waits until the shared static page index reads 2 before the matches tab is tapped.
		Backend.waitFor(() -> com.telnorix.perdateenhance.Contants.currentPageIndex == 2);
		list.findViewById(R.id.text3).performClick();
		Backend.waitFor(() -> rows(list, R.id.encounter_match_list).equals("[]")
				&& emptyOf(list, R.id.encounter_match_list).getVisibility() == View.VISIBLE);
		// No activity was started, so with role 2 the upgrade screen is not opened.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void removingAnEntryDropsItHereAndOnTheServer() throws Exception {
		String ann = server.addUser("ann6g@example.com", "secret1", "Ann", 2);
		String bob = server.addUser("bob6g@example.com", "secret2", "Bob", 1);
		String cid = server.addUser("cid6g@example.com", "secret3", "Cid", 1);
		// Bob is liked first, so he ends up second in the "[Cid, Bob]" order and sits at row 1.
		like(ann, bob);
		like(ann, cid);
		EncounterList list = (EncounterList) EncounterTest.open("ann6g@example.com", "secret1", R.id.menu_ilike);
		Backend.waitFor(() -> rows(list, R.id.encounter_ilike_list).equals("[Cid, Bob]"));
		remove(list, 1);
		Backend.waitFor(() -> rows(list, R.id.encounter_ilike_list).equals("[Cid]"));
		// A removal success is reported with the photosuccess string.
		assertEquals(list.getString(R.string.photosuccess), ShadowToast.getTextOfLatestToast());
		// The ann→bob like is gone from the server's store as well.
		assertFalse(EncounterTest.likes(server, ann, bob));
		// the last one gone, the list reloads and shows its empty state
		remove(list, 0);
		Backend.waitFor(() -> emptyOf(list, R.id.encounter_ilike_list).getVisibility() == View.VISIBLE);
		assertFalse(EncounterTest.likes(server, ann, cid));
	}

	/** Deletes a row of the "I like" list through its "more" popup and the confirmation. */
	private static void remove(Activity activity, int row) {
		// Each step opens what the next step uses: the row's "more" button shows a popup, the
		// popup's delete item shows a confirmation, and its positive button performs the delete.
		ListView lv = (ListView) activity.findViewById(R.id.encounter_ilike_list);
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.ilike_more).performClick();
		// The popup is taken from the application shadow's latest popup window, so nothing else
		// may open one between the click and this read.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.encounter_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void emptyListShowsItsEmptyStateAndLinkToTheCards() throws Exception {
		server.addUser("ann6h@example.com", "secret1", "Ann", 2);
		EncounterActivity enc = (EncounterActivity) EncounterTest.open("ann6h@example.com", "secret1", R.id.menu_encounter);
		// The title info button starts EncounterListSign, which uses the same list and empty-state
		// ids, so emptyOf works on it too.
		enc.findViewById(R.id.encounter_title_info).performClick();
		EncounterListSign sign = Backend.next(enc, EncounterListSign.class);
		View empty = emptyOf(sign, R.id.encounter_ilike_list);
		Backend.waitFor(() -> empty.getVisibility() == View.VISIBLE);
		View link = empty.findViewById(R.id.tv_seeLikeUser);
		assertEquals(true, link.isShown());
		link.performClick();
		// The link on the empty state leads back to the card screen.
		Backend.next(sign, EncounterActivity.class);
	}

	@Test
	public void aFailedFirstPageClosesEachListsLoadingDialog() throws Exception {
		String ann = server.addUser("ann6m@example.com", "secret1", "Ann", 2);
		// The membership lets the matches tab open rather than divert to the upgrade screen.
		server.setMembership(ann, 1);
		MainActivity main = EncounterTest.home("ann6m@example.com", "secret1");
		// Set after the home screen has loaded, so only the requests made from here on go to the
		// "missing/" path.
		Contants.actionUrl = server.url() + "missing/";
		main.findViewById(R.id.bt_mean_mean).performClick();
		main.findViewById(R.id.menu_ilike).performClick();
		EncounterList list = Backend.next(main, EncounterList.class);
		list.findViewById(R.id.text3).performClick();
		// Waits until the matches page exists, so its own first load has been attempted.
		Backend.waitFor(() -> list.findViewById(R.id.encounter_match_list) != null);
		// Passes only once no dialog that has been shown is still showing, meaning every list's
		// loading dialog was closed despite the failed load.
		Backend.waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing()) {
					return false;
				}
			}
			return true;
		});
	}
}
