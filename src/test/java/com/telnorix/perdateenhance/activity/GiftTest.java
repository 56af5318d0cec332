/*
 * Robolectric tests for sending virtual and real gifts and for the received-gift box, run against
 * the stub server. A test seeds two users and, for sending, has the recipient message the sender
 * so the recipient becomes the only chat contact. It then logs in with login and reaches the gift
 * grid through the contact's avatar and profile page, using openGifts. It picks a gift, accepts
 * dialogs with confirm, and checks the toast, the user's gold and the box entries in the store,
 * all read under the store's lock.
 */
package com.telnorix.perdateenhance.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnorix.perdateenhance.Backend;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.widget.MainTopRightDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;
import stubserver.Store;

/** Gifts: virtual and real gifts, the received-gifts box. */
@RunWith(RobolectricTestRunner.class)
public class GiftTest {

	private Server server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	/** Logs the saved account in from the launcher and returns the home screen. */
	static MainActivity login(String account, String password) throws Exception {
		// commit writes synchronously, so SplashActivity reads this account when it is built and
		// set up.
		RuntimeEnvironment.getApplication().getSharedPreferences(Contants.PREFS, 0).edit()
				.putString("userAccount", account).putString("password", password).commit();
		return Backend.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
	}

	/** The gifts the server holds for a user (call under the store's lock). */
	private List<Store.BoxItem> boxOf(String id) {
		// Filters the whole box by receiverId; the method takes no lock, so callers hold the
		// store's lock around it.
		List<Store.BoxItem> mine = new ArrayList<Store.BoxItem>();
		for (Store.BoxItem b : server.store().box) {
			if (b.receiverId.equals(id)) {
				mine.add(b);
			}
		}
		return mine;
	}

	/** Taps OK on the dialog on top. */
	static void confirm() throws InterruptedException {
		// reset clears Robolectric's latest dialog, so a second confirm waits for a new dialog
		// instead of clicking the one just accepted.
		Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowAlertDialog.reset();
	}

	/** From the chat panel: the contact's avatar opens the profile, its gift button the gift grid. */
	private GiftActivity openGifts(MainActivity main) throws Exception {
		ListView contacts = (ListView) main.findViewById(R.id.lv_im_contacts);
		// The seeded message makes the sender the single contact, so row 0 is that contact.
		Backend.waitFor(() -> contacts.getAdapter().getCount() == 1);
		contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.iv_im_contants_icon).performClick();
		OtherPageActivity page = Backend.next(main, OtherPageActivity.class);
		page.findViewById(R.id.llo1).performClick();
		return Backend.next(page, GiftActivity.class);
	}

	@Test
	public void virtualGiftSpendsGoldAndReachesTheRecipientsBox() throws Exception {
		String ann = server.addUser("gift.ann@example.com", "secret1", "Ann", 2);
		String bob = server.addUser("gift.bob@example.com", "secret2", "Bob", 1);
		// Bob's message to Ann makes Bob the contact whose gift grid Ann opens.
		server.sendMessage(bob, ann, "hi");
		server.setGold(ann, 100);
		GiftActivity gifts = openGifts(login("gift.ann@example.com", "secret1"));
		GridView grid = (GridView) gifts.findViewById(R.id.gd_gift);
		Backend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 10);
		// Position 2 in the grid is the third gift.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		confirm();
		Backend.waitFor(() -> gifts.getString(R.string.sendgiftsuccess).equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server.store()) {
			// Gold drops from 100 to 85, so that gift cost 15, and the box holds one item with Ann
			// as sender.
			assertEquals(85, server.store().users.get(ann).gold);
			assertEquals(1, boxOf(bob).size());
			assertEquals(ann, boxOf(bob).get(0).senderId);
		}
		// The static scaleRatio ends up equal to the new balance of 85.
		Backend.waitFor(() -> Contants.scaleRatio == 85);
	}

	@Test
	public void virtualGiftWithoutEnoughGoldOffersGold() throws Exception {
		String cid = server.addUser("gift.cid@example.com", "secret3", "Cid", 2);
		String dan = server.addUser("gift.dan@example.com", "secret4", "Dan", 1);
		server.sendMessage(dan, cid, "hi");
		// Cid has 4 gold, not enough for the first gift.
		server.setGold(cid, 4);
		GiftActivity gifts = openGifts(login("gift.cid@example.com", "secret3"));
		GridView grid = (GridView) gifts.findViewById(R.id.gd_gift);
		Backend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 10);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// The first confirm accepts the send and the second accepts the offer of gold, which
		// starts TypeActivity with TYPE 1.
		confirm();
		confirm();
		TypeActivity type = Backend.next(gifts, TypeActivity.class);
		assertEquals(1, type.getIntent().getIntExtra("TYPE", -1));
		synchronized (server.store()) {
			// Cid's gold is unchanged and nothing reached Dan's box.
			assertEquals(4, server.store().users.get(cid).gold);
			assertEquals(0, boxOf(dan).size());
		}
	}

	@Test
	public void realGiftIsSentFromItsDetailPage() throws Exception {
		String eve = server.addUser("gift.eve@example.com", "secret5", "Eve", 1);
		String fay = server.addUser("gift.fay@example.com", "secret6", "Fay", 2);
		server.sendMessage(fay, eve, "hi");
		server.setGold(eve, 100);
		GiftActivity gifts = openGifts(login("gift.eve@example.com", "secret5"));
		// bt_gift_news opens the real-gift list of three items; row 1 opens its detail page.
		gifts.findViewById(R.id.bt_gift_news).performClick();
		RealGiftActivity real = Backend.next(gifts, RealGiftActivity.class);
		ListView list = (ListView) real.findViewById(R.id.lv_real_gift);
		Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		RealGiftInfoActivity info = Backend.next(real, RealGiftInfoActivity.class);
		TextView price = (TextView) info.findViewById(R.id.tv_real_info_money);
		// The detail page shows a price of 79, so Eve's gold goes from 100 to 21.
		Backend.waitFor(() -> "79 Gold".equals(price.getText().toString()));
		info.findViewById(R.id.btn_send_real_gift).performClick();
		confirm();
		Backend.waitFor(() -> info.getString(R.string.sendgiftsuccess).equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server.store()) {
			assertEquals(21, server.store().users.get(eve).gold);
			// The box item carries the words "With love".
			assertEquals("With love", boxOf(fay).get(0).words);
		}
	}

	@Test
	public void giftBoxListsReceivedGiftsAndOpensTheSender() throws Exception {
		String gus = server.addUser("gift.gus@example.com", "secret7", "Gus", 1);
		String hal = server.addUser("gift.hal@example.com", "secret8", "Hal", 2);
		synchronized (server.store()) {
			Store.BoxItem b = new Store.BoxItem();
			// The item is inserted directly, with a fresh id from nextId and the image URL of
			// virtual gift "1".
			b.id = server.store().nextId();
			b.giftId = "1";
			b.senderId = hal;
			b.receiverId = gus;
			b.url = server.store().virtualGifts.get("1").url;
			server.store().box.add(b);
		}
		MainActivity main = login("gift.gus@example.com", "secret7");
		// menu_giftbox is tapped on the home screen without opening the side menu first.
		main.findViewById(R.id.menu_giftbox).performClick();
		ReciveGiftActivity box = Backend.next(main, ReciveGiftActivity.class);
		GridView grid = (GridView) box.findViewById(R.id.gd_gift);
		Backend.waitFor(() -> grid.getAdapter().getCount() == 1);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Backend.next(box, OtherPageActivity.class);
		// Tapping the gift sets the static peer id and name to its sender before the profile
		// opens.
		assertEquals(hal, Contants.peerUserId);
		assertEquals("Hal", Contants.peerName);
	}

	@Test
	public void categoryPickerReloadsTheGridWithThatCategory() throws Exception {
		String ida = server.addUser("gift.ida@example.com", "secret9", "Ida", 2);
		String jon = server.addUser("gift.jon@example.com", "secret10", "Jon", 1);
		server.sendMessage(jon, ida, "hi");
		GiftActivity gifts = openGifts(login("gift.ida@example.com", "secret9"));
		GridView grid = (GridView) gifts.findViewById(R.id.gd_gift);
		Backend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 10);
		// iv_gift_center starts the category picker as a separate activity.
		gifts.findViewById(R.id.iv_gift_center).performClick();
		MainTopRightDialog picker = Backend.next(gifts, MainTopRightDialog.class);
		picker.findViewById(R.id.ll_gift_birthday).performClick();
		// The picker's result code and intent are handed back to the gift screen by hand, which
		// triggers the reload.
		shadowOf(gifts).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The birthday category holds two gifts, the first priced "25 G", and the title switches
		// to gift_type1.
		Backend.waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("25 G", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_gift_gold)).getText().toString());
		assertEquals(gifts.getString(R.string.gift_type1), ((TextView) gifts.findViewById(R.id.tv_gift_back_title)).getText().toString());
	}

	@Test
	public void privilegedRoleSendsGiftsWithoutGold() throws Exception {
		String kim = server.addUser("gift.kim@example.com", "secret11", "Kim", 2);
		String lee = server.addUser("gift.lee@example.com", "secret12", "Lee", 1);
		server.sendMessage(lee, kim, "hi");
		// Role 2 sends without gold: Kim's gold is never set, reads 0 after the send, and Lee
		// still receives the gift.
		server.setRole(kim, 2);
		GiftActivity gifts = openGifts(login("gift.kim@example.com", "secret11"));
		GridView grid = (GridView) gifts.findViewById(R.id.gd_gift);
		Backend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 10);
		grid.performItemClick(grid.getAdapter().getView(9, null, grid), 9, 9);
		confirm();
		Backend.waitFor(() -> gifts.getString(R.string.sendgiftsuccess).equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server.store()) {
			assertEquals(0, server.store().users.get(kim).gold);
			assertEquals(1, boxOf(lee).size());
		}
	}
}
