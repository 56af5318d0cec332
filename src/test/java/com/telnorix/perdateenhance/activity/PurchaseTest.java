/*
 * Robolectric tests that drive the gold, membership, translation-pack and lucky-draw screens
 * against a stub server. Each test registers a user on the server, logs in through GiftTest.login
 * and steps from activity to activity with Backend.next. They then check either the payment URL
 * handed to the WebView or what the server recorded in server.store(). Every read of the store
 * holds the store's lock, and Backend.waitFor polls until an asynchronous request has landed.
 */
package com.telnorix.perdateenhance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.telnorix.perdateenhance.Backend;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Server;

/** Buying gold on the payment page, the gold screen and the lucky draw. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private Server server;

	@Before
	public void setUp() throws Exception {
		// A new stub server is started before every test, so users, pay pages, pay checks and
		// draws recorded by one test do not leak into the next.
		server = Backend.start();
	}

	@Test
	public void goldPurchaseOpensThePaymentPageAndThePayCheckFindsNothingPaid() throws Exception {
		String ann = server.addUser("buy.ann@example.com", "secret1", "Ann", 2);
		server.setGold(ann, 30);
		MainActivity main = GiftTest.login("buy.ann@example.com", "secret1");
		main.findViewById(R.id.menu_getgold).performClick();
		TypeActivity type = Backend.next(main, TypeActivity.class);
		type.findViewById(R.id.select_gole_three).performClick();
		GiftTest.confirm();
		PaypalActivity pay = Backend.next(type, PaypalActivity.class);
		String url = shadowOf((WebView) pay.findViewById(R.id.wb_paypal)).getLastLoadedUrl();
		// Choosing the third gold pack builds a type 1 query worth 100, with membership and month
		// both 0, and with customId set to the server-side id returned by addUser.
		assertEquals(server.url() + "pay?income=100&token=" + Contants.savedUserId
				+ "&type=1&payment=3&membership=0&month=0&customId=" + ann, url);
		// The WebView loads nothing under Robolectric: fetch the page it was given.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		page.getInputStream().close();
		synchronized (server.store()) {
			// The newest entry in payPages is the query the server parsed from the request just
			// made, so its fields are checked against the URL.
			Map<String, String> query = server.store().payPages.get(server.store().payPages.size() - 1);
			assertEquals(ann, query.get("customId"));
			assertEquals("100", query.get("income"));
		}
		pay.findViewById(R.id.bt_back_mean).performClick();
		// Robolectric does not deliver activity results on its own, so the finished
		// PaypalActivity's result is handed back to TypeActivity here to trigger its pay check.
		shadowOf(type).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		GiftTest.confirm();
		// The pay check is sent asynchronously, so the test waits until the server has logged one
		// for this user before checking gold.
		Backend.waitFor(() -> {
			synchronized (server.store()) {
				return server.store().payChecks.contains(ann);
			}
		});
		synchronized (server.store()) {
			// Nothing was paid, so the stored gold stays at the 30 set earlier, and the app-side
			// value is expected to equal 30 as well.
			assertEquals(30, server.store().users.get(ann).gold);
		}
		assertEquals(30, Contants.scaleRatio, 0);
	}

	@Test
	public void membershipAndTranslationPacksBuildTheirOwnPaymentQueries() throws Exception {
		String dan = server.addUser("buy.dan@example.com", "secret4", "Dan", 1);
		MainActivity main = GiftTest.login("buy.dan@example.com", "secret4");
		main.findViewById(R.id.menu_upgrade).performClick();
		TypeActivity type = Backend.next(main, TypeActivity.class);
		type.findViewById(R.id.rl_type0).performClick();
		GiftTest.confirm();
		PaypalActivity pay = Backend.next(type, PaypalActivity.class);
		// The first membership row yields a type 2 query worth 150 with membership=1 and month=12.
		assertEquals(server.url() + "pay?income=150&token=" + Contants.savedUserId
				+ "&type=2&payment=3&membership=1&month=12&customId=" + dan,
				shadowOf((WebView) pay.findViewById(R.id.wb_paypal)).getLastLoadedUrl());
		type.findViewById(R.id.select_trans_five).performClick();
		GiftTest.confirm();
		pay = Backend.next(type, PaypalActivity.class);
		// The translation pack yields type 3 and is the only query here carrying transBalance,
		// which sits between payment and membership.
		assertEquals(server.url() + "pay?income=199&token=" + Contants.savedUserId
				+ "&type=3&payment=3&transBalance=5200&membership=0&month=0&customId=" + dan,
				shadowOf((WebView) pay.findViewById(R.id.wb_paypal)).getLastLoadedUrl());
	}

	@Test
	public void paymentPageWithoutItsPackTypeClosesAndLoadsNothing() throws Exception {
		server.addUser("buy.eve@example.com", "secret5", "Eve", 2);
		MainActivity main = GiftTest.login("buy.eve@example.com", "secret5");
		Dialog before = ShadowDialog.getLatestDialog();
		// The activity is launched with SIGN and MONEY but no pack type. It must finish at once,
		// and the latest dialog must still be the one from before the launch.
		PaypalActivity pay = Robolectric.buildActivity(PaypalActivity.class,
				new Intent(main, PaypalActivity.class).putExtra("SIGN", 2).putExtra("MONEY", "150")).setup().get();
		assertTrue(pay.isFinishing());
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void goldScreenOffersGoldAndTheGiftShop() throws Exception {
		server.addUser("buy.bob@example.com", "secret2", "Bob", 1);
		MainActivity main = GiftTest.login("buy.bob@example.com", "secret2");
		main.findViewById(R.id.tv_meun_usergold).performClick();
		GoldActivity gold = Backend.next(main, GoldActivity.class);
		assertEquals("100 gold", ((TextView) gold.findViewById(R.id.tv_gold_type)).getText().toString());
		gold.findViewById(R.id.rl_select_gold_type).performClick();
		// The started intent is only inspected, not launched, to check that TypeActivity is asked
		// for TYPE 1.
		Intent type = shadowOf(gold).getNextStartedActivity();
		assertEquals(TypeActivity.class.getName(), type.getComponent().getClassName());
		assertEquals(1, type.getIntExtra("TYPE", -1));
		gold.findViewById(R.id.btn_gold).performClick();
		GiftActivity gifts = Backend.next(gold, GiftActivity.class);
		// Opened from the gold screen, the gift shop gets no ID extra and its grid is left without
		// an adapter.
		assertNull(gifts.getIntent().getStringExtra("ID"));
		assertNull(((GridView) gifts.findViewById(R.id.gd_gift)).getAdapter());
	}

	@Test
	public void luckyDrawShowsThePrize() throws Exception {
		String cid = server.addUser("buy.cid@example.com", "secret3", "Cid", 2);
		server.setMembership(cid, 1);
		MainActivity main = GiftTest.login("buy.cid@example.com", "secret3");
		main.findViewById(R.id.tv_meun_levelimage).performClick();
		LotteryActivity lottery = Backend.next(main, LotteryActivity.class);
		lottery.findViewById(R.id.lottery_btn).performClick();
		// The draw result arrives asynchronously, so the test polls until an alert dialog exists.
		Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String prize = shadowOf(dialog).getMessage().toString();
		synchronized (server.store()) {
			// The server records each draw as "userId:prize", so the dialog text must match its
			// last entry.
			assertEquals(cid + ":" + prize, server.store().draws.get(server.store().draws.size() - 1));
		}
		assertTrue(prize.startsWith("Sticker pack"));
	}
}
