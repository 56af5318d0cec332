/*
 * Drives the about, feedback and update flows against the stub server that Backend.start makes
 * anew for each test. Each test adds its own user and reaches the About screen in one of two ways:
 * credentials stored in the app's preferences let the splash log in by itself, or
 * VisitorFavoriteTest.logIn is used. The checks then read dialogs, toasts, the download request
 * recorded by Robolectric's download manager shadow, and what the server's store holds.
 * server.upgrade picks the update answer the server gives: 1 for the optional updateversion dialog
 * and 3 for the mandatory mustupdateversion dialog.
 */
package com.telnorix.perdateenhance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telnorix.perdateenhance.Backend;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;
import stubserver.Store;

/** About, feedback, the update check and the install of a downloaded update. */
@RunWith(RobolectricTestRunner.class)
public class AboutUpdateTest {

	/**
	 * Replaced in every setUp; tests add users to it and read its store.
	 */
	private Server server;

	@Before
	public void setUp() throws Exception {
		// Backend.start ends the previous session and puts Contants back to its first-loaded state
		// before handing over the new server.
		server = Backend.start();
		// Set before any screen is built, so every screen a test opens sees external storage as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		// Puts the update answer back to 0 on the server this test used.
		server.upgrade = 0;
	}

	/**
	 * Clicks a button of the newest AlertDialog, given as a DialogInterface constant such as
	 * BUTTON_NEGATIVE. It then idles the main looper so that what the click posts (a download
	 * request, a finish, the next screen) has run before the test checks it.
	 */
	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the dialog with the given message. */
	private static void waitForDialog(int message) throws InterruptedException {
		// Resolved once, up front; String.valueOf below turns a dialog that has no message yet
		// into the text "null", which never matches.
		String text = RuntimeEnvironment.getApplication().getString(message);
		// Polled through Backend.waitFor, so the splash's worker threads can reach the server and
		// post the dialog; the test fails after about 10 s without it.
		Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& text.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
	}

	/** Settings, then About, from the home screen's side menu. */
	private static AboutActivity openAbout(MainActivity main) throws Exception {
		// Settings, then its llset4 row; Backend.next asserts each screen's class and builds it.
		main.findViewById(R.id.menu_setting).performClick();
		SetActivity set = Backend.next(main, SetActivity.class);
		set.findViewById(R.id.llset4).performClick();
		return Backend.next(set, AboutActivity.class);
	}

	/** The last download the app asked for. */
	private static ShadowDownloadManager.ShadowRequest lastDownload() {
		DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.DOWNLOAD_SERVICE);
		// The id is read from the app's "download" preferences under downloadId, with -1 when none
		// was stored, and the shadow manager is asked for the request it recorded under that id.
		long id = RuntimeEnvironment.getApplication().getSharedPreferences("download", 0).getLong("downloadId", -1);
		return shadowOf(shadowOf(manager).getRequest(id));
	}

	@Test
	public void feedbackIsSentAndHeldByTheServer() throws Exception {
		// addUser returns the new user's id, which the stored feedback's uid must equal.
		String ann = server.addUser("ann.a@example.com", "secret1", "Ann", 2);
		AboutActivity about = openAbout(VisitorFavoriteTest.logIn("ann.a@example.com", "secret1"));
		about.findViewById(R.id.ll_feedback).performClick();
		FeedbackActivity feedback = Backend.next(about, FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.feedback_msg)).setText("The chat is slow");
		((EditText) feedback.findViewById(R.id.feedback_email)).setText("ann@mail.example");
		feedback.findViewById(R.id.btn_feedback_submit).performClick();
		// Waiting for the screen to finish lets the submission's round trip end before the toast
		// and the store are checked.
		Backend.waitFor(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.feedback_submit_success), ShadowToast.getTextOfLatestToast());
		// Read while holding the store's monitor, as every store read here does, since the server
		// answers requests on its own threads.
		synchronized (server.store()) {
			// The newest entry is last, so this is the feedback just sent.
			Store.Feedback held = server.store().feedback.get(server.store().feedback.size() - 1);
			assertEquals(ann, held.uid);
			assertEquals("The chat is slow", held.content);
			assertEquals("ann@mail.example", held.email);
		}
	}

	@Test
	public void optionalUpdateIsOfferedAtStartAndDownloadedFromAbout() throws Exception {
		server.addUser("bob.a@example.com", "secret2", "Bob", 1);
		server.upgrade = 1;
		// With stored credentials the splash logs in on its own and continues to MainActivity
		// rather than the welcome screen.
		RuntimeEnvironment.getApplication().getSharedPreferences(Contants.PREFS, 0).edit()
				.putString("userAccount", "bob.a@example.com").putString("password", "secret2").commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitForDialog(R.string.updateversion);
		// Declining the optional update still lets the splash go on to the home screen, opened on
		// the next line.
		answer(DialogInterface.BUTTON_NEGATIVE);
		AboutActivity about = openAbout(Backend.next(splash, MainActivity.class));
		// About shows the app's own version, 1.0, and flags that a newer one exists.
		assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		assertEquals(View.VISIBLE, about.findViewById(R.id.tv_new_version).getVisibility());
		about.findViewById(R.id.btn_testVersion).performClick();
		// Accepting in the dialog that btn_testVersion opens asks the download manager for
		// apk/perdate.apk on this server.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(server.url() + "apk/perdate.apk", lastDownload().getUri().toString());
		assertEquals(about.getString(R.string.download), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mandatoryUpdateDownloadsOrClosesTheApp() throws Exception {
		server.addUser("cat.a@example.com", "secret3", "Cat", 2);
		server.upgrade = 3;
		RuntimeEnvironment.getApplication().getSharedPreferences(Contants.PREFS, 0).edit()
				.putString("userAccount", "cat.a@example.com").putString("password", "secret3").commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitForDialog(R.string.mustupdateversion);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(server.url() + "apk/perdate.apk", lastDownload().getUri().toString());
		// After the mandatory update is accepted, the splash opens no further screen.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		// Clears the recorded dialogs so that waitForDialog below can only match the second
		// launch's dialog, not the one still recorded from the first.
		ShadowDialog.reset();
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitForDialog(R.string.mustupdateversion);
		// Declining the mandatory update closes the app: the splash finishes and starts nothing.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(again.isFinishing());
		assertNull(shadowOf(again).peekNextStartedActivity());
	}

	@Test
	public void finishedDownloadOpensTheInstallScreen() throws Exception {
		server.addUser("dan.a@example.com", "secret4", "Dan", 1);
		server.upgrade = 1;
		RuntimeEnvironment.getApplication().getSharedPreferences(Contants.PREFS, 0).edit()
				.putString("userAccount", "dan.a@example.com").putString("password", "secret4").commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitForDialog(R.string.updateversion);
		answer(DialogInterface.BUTTON_POSITIVE);
		Backend.next(splash, MainActivity.class);
		// The system's download manager fetches the file to where the app asked.
		File apk = new File(lastDownload().getDestination().getPath());
		// The requested destination folder may not exist yet.
		apk.getParentFile().mkdirs();
		try (InputStream in = new URL(lastDownload().getUri().toString()).openStream()) {
			Files.write(apk.toPath(), in.readAllBytes());
		}
		// The broadcast carries no download id extra; the app must still open the install screen,
		// which is looked for on the application rather than on a screen.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		Backend.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InstallApkActivity.class.getName(), install.getComponent().getClassName());
	}

	@Test
	public void feedbackMustBeFilledAndAtMost400Characters() throws Exception {
		server.addUser("eve.a@example.com", "secret5", "Eve", 2);
		AboutActivity about = openAbout(VisitorFavoriteTest.logIn("eve.a@example.com", "secret5"));
		about.findViewById(R.id.ll_feedback).performClick();
		FeedbackActivity feedback = Backend.next(about, FeedbackActivity.class);
		int held;
		synchronized (server.store()) {
			held = server.store().feedback.size();
		}
		// An empty message is refused with feedback_content_is_null.
		feedback.findViewById(R.id.btn_feedback_submit).performClick();
		assertEquals(feedback.getString(R.string.feedback_content_is_null), ShadowToast.getTextOfLatestToast());
		EditText msg = (EditText) feedback.findViewById(R.id.feedback_msg);
		TextView counter = (TextView) feedback.findViewById(R.id.feedback_msg_number);
		// new char[400] is 400 NUL characters, each replaced by 'a'. At 400 the counter keeps its
		// grey #5e5d5d, while at 401 it shows "401" in red #fc0926, so 400 is the longest text
		// accepted.
		msg.setText(new String(new char[400]).replace('\0', 'a'));
		assertEquals(Color.parseColor("#5e5d5d"), counter.getCurrentTextColor());
		msg.setText(new String(new char[401]).replace('\0', 'a'));
		assertEquals("401", counter.getText().toString());
		assertEquals(Color.parseColor("#fc0926"), counter.getCurrentTextColor());
		// Over the limit the submit is refused with feedback_content_is_beyond; the screen stays
		// open and the store's feedback count is still the one held before.
		feedback.findViewById(R.id.btn_feedback_submit).performClick();
		assertEquals(feedback.getString(R.string.feedback_content_is_beyond), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		synchronized (server.store()) {
			assertEquals(held, server.store().feedback.size());
		}
	}

	@Test
	public void withoutAnUpdateAboutSaysUpToDateAndOpensCommonProblems() throws Exception {
		server.addUser("fay.a@example.com", "secret6", "Fay", 2);
		AboutActivity about = openAbout(VisitorFavoriteTest.logIn("fay.a@example.com", "secret6"));
		// With no newer version, tv_newest_version shows, tv_new_version is hidden and the check
		// button only toasts noversion.
		assertEquals(View.VISIBLE, about.findViewById(R.id.tv_newest_version).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.tv_new_version).getVisibility());
		about.findViewById(R.id.btn_testVersion).performClick();
		assertEquals(about.getString(R.string.noversion), ShadowToast.getTextOfLatestToast());
		about.findViewById(R.id.ll_commonProblem).performClick();
		Backend.next(about, CommonProblemActivity.class);
	}
}
