/*
 * Tests the settings screen opened from the side menu of a logged-in main screen. Local
 * preferences are checked through saved, and server state through the store. The sound and
 * vibration switches write to the preferences named Contants.PREFS at once. Stealth, password
 * change and role changes go through the server, so their effects are awaited with
 * Backend.waitFor. Logins use VisitorFavoriteTest.logIn.
 */
package com.telnorix.perdateenhance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telnorix.perdateenhance.Backend;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;

/** Settings from the side menu: switches, password, log out and switch account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Server server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	private SetActivity openSettings(MainActivity main) throws Exception {
		main.findViewById(R.id.menu_setting).performClick();
		return Backend.next(main, SetActivity.class);
	}

	private static String saved(String key) {
		// Reads a preference as a string, or null if it was never written; sound and vibration are
		// stored as the text "true" or "false".
		return RuntimeEnvironment.getApplication().getSharedPreferences(Contants.PREFS, 0).getString(key, null);
	}

	@Test
	public void switchesStoreSoundAndVibrationAndSetStealthOnTheServer() throws Exception {
		String ann = server.addUser("ann.s@example.com", "secret1", "Ann", 2);
		SetActivity set = openSettings(VisitorFavoriteTest.logIn("ann.s@example.com", "secret1"));
		// Each tap flips a switch: sound starts on, so one tap stores "false"; vibration goes to
		// "false", then back to "true".
		set.findViewById(R.id.llset1).performClick();
		assertEquals("false", saved("RING"));
		set.findViewById(R.id.llset2).performClick();
		assertEquals("false", saved("VIBRATE"));
		set.findViewById(R.id.llset2).performClick();
		assertEquals("true", saved("VIBRATE"));
		Vibrator vibrator = (Vibrator) set.getSystemService(Context.VIBRATOR_SERVICE);
		// Turning vibration back on makes the device vibrate for 500 ms.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		set.findViewById(R.id.llsetStealth).performClick();
		// The test waits for Contants.isAutoPlay to flip before reading the store, so the server
		// reply has arrived.
		Backend.waitFor(() -> !Contants.isAutoPlay);
		synchronized (server.store()) {
			// The user's status is 2 after the first stealth tap and 1 after the second.
			assertEquals(2, server.store().users.get(ann).status);
		}
		set.findViewById(R.id.llsetStealth).performClick();
		Backend.waitFor(() -> Contants.isAutoPlay);
		synchronized (server.store()) {
			assertEquals(1, server.store().users.get(ann).status);
		}
	}

	@Test
	public void changedPasswordIsSavedAndTheAppLogsInWithIt() throws Exception {
		String bob = server.addUser("bob.s@example.com", "secret2", "Bob", 1);
		MainActivity main = VisitorFavoriteTest.logIn("bob.s@example.com", "secret2");
		// Waiting for the first chat login here means the online check at the end follows the
		// password change.
		Backend.waitFor(() -> server.isOnline(bob));
		SetActivity set = openSettings(main);
		set.findViewById(R.id.llset5).performClick();
		AlertPwdActivity alert = Backend.next(set, AlertPwdActivity.class);
		((EditText) alert.findViewById(R.id.et_alter_password_new)).setText("newpass7");
		((EditText) alert.findViewById(R.id.et_alter_password_confirm)).setText("newpass7");
		alert.findViewById(R.id.btn_alter_sure).performClick();
		// A successful change returns to main; main then passes through the launcher and back to
		// main, logging in with the saved new password.
		MainActivity home = Backend.next(alert, MainActivity.class);
		synchronized (server.store()) {
			assertEquals("newpass7", server.store().users.get(bob).password);
		}
		assertEquals("newpass7", saved("password"));
		SplashActivity splash = Backend.next(home, SplashActivity.class);
		Backend.next(splash, MainActivity.class);
		Backend.waitFor(() -> server.isOnline(bob));
	}

	@Test
	public void logOutClosesTheChatClearsThePasswordAndReturnsToWelcome() throws Exception {
		String cat = server.addUser("cat.s@example.com", "secret3", "Cat", 2);
		MainActivity main = VisitorFavoriteTest.logIn("cat.s@example.com", "secret3");
		Backend.waitFor(() -> server.isOnline(cat));
		SetActivity set = openSettings(main);
		set.findViewById(R.id.btn_logout_account).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainActivity home = Backend.next(set, MainActivity.class);
		Backend.next(Backend.next(home, SplashActivity.class), WelActivity.class);
		// Log out clears the saved password to "" but keeps the account, so the launcher leads to
		// the welcome screen rather than main.
		assertEquals("", saved("password"));
		assertEquals("cat.s@example.com", saved("userAccount"));
		// The server sees the user leave the chat.
		Backend.waitFor(() -> !server.isOnline(cat));
	}

	@Test
	public void switchAccountOpensWelcomeAndLogsInAnotherUser() throws Exception {
		server.addUser("dan.s@example.com", "secret4", "Dan", 1);
		String eve = server.addUser("eve.s@example.com", "secret5", "Eve", 2);
		SetActivity set = openSettings(VisitorFavoriteTest.logIn("dan.s@example.com", "secret4"));
		set.findViewById(R.id.llset3).performClick();
		AccountActivity account = Backend.next(set, AccountActivity.class);
		account.findViewById(R.id.tv_alter_account).performClick();
		WelActivity wel = Backend.next(account, WelActivity.class);
		((ViewPager) wel.findViewById(R.id.vp_image)).setCurrentItem(4);
		Backend.waitFor(() -> wel.findViewById(R.id.btn_login1) != null);
		wel.findViewById(R.id.btn_login1).performClick();
		LoginActivity login = Backend.next(wel, LoginActivity.class);
		((EditText) login.findViewById(R.id.et_username)).setText("eve.s@example.com");
		((EditText) login.findViewById(R.id.et_pwd)).setText("secret5");
		login.findViewById(R.id.btnlogin).performClick();
		Backend.next(login, MainActivity.class);
		// After the switch Contants.genderMaleValue holds Eve's id, not Dan's.
		assertEquals(eve, Contants.genderMaleValue);
		Backend.waitFor(() -> server.isOnline(eve));
	}

	@Test
	public void passwordFormRulesAndARefusedPasswordKeepTheSavedOne() throws Exception {
		String fay = server.addUser("fay.s@example.com", "secret6", "Fay", 2);
		SetActivity set = openSettings(VisitorFavoriteTest.logIn("fay.s@example.com", "secret6"));
		set.findViewById(R.id.llset5).performClick();
		AlertPwdActivity alert = Backend.next(set, AlertPwdActivity.class);
		EditText first = (EditText) alert.findViewById(R.id.et_alter_password_new);
		EditText second = (EditText) alert.findViewById(R.id.et_alter_password_confirm);
		alert.findViewById(R.id.btn_alter_sure).performClick();
		// With both fields empty, alertpassword1 is shown at once, without a server call.
		assertEquals(alert.getString(R.string.alertpassword1), ShadowToast.getTextOfLatestToast());
		first.setText("newpass8");
		second.setText("newpass9");
		alert.findViewById(R.id.btn_alter_sure).performClick();
		// Two different entries give alertpassword2, which is also checked without waiting.
		assertEquals(alert.getString(R.string.alertpassword2), ShadowToast.getTextOfLatestToast());
		first.setText("no");
		second.setText("no");
		alert.findViewById(R.id.btn_alter_sure).performClick();
		// "no" passes the form but the server refuses it; the toast arrives later, and neither the
		// saved password nor the store's copy leaves "secret6".
		Backend.waitFor(() -> alert.getString(R.string.alertpassworderror).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("secret6", saved("password"));
		assertNull(shadowOf(alert).getNextStartedActivity());
		synchronized (server.store()) {
			assertEquals("secret6", server.store().users.get(fay).password);
		}
	}

	@Test
	public void aPasswordChangeAfterTheSessionEndedShowsTheError() throws Exception {
		server.addUser("gus.s@example.com", "secret9", "Gus", 1);
		SetActivity set = openSettings(VisitorFavoriteTest.logIn("gus.s@example.com", "secret9"));
		set.findViewById(R.id.llset5).performClick();
		AlertPwdActivity alert = Backend.next(set, AlertPwdActivity.class);
		synchronized (server.store()) {
			// Clearing every token ends the session while the screen is open, so the next change
			// is refused with the same error toast.
			server.store().tokens.clear();
		}
		((EditText) alert.findViewById(R.id.et_alter_password_new)).setText("newpass7");
		((EditText) alert.findViewById(R.id.et_alter_password_confirm)).setText("newpass7");
		alert.findViewById(R.id.btn_alter_sure).performClick();
		Backend.waitFor(() -> alert.getString(R.string.alertpassworderror).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void promoterRowOnlyForThePrivilegedRoleAndSafetyTipsOpen() throws Exception {
		String gil = server.addUser("gil.s@example.com", "secret7", "Gil", 1);
		SetActivity set = openSettings(VisitorFavoriteTest.logIn("gil.s@example.com", "secret7"));
		// With the starting role the promoter row is hidden.
		assertEquals(View.GONE, set.findViewById(R.id.btn_tgy_account).getVisibility());
		set.findViewById(R.id.llset6).performClick();
		JyaqActivity tips = Backend.next(set, JyaqActivity.class);
		assertTrue(((TextView) tips.findViewById(R.id.jyaq_text)).getText().toString()
				.contains(tips.getString(R.string.jyaq_context1)));
		synchronized (server.store()) {
			// Role 2 makes the row visible; a fresh login and a new settings screen are opened to
			// see it.
			server.store().users.get(gil).role = 2;
		}
		set = openSettings(VisitorFavoriteTest.logIn("gil.s@example.com", "secret7"));
		set.findViewById(R.id.btn_tgy_account).performClick();
		PromoterActivity promoter = Backend.next(set, PromoterActivity.class);
		String simpleId;
		synchronized (server.store()) {
			simpleId = server.store().users.get(gil).simpleId;
		}
		// The promoter screen's text includes the user's simpleId from the store.
		assertTrue(((TextView) promoter.findViewById(R.id.promoter_text)).getText().toString().contains(simpleId));
	}
}
