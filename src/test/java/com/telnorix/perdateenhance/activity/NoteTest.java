/*
 * Drives the news feed end to end under Robolectric against the stub server started in setUp. Each
 * test seeds users, notes, comments and praise straight into the server's store, logs in through
 * the launcher screens and opens the feed. It then reads rows as the list adapter draws them, and
 * reads the store back to see what the app sent. Every read or write of server.store() holds the
 * store's lock, so seeding and checks never interleave with other code that takes that lock.
 * Results from child screens reach the feed only through explicit receiveResult calls.
 */
package com.telnorix.perdateenhance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telnorix.perdateenhance.Backend;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.ItemInfo;
import com.telnorix.perdateenhance.widget.PullToRefreshView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;
import stubserver.Store;

/** The news feed: notes, comments, praise, deleting, report and share. */
@RunWith(RobolectricTestRunner.class)
public class NoteTest {

	/**
	 * Stub backend for the running test, set again in setUp; tests use its store to seed and check
	 * data and its url() to build and strip addresses.
	 */
	private Server server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	/**
	 * Shared by every test in the class and never reset, so each account built by user() gets a
	 * distinct address even when a display name such as Ann is reused.
	 */
	private static int users;

	/** A new user with password "secret1"; the server lives as long as the test class loader. */
	private String user(String name, int gender) {
		return server.addUser(name.toLowerCase() + (++users) + "@note.example", "secret1", name, gender);
	}

	/** Logs in from the launcher and opens the news feed from the side menu. */
	private NoteActivity openFeed(String userId) throws Exception {
		// Callers hold only the user id, but the login screen needs the account address, so it is
		// read from the store under its lock.
		String account;
		synchronized (server.store()) {
			account = server.store().users.get(userId).account;
		}
		// Starts at the splash screen as a real launch would and walks welcome, login and main in
		// order; each step takes the screen the previous click opened.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		WelActivity wel = Backend.next(splash, WelActivity.class);
		((ViewPager) wel.findViewById(R.id.vp_image)).setCurrentItem(4);
		Backend.waitFor(() -> wel.findViewById(R.id.btn_login1) != null);
		wel.findViewById(R.id.btn_login1).performClick();
		LoginActivity login = Backend.next(wel, LoginActivity.class);
		((EditText) login.findViewById(R.id.et_username)).setText(account);
		((EditText) login.findViewById(R.id.et_pwd)).setText("secret1");
		// Logs in with "secret1", the password every account from user() gets.
		login.findViewById(R.id.btnlogin).performClick();
		MainActivity main = Backend.next(login, MainActivity.class);
		// Opens the side menu before clicking its news feed entry.
		main.findViewById(R.id.bt_mean_mean).performClick();
		main.findViewById(R.id.menu_newsfeed).performClick();
		return Backend.next(main, NoteActivity.class);
	}

	/**
	 * Puts a note into the store under a fresh nextId() id. time is epoch milliseconds and is what
	 * tests vary to fix feed order; urls is an image address or "" for a text-only note.
	 */
	private String addNote(String userId, String content, String urls, long time) {
		synchronized (server.store()) {
			Store.Note n = new Store.Note();
			n.id = server.store().nextId();
			n.userId = userId;
			n.content = content;
			n.urls = urls;
			n.time = time;
			server.store().notes.add(n);
			return n.id;
		}
	}

	/**
	 * replyId is the user the comment answers, which the feed line shows after the reply string;
	 * time is the current clock.
	 */
	private String addComment(String noteId, String posterId, String replyId, String words) {
		synchronized (server.store()) {
			Store.Comment c = new Store.Comment();
			c.id = server.store().nextId();
			c.noteId = noteId;
			c.posterId = posterId;
			c.replyId = replyId;
			c.words = words;
			c.time = System.currentTimeMillis();
			server.store().comments.add(c);
			return c.id;
		}
	}

	/** The row at position as the list's adapter draws it. */
	private static View row(NoteActivity feed, int position) {
		// Builds a new row with a null convertView, so each call reflects the adapter's data at
		// that moment; a row fetched earlier does not change, which is why tests call row() again
		// after every action.
		ListView list = (ListView) feed.findViewById(R.id.note_list);
		return list.getAdapter().getView(position, null, list);
	}

	private static int count(NoteActivity feed) {
		return ((ListView) feed.findViewById(R.id.note_list)).getAdapter().getCount();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Collects the text of each line in the row's comment container in child order; an empty list
	 * means no comment lines are there.
	 */
	private static List<String> comments(View row) {
		List<String> list = new ArrayList<String>();
		LinearLayout lines = (LinearLayout) row.findViewById(R.id.note_comment_msg);
		for (int i = 0; i < lines.getChildCount(); i++) {
			list.add(text(lines.getChildAt(i), R.id.comment_nicknameOne));
		}
		return list;
	}

	/** Taps the text of the comment with these words. */
	private static void tapComment(View row, String words) {
		LinearLayout lines = (LinearLayout) row.findViewById(R.id.note_comment_msg);
		for (int i = 0; i < lines.getChildCount(); i++) {
			TextView line = (TextView) lines.getChildAt(i).findViewById(R.id.comment_nicknameOne);
			Spanned text = (Spanned) line.getText();
			// Looks for " : " plus the words, the separator between names and text. at + 3 is the
			// first character of the words, so the span taken is the one on the comment body, not
			// on a name. Only the first span there is clicked, and the first matching line wins.
			int at = text.toString().indexOf(" : " + words);
			if (at >= 0) {
				text.getSpans(at + 3, at + 4, ClickableSpan.class)[0].onClick(line);
				return;
			}
		}
		// Reached when no line holds the words, so a wrong string fails the test instead of
		// tapping nothing.
		throw new AssertionError("no comment " + words);
	}

	/** Writes and sends a comment on the comment screen the feed opened, and returns its result. */
	private CommentActivity writeComment(NoteActivity feed, String words) throws Exception {
		// Takes the comment screen the feed started, types and sends, waits for it to finish and
		// then passes its result code and intent to the feed. Robolectric does not deliver
		// activity results on its own, so the feed's result handling runs only through this
		// receiveResult call.
		CommentActivity comment = Backend.next(feed, CommentActivity.class);
		((EditText) comment.findViewById(R.id.msg_input)).setText(words);
		comment.findViewById(R.id.btn).performClick();
		Backend.waitFor(comment::isFinishing);
		shadowOf(feed).receiveResult(comment.getIntent(), shadowOf(comment).getResultCode(),
				shadowOf(comment).getResultIntent());
		return comment;
	}

	/** Opens the popup of the first row's note and returns its view. */
	private static View notePopup(NoteActivity feed) {
		// The popup is read as the latest one the shadow application recorded, so this must run
		// right after the click that opens it.
		row(feed, 0).findViewById(R.id.note_jubao).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/** Taps the button with this text on the latest action sheet. */
	private static void tapSheet(String label) {
		// Searches the touchable views under the latest dialog's content root; only TextViews,
		// Buttons included, are compared, and the first with the exact label is clicked.
		Dialog sheet = ShadowDialog.getLatestDialog();
		ViewGroup buttons = (ViewGroup) sheet.findViewById(android.R.id.content);
		for (View v : buttons.getTouchables()) {
			if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	@Test
	public void feedShowsNotesNewestFirstAndAboutMeShowsCommentsAndPraiseOnOwnNotes() throws Exception {
		String ann = user("Ann", 2);
		String bob = user("Bob", 1);
		String cid = user("Cid", 1);
		// Note times are 40, 30, 25, 20 and 10 seconds before now, so newest first puts "hello
		// from Cid" at row 0 and "my day" at row 4.
		long now = System.currentTimeMillis();
		String commented = addNote(ann, "my day", "", now - 40000);
		String praised = addNote(ann, "my night", "", now - 30000);
		addNote(ann, "nobody saw this", "", now - 25000);
		addNote(bob, "hello from Bob", "", now - 20000);
		addNote(cid, "hello from Cid", "", now - 10000);
		// One comment on "my day" and one praise on "my night" leave "nobody saw this" as the only
		// note of Ann's with neither.
		addComment(commented, bob, ann, "lovely");
		synchronized (server.store()) {
			server.store().link(server.store().praises, cid, praised);
		}
		NoteActivity feed = openFeed(ann);
		Backend.waitFor(() -> count(feed) >= 5);
		assertEquals("hello from Cid", text(row(feed, 0), R.id.note_msg_context));
		assertEquals("Cid,25 " + feed.getString(R.string.newsfeed_say) + "：", text(row(feed, 0), R.id.note_user_name));
		assertEquals("hello from Bob", text(row(feed, 1), R.id.note_msg_context));
		assertEquals("my day", text(row(feed, 4), R.id.note_msg_context));
		// note_text2 switches to the about-me list. Exactly 2 rows are required, so the own note
		// with no comment or praise and all other users' notes are left out.
		feed.findViewById(R.id.note_text2).performClick();
		Backend.waitFor(() -> count(feed) == 2);
		// Row 0 is the praised note and row 1 the commented one; each shows a total of 1 in its
		// own counter.
		View night = row(feed, 0);
		assertEquals("my night", text(night, R.id.note_msg_context));
		assertEquals("1", text(night, R.id.note_praise_total));
		View day = row(feed, 1);
		assertEquals("my day", text(day, R.id.note_msg_context));
		assertEquals("1", text(day, R.id.note_comment_total));
	}

	@Test
	public void postingANoteWithACameraPhotoPutsItInTheFeed() throws Exception {
		String ann = user("Ann", 2);
		NoteActivity feed = openFeed(ann);
				// add_ablum on the feed opens the note composer.
				feed.findViewById(R.id.add_ablum).performClick();
		AddNoteActivity add = Backend.next(feed, AddNoteActivity.class);
		((EditText) add.findViewById(R.id.add_note_msg)).setText("at the beach");
		add.findViewById(R.id.add_note_photo).performClick();
		// Choosing the camera entry must start an ACTION_IMAGE_CAPTURE intent. No camera runs, so
		// the test writes the photo file itself before returning RESULT_OK.
		tapSheet(add.getString(R.string.registcamera));
		Intent camera = shadowOf(add).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// A 40x30 JPEG goes to image.jpg in external storage; the result intent passed back is
		// null, so the composer has to find the photo from that file.
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		// The image area turning visible shows the composer accepted the photo.
		assertEquals(View.VISIBLE, add.findViewById(R.id.add_image_layout).getVisibility());
		add.findViewById(R.id.info_title_edit).performClick();
		Backend.waitFor(add::isFinishing);
		assertEquals(add.getString(R.string.infosuccess), ShadowToast.getTextOfLatestToast());
		// The feed is reopened from its own side menu so the new note is checked in a freshly
		// loaded list.
		feed.findViewById(R.id.bt_left_menu).performClick();
		feed.findViewById(R.id.menu_newsfeed).performClick();
		NoteActivity again = Backend.next(feed, NoteActivity.class);
		Backend.waitFor(() -> count(again) >= 1);
		View row = row(again, 0);
		assertEquals("at the beach", text(row, R.id.note_msg_context));
		assertEquals(View.VISIBLE, row.findViewById(R.id.note_msg_img).getVisibility());
		synchronized (server.store()) {
			// The newest note's urls is a full address beginning with the server URL; stripping
			// that prefix gives the key of the uploaded bytes in store.files.
			String url = server.store().notes.get(server.store().notes.size() - 1).urls;
			assertTrue(server.store().files.containsKey(url.substring(server.url().length())));
		}
	}

	@Test
	public void memberCommentsOnANoteAndRepliesToAnotherComment() throws Exception {
		String ann = user("Ann", 2);
		String bob = user("Bob", 1);
		String cid = user("Cid", 1);
		// Membership level 1 lets Ann comment; commentWithoutMembershipAsksToUpgrade shows the
		// path without it.
		server.setMembership(ann, 1);
		String note = addNote(bob, "hello from Bob", "", System.currentTimeMillis());
		addComment(note, cid, bob, "welcome back");
		NoteActivity feed = openFeed(ann);
		Backend.waitFor(() -> count(feed) >= 1);
		// Clicking note_comment opens the comment screen and also loads the note's comments into
		// the row, which the wait is for.
		row(feed, 0).findViewById(R.id.note_comment).performClick();
		Backend.waitFor(() -> comments(row(feed, 0)).size() == 1);
		String reply = feed.getString(R.string.reply);
		// A line reads poster, reply string, target, " : " and the words; the trailing "p" is part
		// of the text the line shows and is asserted as it stands.
		assertEquals("Cid " + reply + " Bob : welcome backp", comments(row(feed, 0)).get(0));
		CommentActivity comment = writeComment(feed, "nice one");
		// A comment on the note itself is sent with type "0"; after tapping an existing comment
		// the next one goes with type "1".
		assertEquals("0", comment.getIntent().getStringExtra("type"));
		Backend.waitFor(() -> comments(row(feed, 0)).size() == 2);
		assertEquals("Ann " + reply + " Bob : nice onep", comments(row(feed, 0)).get(1));
		tapComment(row(feed, 0), "welcome back");
		comment = writeComment(feed, "thanks Cid");
		assertEquals("1", comment.getIntent().getStringExtra("type"));
		Backend.waitFor(() -> comments(row(feed, 0)).size() == 3);
		assertEquals("Ann " + reply + " Cid : thanks Cidp", comments(row(feed, 0)).get(2));
		synchronized (server.store()) {
			// The store confirms the reply went to the poster of the tapped comment, not to the
			// note's owner.
			assertEquals(cid, server.store().comments.get(server.store().comments.size() - 1).replyId);
		}
	}

	@Test
	public void tappingOwnCommentDeletesIt() throws Exception {
		String ann = user("Ann", 2);
		String bob = user("Bob", 1);
		server.setMembership(ann, 1);
		String note = addNote(bob, "hello from Bob", "", System.currentTimeMillis());
		addComment(note, ann, bob, "first!");
		addComment(note, bob, ann, "hi Ann");
		NoteActivity feed = openFeed(ann);
		Backend.waitFor(() -> count(feed) >= 1);
		row(feed, 0).findViewById(R.id.note_comment).performClick();
		Backend.waitFor(() -> comments(row(feed, 0)).size() == 2);
		// Tapping a comment written by the logged-in user offers a delete entry on an action sheet
		// instead of starting a reply.
		tapComment(row(feed, 0), "first!");
		tapSheet(feed.getString(R.string.imdelete));
		Backend.waitFor(() -> comments(row(feed, 0)).size() == 1);
		assertTrue(comments(row(feed, 0)).get(0).contains(" : hi Ann"));
		synchronized (server.store()) {
			// With "first!" removed, Bob's comment is the last one left in the store.
			assertEquals(bob, server.store().comments.get(server.store().comments.size() - 1).posterId);
		}
	}

	@Test
	public void praiseAddsOwnNameToThePraisersOfTheNote() throws Exception {
		String ann = user("Ann", 2);
		String bob = user("Bob", 1);
		String cid = user("Cid", 1);
		String note = addNote(bob, "hello from Bob", "", System.currentTimeMillis());
		synchronized (server.store()) {
			server.store().link(server.store().praises, cid, note);
		}
		NoteActivity feed = openFeed(ann);
		Backend.waitFor(() -> count(feed) >= 1);
		// The praise seeded for Cid gives a starting total of 1.
		assertEquals("1", text(row(feed, 0), R.id.note_praise_total));
		row(feed, 0).findViewById(R.id.note_praise).performClick();
		// Waits for two names: the existing praiser and the user who just praised.
		Backend.waitFor(() -> ((ViewGroup) row(feed, 0).findViewById(R.id.note_prasieblue_name_ll)).getChildCount() == 2);
		View row = row(feed, 0);
		ViewGroup names = (ViewGroup) row.findViewById(R.id.note_prasieblue_name_ll);
		// The new praiser is appended last; every earlier name ends with a separator character,
		// and the total rises to 2.
		assertEquals("Cid、", text(names.getChildAt(0), R.id.note_praises_item_name));
		assertEquals("Ann", text(names.getChildAt(1), R.id.note_praises_item_name));
		assertEquals("2", text(row, R.id.note_praise_total));
		synchronized (server.store()) {
			assertTrue(Store.find(server.store().praises, ann, note) != null);
		}

		// A praiser's name opens that user's page.
		names.getChildAt(0).findViewById(R.id.note_praises_item_name).performClick();
		// The praiser's page is identified by the number field, compared with the user's simpleId
		// through ProfileTest.firstRow.
		OtherPageActivity page = Backend.next(feed, OtherPageActivity.class);
		String cidsNumber;
		synchronized (server.store()) {
			cidsNumber = server.store().users.get(cid).simpleId;
		}
		Backend.waitFor(() -> cidsNumber.equals(text(ProfileTest.firstRow(page), R.id.other_page_text_03)));
	}

	@Test
	public void anotherUsersCommentOnMyNoteRaisesTheAboutMeBadge() throws Exception {
		String ann = user("Ann", 2);
		String bob = user("Bob", 1);
		String note = addNote(ann, "my day", "", System.currentTimeMillis());
		// A token made for Bob lets the test post a comment as Bob straight to the comment/add
		// endpoint while the app stays logged in as Ann.
		String account, token;
		synchronized (server.store()) {
			account = server.store().users.get(ann).account;
			token = server.store().newToken(bob);
		}
		MainActivity main = VisitorFavoriteTest.logIn(account, "secret1");
		// The comment is posted only after the server reports Ann online, so the app's session
		// already exists when it arrives.
		Backend.waitFor(() -> server.isOnline(ann));
		VisitorFavoriteTest.post(server.url() + "comment/add?", "dynamicId=" + note + "&words=Nice", token);
		TextView badge = (TextView) main.findViewById(R.id.menu_aboutmenum);
		Backend.waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
	}

	@Test
	public void deletingOwnNoteRemovesItFromTheFeed() throws Exception {
		String ann = user("Ann", 2);
		String bob = user("Bob", 1);
		long now = System.currentTimeMillis();
		addNote(bob, "hello from Bob", "", now - 10000);
		addNote(ann, "delete me", "", now);
		NoteActivity feed = openFeed(ann);
		Backend.waitFor(() -> count(feed) >= 2);
		// The row count is taken before deleting, because the feed may also show notes left from
		// earlier tests; the check is for exactly one fewer.
		int rows = count(feed);
		View popup = notePopup(feed);
		// On an own note the popup hides the report entry; reportFromANoteReportsItsPoster checks
		// that delete is hidden on someone else's.
		assertEquals(View.GONE, popup.findViewById(R.id.tv_note_jubao).getVisibility());
		popup.findViewById(R.id.tv_note_delete).performClick();
		Backend.waitFor(() -> count(feed) == rows - 1);
		assertEquals("hello from Bob", text(row(feed, 0), R.id.note_msg_context));
		synchronized (server.store()) {
			// Bob's older note is now the last one in the store.
			assertEquals(bob, server.store().notes.get(server.store().notes.size() - 1).userId);
		}
	}

	@Test
	public void reportFromANoteReportsItsPoster() throws Exception {
		String ann = user("Ann", 2);
		String bob = user("Bob", 1);
		addNote(bob, "buy cheap stuff", "", System.currentTimeMillis());
		NoteActivity feed = openFeed(ann);
		Backend.waitFor(() -> count(feed) >= 1);
		View popup = notePopup(feed);
		assertEquals(View.GONE, popup.findViewById(R.id.tv_note_delete).getVisibility());
		popup.findViewById(R.id.tv_note_jubao).performClick();
		JuBaoActivity report = Backend.next(feed, JuBaoActivity.class);
		// The report screen gets the poster's user id as "id", not the note id.
		assertEquals(bob, report.getIntent().getStringExtra("id"));
		ListView reasons = (ListView) report.findViewById(R.id.testlist);
		// Picks the reason at position 1 with a null view.
		reasons.performItemClick(null, 1, 1);
		report.findViewById(R.id.btn_jubao).performClick();
		Backend.waitFor(() -> {
			synchronized (server.store()) {
				List<Store.Report> all = server.store().reports;
				return !all.isEmpty() && all.get(all.size() - 1).reporterId.equals(ann);
			}
		});
		synchronized (server.store()) {
			assertEquals(bob, server.store().reports.get(server.store().reports.size() - 1).reportedId);
		}
	}

	@Test
	public void shareFromANoteOpensTheShareBoardAndClosesThePopup() throws Exception {
		String ann = user("Ann", 2);
		String bob = user("Bob", 1);
		addNote(bob, "hello from Bob", "", System.currentTimeMillis());
		NoteActivity feed = openFeed(ann);
		Backend.waitFor(() -> count(feed) >= 1);
		notePopup(feed).findViewById(R.id.tv_note_share).performClick();
		// Only the popup closing and the feed staying open are checked; the share board itself is
		// not inspected.
		Backend.waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertFalse(feed.isFinishing());
	}

	@Test
	public void commentWithoutMembershipAsksToUpgrade() throws Exception {
		String ann = user("Ann", 2);
		String bob = user("Bob", 1);
		addNote(bob, "hello from Bob", "", System.currentTimeMillis());
		NoteActivity feed = openFeed(ann);
		Backend.waitFor(() -> count(feed) >= 1);
		row(feed, 0).findViewById(R.id.note_comment).performClick();
		// Without membership the comment button starts the upgrade screen and shows the
		// updatemoreerror toast.
		Backend.next(feed, TypeActivity.class);
		assertEquals(feed.getString(R.string.updatemoreerror), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNoteWithoutPhotoIsPostedOnlyWithText() throws Exception {
		String ann = user("Ann", 2);
		NoteActivity feed = openFeed(ann);
		feed.findViewById(R.id.add_ablum).performClick();
		AddNoteActivity add = Backend.next(feed, AddNoteActivity.class);
		// The note count is taken before sending, so the new note is found at that index even with
		// notes from earlier tests in the store.
		int notes;
		synchronized (server.store()) {
			notes = server.store().notes.size();
		}
		// Sending with an empty message leaves the composer open and posts nothing.
		add.findViewById(R.id.info_title_edit).performClick();
		assertFalse(add.isFinishing());
		((EditText) add.findViewById(R.id.add_note_msg)).setText("just words");
		add.findViewById(R.id.info_title_edit).performClick();
		Backend.waitFor(add::isFinishing);
		synchronized (server.store()) {
			assertEquals(notes + 1, server.store().notes.size());
			Store.Note n = server.store().notes.get(notes);
			assertEquals("just words", n.content);
			// A note sent without a photo is stored with urls as "".
			assertEquals("", n.urls);
		}
	}

	@Test
	public void ownerOfANoteDeletesAnyCommentOnItByLongPressOthersCannot() throws Exception {
		String ann = user("Ann", 2);
		String bob = user("Bob", 1);
		String cid = user("Cid", 1);
		server.setMembership(ann, 1);
		long now = System.currentTimeMillis();
		// Bob's note is 10 seconds older, so Ann's own note is row 0 and his is row 1.
		String theirs = addNote(bob, "Bob's note", "", now - 10000);
		String mine = addNote(ann, "Ann's note", "", now);
		addComment(theirs, cid, bob, "from Cid to Bob");
		addComment(mine, bob, ann, "from Bob to Ann");
		NoteActivity feed = openFeed(ann);
		Backend.waitFor(() -> count(feed) >= 2);
		row(feed, 1).findViewById(R.id.note_comment).performClick();
		// The comment screen that opening comments starts is taken and left unused; only the
		// comments loaded into the row matter here.
		Backend.next(feed, CommentActivity.class);
		Backend.waitFor(() -> comments(row(feed, 1)).size() == 1);
		// Records the latest dialog, so that after a long press on Cid's comment under Bob's note
		// the test can check that no new dialog appeared.
		Dialog before = ShadowDialog.getLatestDialog();
		View line = ((ViewGroup) row(feed, 1).findViewById(R.id.note_comment_msg)).getChildAt(0);
		line.performLongClick();
		assertTrue(ShadowDialog.getLatestDialog() == before);
		row(feed, 0).findViewById(R.id.note_comment).performClick();
		Backend.next(feed, CommentActivity.class);
		Backend.waitFor(() -> comments(row(feed, 0)).size() == 1);
		((ViewGroup) row(feed, 0).findViewById(R.id.note_comment_msg)).getChildAt(0).performLongClick();
		// On her own note, a long press on Bob's comment opens the sheet whose delete entry
		// removes it.
		tapSheet(feed.getString(R.string.imdelete));
		Backend.waitFor(() -> comments(row(feed, 0)).isEmpty());
		synchronized (server.store()) {
			// No comment in the store may still point at Ann's note.
			for (Store.Comment c : server.store().comments) {
				assertFalse(c.noteId.equals(mine));
			}
		}
	}

	@Test
	public void anEmptyCommentIsNotSentAndClosingTheCommentScreenChangesNothing() throws Exception {
		String ann = user("Ann", 2);
		String bob = user("Bob", 1);
		server.setMembership(ann, 1);
		String note = addNote(bob, "hello from Bob", "", System.currentTimeMillis());
		NoteActivity feed = openFeed(ann);
		Backend.waitFor(() -> count(feed) >= 1);
		row(feed, 0).findViewById(R.id.note_comment).performClick();
		CommentActivity comment = Backend.next(feed, CommentActivity.class);
		comment.findViewById(R.id.btn).performClick();
		// An empty send shows this toast and keeps the comment screen open.
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertFalse(comment.isFinishing());
		// top_view closes the screen. Its result still goes to the feed to show that closing adds
		// no comment.
		comment.findViewById(R.id.top_view).performClick();
		assertTrue(comment.isFinishing());
		shadowOf(feed).receiveResult(comment.getIntent(), shadowOf(comment).getResultCode(),
				shadowOf(comment).getResultIntent());
		Backend.waitFor(() -> comments(row(feed, 0)).isEmpty());
		synchronized (server.store()) {
			for (Store.Comment c : server.store().comments) {
				assertFalse(c.noteId.equals(note));
			}
		}
	}

	@Test
	public void aCommentKeepsItsAmpersandAndTheFeedStillLoadsItsNextPage() throws Exception {
		String ann = user("Ann", 2);
		String bob = user("Bob", 1);
		server.setMembership(ann, 1);
		long now = System.currentTimeMillis();
		// 21 notes one second apart, newest first. The first page holds 20, so one is left for the
		// next page.
		for (int i = 0; i < 21; i++) {
			addNote(bob, "note " + i, "", now - i * 1000);
		}
		NoteActivity feed = openFeed(ann);
		Backend.waitFor(() -> count(feed) == 20);
		row(feed, 0).findViewById(R.id.note_comment).performClick();
		// The ampersand must reach the server as part of the words rather than split the request
		// into another parameter.
		writeComment(feed, "fish & chips");
		Backend.waitFor(() -> comments(row(feed, 0)).size() == 1);
		synchronized (server.store()) {
			assertEquals("fish & chips", server.store().comments.get(server.store().comments.size() - 1).words);
		}
		PullToRefreshView pull = (PullToRefreshView) feed.findViewById(R.id.note_pull_refresh_view);
		// The footer listener is a private field of PullToRefreshView, so reflection fetches it
		// and calls it the way a pull-up would.
		Field footer = PullToRefreshView.class.getDeclaredField("footerListener");
		footer.setAccessible(true);
		((PullToRefreshView.OnFooterRefreshListener) footer.get(pull)).onFooterRefresh(pull);
		ListView list = (ListView) feed.findViewById(R.id.note_list);
		// After the second page all 21 rows show and the list has no footer view left.
		Backend.waitFor(() -> count(feed) == 21 && list.getFooterViewsCount() == 0);
	}

	@Test
	public void theDeleteFaceRemovesTheEmojiBeforeTheCursorAndALoneBracketAsOneCharacter() throws Exception {
		NoteActivity feed = openFeed(user("Ann", 2));
		feed.findViewById(R.id.add_ablum).performClick();
		AddNoteActivity add = Backend.next(feed, AddNoteActivity.class);
		add.findViewById(R.id.add_note_face).performClick();
		// Runs pending main-looper tasks so the face pager has built its pages before its children
		// are searched.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		GridView grid = null;
		for (int i = 0; grid == null; i++) {
			if (add.facePager.getChildAt(i) instanceof GridView) {
				grid = (GridView) add.facePager.getChildAt(i);
			}
		}
		int del = 0;
		// Walks adapter positions until the item whose position value is the delete-face drawable
		// id.
		while (((ItemInfo) grid.getAdapter().getItem(del)).getPosition() != R.drawable.face_del_icon) {
			del++;
		}
		EditText msg = (EditText) add.findViewById(R.id.add_note_msg);
		// With "a]" and the cursor at 2, the delete removes only the lone bracket, leaving "a".
		msg.setText("a]");
		msg.setSelection(2);
		grid.performItemClick(grid.getAdapter().getView(del, null, grid), del, del);
		assertEquals("a", msg.getText().toString());
		// With "[a]b" and the cursor at 3, "[a]" is removed as one face, leaving "b".
		msg.setText("[a]b");
		msg.setSelection(3);
		grid.performItemClick(grid.getAdapter().getView(del, null, grid), del, del);
		assertEquals("b", msg.getText().toString());
	}
}
