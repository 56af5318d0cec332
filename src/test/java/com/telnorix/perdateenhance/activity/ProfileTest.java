/*
 * Drives the own and other users' profile pages under Robolectric against the stub server. Tests
 * seed users, notes, albums, photos and image bytes into the server's store. They log in by
 * writing credentials into shared preferences before the splash screen is built, then work the
 * page, album, viewer, editor and report screens. Picker, crop and child-screen results are handed
 * back by hand with receiveResult, after image files are written where the app reads them. The
 * store is read back under its lock to check what reached the server; some tests set static
 * Contants fields to reach states the UI alone does not easily give.
 */
package com.telnorix.perdateenhance.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnorix.perdateenhance.Backend;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.adapter.NoteAdapter2;
import com.telnorix.perdateenhance.util.RoundImageView;
import com.telnorix.perdateenhance.widget.PullToRefreshView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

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
import stubserver.Store.Album;
import stubserver.Store.Note;
import stubserver.Store.Photo;
import stubserver.Store.User;

/** Own and other profiles, albums, report and block. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Set in setUp before each test; tests read its store and url() to seed data and check what
	 * the app sent.
	 */
	private Server server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	/** Logs in with a saved account at the launcher and returns the main screen. */
	private MainActivity openMain(String account, String password) throws Exception {
		// The account and password are committed to the app's preferences before the splash screen
		// is built, so the launch can log in from them and reach the main screen without the
		// welcome and login screens.
		RuntimeEnvironment.getApplication().getSharedPreferences(Contants.PREFS, 0).edit()
				.putString("userAccount", account).putString("password", password).commit();
		return Backend.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
	}

	private SelfPageActivity openSelfPage(MainActivity main) throws Exception {
		main.findViewById(R.id.ll_head_personal_page).performClick();
		return Backend.next(main, SelfPageActivity.class);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The list row after the two page headers: the about page or the first note. */
	static View firstRow(Activity page) {
		// Position 2 skips the list's two header views. The row is rebuilt from the adapter on
		// each call, so it shows the adapter's current data.
		ListView list = (ListView) page.findViewById(R.id.page_note_list);
		return list.getAdapter().getView(2, null, list);
	}

	/** A small PNG as the system gallery or crop screen would leave it. */
	static byte[] png(int size) throws Exception {
		// Tests tell images apart by size: png(16) decodes to a 16x16 image, which later checks
		// compare by width.
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Clicks the button with the given text on the action sheet just shown. */
	static void pickSheetItem(Activity page, int textId) {
		// The label is resolved from the page's resources, and the assertion fails unless
		// clickText finds and clicks a Button with that exact text.
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(clickText(sheet.findViewById(android.R.id.content), page.getString(textId)));
	}

	/**
	 * Kim, who has an about text, a note and an album with a photo, has visited the user: logs in
	 * and opens her page from the visitors list.
	 */
	private OtherPageActivity openKimFromVisitors(String me, String account, String password) throws Exception {
		// Everything the page shows is seeded under one lock, so the app cannot read the store
		// halfway through.
		String kim = server.addUser("kim@example.com", "secret11", "Kim", 2);
		synchronized (server.store()) {
			Store store = server.store();
			store.users.get(kim).about = "Painter from Riga";
			Note note = new Note();
			note.id = store.nextId();
			note.userId = kim;
			note.content = "First snow today";
			note.urls = "";
			note.time = System.currentTimeMillis();
			store.notes.add(note);
			Album album = new Album();
			album.id = store.nextId();
			album.userId = kim;
			album.name = "Summer";
			store.albums.add(album);
			Photo photo = new Photo();
			photo.id = store.nextId();
			photo.userId = kim;
			photo.albumId = album.id;
			// The photo URL is the server URL plus the same key its bytes are stored under in
			// store.files, so a fetch of that URL finds them.
			photo.url = server.url() + "files/summer.png";
			store.photos.add(photo);
			store.files.put("files/summer.png", png(10));
			// Records a visit from Kim to the given user, which puts her in the visitors list
			// opened below.
			store.link(store.visits, kim, me);
		}
		MainActivity main = openMain(account, password);
		main.findViewById(R.id.menu_visiter).performClick();
		VisitorActivity visitors = Backend.next(main, VisitorActivity.class);
		ListView rows = (ListView) visitors.findViewById(R.id.encounter_ilike_list);
		Backend.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		tapItem(rows, 0);
		OtherPageActivity page = Backend.next(visitors, OtherPageActivity.class);
		// The page counts as loaded once its photo counter reads "/1", for the one seeded photo.
		Backend.waitFor(() -> "/1".equals(text(page.getWindow().getDecorView(), R.id.photos_count)));
		return page;
	}

	/** The server's albums, photos and reports of one user (the server lives on between tests). */
	private List<Album> albumsOf(String userId) {
		List<Album> list = new ArrayList<Album>();
		for (Album a : server.store().albums) {
			if (a.userId.equals(userId)) {
				list.add(a);
			}
		}
		return list;
	}

	private List<Photo> photosOf(String userId) {
		List<Photo> list = new ArrayList<Photo>();
		for (Photo p : server.store().photos) {
			if (p.userId.equals(userId)) {
				list.add(p);
			}
		}
		return list;
	}

	private List<Store.Report> reportsBy(String userId) {
		List<Store.Report> list = new ArrayList<Store.Report>();
		for (Store.Report r : server.store().reports) {
			if (r.reporterId.equals(userId)) {
				list.add(r);
			}
		}
		return list;
	}

	/** Drags a pull-to-refresh list down past its header and lets go. */
	private static void pullDown(View pull) {
		// All events share one down time. At x 10 the pointer goes down at y 0, moves to 10 and
		// then to 900, and lifts at 900, well past the header.
		long t = SystemClock.uptimeMillis();
		for (int[] event : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 10},
				{MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}}) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, event[0], 10, event[1], 0));
		}
	}

	/** Taps a cell of a grid or list as the user would. */
	private static void tapItem(AbsListView list, int position) {
		// Passes a real view from the adapter, so listeners that read the clicked view get one.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * Depth-first search for a Button whose text equals the label. The result is what performClick
	 * returns, which is true only when a click listener ran; views other than Buttons never match.
	 */
	private static boolean clickText(View view, String label) {
		if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickText(((ViewGroup) view).getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void ownPageShowsTheServersProfile() throws Exception {
		String gil = server.addUser("gil@example.com", "secret7", "Gil", 1);
		synchronized (server.store()) {
			User u = server.store().users.get(gil);
			u.about = "I like hiking";
			u.city = "Lyon";
			// height is an index into the heigh string array; 3 must show as that array's entry at
			// index 3.
			u.height = 3;
		}
		SelfPageActivity self = openSelfPage(openMain("gil@example.com", "secret7"));
		// Waits on the about text, since the profile only fills in after the page asks the server.
		Backend.waitFor(() -> "I like hiking".equals(text(firstRow(self), R.id.other_page_text_1)));
		View about = firstRow(self);
		assertEquals("Lyon", text(about, R.id.other_page_text_10));
		assertEquals(self.getResources().getStringArray(R.array.heigh)[3], text(about, R.id.other_page_text_6));
		assertEquals("Gil", ((TextView) self.findViewById(R.id.tv_mean_title)).getText().toString());
	}

	@Test
	public void changingTheAvatarUploadsItAndThePageShowsTheNewIcon() throws Exception {
		String hal = server.addUser("hal@example.com", "secret8", "Hal", 1);
		SelfPageActivity self = openSelfPage(openMain("hal@example.com", "secret8"));
		Backend.waitFor(() -> "/0".equals(text(self.getWindow().getDecorView(), R.id.photos_count)));
		self.findViewById(R.id.page_favorite).performClick();
		// page_favorite opens a sheet on the own page, and its album entry must start an
		// ACTION_PICK.
		pickSheetItem(self, R.string.registAlbum);
		Intent pick = shadowOf(self).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		Files.write(picked.toPath(), png(12));
		// The picked file's Uri goes back as the result data; the page must then start a crop
		// request.
		shadowOf(self).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(self).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		byte[] icon = png(16);
		// The crop result intent is empty, so the cropped image is the 16-pixel PNG written to
		// icon.jpg in external storage.
		Files.write(new File(Environment.getExternalStorageDirectory(), "icon.jpg").toPath(), icon);
		shadowOf(self).receiveResult(crop, Activity.RESULT_OK, new Intent());
		Backend.waitFor(() -> {
			synchronized (server.store()) {
				return !server.store().users.get(hal).icon.isEmpty();
			}
		});
		String url;
		synchronized (server.store()) {
			url = server.store().users.get(hal).icon;
			// The stored bytes must equal that file exactly, under the key formed by stripping the
			// server URL from the icon address.
			assertArrayEquals(icon, server.store().files.get(url.substring(server.url().length())));
		}
		RoundImageView head = (RoundImageView) self.findViewById(R.id.otherpageicon);
		Backend.waitFor(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 16);
		// The cached own avatar address is the icon address with ".jpg" replaced by "_P80.jpg".
		assertEquals(url.replace(".jpg", "_P80.jpg"), Contants.ownAvatarUrl);
	}

	@Test
	public void anAvatarUploadThatFailsClosesItsLoadingDialog() throws Exception {
		server.addUser("val@example.com", "secret20", "Val", 1);
		SelfPageActivity self = openSelfPage(openMain("val@example.com", "secret20"));
		Backend.waitFor(() -> "/0".equals(text(self.getWindow().getDecorView(), R.id.photos_count)));
		self.findViewById(R.id.page_favorite).performClick();
		pickSheetItem(self, R.string.registAlbum);
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		Files.write(picked.toPath(), png(12));
		shadowOf(self).receiveResult(shadowOf(self).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		Files.write(new File(Environment.getExternalStorageDirectory(), "icon.jpg").toPath(), png(16));
		// The upload address is changed only after the pick, so only the upload goes to this path
		// and fails; the loading dialog must show and then close.
		Contants.uploadServerUrl = server.url() + "missing/";
		shadowOf(self).receiveResult(shadowOf(self).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		Backend.waitFor(() -> !loading.isShowing());
	}

	@Test
	public void afterTheSessionEndsAnEditAndTheOwnPageSayWhatFailed() throws Exception {
		server.addUser("wes@example.com", "secret21", "Wes", 1);
		SelfPageActivity self = openSelfPage(openMain("wes@example.com", "secret21"));
		Backend.waitFor(() -> "/0".equals(text(self.getWindow().getDecorView(), R.id.photos_count)));
		synchronized (server.store()) {
			// Clearing every token ends all sessions on the server while the app still holds its
			// own.
			server.store().tokens.clear();
		}
		firstRow(self).findViewById(R.id.other_page_edit_10).performClick();
		// peek leaves the request in place; the intent is kept so the editor's result can be sent
		// back to the page later.
		Intent request = shadowOf(self).peekNextStartedActivityForResult().intent;
		InfoActivity info = Backend.next(self, InfoActivity.class);
		((EditText) info.findViewById(R.id.tv_alert_info)).setText("Bergen");
		info.findViewById(R.id.info_title_edit).performClick();
		// The failed save must show infofailure and keep the editor open.
		Backend.waitFor(() -> info.getString(R.string.infofailure).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(info.isFinishing());
		shadowOf(self).receiveResult(request, Activity.RESULT_CANCELED, null);
		Backend.waitFor(() -> "Please log in again".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void whileAnEditLeavesTheReloadFlagSetAPullOnAboutAndAnAlbumReturnEndTheirSpinners() throws Exception {
		server.addUser("xan@example.com", "secret22", "Xan", 1);
		SelfPageActivity self = openSelfPage(openMain("xan@example.com", "secret22"));
		Backend.waitFor(() -> "/0".equals(text(self.getWindow().getDecorView(), R.id.photos_count)));
		// the profile editor sets the flag before it saves; a reload that fails on return keeps it
		Contants.unreadMatch = 1;
		PullToRefreshView pull = (PullToRefreshView) self.findViewById(R.id.note_pull_refresh_view);
		pullDown(pull);
		// The spinner sits in the pull view's first child. It must be visible right after the drag
		// and gone once the flag is back to 0.
		View spinner = pull.getChildAt(0).findViewById(R.id.progress);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		Backend.waitFor(() -> Contants.unreadMatch == 0 && spinner.getVisibility() == View.GONE);

		Contants.unreadMatch = 1;
		// llo3 opens the album screen. Its OK result makes the page reload behind a loading
		// dialog, which must close and clear the flag the same way.
		self.findViewById(R.id.llo3).performClick();
		shadowOf(self).receiveResult(shadowOf(self).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		Backend.waitFor(() -> Contants.unreadMatch == 0 && !loading.isShowing());
	}

	@Test
	public void aNoteWithoutImagesSharesNoImageOfTheNoteSharedBefore() throws Exception {
		String ned = server.addUser("ned@example.com", "secret23", "Ned", 1);
		OtherPageActivity page = openKimFromVisitors(ned, "ned@example.com", "secret23");
		// page_text2 switches the other page to notes; 3 rows are the two headers and Kim's
		// text-only note.
		page.findViewById(R.id.page_text2).performClick();
		ListView list = (ListView) page.findViewById(R.id.page_note_list);
		Backend.waitFor(() -> list.getCount() == 3);
		synchronized (server.store()) {
			Note note = new Note();
			note.id = server.store().nextId();
			// peerUserId is the user whose page is open, so this note is Kim's, carries an image
			// and is newer than her first note.
			note.userId = Contants.peerUserId;
			note.content = "Summer again";
			note.urls = server.url() + "files/summer.png";
			note.time = System.currentTimeMillis() + 1000;
			server.store().notes.add(note);
		}
		pullDown(page.findViewById(R.id.note_pull_refresh_view));
		Backend.waitFor(() -> list.getCount() == 4);
		// Shares row 2, the newest note with an image, and then row 3, the text-only one.
		for (int row = 2; row < 4; row++) {
			list.getAdapter().getView(row, null, list).findViewById(R.id.note_jubao).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(R.id.tv_note_share).performClick();
		}
		// shareImageUrl is private and the list wraps the adapter for its headers, so reflection
		// reads the field from the wrapped NoteAdapter2; it must be "" after the second share.
		Field shared = NoteAdapter2.class.getDeclaredField("shareImageUrl");
		shared.setAccessible(true);
		assertEquals("", shared.get(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()));
	}

	@Test
	public void editingAProfileFieldIsStoredAndShown() throws Exception {
		String ivy = server.addUser("ivy@example.com", "secret9", "Ivy", 2);
		synchronized (server.store()) {
			server.store().users.get(ivy).city = "Oslo";
		}
		SelfPageActivity self = openSelfPage(openMain("ivy@example.com", "secret9"));
		Backend.waitFor(() -> "Oslo".equals(text(firstRow(self), R.id.other_page_text_10)));
		firstRow(self).findViewById(R.id.other_page_edit_10).performClick();
		Intent request = shadowOf(self).peekNextStartedActivityForResult().intent;
		InfoActivity info = Backend.next(self, InfoActivity.class);
		EditText input = (EditText) info.findViewById(R.id.tv_alert_info);
		// The editor opens prefilled with the current value.
		assertEquals("Oslo", input.getText().toString());
		input.setText("Bergen");
		info.findViewById(R.id.info_title_edit).performClick();
		Backend.waitFor(info::isFinishing);
		synchronized (server.store()) {
			assertEquals("Bergen", server.store().users.get(ivy).city);
		}
		shadowOf(self).receiveResult(request, Activity.RESULT_CANCELED, null);
		Backend.waitFor(() -> "Bergen".equals(text(firstRow(self), R.id.other_page_text_10)));
	}

	@Test
	public void albumIsCreatedFilledViewedEmptiedAndDeleted() throws Exception {
		String jay = server.addUser("jay@example.com", "secret10", "Jay", 1);
		SelfPageActivity self = openSelfPage(openMain("jay@example.com", "secret10"));
		Backend.waitFor(() -> "/0".equals(text(self.getWindow().getDecorView(), R.id.photos_count)));
		self.findViewById(R.id.llo3).performClick();
		Intent albumRequest = shadowOf(self).peekNextStartedActivityForResult().intent;
		AblumActivity albums = Backend.next(self, AblumActivity.class);
		GridView albumGrid = (GridView) albums.findViewById(R.id.lv_ablum);
		// The grid has 2 cells before the user has any album; a created album appears at index 2.
		assertEquals(2, albumGrid.getAdapter().getCount());

		albums.findViewById(R.id.add_ablum).performClick();
		Intent addRequest = shadowOf(albums).peekNextStartedActivityForResult().intent;
		AddAblumActivity add = Backend.next(albums, AddAblumActivity.class);
		((EditText) add.findViewById(R.id.et_ablum_name)).setText("Trips");
		add.findViewById(R.id.btn_create_album).performClick();
		Backend.waitFor(add::isFinishing);
		// The create screen's result goes back by hand, and only then does the grid show 3 cells.
		shadowOf(albums).receiveResult(addRequest, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals(3, albumGrid.getAdapter().getCount());
		String albumId;
		synchronized (server.store()) {
			assertEquals(1, albumsOf(jay).size());
			albumId = albumsOf(jay).get(0).id;
			assertEquals("Trips", albumsOf(jay).get(0).name);
		}

		tapItem(albumGrid, 2);
		GridView photoGrid = (GridView) albums.findViewById(R.id.gd_ablum_photoes);
		// Cell 0 of the photo grid offers the sheet whose album entry leads to the preview screen.
		tapItem(photoGrid, 0);
		pickSheetItem(albums, R.string.registAlbum);
		Intent previewRequest = shadowOf(albums).peekNextStartedActivityForResult().intent;
		PreviewActivity preview = Backend.next(albums, PreviewActivity.class);
		// The preview screen starts the gallery pick itself; a 20-pixel PNG is returned, and the
		// stored bytes are checked by decoded width.
		Intent pick = shadowOf(preview).getNextStartedActivityForResult().intent;
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trip.png");
		Files.write(picked.toPath(), png(20));
		shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Backend.waitFor(preview::isFinishing);
		shadowOf(albums).receiveResult(previewRequest, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		Backend.waitFor(() -> {
			synchronized (server.store()) {
				return !photosOf(jay).isEmpty();
			}
		});
		synchronized (server.store()) {
			Photo photo = photosOf(jay).get(0);
			assertEquals(albumId, photo.albumId);
			byte[] held = server.store().files.get(photo.url.substring(server.url().length()));
			assertEquals(20, ImageIO.read(new ByteArrayInputStream(held)).getWidth());
			// A second photo reusing the same URL is added by hand, so the viewer has two photos
			// to delete from.
			Photo second = new Photo();
			second.id = server.store().nextId();
			second.userId = jay;
			second.albumId = albumId;
			second.url = photo.url;
			server.store().photos.add(second);
		}

		// Back on the own page both photos show; the album screen opened again lists them.
		albums.finish();
		// The album screen is finished by hand and result code 103 is handed to the page, whose
		// counter must then read "/2".
		shadowOf(self).receiveResult(albumRequest, 103, new Intent());
		Backend.waitFor(() -> "/2".equals(text(self.getWindow().getDecorView(), R.id.photos_count)));
		self.findViewById(R.id.llo3).performClick();
		AblumActivity again = Backend.next(self, AblumActivity.class);
		GridView grid = (GridView) again.findViewById(R.id.lv_ablum);
		tapItem(grid, 2);
		GridView photos = (GridView) again.findViewById(R.id.gd_ablum_photoes);
		// 3 cells: the cell that adds a photo and the two photos, so position 1 opens the first
		// photo.
		assertEquals(3, photos.getAdapter().getCount());
		tapItem(photos, 1);
		ViewImageActivity viewer = Backend.next(again, ViewImageActivity.class);
		assertEquals("/2", text(viewer.getWindow().getDecorView(), R.id.zoom_photos_count));
		viewer.findViewById(R.id.deletephoto).performClick();
		// Confirming the dialog must drop the counter to "/1" and leave one photo in the store.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.waitFor(() -> "/1".equals(text(viewer.getWindow().getDecorView(), R.id.zoom_photos_count)));
		synchronized (server.store()) {
			assertEquals(1, photosOf(jay).size());
		}
		viewer.finish();

		// A long press starts the selection (its release tap is swallowed), a tap selects.
		again.onBackPressed();
		// The long press on index 2 and the first tap start the selection; the second tap selects
		// the album, whose deletion brings the grid back to 2 cells.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
		tapItem(grid, 2);
		tapItem(grid, 2);
		again.findViewById(R.id.delete_ablum).performClick();
		Backend.waitFor(() -> grid.getAdapter().getCount() == 2);
		synchronized (server.store()) {
			assertTrue(albumsOf(jay).isEmpty());
		}
	}

	@Test
	public void anotherUsersPageShowsProfileNotesAndAlbum() throws Exception {
		String lea = server.addUser("lea@example.com", "secret12", "Lea", 1);
		OtherPageActivity page = openKimFromVisitors(lea, "lea@example.com", "secret12");
		assertEquals("Kim", ((TextView) page.findViewById(R.id.tv_mean_title)).getText().toString());
		assertEquals("Painter from Riga", text(firstRow(page), R.id.other_page_text_1));
		synchronized (server.store()) {
			assertEquals(server.store().users.get(Contants.peerUserId).simpleId, text(firstRow(page), R.id.other_page_text_03));
		}
		page.findViewById(R.id.page_text2).performClick();
		ListView list = (ListView) page.findViewById(R.id.page_note_list);
		Backend.waitFor(() -> list.getCount() == 3);
		assertEquals("First snow today", text(firstRow(page), R.id.note_msg_context));

		page.findViewById(R.id.llo3).performClick();
		pickSheetItem(page, R.string.album);
		AblumActivity albums = Backend.next(page, AblumActivity.class);
		// On someone else's albums the add button is invisible, yet the grid still has 3 cells:
		// two fixed cells and Summer.
		assertEquals(View.INVISIBLE, albums.findViewById(R.id.add_ablum).getVisibility());
		GridView grid = (GridView) albums.findViewById(R.id.lv_ablum);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Summer", text(grid.getAdapter().getView(2, null, grid), R.id.tv_album_name));
		tapItem(grid, 2);
		assertEquals(1, ((GridView) albums.findViewById(R.id.gd_ablum_photoes)).getAdapter().getCount());
	}

	@Test
	public void blockingAndUnblockingFromTheMoreMenu() throws Exception {
		String max = server.addUser("max@example.com", "secret13", "Max", 1);
		OtherPageActivity page = openKimFromVisitors(max, "max@example.com", "secret13");
		page.findViewById(R.id.llo3).performClick();
		// Blocking needs the sheet entry and then the dialog's positive button.
		pickSheetItem(page, R.string.stop);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.waitFor(() -> page.getString(R.string.photosuccess).equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server.store()) {
			assertTrue(server.store().blocked(max, Contants.peerUserId));
		}
		// Clears recorded toasts so the wait below cannot match the toast left by the block.
		ShadowToast.reset();
		page.findViewById(R.id.llo3).performClick();
		pickSheetItem(page, R.string.unstop);
		Backend.waitFor(() -> page.getString(R.string.photosuccess).equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server.store()) {
			assertFalse(server.store().blocked(max, Contants.peerUserId));
		}
	}

	@Test
	public void reportingAUserWithAReason() throws Exception {
		String ned = server.addUser("ned@example.com", "secret14", "Ned", 1);
		OtherPageActivity page = openKimFromVisitors(ned, "ned@example.com", "secret14");
		page.findViewById(R.id.llo3).performClick();
		pickSheetItem(page, R.string.report);
		JuBaoActivity report = Backend.next(page, JuBaoActivity.class);
		// The reason at position 2 is stored as type "2", together with the typed content.
		tapItem((ListView) report.findViewById(R.id.testlist), 2);
		((EditText) report.findViewById(R.id.input_reason)).setText("fake photos");
		report.findViewById(R.id.btn_jubao).performClick();
		Backend.waitFor(report::isFinishing);
		assertEquals(report.getString(R.string.infosuccess), ShadowToast.getTextOfLatestToast());
		synchronized (server.store()) {
			Store.Report r = reportsBy(ned).get(0);
			assertEquals(ned, r.reporterId);
			assertEquals(Contants.peerUserId, r.reportedId);
			assertEquals("2", r.type);
			assertEquals("fake photos", r.content);
		}
	}

	@Test
	public void anOwnPhotoBecomesTheAvatarFromTheViewer() throws Exception {
		String ora = server.addUser("ora@example.com", "secret15", "Ora", 2);
		synchronized (server.store()) {
			Photo photo = new Photo();
			photo.id = server.store().nextId();
			photo.userId = ora;
			photo.albumId = "1";
			photo.url = server.url() + "files/beach.png";
			server.store().photos.add(photo);
			server.store().files.put("files/beach.png", png(14));
		}
		SelfPageActivity self = openSelfPage(openMain("ora@example.com", "secret15"));
		Backend.waitFor(() -> "/1".equals(text(self.getWindow().getDecorView(), R.id.photos_count)));
		ViewPager pager = (ViewPager) self.findViewById(R.id.otherviewphoto);
		// Waits until the pager has built the one photo's view before clicking it.
		Backend.waitFor(() -> pager.getChildCount() == 1);
		pager.getChildAt(0).performClick();
		Intent viewRequest = shadowOf(self).peekNextStartedActivityForResult().intent;
		ViewImageActivity viewer = Backend.next(self, ViewImageActivity.class);
		ViewPager photos = (ViewPager) viewer.findViewById(R.id.imageviewpager);
		// Waits until the image has loaded at its 14-pixel width before asking to make it the
		// avatar.
		Backend.waitFor(() -> photos.getChildCount() == 1 && ((ImageView) photos.getChildAt(0)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) photos.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 14);
		viewer.findViewById(R.id.setphototoicon).performClick();
		Intent crop = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop source is the copy the image loader cached (its folder is the app's external cache).
		File cached = new File(crop.getData().getPath());
		assertTrue(new File(Contants.imageLoader.cacheDir, cached.getParentFile().getName() + "/" + cached.getName()).exists());
		Files.write(new File(Environment.getExternalStorageDirectory(), "icon.jpg").toPath(), png(16));
		shadowOf(viewer).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// The own avatar address ends in "_P80.jpg" once the upload is done, and must equal the
		// store's icon with the same suffix.
		Backend.waitFor(() -> Contants.ownAvatarUrl.endsWith("_P80.jpg"));
		synchronized (server.store()) {
			assertEquals(Contants.ownAvatarUrl, server.store().users.get(ora).icon.replace(".jpg", "_P80.jpg"));
		}
		viewer.finish();
		shadowOf(self).receiveResult(viewRequest, Activity.RESULT_CANCELED, null);
		// After the viewer's canceled result the page's counter must read "/2".
		Backend.waitFor(() -> "/2".equals(text(self.getWindow().getDecorView(), R.id.photos_count)));
	}

	@Test
	public void profileEditorNeedsASessionRejectsLongTextAndStoresListPicks() throws Exception {
		// Started with no session, the editor starts the splash screen and finishes.
		InfoActivity alone = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertEquals(SplashActivity.class.getName(), shadowOf(alone).getNextStartedActivity().getComponent().getClassName());
		assertTrue(alone.isFinishing());

		String pia = server.addUser("pia@example.com", "secret16", "Pia", 2);
		SelfPageActivity self = openSelfPage(openMain("pia@example.com", "secret16"));
		Backend.waitFor(() -> "/0".equals(text(self.getWindow().getDecorView(), R.id.photos_count)));
		firstRow(self).findViewById(R.id.other_page_edit_1).performClick();
		InfoActivity about = Backend.next(self, InfoActivity.class);
		((EditText) about.findViewById(R.id.tv_alert_info)).setText(new String(new char[249]).replace('\0', 'a'));
		about.findViewById(R.id.info_title_edit).performClick();
		assertEquals(about.getString(R.string.textlenght), ShadowToast.getTextOfLatestToast());
		assertFalse(about.isFinishing());

		firstRow(self).findViewById(R.id.other_page_edit_6).performClick();
		InfoActivity height = Backend.next(self, InfoActivity.class);
		// Height is picked from a list with no send button: tapping position 4 saves 4 and closes.
		// about is still "" because the long text was never saved.
		tapItem((ListView) height.findViewById(R.id.lv_alert_info), 4);
		Backend.waitFor(height::isFinishing);
		synchronized (server.store()) {
			assertEquals(4, server.store().users.get(pia).height);
			assertEquals("", server.store().users.get(pia).about);
		}
	}

	@Test
	public void albumsNeedANameAndOnlyTheSelectedOnesAreDeleted() throws Exception {
		String quin = server.addUser("quin@example.com", "secret17", "Quin", 1);
		synchronized (server.store()) {
			for (String name : new String[] {"Cats", "Dogs"}) {
				Album album = new Album();
				album.id = server.store().nextId();
				album.userId = quin;
				album.name = name;
				server.store().albums.add(album);
			}
		}
		SelfPageActivity self = openSelfPage(openMain("quin@example.com", "secret17"));
		Backend.waitFor(() -> "/0".equals(text(self.getWindow().getDecorView(), R.id.photos_count)));
		self.findViewById(R.id.llo3).performClick();
		AblumActivity albums = Backend.next(self, AblumActivity.class);
		albums.findViewById(R.id.add_ablum).performClick();
		AddAblumActivity add = Backend.next(albums, AddAblumActivity.class);
		((EditText) add.findViewById(R.id.et_ablum_name)).setText("   ");
		add.findViewById(R.id.btn_create_album).performClick();
		assertEquals(add.getString(R.string.ablumnameerror), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// Select Cats and Dogs, then Cats again: only Dogs goes.
		GridView grid = (GridView) albums.findViewById(R.id.lv_ablum);
		// 4 cells: the two fixed cells, then Cats at 2 and Dogs at 3.
		assertEquals(4, grid.getAdapter().getCount());
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
		// After the long press the first tap on 2 is swallowed; then Cats is selected, Dogs is
		// selected and Cats is deselected.
		tapItem(grid, 2);
		tapItem(grid, 2);
		tapItem(grid, 3);
		tapItem(grid, 2);
		albums.findViewById(R.id.delete_ablum).performClick();
		Backend.waitFor(() -> grid.getAdapter().getCount() == 3);
		assertEquals("Cats", text(grid.getAdapter().getView(2, null, grid), R.id.tv_album_name));
		synchronized (server.store()) {
			assertEquals(1, albumsOf(quin).size());
			assertEquals("Cats", albumsOf(quin).get(0).name);
		}
	}

	@Test
	public void deselectingAnAlbumKeepsTheSelectedOneWhoseIdStartsTheSame() throws Exception {
		String una = server.addUser("una@example.com", "secret19", "Una", 1);
		synchronized (server.store()) {
			// Ids "7" and "71" share a prefix. With both selected, deselecting 7 must leave 71
			// selected, so 71 is deleted and 7 remains.
			for (String id : new String[] {"7", "71"}) {
				Album album = new Album();
				album.id = id;
				album.userId = una;
				album.name = "Album " + id;
				server.store().albums.add(album);
			}
		}
		SelfPageActivity self = openSelfPage(openMain("una@example.com", "secret19"));
		Backend.waitFor(() -> "/0".equals(text(self.getWindow().getDecorView(), R.id.photos_count)));
		self.findViewById(R.id.llo3).performClick();
		AblumActivity albums = Backend.next(self, AblumActivity.class);
		GridView grid = (GridView) albums.findViewById(R.id.lv_ablum);
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
		tapItem(grid, 2);
		tapItem(grid, 2);
		tapItem(grid, 3);
		tapItem(grid, 2);
		albums.findViewById(R.id.delete_ablum).performClick();
		Backend.waitFor(() -> grid.getAdapter().getCount() == 3);
		synchronized (server.store()) {
			assertEquals("Album 7", albumsOf(una).get(0).name);
		}
	}

	@Test
	public void aReportWithoutReasonSendsMinusOneAndARefusedOneStaysOpen() throws Exception {
		String rob = server.addUser("rob@example.com", "secret18", "Rob", 1);
		OtherPageActivity page = openKimFromVisitors(rob, "rob@example.com", "secret18");
		page.findViewById(R.id.llo3).performClick();
		pickSheetItem(page, R.string.report);
		JuBaoActivity report = Backend.next(page, JuBaoActivity.class);
		// Sending with no reason picked and no text stores type "-1" and empty content.
		report.findViewById(R.id.info_title_edit).performClick();
		Backend.waitFor(report::isFinishing);
		synchronized (server.store()) {
			assertEquals("-1", reportsBy(rob).get(0).type);
			assertEquals("", reportsBy(rob).get(0).content);
		}

		page.findViewById(R.id.llo3).performClick();
		pickSheetItem(page, R.string.report);
		JuBaoActivity again = Backend.next(page, JuBaoActivity.class);
		synchronized (server.store()) {
			// With the session ended the second report is refused: the screen stays open with the
			// infofailure toast, and this user still has one report in the store.
			server.store().tokens.clear();
		}
		again.findViewById(R.id.btn_jubao).performClick();
		Backend.waitFor(() -> again.getString(R.string.infofailure).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
		synchronized (server.store()) {
			assertEquals(1, reportsBy(rob).size());
		}
	}
}
