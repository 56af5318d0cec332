/*
 * Robolectric tests for the card screen, where a right swipe records a like on the server and a
 * left swipe skips. Each test seeds users on the stub server and uses onlyCards to block every
 * other user of the cards' gender, so the stack holds a known set. The helpers chain together:
 * home logs in from the launcher, open then taps a side-menu row, and cards waits for the first
 * cards to load. fly advances the paused main looper so fly-out animations and posted work finish.
 * open, home, setIcon and likes are package-level helpers that EncounterListTest also uses.
 */
package com.telnorix.perdateenhance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.telnorix.perdateenhance.Backend;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.model.UserInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;
import stubserver.Store;

/** Encounter cards: a right swipe likes, a left swipe skips, two likes make a match. */
@RunWith(RobolectricTestRunner.class)
public class EncounterTest {

	private Server server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	/** Logs the account in from the launcher and taps a side menu row of the home screen. */
	static Activity open(String account, String password, int row) throws Exception {
		// Taps bt_mean_mean before the row; Backend.next returns whatever activity the row starts,
		// and callers cast it.
		MainActivity main = home(account, password);
		main.findViewById(R.id.bt_mean_mean).performClick();
		main.findViewById(row).performClick();
		return Backend.next(main, Activity.class);
	}

	static MainActivity home(String account, String password) throws Exception {
		// commit writes the preferences synchronously, so SplashActivity finds the account as soon
		// as it is built.
		RuntimeEnvironment.getApplication().getSharedPreferences(Contants.PREFS, 0).edit()
				.putString("userAccount", account).putString("password", password).commit();
		// setup takes the splash through create, start and resume, and Backend.next waits for it
		// to start MainActivity.
		return Backend.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
	}

	static void setIcon(Server server, String id) {
		synchronized (server.store()) {
			// The icon URL is built under the server's files path, for example id "7" gives url +
			// "files/u7.jpg"; users given an icon here swipe right without the photo prompt that
			// appears when none is set.
			server.store().users.get(id).icon = server.url() + "files/u" + id + ".jpg";
		}
	}

	static boolean likes(Server server, String from, String to) {
		synchronized (server.store()) {
			// Store.find returns a non-null link exactly when from has liked to.
			return Store.find(server.store().likes, from, to) != null;
		}
	}

	/** Blocks, for me, every other user of the cards' gender (earlier tests' too), so only these show. */
	private void onlyCards(String me, String... cards) {
		List<String> keep = Arrays.asList(cards);
		synchronized (server.store()) {
			for (Store.User u : server.store().users.values()) {
				// cards[0] sets the reference gender, so at least one card is required; any
				// same-gender user outside the list, including users left from earlier tests, gets
				// blocked.
				if (u.gender == server.store().users.get(cards[0]).gender && !keep.contains(u.id)) {
					server.store().link(server.store().blocks, me, u.id);
				}
			}
		}
	}

	/** Opens the card screen and waits for the first cards. */
	private SwipeFlingAdapterView cards(String account, String password) throws Exception {
		EncounterActivity enc = (EncounterActivity) open(account, password, R.id.menu_encounter);
		SwipeFlingAdapterView stack = (SwipeFlingAdapterView) enc.findViewById(R.id.frame);
		// Waits only for the first card; callers that need the full page wait for an exact count.
		Backend.waitFor(() -> stack.getAdapter().getCount() > 0);
		return stack;
	}

	/** Lets the card's fly-out animation finish. */
	private static void fly() {
		// Advances the looper clock by 500 ms, so delayed tasks due in that window run, including
		// the end of the fly-out animation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The photo prompt that shows (the last one shown). */
	private static AlertDialog photoPrompt() {
		String asked = RuntimeEnvironment.getApplication().getString(R.string.perfacehead);
		AlertDialog prompt = null;
		// Scans every shown dialog and keeps the last one still showing whose message is the
		// perfacehead text, so an earlier, dismissed prompt is never returned.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && asked.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				prompt = (AlertDialog) dialog;
			}
		}
		assertTrue(prompt != null);
		return prompt;
	}

	private static String top(SwipeFlingAdapterView stack) {
		// Item 0 of the adapter is the card on top of the stack.
		return ((UserInfo) stack.getAdapter().getItem(0)).getUserId();
	}

	@Test
	public void swipeRightLikesAndSwipeLeftSkips() throws Exception {
		String ann = server.addUser("ann6a@example.com", "secret1", "Ann", 2);
		setIcon(server, ann);
		String bob = server.addUser("bob6a@example.com", "secret2", "Bob", 1);
		String cid = server.addUser("cid6a@example.com", "secret3", "Cid", 1);
		// Bob and Cid are the only cards left for Ann, and her icon lets a right swipe like
		// straight away.
		onlyCards(ann, bob, cid);
		SwipeFlingAdapterView stack = cards("ann6a@example.com", "secret1");
		fly();
		// The card caption joins name and age, which the "Bob, 25" check relies on.
		assertEquals("Bob, 25", ((TextView) stack.getSelectedView().findViewById(R.id.encounter_people_msg)).getText().toString());
		stack.getTopCardListener().selectLeft();
		fly();
		// the refill finds no next page and keeps Cid, not yet seen, on top
		Backend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		fly();
		assertEquals(cid, top(stack));
		// The left swipe recorded no like, and nothing has been liked yet.
		assertFalse(likes(server, ann, bob) || likes(server, ann, cid));
		stack.getTopCardListener().selectRight();
		fly();
		Backend.waitFor(() -> likes(server, ann, cid));
	}

	@Test
	public void twoLikesMakeAMatchBothSee() throws Exception {
		String ann = server.addUser("ann6b@example.com", "secret1", "Ann", 2);
		String bob = server.addUser("bob6b@example.com", "secret2", "Bob", 1);
		setIcon(server, ann);
		setIcon(server, bob);
		// Both users get icons and memberships, and each sees only the other as a card.
		server.setMembership(ann, 1);
		server.setMembership(bob, 1);
		onlyCards(bob, ann);
		onlyCards(ann, bob);
		SwipeFlingAdapterView stack = cards("bob6b@example.com", "secret2");
		assertEquals(ann, top(stack));
		stack.getTopCardListener().selectRight();
		fly();
		Backend.waitFor(() -> likes(server, bob, ann));

		// The second half runs as Ann in a new session after Backend.restart.
		Backend.restart();
		stack = cards("ann6b@example.com", "secret1");
		assertEquals(bob, top(stack));
		stack.getTopCardListener().selectRight();
		fly();
		Backend.waitFor(() -> likes(server, ann, bob));
		// The stack's context is the EncounterActivity hosting it.
		Activity enc = (Activity) stack.getContext();
		enc.findViewById(R.id.encounter_title_menu).performClick();
		enc.findViewById(R.id.menu_matchlist).performClick();
		EncounterList list = Backend.next(enc, EncounterList.class);
		// Once both likes exist, Ann's match list shows Bob, and after the next restart Bob's
		// shows Ann.
		Backend.waitFor(() -> EncounterListTest.rows(list, R.id.encounter_match_list).equals("[Bob]"));

		Backend.restart();
		MainActivity main = home("bob6b@example.com", "secret2");
		main.findViewById(R.id.bt_mean_mean).performClick();
		main.findViewById(R.id.menu_matchlist).performClick();
		EncounterList bobs = Backend.next(main, EncounterList.class);
		Backend.waitFor(() -> EncounterListTest.rows(bobs, R.id.encounter_match_list).equals("[Ann]"));
	}

	@Test
	public void rightSwipeWithoutOwnPhotoAsksForOneAndLikesOnceItIsSet() throws Exception {
		String ann = server.addUser("ann6c@example.com", "secret1", "Ann", 2);
		String bob = server.addUser("bob6c@example.com", "secret2", "Bob", 1);
		// Ann has no icon, so her right swipe on Bob must ask for a photo.
		onlyCards(ann, bob, server.addUser("cid6c@example.com", "secret3", "Cid", 1),
				server.addUser("dan6c@example.com", "secret4", "Dan", 1));
		SwipeFlingAdapterView stack = cards("ann6c@example.com", "secret1");
		stack.getTopCardListener().selectRight();
		fly();
		// Two idles give the swipe time to finish before the prompt is searched for.
		fly();
		AlertDialog prompt = photoPrompt();
		// Dismissing the prompt with the negative button leaves Bob unliked.
		assertFalse(likes(server, ann, bob));
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		fly();

		// The heart asks again; the photo set from its prompt makes the next right swipe a like.
		EncounterActivity enc = (EncounterActivity) stack.getContext();
		// The heart button makes the same request as a right swipe, so the prompt shows again.
		enc.findViewById(R.id.entcounter_right).performClick();
		fly();
		photoPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		fly();
		// The photo sheet's album item starts an activity for a result, which is answered with the
		// file URI of picked.png.
		ProfileTest.pickSheetItem(enc, R.string.registAlbum);
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		Files.write(picked.toPath(), ProfileTest.png(12));
		shadowOf(enc).receiveResult(shadowOf(enc).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		// icon.jpg is written before the second result is delivered, so the file exists when that
		// result is handled.
		Files.write(new File(Environment.getExternalStorageDirectory(), "icon.jpg").toPath(), ProfileTest.png(16));
		shadowOf(enc).receiveResult(shadowOf(enc).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		// The upload is done once the static own avatar URL is non-empty.
		Backend.waitFor(() -> Contants.ownAvatarUrl != null && !Contants.ownAvatarUrl.isEmpty());
		Backend.waitFor(() -> stack.getAdapter().getCount() > 0);
		// Whichever card is now on top is liked without any prompt.
		String next = top(stack);
		stack.getTopCardListener().selectRight();
		fly();
		Backend.waitFor(() -> likes(server, ann, next));
	}

	@Test
	public void lastCardForNonMemberOffersTheUpgrade() throws Exception {
		String ann = server.addUser("ann6d@example.com", "secret1", "Ann", 2);
		setIcon(server, ann);
		String bob = server.addUser("bob6d@example.com", "secret2", "Bob", 1);
		// Bob is the only card, so skipping him empties the stack.
		onlyCards(ann, bob);
		SwipeFlingAdapterView stack = cards("ann6d@example.com", "secret1");
		Activity enc = (Activity) stack.getContext();
		stack.getTopCardListener().selectLeft();
		fly();
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		// A non-member who empties the stack gets the tovipnote dialog, whose positive button
		// opens TypeActivity.
		assertEquals(enc.getString(R.string.tovipnote), shadowOf(upgrade).getMessage().toString());
		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.next(enc, TypeActivity.class);
	}

	@Test
	public void aSwipeRefillKeepsTheNextCardAddsTheNextPageAndStopsWhenNobodyIsLeft() throws Exception {
		String ann = server.addUser("ann6l@example.com", "secret1", "Ann", 2);
		// There are 21 men, one more than the 20 cards the first load shows.
		String[] men = new String[21];
		for (int i = 0; i < men.length; i++) {
			men[i] = server.addUser("man" + i + "6l@example.com", "secret2", "Man" + i, 1);
		}
		onlyCards(ann, men);
		SwipeFlingAdapterView stack = cards("ann6l@example.com", "secret1");
		EncounterActivity enc = (EncounterActivity) stack.getContext();
		Backend.waitFor(() -> stack.getAdapter().getCount() == 20);
		List<String> firstPage = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			firstPage.add(((UserInfo) stack.getAdapter().getItem(i)).getUserId());
		}
		// encounter_no skips one card per tap until only three cards are left.
		while (stack.getAdapter().getCount() > 3) {
			enc.findViewById(R.id.encounter_no).performClick();
		}
		// the contacts reload on resume takes no page, and the swipe's refill keeps the next card:
		// it adds the 21st man
		String next = ((UserInfo) stack.getAdapter().getItem(1)).getUserId();
		stack.getTopCardListener().selectLeft();
		fly();
		fly();
		// The swipe leaves two cards and the refill brings the count back to three; the new third
		// card is not on the first page, so it is the 21st man.
		Backend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && stack.getAdapter().getCount() == 3
				&& !firstPage.contains(((UserInfo) stack.getAdapter().getItem(2)).getUserId()));
		assertEquals(next, top(stack));

		// with nobody left to show, the restart from the first page is the last request
		synchronized (server.store()) {
			// Every man is blocked, so the next refill finds nobody to show.
			for (String man : men) {
				server.store().link(server.store().blocks, ann, man);
			}
		}
		enc.findViewById(R.id.encounter_no).performClick();
		Backend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		fly();
		// The dialog count taken now must stay the same across 500 ms of real time and looper
		// time, showing that no further load started.
		int shown = ShadowDialog.getShownDialogs().size();
		Thread.sleep(500);
		fly();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void skipRebuildsOnePagePerCardAndAFailedLikeSaysSo() throws Exception {
		String ann = server.addUser("ann6k@example.com", "secret1", "Ann", 2);
		setIcon(server, ann);
		// Exactly five cards are shown.
		onlyCards(ann, server.addUser("bob6k@example.com", "secret2", "Bob", 1),
				server.addUser("cid6k@example.com", "secret3", "Cid", 1),
				server.addUser("dan6k@example.com", "secret4", "Dan", 1),
				server.addUser("eve6k@example.com", "secret5", "Eve", 1),
				server.addUser("fay6k@example.com", "secret6", "Fay", 1));
		SwipeFlingAdapterView stack = cards("ann6k@example.com", "secret1");
		EncounterActivity enc = (EncounterActivity) stack.getContext();
		Backend.waitFor(() -> stack.getAdapter().getCount() == 5);
		enc.findViewById(R.id.encounter_no).performClick();
		enc.findViewById(R.id.encounter_no).performClick();
		// After two skips the photo pager holds one page per remaining card: 5 − 2 = 3.
		assertEquals(3, ((ViewPager) enc.findViewById(R.id.viewphoto)).getAdapter().getCount());

		// The like request now fails and is reported with the infofailure toast.
		Contants.actionUrl = server.url() + "missing/";
		enc.findViewById(R.id.encounter_yes).performClick();
		Backend.waitFor(() -> enc.getString(R.string.infofailure).equals(ShadowToast.getTextOfLatestToast()));
	}
}
