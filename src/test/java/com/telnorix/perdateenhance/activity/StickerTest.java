/*
 * Tests sticker packs bought from the shop, given to a friend and used in the chat face panel,
 * with the stub server charging gold and serving pack files. Downloads are written under external
 * storage at perdate/face/possess/, followed by the user id and the pack folder. Results from shop
 * screens are passed back to the calling screen by hand with receiveResult, because Robolectric
 * does not deliver them. Gold and pack ownership are then checked in the store.
 */
package com.telnorix.perdateenhance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telnorix.perdateenhance.Backend;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;

/** Sticker packs: buying one, giving one to a friend. */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {

	private Server server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		// The downloaded files are checked under Environment.getExternalStorageDirectory, so
		// storage is marked as mounted for every test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row view for the position, so its buttons can be clicked without the list
		// being laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/** Opens the sticker shop from the side menu, once it lists its four packs. */
	private static FaceMallActivity openShop(MainActivity main) throws Exception {
		main.findViewById(R.id.menu_stickershop).performClick();
		FaceMallActivity mall = Backend.next(main, FaceMallActivity.class);
		ListView packs = (ListView) mall.findViewById(R.id.facemall_list);
		// The shop counts as ready once its list shows four packs.
		Backend.waitFor(() -> packs.getAdapter().getCount() == 4);
		return mall;
	}

	@Test
	public void boughtPackIsDownloadedAndOfferedInTheChatFacePanel() throws Exception {
		String ann = server.addUser("sticker.ann@example.com", "secret1", "Ann", 2);
		String bob = server.addUser("sticker.bob@example.com", "secret2", "Bob", 1);
		server.sendMessage(bob, ann, "hi");
		server.setGold(ann, 50);
		// Ann gets 50 gold and membership 1 before logging in.
		server.setMembership(ann, 1);
		MainActivity main = GiftTest.login("sticker.ann@example.com", "secret1");
		ListView contacts = (ListView) main.findViewById(R.id.lv_im_contacts);
		Backend.waitFor(() -> contacts.getAdapter().getCount() == 1);
		row(contacts, 0).performClick();
		ChatActivity chat = Backend.next(main, ChatActivity.class);
		chat.findViewById(R.id.btn_chat_face).performClick();
		// The face panel's shop button opens the shop from the chat, so the chat is the screen
		// that gets the result later.
		chat.findViewById(R.id.facemall).performClick();
		FaceMallActivity mall = Backend.next(chat, FaceMallActivity.class);
		ListView packs = (ListView) mall.findViewById(R.id.facemall_list);
		Backend.waitFor(() -> packs.getAdapter().getCount() == 4);
		// Buys the pack in row 1, whose files go into the folder "cat".
		row(packs, 1).findViewById(R.id.facepkg_buy).performClick();
		GiftTest.confirm();
		Backend.waitFor(() -> mall.getString(R.string.downloadComplete).equals(ShadowToast.getTextOfLatestToast()));
		File folder = new File(Environment.getExternalStorageDirectory(), "perdate/face/possess/" + ann + "/cat");
		// The pack leaves 9 files: stickers such as cat_7, plus an icon.
		assertEquals(9, folder.list().length);
		assertTrue(new File(folder, "cat_7").exists() && new File(folder, "icon").exists());
		synchronized (server.store()) {
			// 50 gold minus 10 for the pack leaves 40.
			assertEquals(40, server.store().users.get(ann).gold);
		}
		Backend.waitFor(() -> Contants.cachedFiles.size() == 1 && Contants.stickerFolderCount == 1);
		mall.findViewById(R.id.facemall_title_back).performClick();
		// Passes the shop's result to the chat by hand; the chat then shows one tab, for the new
		// pack.
		shadowOf(chat).receiveResult(mall.getIntent(), 0, shadowOf(mall).getResultIntent());
		LinearLayout tabs = (LinearLayout) chat.findViewById(R.id.facebtnmap2);
		assertEquals(1, tabs.getChildCount());
		tabs.getChildAt(0).performClick();
		ViewPager pager = (ViewPager) chat.findViewById(R.id.facepager);
		// The pack's pager has 3 pages; only GridView children are counted when the loaded
		// stickers are summed.
		Backend.waitFor(() -> pager.getAdapter().getCount() == 3);
		Backend.waitFor(() -> pager.getChildCount() > 1);
		int stickers = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof GridView) {
				stickers += ((GridView) pager.getChildAt(i)).getAdapter().getCount();
			}
		}
		// 8 stickers: the 9 files minus the icon.
		assertEquals(8, stickers);
	}

	/** Side menu sticker shop, a pack's detail page, its gift button. */
	private GiftFaceToFriendActivity openGiftToFriend(MainActivity main) throws Exception {
		FaceMallActivity mall = openShop(main);
		ListView packs = (ListView) mall.findViewById(R.id.facemall_list);
		// Row 1 is the same pack as in the purchase test; its detail page carries the gift button.
		packs.performItemClick(row(packs, 1), 1, 0);
		FaceMallInfoActivity info = Backend.next(mall, FaceMallInfoActivity.class);
		info.findViewById(R.id.facemallinfo_gift).performClick();
		return Backend.next(info, GiftFaceToFriendActivity.class);
	}

	@Test
	public void packGivenToAFriendIsTheFriendsAndPaidByTheGiver() throws Exception {
		String cid = server.addUser("sticker.cid@example.com", "secret3", "Cid", 2);
		String dan = server.addUser("sticker.dan@example.com", "secret4", "Dan", 1);
		server.sendMessage(dan, cid, "hi");
		server.setGold(cid, 15);
		MainActivity main = GiftTest.login("sticker.cid@example.com", "secret3");
		ListView contacts = (ListView) main.findViewById(R.id.lv_im_contacts);
		Backend.waitFor(() -> contacts.getAdapter().getCount() == 1);
		GiftFaceToFriendActivity friends = openGiftToFriend(main);
		ListView list = (ListView) friends.findViewById(R.id.lv_im_contacts);
		// Picks the only contact, Dan.
		list.performItemClick(row(list, 0), 0, 0);
		GiftTest.confirm();
		Backend.waitFor(() -> friends.isFinishing());
		assertEquals(friends.getString(R.string.infosuccess), ShadowToast.getTextOfLatestToast());
		synchronized (server.store()) {
			// 15 gold minus 10 leaves 5; the pack now belongs to Dan, not to Cid, who paid for it.
			assertEquals(5, server.store().users.get(cid).gold);
			assertTrue(server.store().owns(dan, "1"));
			assertFalse(server.store().owns(cid, "1"));
		}
	}

	@Test
	public void packGivenToAFriendWhoOwnsItIsRefused() throws Exception {
		String eve = server.addUser("sticker.eve@example.com", "secret5", "Eve", 2);
		String fay = server.addUser("sticker.fay@example.com", "secret6", "Fay", 1);
		server.sendMessage(fay, eve, "hi");
		server.setGold(eve, 15);
		synchronized (server.store()) {
			// Fay already owns pack "1", so the gift must be refused.
			server.store().link(server.store().ownedPacks, fay, "1");
		}
		MainActivity main = GiftTest.login("sticker.eve@example.com", "secret5");
		ListView contacts = (ListView) main.findViewById(R.id.lv_im_contacts);
		Backend.waitFor(() -> contacts.getAdapter().getCount() == 1);
		GiftFaceToFriendActivity friends = openGiftToFriend(main);
		friends.findViewById(R.id.rl_searchhead).performClick();
		searchFriendsActivity search = Backend.next(friends, searchFriendsActivity.class);
		((EditText) search.findViewById(R.id.et_serarch)).setText("Fa");
		ListView found = (ListView) search.findViewById(R.id.lv_serarch_contants);
		Backend.waitFor(() -> found.getAdapter().getCount() == 1);
		found.performItemClick(row(found, 0), 0, 0);
		GiftTest.confirm();
		Backend.waitFor(() -> search.getString(R.string.friendHadFace).equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server.store()) {
			// A refused gift costs nothing: Eve keeps her 15 gold.
			assertEquals(15, server.store().users.get(eve).gold);
		}
	}

	@Test
	public void packBoughtOnItsDetailPageShowsAsOwnedInTheShop() throws Exception {
		String gus = server.addUser("sticker.gus@example.com", "secret7", "Gus", 1);
		server.setGold(gus, 50);
		FaceMallActivity mall = openShop(GiftTest.login("sticker.gus@example.com", "secret7"));
		ListView packs = (ListView) mall.findViewById(R.id.facemall_list);
		// Opens the detail page of row 2, whose files go into the folder "dog".
		packs.performItemClick(row(packs, 2), 2, 1);
		FaceMallInfoActivity info = Backend.next(mall, FaceMallInfoActivity.class);
		info.findViewById(R.id.facemallinfo_buy).performClick();
		GiftTest.confirm();
		Backend.waitFor(() -> info.getString(R.string.downloadComplete).equals(ShadowToast.getTextOfLatestToast()));
		// That pack leaves 7 files.
		assertEquals(7, new File(Environment.getExternalStorageDirectory(), "perdate/face/possess/" + gus + "/dog").list().length);
		info.findViewById(R.id.facemall_title_back).performClick();
		shadowOf(mall).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		// After the result is passed back, the shop labels the owned pack with downloadFaceDemo,
		// while row 1 still offers buy.
		Backend.waitFor(() -> ((Button) row(packs, 2).findViewById(R.id.facepkg_buy)).getText().toString()
				.equals(mall.getString(R.string.downloadFaceDemo)));
		assertEquals(mall.getString(R.string.buy), ((Button) row(packs, 1).findViewById(R.id.facepkg_buy)).getText().toString());
		synchronized (server.store()) {
			// 50 gold minus 20 leaves 30.
			assertEquals(30, server.store().users.get(gus).gold);
		}
	}

	@Test
	public void packOwnedAtLoginGetsItsStickersOnFirstUseInTheChat() throws Exception {
		String hal = server.addUser("sticker.hal@example.com", "secret8", "Hal", 2);
		String ian = server.addUser("sticker.ian@example.com", "secret9", "Ian", 1);
		server.sendMessage(ian, hal, "hi");
		server.setMembership(hal, 1);
		synchronized (server.store()) {
			// Pack "3", stored in the folder "bear", is owned before login.
			server.store().link(server.store().ownedPacks, hal, "3");
		}
		MainActivity main = GiftTest.login("sticker.hal@example.com", "secret8");
		File folder = new File(Environment.getExternalStorageDirectory(), "perdate/face/possess/" + hal + "/bear");
		Backend.waitFor(() -> Contants.cachedFiles.size() == 1 && new File(folder, "icon").exists());
		// At login only the icon is fetched.
		assertEquals(1, folder.list().length);
		ListView contacts = (ListView) main.findViewById(R.id.lv_im_contacts);
		Backend.waitFor(() -> contacts.getAdapter().getCount() == 1);
		row(contacts, 0).performClick();
		ChatActivity chat = Backend.next(main, ChatActivity.class);
		chat.findViewById(R.id.btn_chat_face).performClick();
		LinearLayout tabs = (LinearLayout) chat.findViewById(R.id.facebtnmap2);
		Backend.waitFor(() -> tabs.getChildCount() == 1);
		tabs.getChildAt(0).performClick();
		ViewPager pager = (ViewPager) chat.findViewById(R.id.facepager);
		Backend.waitFor(() -> pager.getAdapter().getCount() == 3 && pager.getChildCount() > 1);
		// Opening the pack in the panel fetches the rest, for 5 files in all.
		assertEquals(5, folder.list().length);
	}

	@Test
	public void aPackWhoseFramesCannotBeFetchedReportsAFailedDownload() throws Exception {
		String jon = server.addUser("sticker.jon@example.com", "secret10", "Jon", 1);
		server.setGold(jon, 50);
		FaceMallActivity mall = openShop(GiftTest.login("sticker.jon@example.com", "secret10"));
		ListView packs = (ListView) mall.findViewById(R.id.facemall_list);
		// Points the sticker URL at a path the server does not serve, so fetching the frames
		// fails.
		Contants.stickerServerUrl = server.url() + "missing/";
		row(packs, 1).findViewById(R.id.facepkg_buy).performClick();
		GiftTest.confirm();
		Backend.waitFor(() -> mall.getString(R.string.downloadFailed).equals(ShadowToast.getTextOfLatestToast()));
	}
}
