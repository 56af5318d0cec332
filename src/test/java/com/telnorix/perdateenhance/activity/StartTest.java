/*
 * Tests the launcher with no saved login, with a saved account and password, with a saved outside
 * account and with a deep link, along with the login form and the side menu. openLogin goes from
 * the launcher to page 4 of the welcome pager and the login form, then submits. Tests then wait
 * either for main or for a toast. Effects on the server side, such as the user going online or a
 * change in gold, are seen through the stub server.
 */
package com.telnorix.perdateenhance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.telnorix.perdateenhance.Backend;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;

/** The start: launcher, automatic login, login by account and password. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Server server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	private LoginActivity openLogin(String account, String password) throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		WelActivity wel = Backend.next(splash, WelActivity.class);
		((ViewPager) wel.findViewById(R.id.vp_image)).setCurrentItem(4);
		// The login button exists only once page 4 has been built, so the lookup is polled.
		Backend.waitFor(() -> wel.findViewById(R.id.btn_login1) != null);
		wel.findViewById(R.id.btn_login1).performClick();
		LoginActivity login = Backend.next(wel, LoginActivity.class);
		((EditText) login.findViewById(R.id.et_username)).setText(account);
		((EditText) login.findViewById(R.id.et_pwd)).setText(password);
		login.findViewById(R.id.btnlogin).performClick();
		return login;
	}

	@Test
	public void loginWithAccountOpensMainAndConnectsChat() throws Exception {
		String ann = server.addUser("ann@example.com", "secret1", "Ann", 2);
		String bob = server.addUser("bob@example.com", "secret2", "Bob", 1);
		// Bob's message before login means Ann's contact list should show one entry once the chat
		// is connected.
		server.sendMessage(bob, ann, "hello Ann");
		MainActivity main = Backend.next(openLogin("ann@example.com", "secret1"), MainActivity.class);
		assertEquals(ann, Contants.genderMaleValue);
		// Both the app's isRequesting flag and the server's online state must be set.
		Backend.waitFor(() -> Contants.isRequesting && server.isOnline(ann));
		ListView contacts = (ListView) main.findViewById(R.id.lv_im_contacts);
		Backend.waitFor(() -> contacts.getAdapter().getCount() == 1);
	}

	@Test
	public void wrongPasswordStaysOnLogin() throws Exception {
		server.addUser("cid@example.com", "secret3", "Cid", 1);
		LoginActivity login = openLogin("cid@example.com", "wrong");
		Backend.waitFor(() -> login.getString(R.string.errorloginpwd).equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password shows errorloginpwd and starts no screen.
		assertNull(shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void savedAccountLogsStraightInAndDeepLinkOpensItsScreen() throws Exception {
		server.addUser("dan@example.com", "secret4", "Dan", 1);
		RuntimeEnvironment.getApplication().getSharedPreferences(Contants.PREFS, 0).edit()
				.putString("userAccount", "dan@example.com").putString("password", "secret4").commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Backend.next(splash, MainActivity.class);
		// With the saved login in place, tag=1 opens TypeActivity with TYPE 1 and tag=2 opens
		// SelfPageActivity.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("perdate://open?tag=1"));
		SplashActivity linked = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
		TypeActivity type = Backend.next(linked, TypeActivity.class);
		assertEquals(1, type.getIntent().getIntExtra("TYPE", -1));
		link = new Intent(Intent.ACTION_VIEW, Uri.parse("perdate://open?tag=2"));
		Backend.next(Robolectric.buildActivity(SplashActivity.class, link).setup().get(), SelfPageActivity.class);
	}

	@Test
	public void anAccountWithAPlusSignLogsIn() throws Exception {
		// The "+" in the account must reach the server intact for the login to match.
		server.addUser("ann+date@example.com", "secret1", "Ann", 2);
		Backend.next(openLogin("ann+date@example.com", "secret1"), MainActivity.class);
	}

	@Test
	public void aSavedOutsideAccountTheServerDoesNotKnowOpensTheWelcomeScreen() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(Contants.PREFS, 0).edit()
				.putString("oid", "vk-gone").putString("auth", "vk").commit();
		Backend.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), WelActivity.class);
	}

	@Test
	public void savedOutsideAccountLogsInAndConnectsChat() throws Exception {
		String eve = server.addUser("eve@example.com", "secret5", "Eve", 2);
		// Links Eve to VK id vk-77, the id saved in the prefs below, so the launcher logs her in
		// without a password.
		server.addOutsideAccount(eve, "vk", "vk-77");
		RuntimeEnvironment.getApplication().getSharedPreferences(Contants.PREFS, 0).edit()
				.putString("oid", "vk-77").putString("auth", "vk").commit();
		Backend.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
		Backend.waitFor(() -> server.isOnline(eve));
	}

	@Test
	public void sideMenuShowsGoldAndBadgesFromTheSocketAndStartsItsScreens() throws Exception {
		String fay = server.addUser("fay@example.com", "secret6", "Fay", 2);
		MainActivity main = Backend.next(openLogin("fay@example.com", "secret6"), MainActivity.class);
		Backend.waitFor(() -> server.isOnline(fay));
		synchronized (server.store()) {
			// Gives Fay two new visitors in the store before the gold change; the menu must then
			// show gold starting with "120 " and a visitor badge of "2".
			server.store().users.get(fay).newVisitor = 2;
		}
		server.setGold(fay, 120);
		TextView gold = (TextView) main.findViewById(R.id.tv_meun_usergold);
		Backend.waitFor(() -> gold.getText().toString().startsWith("120 "));
		assertEquals("2", ((TextView) main.findViewById(R.id.menu_visiternum)).getText().toString());
		// Opens the side menu; each item tapped below starts a screen, read back with
		// getNextStartedActivity.
		main.findViewById(R.id.bt_mean_mean).performClick();
		main.findViewById(R.id.menu_visiter).performClick();
		assertEquals(VisitorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.menu_setting).performClick();
		assertEquals(SetActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The like-me item sends the user to TypeActivity and shows the updatemoreerror toast.
		main.findViewById(R.id.menu_likeme).performClick();
		Intent gate = shadowOf(main).getNextStartedActivity();
		assertEquals(TypeActivity.class.getName(), gate.getComponent().getClassName());
		assertEquals(main.getString(R.string.updatemoreerror), ShadowToast.getTextOfLatestToast());
	}
}
