/*
 * Runs chat scenarios between two users: the app is logged in as ann, and the stub server plays
 * bob, injecting messages with sendMessage and keeping what the app sends in its store. Every test
 * starts a fresh server and adds two accounts whose addresses carry a running counter. loginAnn
 * goes from the launcher through the welcome pager and login screen, then waits for the socket and
 * for the panel's expected row count. Helpers open the first panel row, read bubbles from
 * ChatActivity.messageAdapter, find function-panel buttons and fetch the newest stored message.
 * Assertions cover the panel, local ChatDao rows, notifications, stickers, photos, history,
 * translation gold, the membership gate and sending over a closed socket.
 */
package com.telnorix.perdateenhance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telnorix.perdateenhance.Backend;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.model.Moment;
import com.telnorix.perdateenhance.util.ChatService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Server;
import stubserver.Store.Message;

/** Chat between two users: the app is one user, the server's store and sendMessage the other. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Replaced in every setUp by Backend.start.
	 */
	private Server server;
	/**
	 * Static, so it keeps counting across the tests of the class: the first setup makes ann1 and
	 * bob1, the second ann2 and bob2, and so on.
	 */
	private static int accounts;
	private String ann, bob;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		accounts++;
		// addUser returns the id that messages, the store and Contants.peerUserId use for each
		// user.
		ann = server.addUser("ann" + accounts + "@example.com", "secret1", "Ann", 2);
		bob = server.addUser("bob" + accounts + "@example.com", "secret2", "Bob", 1);
	}

	/** Logs Ann in from the launcher and waits for the socket and the given number of panel rows. */
	private MainActivity loginAnn(int rows) throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		WelActivity wel = Backend.next(splash, WelActivity.class);
		((android.support.v4.view.ViewPager) wel.findViewById(R.id.vp_image)).setCurrentItem(4);
		Backend.waitFor(() -> wel.findViewById(R.id.btn_login1) != null);
		wel.findViewById(R.id.btn_login1).performClick();
		LoginActivity login = Backend.next(wel, LoginActivity.class);
		((EditText) login.findViewById(R.id.et_username)).setText("ann" + accounts + "@example.com");
		((EditText) login.findViewById(R.id.et_pwd)).setText("secret1");
		login.findViewById(R.id.btnlogin).performClick();
		MainActivity main = Backend.next(login, MainActivity.class);
		// The app's Contants.isRequesting flag and the server seeing ann online together show the
		// chat socket is up.
		Backend.waitFor(() -> Contants.isRequesting && server.isOnline(ann));
		ListView contacts = (ListView) main.findViewById(R.id.lv_im_contacts);
		// rows is the number of partners who already have messages for ann: 1 after a message from
		// bob, 0 when there is none.
		Backend.waitFor(() -> contacts.getAdapter().getCount() == rows);
		return main;
	}

	/** Taps the first row of the chat panel. */
	private ChatActivity openChat(MainActivity main) throws Exception {
		ListView contacts = (ListView) main.findViewById(R.id.lv_im_contacts);
		// A row view is made from the adapter and clicked, so the row's own click listener opens
		// the chat.
		contacts.getAdapter().getView(0, null, contacts).performClick();
		return Backend.next(main, ChatActivity.class);
	}

	/** The bubbles the chat shows: "me: text" on the right, "other: text" on the left. */
	private static List<String> shown(ChatActivity chat) {
		// Each row is rebuilt from the adapter. A bubble counts as mine when chat_item_right is
		// visible, so a message from bob reads "other: hello Ann".
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < chat.messageAdapter.getCount(); i++) {
			View row = chat.messageAdapter.getView(i, null, null);
			boolean mine = row.findViewById(R.id.chat_item_right).getVisibility() == View.VISIBLE;
			TextView text = (TextView) row.findViewById(mine ? R.id.right_context : R.id.left_context);
			rows.add((mine ? "me: " : "other: ") + text.getText());
		}
		return rows;
	}

	/** The view of the newest bubble. */
	private static View lastRow(ChatActivity chat) {
		// Position count minus one; the chat must already hold a bubble.
		return chat.messageAdapter.getView(chat.messageAdapter.getCount() - 1, null, null);
	}

	private static Message lastStored(Server server) {
		// Held under the store's monitor; the newest message is last in the list.
		synchronized (server.store()) {
			return server.store().messages.get(server.store().messages.size() - 1);
		}
	}

	/** The first child of the group (searched depth-first) of the given type. */
	private static <T extends View> T find(View view, Class<T> type) {
		// The view itself is tested before its children, so a match at the top wins; null when
		// nothing in the tree matches.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The button of the function panel with the given text. */
	private static View functionButton(ChatActivity chat, String text) {
		// Opens the function panel, then idles the main looper so its pager builds the pages.
		chat.findViewById(R.id.btn_chat_function).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The parent of the first Button found is taken as the page, and every child is cast to
		// Button, so the page must hold only buttons; null is returned when no text matches.
		ViewGroup page = (ViewGroup) find(chat.functionPager, Button.class).getParent();
		for (int i = 0; i < page.getChildCount(); i++) {
			if (text.equals(((Button) page.getChildAt(i)).getText().toString())) {
				return page.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void textGoesToThePartnerEchoesBackAndTheReplyShowsInTheOpenChat() throws Exception {
		// Gives ann the membership that sending needs; the gate test leaves it unset and is
		// stopped by a dialog.
		server.setMembership(ann, 1);
		server.sendMessage(bob, ann, "hello Ann");
		ChatActivity chat = openChat(loginAnn(1));
		// Opening the row sets Contants.peerUserId to the partner's id.
		assertEquals(bob, Contants.peerUserId);
		Backend.waitFor(() -> shown(chat).contains("other: hello Ann"));
		((EditText) chat.findViewById(R.id.msg_input)).setText("hi Bob");
		chat.findViewById(R.id.btn).performClick();
		Backend.waitFor(() -> shown(chat).contains("me: hi Bob"));
		// A message in the chat that is open raises no notification.
		assertTrue(shadowOf((NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		Message sent = lastStored(server);
		// Joined into one string so that a failure shows sender, address and text together.
		assertEquals(ann + ">" + bob + ":hi Bob", sent.from + ">" + sent.address + ":" + sent.txt);
		server.sendMessage(bob, ann, "how are you?");
		Backend.waitFor(() -> shown(chat).contains("other: how are you?"));
		List<Moment> stored = new ChatDao(Contants.appContext).getMessagesWithUser(bob);
		// Three local rows: bob's greeting, ann's reply and bob's question. The newest is index 2,
		// and its text is what getCreatedAt returns.
		assertEquals(3, stored.size());
		assertEquals("how are you?", stored.get(2).getCreatedAt());
	}

	private static String notice(NotificationManager notices) {
		// EXTRA_TEXT of the notification at index 0 of the shadow manager.
		return shadowOf(notices).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void messageFromAnotherUserRingsVibratesAndNotifiesAndWithBothSwitchesOffOnlyNotifiesUntilHomeResumes() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records every MediaPlayer the app makes, so the ring sound can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		MainActivity main = loginAnn(0);
		NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		server.sendMessage(bob, ann, "hello Ann");
		Backend.waitFor(() -> shadowOf(notices).size() == 1);
		assertEquals("hello Ann", notice(notices));
		// The first message starts one player ringing and sets the vibrator going.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertTrue(shadowOf(vibrator).isVibrating());

		// Moves the main looper one second on, so delayed tasks posted after the first message run
		// before the settings change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main.findViewById(R.id.menu_setting).performClick();
		SetActivity set = Backend.next(main, SetActivity.class);
		set.findViewById(R.id.llset1).performClick();
		// With llset1 and llset2 both tapped, the next message only notifies: no new player is
		// made, and the vibrator is not running.
		set.findViewById(R.id.llset2).performClick();
		server.sendMessage(bob, ann, "are you there?");
		Backend.waitFor(() -> "are you there?".equals(notice(notices)));
		assertEquals(1, players.size());
		assertFalse(shadowOf(vibrator).isVibrating());
		// Resuming the home screen clears every notification.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		assertEquals(0, shadowOf(notices).size());
	}

	@Test
	public void stickerFromTheFacePanelIsSentAndShownAsASticker() throws Exception {
		server.setMembership(ann, 1);
		server.sendMessage(bob, ann, "hello Ann");
		ChatActivity chat = openChat(loginAnn(1));
		chat.findViewById(R.id.btn_chat_face).performClick();
		// Switches to the second face set; the grid clicked below is the first GridView found in
		// facePager.
		chat.findViewById(R.id.facebutton2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = find(chat.facePager, GridView.class);
		// Position 3 and id 3 send the stored text [DADA_3] with msgType 1, shown as an image
		// bubble (send_imge) with the text view im_context_send hidden.
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		Backend.waitFor(() -> chat.messageAdapter.getCount() == 2);
		assertEquals("[DADA_3]/1", lastStored(server).txt + "/" + lastStored(server).msgType);
		View row = lastRow(chat);
		assertEquals(View.VISIBLE, row.findViewById(R.id.send_imge).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.im_context_send).getVisibility());
	}

	@Test
	public void photoPickedThroughPreviewIsUploadedAndSentAsAnImage() throws Exception {
		server.setMembership(ann, 1);
		server.sendMessage(bob, ann, "send me a photo");
		ChatActivity chat = openChat(loginAnn(1));
		// The Photo button opens PreviewActivity, which at once asks for an ACTION_PICK result.
		functionButton(chat, "Photo").performClick();
		PreviewActivity preview = Backend.next(chat, PreviewActivity.class);
		Intent pick = shadowOf(preview).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Plays the gallery: a 40×30 JPEG is registered under a content URI and returned as the
		// pick result.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		shadowOf(preview.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The preview uploads the image and finishes; its result carries the uploaded URL under
		// temporarySendImage.
		Backend.waitFor(() -> preview.isFinishing());
		String url = shadowOf(preview).getResultIntent().getStringExtra("temporarySendImage");
		// Robolectric does not pass a finished screen's result back on its own, so the preview's
		// code and intent are handed to the chat.
		shadowOf(chat).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		Backend.waitFor(() -> chat.messageAdapter.getCount() == 2);
		// The image is held on this server and sent as a message with that URL and empty text.
		assertTrue(url.startsWith(server.url()));
		assertEquals(url, lastStored(server).url);
		assertEquals("", lastStored(server).txt);
		assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.im_image_send).getVisibility());
	}

	@Test
	public void openingAChatLoadsItsHistoryAndLoadMoreShowsOlderRows() throws Exception {
		// Twenty-five messages from ann to bob exist before login, so they come back as history
		// shown as "me:".
		for (int i = 0; i < 25; i++) {
			server.sendMessage(ann, bob, "earlier " + i);
		}
		server.setMembership(ann, 1);
		ChatActivity chat = openChat(loginAnn(1));
		// All 25 reach the local ChatDao, but the chat first shows 20, newest last: index 19 is
		// "earlier 24".
		Backend.waitFor(() -> new ChatDao(Contants.appContext).getMessagesWithUser(bob).size() == 25
				&& chat.messageAdapter.getCount() == 20);
		assertEquals("me: earlier 24", shown(chat).get(19));
		ListView list = (ListView) chat.findViewById(R.id.chat_list_view);
		// Row 0 of the list is the load-more entry; clicking it adds the 5 older messages, oldest
		// first.
		list.getAdapter().getView(0, null, list).performClick();
		Backend.waitFor(() -> chat.messageAdapter.getCount() == 25);
		assertEquals("me: earlier 0", shown(chat).get(0));
	}

	@Test
	public void panelListsThePartnerAndDeletingTheConversationRemovesIt() throws Exception {
		server.sendMessage(bob, ann, "hello Ann");
		MainActivity main = loginAnn(1);
		ListView contacts = (ListView) main.findViewById(R.id.lv_im_contacts);
		View row = contacts.getAdapter().getView(0, null, contacts);
		assertEquals("Bob", text(row, R.id.tv_im_contant_name));
		assertEquals("hello Ann", text(row, R.id.tv_im_contant_msg));
		// A long press asks for confirmation; accepting removes the row, the server's conversation
		// and both local ChatDao views.
		row.performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Backend.waitFor(() -> contacts.getAdapter().getCount() == 0);
		Backend.waitFor(() -> {
			synchronized (server.store()) {
				return server.store().conversation(ann, bob).isEmpty();
			}
		});
		ChatDao dao = new ChatDao(Contants.appContext);
		assertEquals(0, dao.getUsersWithMessageCount().size());
		assertEquals(0, dao.getMessagesWithUser(bob).size());
	}

	@Test
	public void receivedMessageIsTranslatedIntoThePickedLanguage() throws Exception {
		server.sendMessage(bob, ann, "guten Tag");
		server.setMembership(ann, 1);
		// Ten gold; translating one received message leaves 9 on the server.
		server.setGold(ann, 10);
		ChatActivity chat = openChat(loginAnn(1));
		Backend.waitFor(() -> chat.messageAdapter.getCount() == 1);
		// Tapping the received text opens translatePopup; language4 gives the "[en] " prefixed
		// translation, shown in left_transcontext.
		lastRow(chat).findViewById(R.id.im_text_receive).performClick();
		chat.translatePopup.getContentView().findViewById(R.id.language4).performClick();
		Backend.waitFor(() -> "[en] guten Tag".equals(text(lastRow(chat), R.id.left_transcontext)));
		assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.left_transcontext).getVisibility());
		synchronized (server.store()) {
			assertEquals(9, server.store().users.get(ann).gold);
		}
	}

	@Test
	public void userWithoutMembershipIsSentToTypeActivityByTheChatGate() throws Exception {
		server.sendMessage(bob, ann, "hello Ann");
		// No membership is set here, so sending is stopped by the tovipforchat gate, whose
		// positive button opens TypeActivity. The server conversation still holds only bob's
		// message.
		ChatActivity chat = openChat(loginAnn(1));
		((EditText) chat.findViewById(R.id.msg_input)).setText("hi Bob");
		chat.findViewById(R.id.btn).performClick();
		AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chat.getString(R.string.tovipforchat), shadowOf(gate).getMessage().toString());
		gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Backend.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		assertEquals(TypeActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		synchronized (server.store()) {
			assertEquals(1, server.store().conversation(ann, bob).size());
		}
	}

	@Test
	public void unknownSenderShowsInAnotherSlidingScreensPanelAndAPanelTapSwitchesTheOpenChat() throws Exception {
		// A third user who has no conversation with ann yet; the message is sent while
		// VisitorActivity is open.
		String cid = server.addUser("cid" + accounts + "@example.com", "secret3", "Cid", 1);
		server.sendMessage(bob, ann, "hello Ann");
		MainActivity main = loginAnn(1);
		main.findViewById(R.id.menu_visiter).performClick();
		VisitorActivity visitors = Backend.next(main, VisitorActivity.class);
		server.sendMessage(cid, ann, "I am Cid");
		ListView contacts = (ListView) visitors.findViewById(R.id.lv_im_contacts);
		// The visitor screen's panel picks up the new sender: cid first, with one unread message,
		// and bob second.
		Backend.waitFor(() -> contacts.getAdapter().getCount() == 2);
		View row = contacts.getAdapter().getView(0, null, contacts);
		assertEquals("Cid", text(row, R.id.tv_im_contant_name));
		assertEquals("1", text(row, R.id.tv_im_contant_new_msg));
		row.performClick();
		ChatActivity chat = Backend.next(visitors, ChatActivity.class);
		Backend.waitFor(() -> shown(chat).contains("other: I am Cid"));
		ListView panel = (ListView) chat.findViewById(R.id.lv_im_contacts);
		// Inside the chat, the panel's bob row switches the conversation in place. Only bob's
		// message shows, the title becomes Bob and no screen is started.
		View bobRow = panel.getAdapter().getView(1, null, panel);
		assertEquals("Bob", text(bobRow, R.id.tv_im_contant_name));
		bobRow.performClick();
		Backend.waitFor(() -> shown(chat).equals(Arrays.asList("other: hello Ann")));
		assertEquals("Bob", ((TextView) chat.findViewById(R.id.tv_im_back_title)).getText().toString());
		assertNull(shadowOf(chat).getNextStartedActivity());
	}

	@Test
	public void sendWhileTheSocketIsClosedIsKeptWithAResendButton() throws Exception {
		server.sendMessage(bob, ann, "hello Ann");
		server.setMembership(ann, 1);
		ChatActivity chat = openChat(loginAnn(1));
		// Set before the disconnect so that no reconnect follows it.
		Contants.isLoadingMore = true;
		ChatService.client.disconnect();
		// Both sides must see the socket closed before sending.
		Backend.waitFor(() -> !Contants.isRequesting && !server.isOnline(ann));
		((EditText) chat.findViewById(R.id.msg_input)).setText("are you there?");
		chat.findViewById(R.id.btn).performClick();
		// The unsent text is kept as a bubble with tv_send_again and a sendfailer toast. ChatDao
		// holds 2 rows (the greeting and this one), while the server still holds 1.
		Backend.waitFor(() -> shown(chat).contains("me: are you there?"));
		assertEquals(chat.getString(R.string.sendfailer), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.tv_send_again).getVisibility());
		assertEquals(2, new ChatDao(Contants.appContext).getMessagesWithUser(bob).size());
		synchronized (server.store()) {
			assertEquals(1, server.store().conversation(ann, bob).size());
		}
	}

	@Test
	public void defaultLanguageTranslatesSendsOnceTheBalanceCoversThem() throws Exception {
		server.sendMessage(bob, ann, "hello Ann");
		server.setMembership(ann, 1);
		ChatActivity chat = openChat(loginAnn(1));
		functionButton(chat, "Translate").performClick();
		chat.translatePopup.getContentView().findViewById(R.id.language4).performClick();
		// Picking language4 sets Contants.deviceUuid to "en".
		assertEquals("en", Contants.deviceUuid);
		((EditText) chat.findViewById(R.id.msg_input)).setText("hallo Bob");
		chat.findViewById(R.id.btn).performClick();
		// Without gold, a translated send is held behind the paygold dialog; declining it sends
		// nothing.
		AlertDialog gold = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chat.getString(R.string.paygold), shadowOf(gold).getMessage().toString());
		gold.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		server.setGold(ann, 5);
		// Waits until the app's Contants.scaleRatio reads the 5 gold just set on the server.
		Backend.waitFor(() -> Contants.scaleRatio == 5);
		functionButton(chat, "Translate").performClick();
		// The language is picked again before the same text is sent a second time.
		chat.translatePopup.getContentView().findViewById(R.id.language4).performClick();
		chat.findViewById(R.id.btn).performClick();
		Backend.waitFor(() -> shown(chat).contains("me: hallo Bob"));
		assertEquals("[en] hallo Bob", text(lastRow(chat), R.id.right_transcontext));
		assertEquals("[en] hallo Bob", lastStored(server).trans);
		// The translated send shows and stores "[en] hallo Bob" and takes one gold: 5 down to 4.
		Backend.waitFor(() -> Contants.scaleRatio == 4);
	}

	@Test
	public void goldPromptForALanguagePickedInAnEarlierChatOpensTheGoldScreen() throws Exception {
		server.sendMessage(bob, ann, "hello Ann");
		server.setMembership(ann, 1);
		MainActivity main = loginAnn(1);
		ChatActivity first = openChat(main);
		functionButton(first, "Translate").performClick();
		first.translatePopup.getContentView().findViewById(R.id.language4).performClick();
		// Stops the first chat after the language pick; the second chat opened below still puts a
		// translated send behind the gold prompt.
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(first);
		ChatActivity chat = openChat(main);
		((EditText) chat.findViewById(R.id.msg_input)).setText("hallo Bob");
		chat.findViewById(R.id.btn).performClick();
		// No gold was set, so the prompt appears, and its positive button opens TypeActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Backend.next(chat, TypeActivity.class);
	}
}
