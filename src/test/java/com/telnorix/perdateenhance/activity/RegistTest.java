/*
 * Drives the app's sign-up screens under Robolectric against a stub server from Backend.start,
 * then checks both the screens and the server's store. The helpers chain the flow: openWel reaches
 * the welcome pager, openRegist submits an e-mail, openPhoneStep adds nickname, gender and
 * birthday, and enterPhone submits number and password. In the default strict style the phone step
 * leads to a code screen. With server.regStyle set to "easy" it registers at once, as the VK and
 * ampersand tests show. Every read or write of the store is made inside a block synchronized on
 * server.store().
 */
package com.telnorix.perdateenhance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnorix.perdateenhance.Backend;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.vk.sdk.VKSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;
import stubserver.Store.User;

/** Registration by e-mail and phone, forgotten password and VK sign-in, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class RegistTest {

	/**
	 * Stub backend for the current test; several tests change its regStyle and its store.
	 */
	private Server server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	@After
	public void tearDown() {
		// regStyle and the VK test sign-in are reset after every test, because some tests switch
		// to the easy style or sign a VK account in; without this the next test would inherit
		// them.
		server.regStyle = "strict";
		VKSdk.signInForTest(null, null, null, 0);
	}

	private WelActivity openWel() throws Exception {
		// The launcher starts with no saved account, so the next screen Backend.next expects is
		// the welcome screen.
		WelActivity wel = Backend.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), WelActivity.class);
		((ViewPager) wel.findViewById(R.id.vp_image)).setCurrentItem(4);
		// The register and login buttons exist only once page 4 of the pager has been built, so
		// the lookup is polled rather than done once.
		Backend.waitFor(() -> wel.findViewById(R.id.btn_regist1) != null);
		return wel;
	}

	/** Opens registration from the welcome screen and sends the e-mail. */
	private RegistActivity openRegist(String email) throws Exception {
		WelActivity wel = openWel();
		wel.findViewById(R.id.btn_regist1).performClick();
		RegistActivity regist = Backend.next(wel, RegistActivity.class);
		((EditText) regist.findViewById(R.id.et_regist_email)).setText(email);
		// The e-mail is checked on the server, so callers either wait for the next screen or wait
		// for a toast.
		regist.findViewById(R.id.btnrigst_next).performClick();
		return regist;
	}

	private static void pickBirthday(BaseActivity screen, int year, int month, int day) {
		screen.findViewById(R.id.et_regist_brithday).performClick();
		// The click only posts the dialog, so the main looper is run before
		// ShadowDialog.getLatestDialog can return it.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 1995, 4, 12 ends up in the store as "1995-5-12".
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the looper again so the date listener has filled the field before the caller goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** E-mail, then nickname, woman and a birthday: the phone step. */
	private RegistPhoneActivity openPhoneStep(String email, String alias) throws Exception {
		RegistSecondActivity second = Backend.next(openRegist(email), RegistSecondActivity.class);
		((EditText) second.findViewById(R.id.et_regist_username)).setText(alias);
		// The store records this choice as gender 2, as the first test asserts.
		second.findViewById(R.id.rb_woman).performClick();
		pickBirthday(second, 1995, 4, 12);
		second.findViewById(R.id.btnrigst_second_next).performClick();
		return Backend.next(second, RegistPhoneActivity.class);
	}

	private static void enterPhone(RegistPhoneActivity phone, String number, String password) {
		((EditText) phone.findViewById(R.id.ed_phone_number)).setText(number);
		((EditText) phone.findViewById(R.id.ed_password)).setText(password);
		// The password and country rules are checked on the click itself; anything further needs a
		// server reply.
		phone.findViewById(R.id.btnrigst_next).performClick();
	}

	private static void waitForToast(int resId) throws InterruptedException {
		// Compares against the resolved resource text, so the wait ends only when the latest toast
		// shows exactly that text.
		Backend.waitFor(() -> Contants.appContext.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
	}

	private User user(String account) {
		// Takes the store's lock like every other store access here; the result is null when no
		// user has that account, which the refusal tests rely on.
		synchronized (server.store()) {
			return server.store().byAccount(account);
		}
	}

	@Test
	public void registerByMailAndPhoneCodeEndsLoggedInOnMain() throws Exception {
		RegistPhoneActivity phone = openPhoneStep("reg-gil@example.com", "Gil");
		enterPhone(phone, "5550101", "secret7");
		RegistFinish finish = Backend.next(phone, RegistFinish.class);
		// The code sent for a number is kept in the store's codes map, keyed by phone number, so
		// the test can enter the right one.
		synchronized (server.store()) {
			((EditText) finish.findViewById(R.id.ed_verification_code)).setText(server.store().codes.get("5550101"));
		}
		finish.findViewById(R.id.btnrigst_finish).performClick();
		// A finished registration passes through the launcher again before the main screen opens.
		Backend.next(Backend.next(finish, SplashActivity.class), MainActivity.class);
		User gil = user("reg-gil@example.com");
		assertEquals("Gil 2 1995-5-12 5550101 secret7", gil.name + " " + gil.gender + " " + gil.birth + " " + gil.phone
				+ " " + gil.password);
		// After login Contants.genderMaleValue must hold the new account's id.
		assertEquals(gil.id, Contants.genderMaleValue);
		// Being online on the server shows that the chat connection was made.
		Backend.waitFor(() -> server.isOnline(gil.id));
	}

	@Test
	public void takenMailShowsItsMessage() throws Exception {
		server.addUser("reg-hal@example.com", "secret8", "Hal", 1);
		RegistActivity regist = openRegist("reg-hal@example.com");
		waitForToast(R.string.errorregist4);
		// A taken e-mail must start no next screen.
		assertNull(shadowOf(regist).peekNextStartedActivity());
	}

	@Test
	public void wrongCodeShowsItsMessage() throws Exception {
		RegistPhoneActivity phone = openPhoneStep("reg-ida@example.com", "Ida");
		enterPhone(phone, "5550102", "secret9");
		RegistFinish finish = Backend.next(phone, RegistFinish.class);
		((EditText) finish.findViewById(R.id.ed_verification_code)).setText("wrong");
		finish.findViewById(R.id.btnrigst_finish).performClick();
		waitForToast(R.string.errorregist6);
		assertNull(shadowOf(finish).peekNextStartedActivity());
		// A refused code leaves no account in the store.
		assertNull(user("reg-ida@example.com"));
	}

	@Test
	public void forgotPasswordForKnownAndUnknownMail() throws Exception {
		server.addUser("reg-jo@example.com", "secret10", "Jo", 2);
		WelActivity wel = openWel();
		wel.findViewById(R.id.btn_login1).performClick();
		LoginActivity login = Backend.next(wel, LoginActivity.class);
		login.findViewById(R.id.tv_forgetPwd).performClick();
		ForgotPwdActivity forgot = Backend.next(login, ForgotPwdActivity.class);
		EditText mail = (EditText) forgot.findViewById(R.id.et_forgotpwd_email);
		mail.setText("reg-jo@example.com");
		forgot.findViewById(R.id.btn_forgotpwd_btn).performClick();
		waitForToast(R.string.forgotpwdsuccess);
		mail.setText("reg-nobody@example.com");
		forgot.findViewById(R.id.btn_forgotpwd_btn).performClick();
		waitForToast(R.string.error2);
		synchronized (server.store()) {
			// resetMails records only mails that belong to an account: the known one, not the
			// unknown one.
			assertTrue(server.store().resetMails.contains("reg-jo@example.com"));
			assertFalse(server.store().resetMails.contains("reg-nobody@example.com"));
		}
	}

	@Test
	public void vkSignInRegistersAnUnknownAccountThenLogsStraightIn() throws Exception {
		// In the easy style there is no code screen; the phone step goes straight to the launcher.
		server.regStyle = "easy";
		// Signs in a VK account with first name Ivan and last name Petrov; the stored name
		// "PetrovIvan" puts the last name first.
		VKSdk.signInForTest("vk-501", "Ivan", "Petrov", 2);
		WelActivity wel = openWel();
		wel.findViewById(R.id.btnLogin_VK1).performClick();
		RegistAuthActivity auth = Backend.next(wel, RegistAuthActivity.class);
		((EditText) auth.findViewById(R.id.et_regist_email)).setText("reg-ivan@example.com");
		// Month 0 is January, so the store gets "1990-1-20".
		pickBirthday(auth, 1990, 0, 20);
		auth.findViewById(R.id.btnrigst_next).performClick();
		RegistPhoneActivity phone = Backend.next(auth, RegistPhoneActivity.class);
		enterPhone(phone, "5550103", "secret11");
		Backend.next(Backend.next(phone, SplashActivity.class), MainActivity.class);
		User ivan = user("reg-ivan@example.com");
		synchronized (server.store()) {
			// The outside map links the key "vk:" plus the VK id to the new user's id.
			assertEquals(ivan.id, server.store().outside.get("vk:vk-501"));
		}
		assertEquals("PetrovIvan 1 1990-1-20", ivan.name + " " + ivan.gender + " " + ivan.birth);
		assertEquals(ivan.id, Contants.genderMaleValue);

		// Clearing the user prefs and restarting drops the session, so the second VK tap must log
		// in from scratch; waiting for offline keeps the later online check meaningful.
		Contants.getUserPrefs().edit().clear().commit();
		Backend.restart();
		Backend.waitFor(() -> !server.isOnline(ivan.id));
		WelActivity again = openWel();
		again.findViewById(R.id.btnLogin_VK1).performClick();
		// A VK account the server already knows skips registration and opens main directly, saving
		// its VK id under "oid".
		Backend.next(again, MainActivity.class);
		assertEquals("vk-501", Contants.readString("oid", ""));
		Backend.waitFor(() -> server.isOnline(ivan.id));
	}

	@Test
	public void cancelledSignInStaysOnWel() throws Exception {
		WelActivity wel = openWel();
		wel.findViewById(R.id.btnLogin_VK1).performClick();
		// No VK account is signed in (tearDown resets it), so neither tap may leave the welcome
		// screen.
		wel.findViewById(R.id.btnLogin_Facebook1).performClick();
		// The sleep gives any background reply time to arrive before the looper runs and the
		// screen is checked.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(wel).peekNextStartedActivity());
		assertFalse(wel.isFinishing());
	}

	@Test
	public void phoneStepChecksThePasswordAndTakesTheCountryFromTheList() throws Exception {
		RegistPhoneActivity phone = openPhoneStep("reg-kim@example.com", "Kim");
		phone.findViewById(R.id.ll_country_number).performClick();
		Intent pick = shadowOf(phone).getNextStartedActivity();
		RegistPhoneChooseActivity choose = Robolectric.buildActivity(RegistPhoneChooseActivity.class, pick).setup().get();
		ListView list = (ListView) choose.findViewById(R.id.list_Choose_country);
		// Item 3 of the country list is taken; its label must read "Japan(+81)".
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		// Robolectric does not deliver activity results, so the chooser's result is handed to the
		// phone step by hand.
		shadowOf(phone).receiveResult(pick, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals("Japan(+81)", ((TextView) phone.findViewById(R.id.country_number)).getText().toString());
		enterPhone(phone, "5550104", "bad pw");
		// Asserted without waiting because the password rule is checked on the click: "bad pw" is
		// refused and no screen starts.
		assertEquals(phone.getString(R.string.errorgistuserpwd), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(phone).peekNextStartedActivity());
		enterPhone(phone, "5550104", "secret12");
		RegistFinish finish = Backend.next(phone, RegistFinish.class);
		// The code screen shows the country prefix, two spaces, then the number.
		assertEquals("+81  5550104", ((TextView) finish.findViewById(R.id.tv_show_phone_number)).getText().toString());
	}

	@Test
	public void easyStyleRefusesAPhoneInUse() throws Exception {
		String lee = server.addUser("reg-lee@example.com", "secret13", "Lee", 1);
		synchronized (server.store()) {
			// Gives Lee the phone number that Mia will try to use.
			server.store().users.get(lee).phone = "5550105";
		}
		server.regStyle = "easy";
		RegistPhoneActivity phone = openPhoneStep("reg-mia@example.com", "Mia");
		enterPhone(phone, "5550105", "secret14");
		// In the easy style a phone number already in use is refused with errorregist55, and no
		// account is created.
		waitForToast(R.string.errorregist55);
		assertNull(shadowOf(phone).peekNextStartedActivity());
		assertNull(user("reg-mia@example.com"));
	}

	@Test
	public void easyRegistrationKeepsAnAmpersandInTheNickname() throws Exception {
		server.regStyle = "easy";
		enterPhone(openPhoneStep("reg-ann@example.com", "Ann & Bo"), "5550107", "secret15");
		// The easy style creates the account without a code, so the test only polls the store.
		Backend.waitFor(() -> user("reg-ann@example.com") != null);
		synchronized (server.store()) {
			// The nickname must reach the store with its "&" and the text after it.
			assertEquals("Ann & Bo", user("reg-ann@example.com").name);
		}
	}

	@Test
	public void registrationLinksOpenTermsAndPrivacy() throws Exception {
		WelActivity wel = openWel();
		wel.findViewById(R.id.btn_regist1).performClick();
		RegistActivity regist = Backend.next(wel, RegistActivity.class);
		TextView link = (TextView) regist.findViewById(R.id.tv_link);
		// Collects every clickable span in the link text, in text order.
		ClickableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), ClickableSpan.class);
		spans[0].onClick(link);
		Backend.next(regist, SytkActivity.class);
		// The first span opens SytkActivity and the second opens YszcActivity, whose text must not
		// be empty.
		spans[1].onClick(link);
		YszcActivity privacy = Backend.next(regist, YszcActivity.class);
		assertTrue(((TextView) privacy.findViewById(R.id.yszc_text)).getText().length() > 0);
	}
}
